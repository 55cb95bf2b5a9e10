/*
 * Wraps a styled Android Dialog with six text inputs for adding a device, an optional title and up
 * to two buttons. Callers construct it, call build() to inflate the layout and create the Dialog,
 * chain setTitle and the button setters, then call show(). The setters only store text, listeners
 * and flags. show() runs applyButtons, which turns those flags into visibility and backgrounds
 * just before the dialog appears. The six inputs are public, so the caller reads the entered
 * values straight from them.
 */
package com.soltera.marshmallow.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltera.marshmallow.R;

public class AddDeviceDialog {

    private Context context;
    private Dialog dialog;
    private LinearLayout layoutBg;
    /**
     * Captured once at construction; build() reads its width to size the dialog.
     */
    private Display display;
    /**
     * The six inputs are assigned in build() and are null before it runs, so callers may touch
     * them only after build().
     */
    public EditText inputOne;
    public EditText inputTwo;
    public EditText inputThree;
    public EditText inputFour;
    public EditText inputFive;
    public EditText inputSix;
    private Button posButton, negButton;
    private ImageView lineView;
    private TextView titleView;
    /**
     * These flags record which setters ran, and applyButtons chooses the layout from them. They
     * start false and nothing here resets them.
     */
    private boolean posSet = false, negSet = false, titleSet = false;

    public AddDeviceDialog(Context caller) {
        context = caller;
        WindowManager windowManager = (WindowManager) caller.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    /**
     * This must run before any setter, show() or dismiss(), because those use the views and Dialog
     * assigned here. Every optional part starts GONE and is made visible only by applyButtons.
     * Calling build() again inflates a fresh view and Dialog, so earlier text and listeners are
     * lost.
     */
    public AddDeviceDialog build() {
        View view = LayoutInflater.from(context).inflate(R.layout.view_add_device_dialog, null);
        layoutBg = (LinearLayout) view.findViewById(R.id.lLayout_bg);
        titleView = (TextView) view.findViewById(R.id.txt_title);
        titleView.setVisibility(View.GONE);
        inputOne = (EditText) view.findViewById(R.id.et_add_device_one);
        inputTwo = (EditText) view.findViewById(R.id.et_add_device_two);
        inputThree = (EditText) view.findViewById(R.id.et_add_device_three);
        inputFour = (EditText) view.findViewById(R.id.et_add_device_four);
        inputFive = (EditText) view.findViewById(R.id.et_add_device_five);
        inputSix = (EditText) view.findViewById(R.id.et_add_device_six);
        negButton = (Button) view.findViewById(R.id.btn_neg);
        negButton.setVisibility(View.GONE);
        posButton = (Button) view.findViewById(R.id.btn_pos);
        posButton.setVisibility(View.GONE);
        lineView = (ImageView) view.findViewById(R.id.img_line);
        lineView.setVisibility(View.GONE);
        dialog = new Dialog(context, R.style.EditDialogStyle);
        dialog.setContentView(view);
        // The card is 80% of the display width, truncated to int, so a 1080-pixel display gives
        // 864. The height wraps the content.
        layoutBg.setLayoutParams(new FrameLayout.LayoutParams((int) (display.getWidth() * 0.8), FrameLayout.LayoutParams.WRAP_CONTENT));
        return this;
    }

    public AddDeviceDialog setTitle(CharSequence title) {
        titleSet = true;
        // Only an empty String matches this check. A null or an empty non-String CharSequence is
        // passed to setText unchanged.
        if ("".equals(title)) {
            titleView.setText(context.getResources().getString(R.string.title));
        } else {
            titleView.setText(title);
        }
        return this;
    }

    /**
     * This handler does not dismiss the dialog. It stays open after the listener runs until the
     * caller calls dismiss().
     */
    public AddDeviceDialog setPositiveButton(CharSequence text, final View.OnClickListener listener) {
        posSet = true;
        if ("".equals(text)) {
            posButton.setText(context.getResources().getString(R.string.tip_confirm));
        } else {
            posButton.setText(text);
        }
        posButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        return this;
    }

    /**
     * The caller's listener runs first and the dialog is dismissed afterwards, so the listener
     * still sees the dialog open.
     */
    public AddDeviceDialog setNegativeButton(CharSequence text, final View.OnClickListener listener) {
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
        /* 没有标题 */
        if (!titleSet) {
            // Without setTitle the tip string is used, so the title row is visible on every
            // show().
            titleView.setText(context.getResources().getString(R.string.tip));
            titleView.setVisibility(View.VISIBLE);
        }
        /* 标题 */
        if (titleSet) {
            titleView.setVisibility(View.VISIBLE);
        }
        /* 没有任何按钮 */
        if (!posSet && !negSet) {
            // This is the default when no button setter was called: one confirm button whose only
            // action is to close the dialog.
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
            posButton.setVisibility(View.VISIBLE);
            posButton.setBackgroundResource(R.drawable.alertdialog_right_selector);
            negButton.setVisibility(View.VISIBLE);
            negButton.setBackgroundResource(R.drawable.alertdialog_left_selector);
            // The divider image appears only in the two-button case.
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
        // applyButtons runs on every call, even while the dialog is showing. Setters called after
        // a first show therefore take visual effect on the next show().
        applyButtons();
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
