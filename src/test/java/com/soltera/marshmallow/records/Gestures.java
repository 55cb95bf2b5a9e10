/*
 * Sets the time picker dialog on the records screens and confirms it. pickTime takes the latest
 * dialog Robolectric knows of, then collects its NumberPickers in view-tree order. It assigns the
 * five values to the first five wheels as year, month, day, hour and minute. It taps the last
 * Button found, so it depends on the picker's layout putting the wheels in that order and the
 * confirm button last.
 */
package com.soltera.marshmallow.records;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import com.soltera.marshmallow.AppHost;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** What a finger does on the records screens' time picker: sets its wheels and confirms. */
final class Gestures {
    private Gestures() {
    }

    /** Sets the open time picker (year, month, day, hour, minute) and taps its confirm button. */
    static void pickTime(AppHost host, int year, int month, int day, int hour, int minute) {
        Dialog picker = ShadowDialog.getLatestDialog();
        List<NumberPicker> wheels = find(picker.getWindow().getDecorView(), NumberPicker.class);
        int[] values = {year, month, day, hour, minute};
        for (int i = 0; i < values.length; i++) {
            // Fewer than five wheels throws IndexOutOfBoundsException; any wheels beyond the fifth
            // are left as they are.
            wheels.get(i).setValue(values[i]);
        }
        List<Button> buttons = find(picker.getWindow().getDecorView(), Button.class);
        // The last button in tree order is taken as confirm; a dialog without buttons throws here.
        buttons.get(buttons.size() - 1).performClick();
        host.run(50);
    }

    /**
     * Pre-order depth-first search: the root comes first if it matches, then each child's matches
     * in child order, so results follow the view tree's order.
     */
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
