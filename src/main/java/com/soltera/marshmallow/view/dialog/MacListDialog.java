/*
 * Shows a list inside an Android Dialog, with a title, a cancel icon and an empty-state layout.
 * build() must run first. It inflates the layout, creates the Dialog and assigns the public
 * listView, cancelView and noRecordLayout, which callers reach directly. show() calls applyTitle
 * to set the title's text and visibility from the flags, then displays the dialog.
 */
package com.soltera.marshmallow.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltera.marshmallow.R;

public class MacListDialog {

    private Context context;
    private Dialog dialog;
    private LinearLayout layoutBg;
    private Display display;
    private TextView titleView, messageView;
    /**
     * These three views are public and null until build() runs.
     */
    public ListView listView;
    public ImageView cancelView;
    public RelativeLayout noRecordLayout;
    /**
     * setTitle sets titleSet to true. In the code shown nothing sets messageSet, so it stays
     * false.
     */
    private boolean  titleSet = false, messageSet = false;

    public MacListDialog(Context caller) {
        context = caller;
        WindowManager windowManager = (WindowManager) caller.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    /**
     * Every setter and show() use the views and Dialog assigned here, so build() must come first.
     * The title and message start GONE.
     */
    public MacListDialog build() {
        View view = LayoutInflater.from(context).inflate(R.layout.view_maclistdialog, null);
        layoutBg = (LinearLayout) view.findViewById(R.id.lLayout_bg);
        titleView = (TextView) view.findViewById(R.id.txt_title);
        titleView.setVisibility(View.GONE);
        messageView = (TextView) view.findViewById(R.id.txt_msg);
        messageView.setVisibility(View.GONE);
        listView = (ListView) view.findViewById(R.id.listview_dialog_mac_list);
        noRecordLayout = (RelativeLayout) view.findViewById(R.id.rl_dialog_maclist_no_record);
        cancelView = (ImageView) view.findViewById(R.id.iv_dialog_maclist_cancel);
        dialog = new Dialog(context, R.style.AlertDialogStyle);
        dialog.setContentView(view);
        // The dialog body is 80% of the display width, for example 576 on a 720-pixel display. Its
        // height wraps the list.
        layoutBg.setLayoutParams(new FrameLayout.LayoutParams((int) (display.getWidth() * 0.8), FrameLayout.LayoutParams.WRAP_CONTENT));
        return this;
    }

    public MacListDialog setTitle(CharSequence title) {
        titleSet = true;
        // Only an empty String falls back to the title resource. Any other value, including null,
        // goes straight to setText.
        if ("".equals(title)) {
            titleView.setText(context.getResources().getString(R.string.title));
        } else {
            titleView.setText(title);
        }
        return this;
    }

    /**
     * 控制标题和内容展示
     */
    private void applyTitle() {
        /* 没有标题和内容 */
        if (!titleSet && !messageSet) {
            // If neither flag is set, the title shows the tip string.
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
    }

    public void show() {
        // The title is reapplied on every call, and show() is skipped only while the dialog is
        // already showing.
        applyTitle();
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public MacListDialog setOnCancelListener(final View.OnClickListener listener) {
        // The cancel icon runs the caller's listener and then dismisses, even when the listener is
        // null.
        cancelView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dialog.dismiss();
            }
        });
        return this;
    }
}
