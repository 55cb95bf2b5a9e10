/*
 * Shows a message with confirm and cancel buttons on an Android Dialog, with part of the message
 * drawn in red when it appears. The flow is the constructor, then build(), then the setters, then
 * show(). The setters store text, listeners and flags. applyButtons turns the flags into
 * visibility and backgrounds. show() then rewrites the message text as a span before displaying
 * it. Both buttons dismiss the dialog after calling the caller's listener.
 */
package com.soltera.marshmallow.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltera.marshmallow.R;
import com.soltera.marshmallow.util.AppUtils;

public class AuthenticateDialog {

    private Context context;
    private Dialog dialog;
    private LinearLayout layoutBg;
    private Display display;
    private TextView messageView;
    private Button posButton, negButton;
    /**
     * posSet, negSet and messageSet are each set by their matching setter, and applyButtons reads
     * them at show().
     */
    private boolean posSet = false, negSet = false, titleSet = false, messageSet = false;

    public AuthenticateDialog(Context caller) {
        context = caller;
        WindowManager windowManager = (WindowManager) caller.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    /**
     * Must precede every other call, because the setters and show() use the views and Dialog
     * assigned here. The message and both buttons start GONE.
     */
    public AuthenticateDialog build() {
        View view = LayoutInflater.from(context).inflate(R.layout.view_authenticate_dialog, null);
        layoutBg = (LinearLayout) view.findViewById(R.id.lLayout_bg);
        messageView = (TextView) view.findViewById(R.id.txt_msg);
        messageView.setVisibility(View.GONE);
        negButton = (Button) view.findViewById(R.id.btn_neg);
        negButton.setVisibility(View.GONE);
        posButton = (Button) view.findViewById(R.id.btn_pos);
        posButton.setVisibility(View.GONE);
        dialog = new Dialog(context, R.style.AlertDialogStyle);
        dialog.setContentView(view);
        // The width is 80% of the display, so a 1080-pixel display gives 864 pixels. The height
        // wraps the content.
        layoutBg.setLayoutParams(new FrameLayout.LayoutParams((int) (display.getWidth() * 0.8), FrameLayout.LayoutParams.WRAP_CONTENT));
        return this;
    }

    public AuthenticateDialog setMessage(CharSequence msg) {
        messageSet = true;
        // Only an empty String is swapped for the content resource. A null is passed to setText
        // as-is.
        if ("".equals(msg)) {
            messageView.setText(context.getResources().getString(R.string.content));
        } else {
            messageView.setText(msg);
        }
        return this;
    }

    public AuthenticateDialog setCancelable(boolean cancel) {
        // Acts on the Dialog created in build(). Passing false stops the back key from cancelling.
        dialog.setCancelable(cancel);
        return this;
    }

    public AuthenticateDialog setPositiveButton(CharSequence text, final View.OnClickListener listener) {
        posSet = true;
        if ("".equals(text)) {
            posButton.setText(context.getResources().getString(R.string.tip_confirm));
        } else {
            posButton.setText(text);
        }
        // The listener runs first, then the dialog closes, whether or not a listener was given.
        posButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dialog.dismiss();
            }
        });
        return this;
    }

    public AuthenticateDialog setNegativeButton(CharSequence text, final View.OnClickListener listener) {
        negSet = true;
        if ("".equals(text)) {
            negButton.setText(context.getResources().getString(R.string.tip_cancel));
        } else {
            negButton.setText(text);
        }
        negButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dialog.dismiss();
            }
        });
        return this;
    }

    /**
     * 控制按钮展示
     */
    private void applyButtons() {
        /* 内容 */
        if (messageSet) {
            messageView.setVisibility(View.VISIBLE);
        }
        /* 没有任何按钮 */
        if (!posSet && !negSet) {
            // This is the fallback when neither button was set: one confirm button that only
            // dismisses.
            posButton.setText(context.getResources().getString(R.string.tip_confirm));
            posButton.setVisibility(View.VISIBLE);
            posButton.setBackgroundResource(R.drawable.dialog_confim_bg);
            posButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
        /* 两个按钮效果 */
        if (posSet && negSet) {
            // Unlike the single-button cases, both buttons keep their own confirm and cancel
            // backgrounds. There is no divider view in this layout.
            posButton.setVisibility(View.VISIBLE);
            posButton.setBackgroundResource(R.drawable.dialog_confim_bg);
            negButton.setVisibility(View.VISIBLE);
            negButton.setBackgroundResource(R.drawable.dialog_cancel_bg);
        }
        /* 只有确定按钮 */
        if (posSet && !negSet) {
            posButton.setVisibility(View.VISIBLE);
            posButton.setBackgroundResource(R.drawable.dialog_confim_bg);
        }
        /* 只有取消按钮 */
        if (!posSet && negSet) {
            negButton.setVisibility(View.VISIBLE);
            negButton.setBackgroundResource(R.drawable.dialog_cancel_bg);
        }
    }

    public void show() {
        applyButtons();
        // The span is built only when the dialog is about to appear, so setMessage calls made
        // while it is showing are not coloured.
        if (!dialog.isShowing()) {
            //改变部分字体颜色
            String text = messageView.getText().toString().trim();
            Spannable span = new SpannableString(text);
            // Colours indices 2 to 8 of the trimmed text, which is seven characters. A shorter
            // text (or none) is shown without the colour.
            if (text.length() >= 9) {
                span.setSpan(new ForegroundColorSpan(AppUtils.getColor(R.color.comm_red)), 2, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // This replaces the view's text even when setMessage was never called, using whatever
            // text the layout supplied.
            messageView.setText(span);
            dialog.show();
        }
    }
}
