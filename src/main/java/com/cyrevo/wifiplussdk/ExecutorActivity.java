/*
 * Runs a passport script, named by the SCRIPT_PATH extra, in the inherited web view through a
 * PassportRunner, and forwards page-load and DOM events to that runner. After the JS layer is
 * ready, a background task picks the best passport and, if one is found, posts advance to the UI
 * thread. Network-check callbacks decide the outcome: the first useful result saves success, marks
 * the passport used, broadcasts an advert intent and finishes. Useless results raise
 * mCheckFailCount until it reaches 5 with no match or 20 after the run ends, and either limit ends
 * the activity with a failure toast.
 */
package com.cyrevo.wifiplussdk;

import android.content.Intent;
import android.os.Handler;

import com.cyrevo.pass.PassStore;
import com.cyrevo.pass.PassportRunner;
import com.cyrevo.util.DebugLog;

public class ExecutorActivity extends JsActivity implements RunObserver {

	public static final String SCRIPT_PATH = "script_path";

	/**
	 * Created in init; the page, DOM and network callbacks call it without a null check.
	 */
	private PassportRunner mPassExecutor;

	/**
	 * Makes the success path in onNetworkUseful run only once.
	 */
	private boolean mIsOk = false;

	/**
	 * One counter serves both failure limits; it is reset when a limit is hit, in onEnd, and when
	 * no passport is found.
	 */
	private int mCheckFailCount;

	// Set once the passport script has finished running
	private boolean mIsRunEnd;

	@Override
	protected void init() {
		Intent intent = getIntent();
		String filePath = intent.getStringExtra(SCRIPT_PATH);
		mPassExecutor = new PassportRunner(this, new Handler(), mWebView, mAllElement, filePath, mRunObserver);
		// This activity implements RunObserver and is handed to the runner as its observer.
		mPassExecutor.setRunObserver(this);
	}

	@Override
	protected void onPageLoadStart(String url) {
		if (mPassExecutor != null) {
			// Each new page load clears the no-match flag that onNetworkUseless checks.
			mPassExecutor.setNoMatch(false);
		}
	}

	@Override
	protected void onPageLoadEnd(String url) {
		DebugLog.debug("ExecutorActivity onPageLoadEnd:" + url);
		if (mPassExecutor != null) {
			mPassExecutor.onPageStart(url);
		}
	}

	@Override
	protected void onJsInitEnd() {
		DebugLog.debug("ExecutorActivity onJsInitEnd");
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				// The one-second wait happens only when mIsSupportObserver is false.
				if (!mIsSupportObserver) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// advance is posted to the UI thread, while choosing the passport stays on the
				// submitted task.
				if (mPassExecutor.initBestPassport()) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							mPassExecutor.advance();
						}
					});
				} else {
					mCheckFailCount = 0;
				}
			}
		};
		submitTask(runnable);
	}

	@Override
	protected void onPageLoadResource(String url) {

	}

	@Override
	protected void onHtmlShow(String url, String html) {

	}

	@Override
	protected void onPageDomAdd(String dom) {

	}

	@Override
	public void onPageDomRemove(String dom) {

	}

	@Override
	protected void onPageDomChanged(String dom) {
		mPassExecutor.scheduleStatusCheck(dom);
	}

	@Override
	protected void onPageDomAddCheckEnd() {

	}

	@Override
	protected JsBridge initJsInterface() {
		// Returns null, so this activity adds no JS bridge of its own.
		return null;
	}

	@Override
	public void onRunStart() {

	}

	@Override
	public void onWaitSms() {

	}

	@Override
	public void onErr(int errCode) {

	}

	@Override
	public void onEnd() {
		mIsRunEnd = true;
		// After this, each useless network result counts toward the limit of 20.
		mCheckFailCount = 0;
	}

	public void onSuccessful() {

	}

	public void onFail() {

	}

	@Override
	public void onNetworkUseful() {
		if (!mIsOk) {
			mIsOk = true;
			DebugLog.debug("Passport is run success and network is useful,update the DB");
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					showToast(R.string.connect_ok);
					finish();
				}
			});

			if (mRunObserver != null) {
				// Code 300 reports success; onNetworkUseless reports 303 when it gives up.
				mRunObserver.onRunEnd(300);
			}
			PassStore.getInstance(this).saveCheckResult(this, mPassExecutor.getPassportId(), true);
			PassStore.getInstance(this).markUsed(mPassExecutor.getPassportId());
			Intent intent = new Intent("com.cyrevo.advert.Show");
			sendBroadcast(intent);
		}

	}

	@Override
	public void onNetworkUseless() {
		// Example: with no match on five useless checks in a row, the count goes 1 to 5, is reset
		// to 0, RecordActivity opens, a false result is saved on a task, and the activity
		// finishes.
		if (mPassExecutor.isNoMatch()) {
			mCheckFailCount++;
			if (mCheckFailCount >= 5) {
				mCheckFailCount = 0;
				DebugLog.debug("ExecutorActivity passport is not useful, record new one");
				Intent intent = new Intent(this, RecordActivity.class);
				startActivity(intent);
				submitTask(new Runnable() {
					
					@Override
					public void run() {
						PassStore.getInstance(ExecutorActivity.this).saveCheckResult(ExecutorActivity.this, mPassExecutor.getPassportId(), false);
					}
				});
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						showToast(R.string.pass_check_fail);
						finish();
					}
				});
			
			}
		}
		if (mIsRunEnd) {
			mCheckFailCount++;
			if (mCheckFailCount >= 20) {
				mCheckFailCount = 0;
				DebugLog.debug("ExecutorActivity passport is not useful, record new one");
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						showToast(R.string.pass_check_fail);
						finish();
					}
				});
				mRunObserver.onRunEnd(303);
			}
		}
	}

	@Override
    public void onConnected(String extra) {
        
    }

    @Override
    public void onDisconnected(String ssid) {
    	// Losing the Wi-Fi connection ends the run with a toast.
    	showToast(R.string.wifi_close);
		finish();
    }

    @Override
	public void onPageDomAppend(String dom) {
		mPassExecutor.onDomLoaded(dom);
	}

	@Override
	protected void onDestroy() {
		if (mPassExecutor != null) {
			// Callbacks are cleared and the runner is released before the base class tears down
			// the web view.
			mPassExecutor.clearCallback();
			mPassExecutor.release();
		}
		super.onDestroy();
	}

}
