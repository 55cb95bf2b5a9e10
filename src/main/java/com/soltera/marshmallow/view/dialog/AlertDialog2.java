/*
 * Builds a general alert on an Android Dialog with an optional title, an optional message and up
 * to two buttons. The order of calls is the constructor, then build(), then the chained setters,
 * then show(). Setters store text, listeners and flags. show() calls applyButtons to decide what
 * becomes visible and which background each button gets. Both caller-supplied buttons close the
 * dialog after their listener runs.
 */
package com.soltera.marshmallow.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltera.marshmallow.R;

public class AlertDialog2 {

    private Context context;
    private Dialog dialog;
    private LinearLayout layoutBg;
    private Display display;
    private TextView titleView, messageView;
    private Button posButton, negButton;
    private ImageView lineView;
    /**
     * These flags are set by the matching setters and never cleared. applyButtons reads them to
     * pick the title and button arrangement.
     */
    private boolean posSet = false, negSet = false, titleSet = false, messageSet = false;

    public AlertDialog2(Context caller) {
        context = caller;
        WindowManager windowManager = (WindowManager) caller.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    /**
     * Every setter, setCancelable and show() need the views and Dialog assigned here, so build()
     * must come first. Optional parts start GONE.
     */
    public AlertDialog2 build() {
        View view = LayoutInflater.from(context).inflate(R.layout.view_alertdialog, null);
        layoutBg = (LinearLayout) view.findViewById(R.id.lLayout_bg);
        titleView = (TextView) view.findViewById(R.id.txt_title);
        titleView.setVisibility(View.GONE);
        messageView = (TextView) view.findViewById(R.id.txt_msg);
        messageView.setVisibility(View.GONE);
        negButton = (Button) view.findViewById(R.id.btn_neg);
        negButton.setVisibility(View.GONE);
        posButton = (Button) view.findViewById(R.id.btn_pos);
        posButton.setVisibility(View.GONE);
        lineView = (ImageView) view.findViewById(R.id.img_line);
        lineView.setVisibility(View.GONE);
        dialog = new Dialog(context, R.style.AlertDialogStyle);
        dialog.setContentView(view);
        // The width is 80% of the display, truncated, so a 720-pixel display gives 576. The height
        // wraps the content.
        layoutBg.setLayoutParams(new FrameLayout.LayoutParams((int) (display.getWidth() * 0.8), FrameLayout.LayoutParams.WRAP_CONTENT));
        return this;
    }

    public AlertDialog2 setTitle(CharSequence title) {
        titleSet = true;
        // Only an empty String falls back to the title resource. A null or another empty
        // CharSequence type is passed through.
        if ("".equals(title)) {
            titleView.setText(context.getResources().getString(R.string.title));
        } else {
            titleView.setText(title);
        }
        return this;
    }

    public AlertDialog2 setMessage(CharSequence msg) {
        messageSet = true;
        // An empty String message is replaced by the content string resource, and the flag makes
        // the message visible at show().
        if ("".equals(msg)) {
            messageView.setText(context.getResources().getString(R.string.content));
        } else {
            messageView.setText(msg);
        }
        return this;
    }

    public AlertDialog2 setCancelable(boolean cancel) {
        // This acts on the Dialog from build(). Passing false stops the back key from cancelling
        // the dialog.
        dialog.setCancelable(cancel);
        return this;
    }

    public AlertDialog2 setPositiveButton(CharSequence text, final View.OnClickListener listener) {
        posSet = true;
        if ("".equals(text)) {
            posButton.setText(context.getResources().getString(R.string.tip_confirm));
        } else {
            posButton.setText(text);
        }
        // The listener runs before dismiss, so it can still read dialog state. A null listener
        // just closes the dialog.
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

    public AlertDialog2 setNegativeButton(CharSequence text, final View.OnClickListener listener) {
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
        /* 没有标题和内容 */
        if (!titleSet && !messageSet) {
            // The tip string is used as a title only when neither a title nor a message was set.
            // With only a message, the title stays GONE.
            titleView.setText(context.getResources().getString(R.string.tip));
            titleView.setVisibility(View.VISIBLE);
        }
        /* 标题 */
        if (titleSet) {
            titleView.setVisibility(View.VISIBLE);
        }
        /* 内容 */
        if (messageSet) {
            messageView.setVisibility(View.VISIBLE);
        }
        /* 没有任何按钮 */
        if (!posSet && !negSet) {
            // This is the default when no button setter ran: one confirm button that only
            // dismisses, replacing whatever listener the layout gave it.
            posButton.setText(context.getResources().getString(R.string.tip_confirm));
            posButton.setVisibility(View.VISIBLE);
            posButton.setBackgroundResource(R.drawable.alertdialog_single_selector);
            posButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
        /* 两个按钮效果 */
        if (posSet && negSet) {
            // With both buttons, each gets its right or left background and the divider line is
            // shown between them.
            posButton.setVisibility(View.VISIBLE);
            posButton.setBackgroundResource(R.drawable.alertdialog_right_selector);
            negButton.setVisibility(View.VISIBLE);
            negButton.setBackgroundResource(R.drawable.alertdialog_left_selector);
            lineView.setVisibility(View.VISIBLE);
        }
        /* 只有确定按钮 */
        if (posSet && !negSet) {
            posButton.setVisibility(View.VISIBLE);
            posButton.setBackgroundResource(R.drawable.alertdialog_single_selector);
        }
        /* 只有取消按钮 */
        if (!posSet && negSet) {
            negButton.setVisibility(View.VISIBLE);
            negButton.setBackgroundResource(R.drawable.alertdialog_single_selector);
        }
    }

    public void show() {
        // Visibility is reapplied on every call. show() is skipped only while the dialog is
        // already showing.
        applyButtons();
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }
}
