/*
 * Screen that collects free-text feedback and POSTs it as the "content" parameter to the server's
 * feedback endpoint. The submit button hides the keyboard and rejects empty text with a toast.
 * Otherwise it starts the asynchronous request and finishes at once, so the response callbacks
 * only log. Enter keys and touches outside the views clear the edit field's focus. The title bar
 * and button take the theme's main colour through onThemeChanged.
 */
package com.cyrevo.wifiplus;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrevo.common.CommonDefine;
import com.cyrevo.util.CommonUtil;
import com.cyrevo.util.HttpClient;
import com.cyrevo.util.Logger;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

public class FeedbackActivity extends BaseActivity {
	private EditText mEditFeedBack;
	private ImageView mBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_feedback2);
		init();
		onClick();
		// Applied once here because the views now exist; later changes arrive through the observer
		// registration made by BaseActivity.
		onThemeChanged();
	}

	public void init() {
		mEditFeedBack = (EditText) findViewById(R.id.feedback_advice);
		mBack = (ImageView) findViewById(R.id.title_back);
		((TextView) findViewById(R.id.title_text)).setText("用户反馈");
		Button submitAdvice = (Button) findViewById(R.id.submit_advise);
		CommonUtil.material(mBack, Color.parseColor("#ffffff"), 0.2f, true);
		submitAdvice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearSoftKeyboard();
				String feedBackContext = mEditFeedBack.getText().toString();
				// Only an exactly empty string is rejected, so whitespace-only text such as "  "
				// is still sent.
				if (feedBackContext.equals("")) {
					showToast(R.string.feedback_no);
				} else {
					sendFeedBackAdvice(feedBackContext);
					// Finishes without waiting for the request; the asynchronous POST carries on
					// and its result is only logged.
					finish();
				}
			}
		});

	}

	private void onClick() {
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Matches both the down and the up event for Enter; the event is still passed on to super
		// afterwards.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			mEditFeedBack.clearFocus();
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Activity.onTouchEvent only receives touches that no view consumed, so this runs for taps
		// on empty areas.
		clearSoftKeyboard();
		mEditFeedBack.clearFocus();
		return super.onTouchEvent(event);
	}

	public void clearSoftKeyboard() {
		// peekDecorView returns null before the window has a decor view, and in that case there is
		// no window token to hide the keyboard from.
		View view = getWindow().peekDecorView();
		if (view != null) {
			InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public void sendFeedBackAdvice(final String feedBackContext) {
		RequestParams params = new RequestParams();
		params.put("content", feedBackContext);
		HttpClient.postAsync(CommonDefine.mServerBase + "feedback", params, new TextHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				Logger.i("反馈发送失败:" + statusCode);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				Logger.i("反馈接口返回值:" + responseString);
			}
		});
	}

	@Override
	public void onThemeChanged() {
		findViewById(R.id.title_relativeLayout).setBackgroundColor(
				mThemeManager.getMainColor());
		findViewById(R.id.button_color).setBackgroundColor(
				mThemeManager.getMainColor());
	}

}
