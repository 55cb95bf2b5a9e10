/*
 * Setters only store a value and call invalidate. onDraw recomputes the square, the arc rectangle,
 * both arcs and the text layout from the current size and padding on every pass. The progress
 * string is both shown as text and parsed to size the filled arc.
 */
package com.soltera.marshmallow.view.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆弧进度：底部留口的270度圆弧，已用部分和未用部分两种颜色，中间是进度数字和后缀
 */
public class ArcProgress extends View {
    private static final float ARC_ANGLE = 270f;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private int finishedStrokeColor = Color.RED;
    private int unfinishedStrokeColor = Color.LTGRAY;
    private String progress = "";
    private String suffixText = "%";
    private float density;

    public ArcProgress(Context context) {
        this(context, null);
    }

    public ArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        // A 4dp stroke with round caps; onDraw insets the arc rectangle by half the stroke so it
        // is not clipped at the edges.
        arcPaint.setStrokeWidth(4 * density);
        textPaint.setColor(Color.RED);
    }

    public void setFinishedStrokeColor(int color) {
        finishedStrokeColor = color;
        invalidate();
    }

    public void setUnfinishedStrokeColor(int color) {
        unfinishedStrokeColor = color;
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setSuffixText(String suffixText) {
        this.suffixText = suffixText == null ? "" : suffixText;
        invalidate();
    }

    /**
     * @param progress 0到100的进度；""表示不显示数字，圆弧为空
     */
    public void setProgress(String progress) {
        this.progress = progress == null ? "" : progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = arcPaint.getStrokeWidth();
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // Centres a square of the smaller content side. For example, 300x200 content gives a size
        // of 200, placed 50px in from the left padding.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        arcRect.set(left + stroke / 2f, top + stroke / 2f, left + size - stroke / 2f, top + size - stroke / 2f);

        // Angles run clockwise from 3 o'clock, so a start of 135 is lower-left and the 270-degree
        // sweep ends lower-right, leaving a 90-degree gap at the bottom.
        float startAngle = 270f - ARC_ANGLE / 2f;
        // For example, progress "50" gives a 135-degree filled sweep from the same start angle as
        // the track.
        float finishedAngle = ARC_ANGLE * percent() / 100f;
        arcPaint.setColor(unfinishedStrokeColor);
        canvas.drawArc(arcRect, startAngle, ARC_ANGLE, false, arcPaint);
        // The track is always drawn whole first; the filled part is painted over it only when its
        // sweep is positive.
        if (finishedAngle > 0) {
            arcPaint.setColor(finishedStrokeColor);
            canvas.drawArc(arcRect, startAngle, finishedAngle, false, arcPaint);
        }

        // 数字用大字，后缀用小字，整体居中
        float numberSize = size / 4f;
        // With a size of 280, the number is 70px and the suffix 35px, or 40px when there is no
        // number, so a lone suffix reads larger.
        float suffixSize = TextUtils.isEmpty(progress) ? size / 7f : size / 8f;
        textPaint.setTextSize(numberSize);
        float numberWidth = textPaint.measureText(progress);
        textPaint.setTextSize(suffixSize);
        float suffixWidth = textPaint.measureText(suffixText);
        // Number and suffix are measured at their own sizes and centred as one run; with no
        // progress, numberWidth is 0 and the suffix is centred alone.
        float x = arcRect.centerX() - (numberWidth + suffixWidth) / 2f;
        // Adding a third of the main text size to the centre line roughly centres the glyphs
        // vertically, because the baseline sits below their visual middle.
        float baseline = arcRect.centerY() + (TextUtils.isEmpty(progress) ? suffixSize : numberSize) / 3f;
        if (!TextUtils.isEmpty(progress)) {
            textPaint.setTextSize(numberSize);
            canvas.drawText(progress, x, baseline, textPaint);
            // Restored so the suffix below draws at its own size.
            textPaint.setTextSize(suffixSize);
        }
        canvas.drawText(suffixText, x + numberWidth, baseline, textPaint);
    }

    private float percent() {
        if (TextUtils.isEmpty(progress)) {
            return 0;
        }
        // Clamped so "150" fills the whole arc and "-5" leaves it empty, while the text still
        // shows the string as given.
        return Math.max(0, Math.min(100, Float.parseFloat(progress)));
    }
}
