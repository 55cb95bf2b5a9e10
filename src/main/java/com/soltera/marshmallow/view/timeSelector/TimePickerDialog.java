/*
 * Builds its layout in code: a title, five number pickers for year, month, day, hour and minute
 * set to the current time, and clear and confirm buttons. A listener on the year and month pickers
 * keeps the day picker's maximum equal to that month's length. Confirm passes the formatted time
 * to the listener and leaves the dialog open, while clear calls onClear and dismisses.
 */
package com.soltera.marshmallow.view.timeSelector;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.soltera.marshmallow.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * 日期时间选择对话框：年、月、日、时、分五个滚轮，确定时回传"yyyy-MM-dd HH:mm"，清空时回调onClear
 */
public class TimePickerDialog extends Dialog {

    public interface TimePickerListener {
        void onTimeSelected(String time, boolean longTimeChecked);

        void onClear();
    }

    /**
     * Both buttons call this listener directly, so it has to be non-null.
     */
    private TimePickerListener listener;
    private TextView titleText;
    private NumberPicker yearPicker, monthPicker, dayPicker, hourPicker, minutePicker;

    public TimePickerDialog(Context context, TimePickerListener listener) {
        super(context);
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Calendar now = Calendar.getInstance();
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        titleText = new TextView(context);
        titleText.setGravity(Gravity.CENTER);
        titleText.setTextSize(18);
        root.addView(titleText);

        LinearLayout pickers = new LinearLayout(context);
        pickers.setOrientation(LinearLayout.HORIZONTAL);
        // Years span ten before to ten after the current year; the month picker shows 1 to 12
        // while Calendar months start at 0, hence the +1.
        yearPicker = addPicker(pickers, now.get(Calendar.YEAR) - 10, now.get(Calendar.YEAR) + 10, now.get(Calendar.YEAR));
        monthPicker = addPicker(pickers, 1, 12, now.get(Calendar.MONTH) + 1);
        // The day range starts from the current month's length and changes only when the year or
        // month picker changes.
        dayPicker = addPicker(pickers, 1, now.getActualMaximum(Calendar.DAY_OF_MONTH), now.get(Calendar.DAY_OF_MONTH));
        hourPicker = addPicker(pickers, 0, 23, now.get(Calendar.HOUR_OF_DAY));
        minutePicker = addPicker(pickers, 0, 59, now.get(Calendar.MINUTE));
        root.addView(pickers);

        // 年月变化时更新当月天数
        NumberPicker.OnValueChangeListener monthChange = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                Calendar calendar = Calendar.getInstance();
                // clear drops the current time fields, so only the chosen year, month and day 1
                // define the date. Moving to month 2 of a non-leap year sets the maximum to 28,
                // and NumberPicker lowers a day of 31 to 28.
                calendar.clear();
                calendar.set(yearPicker.getValue(), monthPicker.getValue() - 1, 1);
                dayPicker.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            }
        };
        yearPicker.setOnValueChangedListener(monthChange);
        monthPicker.setOnValueChangedListener(monthChange);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button clearButton = new Button(context);
        clearButton.setText(R.string.time_picker_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog.this.listener.onClear();
                dismiss();
            }
        });
        Button confirmButton = new Button(context);
        confirmButton.setText(R.string.time_picker_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 是否关闭由调用方在校验时间后决定
                TimePickerDialog.this.listener.onTimeSelected(getTime(), false);
            }
        });
        buttons.addView(clearButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(confirmButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);

        setContentView(root);
    }

    @Override
    public void setTitle(CharSequence title) {
        // The window title feature is removed, so the title goes to the dialog's own TextView
        // instead.
        titleText.setText(title);
    }

    private String getTime() {
        // Locale.US keeps ASCII digits; each field is zero-padded, so month 3, day 5, hour 9 and
        // minute 7 become -03-05 09:07 after the year.
        return String.format(Locale.US, "%04d-%02d-%02d %02d:%02d", yearPicker.getValue(), monthPicker.getValue(),
                dayPicker.getValue(), hourPicker.getValue(), minutePicker.getValue());
    }

    private NumberPicker addPicker(LinearLayout parent, int min, int max, int value) {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        // Blocking descendant focus stops the picker's text field from taking focus and opening
        // the keyboard, so values change by scrolling.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Each picker gets weight 1, so the five share the row width equally.
        parent.addView(picker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }
}
