/*
 * Shows a dropdown popup under an anchor view with three entries: feedback, customer service and
 * messages. show inflates the layout and wires each entry to start its target and then dismiss the
 * popup. The window is kept in a field that dismiss clears, so dismiss does nothing before show or
 * once the popup is gone.
 */
package com.soltera.marshmallow.ui.popup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.soltera.marshmallow.R;
import com.soltera.marshmallow.customerservice.CustomerServiceHelper;
import com.soltera.marshmallow.ui.activity.MessageActivity;
import com.soltera.marshmallow.user.FeedBackActivity;

public class MorePopupMenu {

    /**
     * Set by show and nulled by dismiss; null means no popup from this instance is open.
     */
    private PopupWindow popupWindow;

    public void show(final Activity activity, View anchor) {

        LayoutInflater layoutInflater = activity.getLayoutInflater();
        // Inflated with a null parent, so the popup's size comes from the WRAP_CONTENT arguments
        // given to the PopupWindow.
        View popupWindow_view = layoutInflater.inflate(
                R.layout.popwindow_more, null, false);

        TextView feedback = (TextView) popupWindow_view
                .findViewById(R.id.tv_more_feedback);
        TextView tv_cantactCustomer = (TextView) popupWindow_view
                .findViewById(R.id.tv_more_customer);
        TextView tv_messge = (TextView) popupWindow_view
                .findViewById(R.id.tv_more_msg);
        feedback.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Each entry launches its target first and then closes the popup.
                activity.startActivity(new Intent(activity, FeedBackActivity.class));
                dismiss(activity);
            }
        });

        tv_cantactCustomer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomerServiceHelper.startCustomerService(activity);
                dismiss(activity);
            }
        });

        tv_messge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(activity, MessageActivity.class));
                dismiss(activity);
            }
        });
        // 创建PopupWindow对象
        popupWindow = new PopupWindow(popupWindow_view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // Setting a background drawable lets touches outside the window dismiss it, which older
        // Android versions of PopupWindow require.
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.showAsDropDown(anchor);
        // 设置响应触屏事件
        popupWindow_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    dismiss(activity);
                }
                return false;
            }
        });

    }


    /**
     * Checks isShowing before dismissing and then nulls the field, so a second call, such as one
     * from the touch listener after an item click, does nothing.
     */
    public void dismiss(Activity activity) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }


}
