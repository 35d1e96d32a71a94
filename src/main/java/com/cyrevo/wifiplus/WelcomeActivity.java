/*
 * Shows a splash screen, then a background task waits 1.5 seconds, reads the phone number and
 * IMSI, and picks the next screen. setHLRNeedness writes "is_need_HLR" to the "config" preferences
 * before run reads that flag back, so the two steps must stay in this order. When no IMSI is
 * found, only a toast is shown and the activity stays open.
 */
package com.cyrevo.wifiplus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.cyrevo.info.UserInfo;
import com.cyrevo.util.CommonUtil;
import com.cyrevo.util.HttpInfoUtils;
import com.cyrevo.util.Logger;

public class WelcomeActivity extends BaseActivity {

	private SharedPreferences mConfig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		CommonUtil
		.setStatusBarColor(this,  getResources().getColor(R.color.white));
		// These private preferences hold the keys "IMSI", "is_need_guide" and "is_need_HLR", which
		// the worker reads.
		mConfig = getSharedPreferences("config", Context.MODE_PRIVATE);
		// run checks isInMainThread before showing its toast and posts it through mHandler
		// otherwise, so it works whichever thread submitTask uses.
		submitTask(new CheckFirstRunnable());
	}

	class CheckFirstRunnable implements Runnable{

		@Override
		public void run() {
			try {
				// The delay keeps the splash visible; an interruption is only printed and the
				// checks go on.
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			String phoneNum = HttpInfoUtils.getPhoneFromManager(WelcomeActivity.this);
			final String IMSI = HttpInfoUtils.getImsi(WelcomeActivity.this);
			Logger.i("IMSI:" + IMSI);
			// A null IMSI starts no next screen and skips finish().
			if(IMSI == null){
				if(CommonUtil.isInMainThread()){
					Toast.makeText(WelcomeActivity.this,getResources().getText(R.string.imsi_has_not_get),Toast.LENGTH_LONG).show();
				}else{
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(WelcomeActivity.this,getResources().getText(R.string.imsi_has_not_get),Toast.LENGTH_LONG).show();					
						}
					});
				}
			}else{
				// The "" default means no IMSI was stored, which setHLRNeedness treats as a
				// mismatch.
				final String IMSIinPref = mConfig.getString("IMSI", "");
				setHLRNeedness(phoneNum,IMSI,IMSIinPref);	
				// The guide flag defaults to true, so a fresh install shows the guide whatever the
				// HLR result is.
				boolean isNeedGuide = mConfig.getBoolean("is_need_guide", true);
				boolean isNeedHLR = mConfig.getBoolean("is_need_HLR", true);
				if (isNeedGuide) {
					Intent intent = new Intent(WelcomeActivity.this, GuideActivity.class);
					intent.putExtra("url", "file:///android_asset/guide/index.html");
					startActivity(intent);
					overridePendingTransition(0, 0);
				} else {
					if(isNeedHLR){
						startActivity(new Intent(WelcomeActivity.this, IMSICheckActivity.class));
						// The return skips finish(), so this activity stays in place under
						// IMSICheckActivity.
						return;
					}else{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Intent intent = new Intent( WelcomeActivity.this, MainActivity.class);
								startActivity(intent);
								overridePendingTransition(0, 0);
							}
						});
					}
				}
				// Reached on the guide and main-screen paths only.
				finish();
			}

		}

		// The HLR check is skipped when the stored IMSI matches or a valid phone number is known
		public void setHLRNeedness(String phoneNum, String IMSI, String IMSIinPref){
			SharedPreferences.Editor editor = mConfig.edit();
			// Example: stored "A" and current "A" set the flag false; an empty stored value falls
			// through to the phone-number check.
			if((!TextUtils.isEmpty(IMSIinPref)) && (!TextUtils.isEmpty(IMSI))&& IMSI.equals(IMSIinPref)){
				editor.putBoolean("is_need_HLR", false);
				editor.apply();

			}else if(TextUtils.isEmpty(phoneNum) || !CommonUtil.checkPhone(phoneNum)){
				editor.putBoolean("is_need_HLR", true);
				editor.apply();
			}else{
				editor.putBoolean("is_need_HLR", false);			
				editor.apply();
				// Only a non-empty number that passes checkPhone is saved to UserInfo.
				UserInfo.getInstance(WelcomeActivity.this).savePhone(phoneNum);
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
		// Returning false leaves the key event unconsumed after the back key finishes the
		// activity.
		return false;
	}

	/**
	 * Opens NewMainActivity and closes this screen.
	 */
	public void testNewMainActivity(){
		Intent intent = new Intent(this,NewMainActivity.class);
		startActivity(intent);
		this.finish();
	}


}
