package com.soltera.marshmallow.records;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.soltera.marshmallow.AppHost;
import com.soltera.marshmallow.R;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** What a finger does on the records screens: pull a list down, scroll it to its end, swipe a row, pick a time. */
final class Gestures {
    private Gestures() {
    }

    /** Pulls the refresh layout down from its top and lets go. */
    static void pull(AppHost host, View refreshLayout) {
        long t = SystemClock.uptimeMillis();
        float x = refreshLayout.getWidth() / 2f;
        touch(refreshLayout, t, MotionEvent.ACTION_DOWN, x, 10);
        touch(refreshLayout, t + 20, MotionEvent.ACTION_MOVE, x, 60);
        touch(refreshLayout, t + 40, MotionEvent.ACTION_MOVE, x, 400);
        touch(refreshLayout, t + 60, MotionEvent.ACTION_UP, x, 400);
        host.run(50);
    }

    /** Scrolls the list down until its last row shows. */
    static void scrollToEnd(AppHost host, ListView list) {
        scrollTo(host, list, list.getCount() - 1);
    }

    static void scrollTo(AppHost host, ListView list, int position) {
        list.setSelection(position);
        host.run(100);
        // the frame after a scroll tells the tree's scroll listeners; Robolectric draws no frames
        ReflectionHelpers.callInstanceMethod(list.getViewTreeObserver(), "dispatchOnScrollChanged");
        host.run(50);
    }

    /** Drags the row to the left, opening the actions behind it. */
    static void swipeOpen(AppHost host, View swipeLayout) {
        long t = SystemClock.uptimeMillis();
        float y = swipeLayout.getHeight() / 2f;
        float right = swipeLayout.getWidth() - 10;
        touch(swipeLayout, t, MotionEvent.ACTION_DOWN, right, y);
        touch(swipeLayout, t + 20, MotionEvent.ACTION_MOVE, right - 40, y);
        touch(swipeLayout, t + 40, MotionEvent.ACTION_MOVE, right - 300, y);
        touch(swipeLayout, t + 300, MotionEvent.ACTION_UP, right - 300, y);
        host.run(50);
    }

    private static void touch(View view, long time, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Sets the open time picker (year, month, day, hour, minute) and taps its confirm button. */
    static void pickTime(AppHost host, int year, int month, int day, int hour, int minute) {
        Dialog picker = ShadowDialog.getLatestDialog();
        List<NumberPicker> wheels = find(picker.getWindow().getDecorView(), NumberPicker.class);
        int[] values = {year, month, day, hour, minute};
        for (int i = 0; i < values.length; i++) {
            wheels.get(i).setValue(values[i]);
        }
        List<Button> buttons = find(picker.getWindow().getDecorView(), Button.class);
        buttons.get(buttons.size() - 1).performClick();
        host.run(50);
    }

    /** Waits until the app's dialog with that message shows, and returns it. */
    static Dialog dialog(AppHost host, String message) {
        host.until(message, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.txt_msg) != null
                    && message.equals(((TextView) d.findViewById(R.id.txt_msg)).getText().toString());
        });
        return ShadowDialog.getLatestDialog();
    }

    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}
