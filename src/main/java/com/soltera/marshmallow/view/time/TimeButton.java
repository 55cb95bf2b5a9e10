/*
 * Runs a verification-code countdown on a button. start disables the given button and posts
 * message 101 to this view's handler, whose callback builds a CountDownTimer from the configured
 * total and interval. Each tick writes the remaining whole seconds into the button's label. When
 * the timer ends, reset restores the button and then any finish listener is notified. The total
 * stays zero unless setAllTime is called before start.
 */
package com.soltera.marshmallow.view.time;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.Button;

import com.net.http.utils.Logger;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.util.CommonUtils;

/**
 * ===========定义验证码的倒计时======================
 *
 */
public class TimeButton extends Button {

	private long allTimeMillis;//倒计时总时间
	private long intervalMillis = 1000;
	private CountDownTimer timer;
	/**
	 * Button whose label and state the countdown drives; it may be a view other than this one, and
	 * it is kept so reset and release can restore it.
	 */
	private TimeButton targetButton;//处理倒计时的按钮
	private OnFinishListener finishListener;
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				// Message 101 is the only one this handler acts on; start sends it, and reset and
				// release remove any still queued.
				case 101:
					startCountDown();
					break;
			}
			return false;
		}
	});

	public TimeButton(Context context) {
		super(context);
	}

	public TimeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInterval(long intervalMillis) {
		this.intervalMillis = intervalMillis;
	}

	/**
	 * Takes seconds and stores milliseconds, so 60 becomes 60000.
	 */
	public void setAllTime(long allTime) {
		this.allTimeMillis = allTime * 1000;
	}

	/** ====开始倒计时===*/
	public void start(TimeButton button) {
		targetButton = button;
		Logger.log("main", "为." + allTimeMillis);
		Logger.log("main", "为空......" + intervalMillis);
		button.setEnabled(false);
		button.setPadding(CommonUtils.dip2px(AppUtils.getContext(), 15), 0, CommonUtils.dip2px(AppUtils.getContext(), 15), 0);
		Message msg = Message.obtain();
		msg.what = 101;
		handler.sendMessage(msg);
	}

	/** ===倒计时 ==*/
	private void startCountDown() {
		timer = new CountDownTimer(allTimeMillis, intervalMillis) {
			@Override
			public void onTick(long millisUntilFinished) {
				Logger.log("main", "倒计时：：" + millisUntilFinished / 1000);
				// Integer division drops the fraction, so 59400 ms remaining shows 59.
				targetButton.setText(millisUntilFinished / 1000 + AppUtils.getContext().getString(R.string.again_get_code));
				targetButton.setBackgroundResource(R.drawable.time_btn_shape_click);
				targetButton.setPadding(CommonUtils.dip2px(AppUtils.getContext(), 15), 0, CommonUtils.dip2px(AppUtils.getContext(), 15), 0);
			}

			@Override
			public void onFinish() {
				Logger.log("main", "结束倒计时。。。。。");
				// reset runs before the listener, so the listener sees the button already
				// re-enabled with its original label.
				reset();
				if (finishListener != null) {
					finishListener.onFinish();
				}
			}
		};
		timer.start();
	}

	public void setOnFinishListener(OnFinishListener listener) {
		finishListener = listener;
	}

	public void release() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (handler != null) {
			handler.removeMessages(101);
			// Unlike reset, release also drops the handler, so afterwards no message 101 can reach
			// startCountDown.
			handler = null;
		}
		if (targetButton != null) {
			targetButton.setEnabled(true);
			targetButton.setText(AppUtils.getContext().getString(R.string.get_code));
			targetButton.setBackgroundResource(R.drawable.time_btn_shape_normal);
			targetButton.setPadding(CommonUtils.dip2px(AppUtils.getContext(), 15), 0, CommonUtils.dip2px(AppUtils.getContext(), 15), 0);
		}
	}

	public void reset() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (handler != null) {
			handler.removeMessages(101);
		}
		if (targetButton != null) {
			targetButton.setEnabled(true);
			targetButton.setText(AppUtils.getContext().getString(R.string.get_code));
			targetButton.setBackgroundResource(R.drawable.time_btn_shape_normal);
			targetButton.setPadding(CommonUtils.dip2px(AppUtils.getContext(), 15), 0, CommonUtils.dip2px(AppUtils.getContext(), 15), 0);
		}
	}

	public interface OnFinishListener {
		public void onFinish();
	}

}
