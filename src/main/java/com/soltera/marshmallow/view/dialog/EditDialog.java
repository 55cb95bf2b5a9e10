/*
 * Hosts a single text input with a save button and a cancel icon on an Android Dialog. Callers
 * call build() first, then register listeners and call show(). The save listener receives the
 * trimmed text but does not close the dialog, so the caller decides when to call dismiss(). The
 * cancel icon always closes the dialog after its listener runs.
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

import com.soltera.marshmallow.R;

public class EditDialog {

    private Context context;
    private Dialog dialog;
    private LinearLayout layoutBg;
    private EditText contentInput;
    private Display display;
    private ImageView cancelView;
    private Button saveButton;

    public EditDialog(Context caller) {
        context = caller;
        WindowManager windowManager = (WindowManager) caller.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    /**
     * build() creates the Dialog and finds the input, the cancel icon and the save button. Every
     * later call depends on them.
     */
    public EditDialog build() {
        View view = LayoutInflater.from(context).inflate(R.layout.view_editdialog, null);
        layoutBg = (LinearLayout) view.findViewById(R.id.lLayout_bg);
        cancelView = (ImageView) view.findViewById(R.id.editdialog_edit_cancel);
        contentInput = (EditText) view.findViewById(R.id.editdialog_edit_content);
        saveButton = (Button) view.findViewById(R.id.editdialog_edit_save);
        dialog = new Dialog(context, R.style.EditDialogStyle);
        dialog.setContentView(view);
        // The width is 80% of the display width, truncated to int, for example 864 on a 1080-pixel
        // display.
        layoutBg.setLayoutParams(new FrameLayout.LayoutParams((int) (display.getWidth() * 0.8), FrameLayout.LayoutParams.WRAP_CONTENT));
        return this;
    }

    public EditDialog setOnSaveListener(final OnSaveListener listener) {
        // Each call replaces the previous save handler. The input is read at click time and
        // trimmed, so "  abc " arrives as "abc" and whitespace-only input arrives as "".
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSave(contentInput.getText().toString().trim());
                }
            }
        });
        return this;
    }

    public EditDialog setOnCancelListener(final View.OnClickListener listener) {
        // The dialog is dismissed even when the listener is null.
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

    public void show() {
        // The guard keeps a second show() from acting on a dialog that is already visible.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public interface OnSaveListener {
        void onSave(String content);
    }
}
