/*
 * Shows a notice on an Android Dialog with a title, a message and a single confirm text view.
 * Callers call build(), then setTitle, setMessage and setConfirmListener, then show(). show()
 * calls applyTitle to reveal the title and message according to which setters ran. The confirm
 * view's visibility is never changed here, so it keeps whatever the layout gives it.
 */
package com.soltera.marshmallow.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltera.marshmallow.R;

public class RefundsDialog {

    private Context context;
    private Dialog dialog;
    private LinearLayout layoutBg;
    private Display display;
    private TextView titleView, messageView, confirmView;
    /**
     * setTitle and setMessage raise these flags, and applyTitle reads them at show().
     */
    private boolean titleSet = false, messageSet = false;

    public RefundsDialog(Context caller) {
        context = caller;
        WindowManager windowManager = (WindowManager) caller.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    /**
     * This must run before any setter or show(), because those use the views and Dialog assigned
     * here. The title and message start GONE.
     */
    public RefundsDialog build() {
        View view = LayoutInflater.from(context).inflate(R.layout.view_refounds_dialog, null);
        layoutBg = (LinearLayout) view.findViewById(R.id.lLayout_bg);
        titleView = (TextView) view.findViewById(R.id.txt_title);
        titleView.setVisibility(View.GONE);
        messageView = (TextView) view.findViewById(R.id.txt_msg);
        messageView.setVisibility(View.GONE);
        confirmView = (TextView) view.findViewById(R.id.tv_confirm);
        dialog = new Dialog(context, R.style.AlertDialogStyle);
        dialog.setContentView(view);
        // The width is 80% of the display, for example 864 on a 1080-pixel display. The height
        // wraps the content.
        layoutBg.setLayoutParams(new FrameLayout.LayoutParams((int) (display.getWidth() * 0.8), FrameLayout.LayoutParams.WRAP_CONTENT));
        return this;
    }

    public RefundsDialog setTitle(CharSequence title) {
        titleSet = true;
        // Only an empty String is swapped for the title resource. A null title is passed to
        // setText unchanged.
        if ("".equals(title)) {
            titleView.setText(context.getResources().getString(R.string.title));
        } else {
            titleView.setText(title);
        }
        return this;
    }

    public RefundsDialog setMessage(CharSequence msg) {
        messageSet = true;
        // An empty String message is replaced by the content resource.
        if ("".equals(msg)) {
            messageView.setText(context.getResources().getString(R.string.content));
        } else {
            messageView.setText(msg);
        }
        return this;
    }

    public RefundsDialog setCancelable(boolean cancel) {
        // Acts on the Dialog from build(). Passing false keeps the back key from cancelling.
        dialog.setCancelable(cancel);
        return this;
    }

    /**
     * This setter raises no flag, because applyTitle never changes the confirm view. An empty
     * String gives it the confirm string resource.
     */
    public RefundsDialog setConfirmListener(CharSequence text, final View.OnClickListener listener) {
        if ("".equals(text)) {
            confirmView.setText(context.getResources().getString(R.string.tip_confirm));
        } else {
            confirmView.setText(text);
        }
        // The listener runs first, then the dialog is dismissed.
        confirmView.setOnClickListener(new View.OnClickListener() {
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
     * 控制标题和内容展示
     */
    private void applyTitle() {
        /* 没有标题和内容 */
        if (!titleSet && !messageSet) {
            // With neither a title nor a message set, the title falls back to the tip string.
            titleView.setText(context.getResources().getString(R.string.tip));
            titleView.setVisibility(View.VISIBLE);
        }
        /* 标题 */
        if (titleSet) {
            titleView.setVisibility(View.VISIBLE);
        }
        /* 内容 */
        if (messageSet) {
            // The message is shown only after setMessage was called. Otherwise it stays GONE from
            // build().
            messageView.setVisibility(View.VISIBLE);
        }
    }

    public void show() {
        // Visibility is reapplied on every call, even if the dialog is already showing.
        applyTitle();
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }
}
