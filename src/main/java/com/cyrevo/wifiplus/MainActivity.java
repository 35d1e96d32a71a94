/*
 * Main screen that lists nearby Wi‑Fi networks on one ViewPager page and stored passwords on the
 * other, and drives connecting to them. Once onServiceConnected has set mMainService,
 * refreshWifiList starts a worker thread that runs ListDataHandleRunnable. That runnable merges
 * the service's Wifi set with the latest scan results and saved configurations into mUsefulWifis,
 * and showList then pushes the list to WifiAdapter on the UI thread. Wi‑Fi state callbacks from
 * WifiHandler and NetworkChecker are forwarded to the adapter and start or cancel the timeout
 * runnables on mHandler. A short tap fetches a password through WifiPlusSdk and then connects; a
 * long tap opens an operation dialog.
 */
package com.cyrevo.wifiplus;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.balysv.materialripple.MaterialRippleLayout;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.cyrevo.adapter.WiFiPassAdapter;
import com.cyrevo.adapter.WifiAdapter;
import com.cyrevo.data.Ap;
import com.cyrevo.data.Wifi;
import com.cyrevo.info.ConnectInfo;
import com.cyrevo.info.DataBaseHelper;
import com.cyrevo.info.PassDBInfo;
import com.cyrevo.info.UserInfo;
import com.cyrevo.info.WifiDetailedInfo;
import com.cyrevo.info.WifiStatus;
import com.cyrevo.inter.ConnectTime;
import com.cyrevo.inter.WifiObserver;
import com.cyrevo.ui.BaseDialog;
import com.cyrevo.ui.CircleView;
import com.cyrevo.ui.CustomRotateView;
import com.cyrevo.ui.GeneralDialog;
import com.cyrevo.ui.InputPassDialog;
import com.cyrevo.ui.LightController;
import com.cyrevo.ui.ReconfigurePasswordDialog;
import com.cyrevo.ui.WiFiInfoDialog;
import com.cyrevo.ui.WifiOperateDialog;
import com.cyrevo.util.CommonUtil;
import com.cyrevo.util.DownloadAsyncTask;
import com.cyrevo.util.Logger;
import com.cyrevo.util.NetworkChecker;
import com.cyrevo.util.ToastUtils;
import com.cyrevo.util.WifiHandler;
import com.cyrevo.util.WifiNetworkObserver;
import com.cyrevo.wifiplussdk.PassportObserverAdpter;
import com.cyrevo.wifiplussdk.WifiPlusSdk;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainActivity extends BaseActivity implements WifiObserver, ServiceConnection, WifiNetworkObserver, ConnectTime{
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at that instance, so
	 * code outside the activity can reach the live screen.
	 */
	public static MainActivity mMainActivity;
	/**
	 * 连接超时检测
	 */
	private ConnectTimeOutChecker mTimeChecker;
	/**
	 * Posted 15 seconds into a connection attempt to show the fail_to_try toast, while
	 * mTimeChecker fires at 30 seconds; both are reposted together and cancelled together.
	 */
	private ConnectTimeOutTipChecker mTimeTipChecker;
	/**
	 * 是否是短点击wifi
	 */
	private boolean isShort;
	/**
	 * wifi Listview
	 */
	private ListView mWifiList;
	/**
	 * wifi密码列表
	 */
	private ListView mPassListView;
	/**
	 * ViewPager的adapter
	 */
	private PagerAdapter mPagerAdapter;
	/**
	 * 新建运行在WorkerThread中的类，处理扫描数据的回调和扫描完成的回调
	 */
	private ListDataHandleRunnable mListDataHandleRunnable;
	/**
	 * 首页的title
	 */
	private List<String> mTitleList;
	/**
	 * 两个界面对应的view
	 */
	private List<View> mViewList;
	/**
	 * Root view of the password page, inflated by initWiFiPass and added second to mViewList.
	 */
	private View mPassList;
	/**
	 * Image shown in place of the network list for the scanning (cloud), Wi‑Fi closed and
	 * no‑network states; every state that shows it hides mWifiList.
	 */
	private ImageView mWifiTip;
	private WiFiPassAdapter mAdapter;
	/**
	 * SSIDs from DataBaseHelper.getAllLike, built once in initWiFiPass and handed to both the
	 * password adapter and the network adapter.
	 */
	private Set<String> mLikeCache;

	/**
	 * The "config" preferences file; only the isShowTip flag is read and written here.
	 */
	private SharedPreferences mPreferences;
	/**
	 * 显示WIFI密码的头部
	 */
	private TextView mKnow;

	/**
	 * wifi的listadapter
	 */
	private WifiAdapter mWifiAdapter;

	/**
	 * Cleared and refilled by ListDataHandleRunnable on a worker thread, then read by showList on
	 * the UI thread; the same list object is passed to WifiAdapter.
	 */
	private List<WifiStatus> mUsefulWifis;
	private WifiHandler mWifiHandler;
	/**
	 * Its background is made transparent the first time a reloaded list is shown.
	 */
	private View mCloud;
	private InputPassDialog mInputPasswordDialog;
	private ReconfigurePasswordDialog mReconfigurePasswordDialog;
	private WiFiInfoDialog mWiFiInfoDialog;

	private View mMainView;
	/**
	 * Circle revealed from a tapped menu item before another screen opens; onResume hides it
	 * again.
	 */
	private CircleView mRevealBackground;
	/**
	 * 连接wifi的时间
	 */
	private long mConnectTime;
	/**
	 * 本次打开是否是我打开的wifi
	 */
	private boolean mIsThisOpen;
	/**
	 * 是否打开wifi
	 */
	private boolean mIsWifiOpen;
	/**
	 * 主界面的服务
	 */
	private MainService mMainService;
	/**
	 * 是否重新加载
	 */
	private boolean mIsReload = true;
	/**
	 * Built lazily once by getAnimationController and reused for each reload.
	 */
	private LayoutAnimationController mLayoutAnimationController;
	/**
	 * 是否是显示到最前端
	 */
	private boolean mIsShow = false;
	/**
	 * logo，点击重新扫描，带动画
	 */
	private CustomRotateView mLogo;
	/**
	 * Built once on the first showDisplayDialog call; its button listener keeps the url given on
	 * that first call.
	 */
	private GeneralDialog mDownLoadTip;
	private GeneralDialog mInputPhoneDialog;
	/**
	 * onObtainingIp sets it to null; while it is non‑null, onDisconnected does not pass the
	 * disconnect to the adapter.
	 */
	private WifiStatus mDownloadPassWifi;
	private WifiPlusSdk mWifiPlusSdk;
	/**
	 * Configured by shareInit on the first onResume; the share button shows it.
	 */
	private OnekeyShare oks;
	/**
	 * Number of title taps so far; onTitleClick uses it to pick the toast tier.
	 */
	private int mClickCount = 0;
	/**
	 * Set when the user turns Wi‑Fi off with the switch, so onWifiClose only resets the list state
	 * for closes started here.
	 */
	private boolean mIsThisClose;
	private WifiOperateDialog mConnectDialog;
	private LightController mWifiSwitch;
	private TextView mGuide;
	private TextView mFeedBack;
	private FeedbackAgent mAgent;
	private PopupWindow mPopupWindow;
	private TextView mSetting;
	/**
	 * Set true by the worker whenever it adds a network, and reset in onResume and by showList.
	 * The "no Wi‑Fi" image appears only if an earlier pass since the last reset produced entries.
	 */
	private boolean mTimes = false;
	/**
	 * True only from onCreate until the first onResume, so shareInit runs once.
	 */
	private boolean isShare = false;
	/**
	 * Guards the three menu entries against repeated taps: the first tap clears it and onResume
	 * sets it back.
	 */
	private boolean isSetting = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMainActivity = this;
		isShare = true;
		// Registers the update listener and starts the update check before the layout is set.
		checkUpdate();
		// Creates and syncs the feedback agent off the UI thread.
		submitTask(new Runnable() {
			@Override
			public void run() {
				mAgent = new FeedbackAgent(MainActivity.this);
				mAgent.sync();
				
			}
		});
		setContentView(R.layout.activity_main);
		final ViewPager mPagerHost = (ViewPager) findViewById(R.id.viewpager);

		mRevealBackground = (CircleView) findViewById(R.id.main_vRevealBackground);

		PagerTabStrip mPagerTitleStrip = (PagerTabStrip) findViewById(R.id.pager_title);
		mPagerTitleStrip.setTabIndicatorColorResource(R.color.main);
		mPagerTitleStrip.setTextSpacing(10);
	
		View setting = findViewById(R.id.setting);
		setting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onMoreClick(v);
			}
		});
		TextView title = (TextView) findViewById(R.id.title);
		title.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onTitleClick();
			}
		});
		View share = findViewById(R.id.share);
		share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// oks is created in shareInit during onResume, so it exists by the time the user
				// can tap this.
				oks.show(MainActivity.this);
			}
		});
		mMainView = findViewById(R.id.main_view);
		mLogo = (CustomRotateView) findViewById(R.id.logo);
		// Rescans only while Wi‑Fi is open; mIsReload makes the next showList replay the row
		// animation, and onStartScan(false) keeps the current list visible.
		mLogo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mWifiHandler.isWifiOpen()) {
					mIsReload = true;
					mWifiHandler.startScan();
					onStartScan(false);
				}
			}
		});
		// Short taps are handled only while this is true; a long press clears it for 1600 ms so
		// the tap that ends the long press is ignored.
		isShort = true;
		ViewGroup wifiList = (ViewGroup)getLayoutInflater().inflate(R.layout.ap_list,mPagerHost,false);
		mWifiList = (ListView) wifiList.findViewById(R.id.ap_list);
		mWifiTip = (ImageView) wifiList.findViewById(R.id.wifi_tip);
		mCloud = wifiList.findViewById(R.id.cloud);
		// If the tapped SSID is the current one and Wi‑Fi is connected, only the info dialog is
		// filled in; otherwise a password fetch and then a connect start 300 ms later.
		mWifiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {

				if (isShort) {
					final WifiStatus w = (WifiStatus) mWifiAdapter
							.getItem(pos);
					 
					if (mWifiHandler.getCurrentSSID().equals(w.getSsid())
							&& mWifiHandler.isWifiConnected(MainActivity.this)) {
						showCurrentWiFiInfo(w);
					} else {
						mHandler.postDelayed(new Runnable() {
							@SuppressWarnings("deprecation")
							@Override
							public void run() {
								// 只用第一个AP获取密码
								for (Ap ap : w.getAllAp()) {
									// The fetch callbacks can arrive off the UI thread, so each
									// one posts its adapter updates through runOnUiThread.
									mWifiPlusSdk.fetchPassport(
											w.getSsid(),
											ap.getMac(),
											new PassportObserverAdpter() {

												@Override
												public void onFetchStart() {
													super.onFetchStart();
													runOnUiThread(new Runnable() {

														@Override
														public void run() {
															if (mWifiAdapter != null) {
																mWifiAdapter.onPassDownloadStart(w
																		.getSsid());
															}
														}
													});

												}

												@Override
												public void onFetchEnd(final int stateCode) {
													super.onFetchEnd(stateCode);
													runOnUiThread(new Runnable() {

														@Override
														public void run() {
															if (mWifiAdapter != null) {
																// 200 marks the password as added, 201 clears the
																// adapter's first entry, and any other code shows a
																// failure toast and marks the download failed.
																// connectWifi runs in every case.
																if (stateCode == 200) {
																	mWifiAdapter
																			.onPassAdd(w.getSsid());
																} else if (stateCode == 201) {
																	Logger.i("Passport for this wifi has download");
																	if (mWifiAdapter != null) {
																		mWifiAdapter
																				.setFirst(
																						"",
																						"");
																		mWifiAdapter
																				.notifyDataSetChanged();
																	}
																} else {
																	showToast(R.string.pass_download_fail);
																	mWifiAdapter
																			.onPassDownloadFail(w
																					.getSsid());
																}
															}
															connectWifi(w);
														}
													});
												}
											});
									// Stops after the first AP; if getAllAp is empty, no fetch
									// runs and connectWifi is never reached.
									break;
								}
							}
						}, 300);
					}
				}
			}
		});

		initLongClickListener();

		// Must run before mViewList is built, because it creates mPassList.
		initWiFiPass();
		mViewList = new ArrayList<View>();
		mViewList.add(wifiList);
		mViewList.add(mPassList);

		mTitleList = new ArrayList<String>();
		mTitleList.add(getString(R.string.ap));
		mTitleList.add(getString(R.string.pass));
		// Two fixed pages; instantiateItem returns the page view itself as the key, so
		// isViewFromObject can compare by identity.
		mPagerAdapter = new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}

			@Override
			public int getCount() {
				return mViewList.size();
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				container.removeView(mViewList.get(position));
			}

			@Override
			public int getItemPosition(Object object) {
				return super.getItemPosition(object);
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return mTitleList.get(position);
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(mViewList.get(position));
				return mViewList.get(position);
			}
		};
		mPagerHost.setAdapter(mPagerAdapter);

		// The click listeners above read mWifiHandler only on later user input, after this
		// assignment.
		mWifiHandler = WifiHandler.getInstance(this);
		mWifiHandler.registerWifiObserver(this);

		// Must precede any onThemeChanged call, which dereferences the menu text views created
		// there.
		initMenu();


		View light = findViewById(R.id.light);
		View lightLine = findViewById(R.id.light_line);

		// The initial switch state comes from the real Wi‑Fi state.
		mIsWifiOpen = mWifiHandler.isWifiOpen();
		mWifiSwitch = new LightController(this, light, lightLine, mIsWifiOpen);
		// Wi‑Fi is opened or closed only when the flag is true, and the matching mIsThisOpen or
		// mIsThisClose flag tells the later onWifiOpen or onWifiClose that this app started the
		// change.
		mWifiSwitch.setLightObserver(new LightController.LightObserver() {

			@Override
			public void onLightOpen(boolean isNeedOpen) {
				mIsWifiOpen = true;
				if (isNeedOpen) {
					mIsThisOpen = true;
					mWifiHandler.openWifi();
				}
				// Shows the scanning cloud and hides the list until scan data arrives.
				mWifiTip.setImageResource(R.drawable.cloud);
				mWifiTip.setVisibility(View.VISIBLE);
				mWifiList.setVisibility(View.GONE);
				mLogo.startScale();
				if (mMainService != null) {
					mMainService.onScanStart();
				}
			}

			@Override
			public void onLightClose(boolean isNeedClose) {
				mIsWifiOpen = false;
				if (isNeedClose) {
					mIsThisClose = true;
					mWifiHandler.closeWifi();
				}
				
				// With mIsWifiOpen now false, this shows the Wi‑Fi closed image.
				refreshWifiList();

			}
		});
		mUsefulWifis = new ArrayList<WifiStatus>();
		
		// 绑定service
		Intent seIntent = new Intent(this, MainService.class);
		// Until onServiceConnected runs, mMainService is null and ListDataHandleRunnable does
		// nothing, so the first list appears only after binding.
		bindService(seIntent, this, BIND_AUTO_CREATE);
		mMainView.setBackgroundColor(mThemeManager.getMainColor());
		CommonUtil.setStatusBarColor(this, mThemeManager.getMainColor());
		mWifiPlusSdk = ApplicationPlus.getInstance().getWifiPlusSdk();
		NetworkChecker.getInstance(this).registerObserver(this);
	}
	/**
	 * An update status of 0 shows the update dialog; every other status is ignored.
	 */
	private void checkUpdate() {
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			 @Override 
			 public void onUpdateReturned(int updateStatus,UpdateResponse updateInfo) { 
			  switch (updateStatus) { 
			  case 0: // has update 
				  UmengUpdateAgent.showUpdateDialog(MainActivity.this, updateInfo);
			   break;
			  default:
				  break;
			  } 
			 } 
			});

		UmengUpdateAgent.update(this);

	}
	/**
	 * The reveal starts at the horizontal centre of the view's on‑screen top edge. Waiting for
	 * pre‑draw lets the just‑shown circle be laid out first, and the listener removes itself so it
	 * fires once.
	 */
	private void setupRevealBackground(View v) {
        int[] startingLocation = new int[2];
        v.getLocationOnScreen(startingLocation);
        startingLocation[0] += v.getWidth() / 2;
        mRevealBackground.setVisibility(View.VISIBLE);
        mRevealBackground.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mRevealBackground.getViewTreeObserver().removeOnPreDrawListener(this);
                mRevealBackground.startFromLocation(startingLocation);

                return true;
            }
        });
    }
	
	@Override
	public void onResume() {
		super.onResume();
		isSetting = true;
		mIsShow = true;

		// getIntent keeps the launching intent, so this check repeats on each resume of an
		// activity started from the fast Wi‑Fi notification.
		if (getIntent() != null
				&& MainService.NOTIFY_FAST_WIFI_ACTION.equals(getIntent().getAction())) {
			if (!mWifiHandler.isWifiOpen()) {
				mWifiHandler.openWifi();
			}
		}

		// Reloads the stored password list on every resume.
		loadLocalPassInfo();
		if(mRevealBackground.getVisibility()==View.VISIBLE){
			mRevealBackground.setVisibility(View.GONE);
		}
		
		// Cancels the fast Wi‑Fi notification once the screen is visible.
		NotificationManager manager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		manager.cancel(MainService.NOTIFY_ID_FAST_WIFI);
		// Cleared before the refresh, so an empty result does not replace the current view with
		// the "no Wi‑Fi" image unless a later pass adds entries.
		mTimes = false;
		refreshWifiList();
		if (isShare) {
			isShare = false;
			shareInit();
		}
	}

	/**
	 * mIsShow false makes refreshWifiList skip the worker and showDisplayDialog skip showing.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		mIsShow = false;
	}

	/**
	 * The dialog flags are: have means a saved configuration exists, connecting means the SSID is
	 * the current one, and open means no WPA or WEP. For example, a saved, current WPA network
	 * gives (true, true, false). When have is false, showWifiInfoDialog never reads the open flag.
	 */
	private void initLongClickListener() {
		mWifiList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				final WifiStatus w = (WifiStatus) mWifiAdapter
						.getItem(position);

				WifiConfiguration wifiConfiguration = null;
				// Only the first saved configuration for the SSID is consulted.
				if(mWifiHandler.getExitWifiConfiguration(w.getSsid())!=null){
					wifiConfiguration = mWifiHandler.getExitWifiConfiguration(w.getSsid()).get(0);
				}
				String currentSSID = mWifiHandler.getCurrentSSID();
				isShort = false;
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						isShort = true;
					}
				}, 1600);
				if (wifiConfiguration==null) {
			 			if (w.getCapabilities().contains("WPA")||w.getCapabilities().contains("WEP")) {
			 				showWifiInfoDialog(w, false, false,true);
			 			}else {
							showWifiInfoDialog(w, false, false,false);
						}
			
				}else {
					if(w.getSsid().equals(currentSSID)&&(w.getCapabilities().contains("WPA")||w.getCapabilities().contains("WEP"))){
						showWifiInfoDialog(w, true, true, false);
					}else if(w.getSsid().equals(currentSSID)){
						showWifiInfoDialog(w, true, true, true);
					}else if(w.getCapabilities().contains("WPA")||w.getCapabilities().contains("WEP")){
						showWifiInfoDialog(w, true, false, false);
						}else{
						showWifiInfoDialog(w, true, false, true);
					}
				}
				return true;
			}
		});
	}

	

	/**
	 * The tip header is added while isShowTip is true; tapping it removes the header and stores
	 * false with apply, so the header never returns.
	 */
	private void initWiFiPass() {
		mPassList = getLayoutInflater().inflate(R.layout.pass_listview, null);
		mPassListView = (ListView) mPassList.findViewById(R.id.lv_pass);

		mPreferences = getSharedPreferences("config", MODE_PRIVATE);
		Boolean isShowTip = mPreferences.getBoolean("isShowTip", true);
		if (isShowTip) {
			final LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(
					R.layout.pass_head_item, mPassListView, false);
			mKnow = (TextView) layout.findViewById(R.id.tv_know);
			mKnow.setTextColor(mThemeManager.getMainFontColor());
			mPassListView.addHeaderView(layout);
			mKnow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mPassListView.removeHeaderView(layout);

					SharedPreferences.Editor editor = mPreferences.edit();
					editor.putBoolean("isShowTip", false);
					editor.apply();

				}
			});
		}

		// The like cache is read synchronously here, unlike the password list, which
		// loadLocalPassInfo reads on a worker.
		List<PassDBInfo> allLike = DataBaseHelper.getInstance(this)
				.getAllLike();

		mLikeCache = new HashSet<String>();
		if (allLike != null) {
			for (PassDBInfo passDBInfo : allLike) {
				mLikeCache.add(passDBInfo.getSsid());
			}
		}

		loadLocalPassInfo();
	}

	/**
	 * Reads all ConnectInfo rows on a worker and swaps them in on the UI thread. On first launch
	 * both initWiFiPass and onResume call it; whichever result reaches the UI thread first creates
	 * the adapter, and the second calls setData.
	 */
	private void loadLocalPassInfo() {

		submitTask(new Runnable() {

			@Override
			public void run() {

				final DataBaseHelper helper = DataBaseHelper
						.getInstance(MainActivity.this);
				final List<ConnectInfo> connectInfos = helper
						.getAllConnectInfo();

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (mAdapter == null) {
							mAdapter = new WiFiPassAdapter(
									MainActivity.this, connectInfos,
									mPassListView, mLikeCache);
							mPassListView.setAdapter(mAdapter);
						} else {
							mAdapter.setData(connectInfos);
						}
					}
				});
			}
		});
	}

	@Override
	public void onScanStart() {
	}

	@Override
	public void onScanEnd() {
	}

	/**
	 * Each call while Wi‑Fi is open and the screen is shown starts a new thread on the one shared
	 * runnable. Its run method is synchronized, so overlapping passes run one after another.
	 */
	private synchronized void refreshWifiList() {
		if (mIsWifiOpen) {
			if (mIsShow) {
				if (mListDataHandleRunnable == null) {
					mListDataHandleRunnable = new ListDataHandleRunnable();
				}
				new Thread(mListDataHandleRunnable).start();
			}
		} else {
			Logger.i("wifi关闭，提示");
			mWifiTip.setImageResource(R.drawable.wifi_close);
			mWifiTip.setVisibility(View.VISIBLE);
			mWifiList.setVisibility(View.GONE);
		}
	}

	/**
	 * With data, the first show after mIsReload applies the row animation and creates the adapter;
	 * later shows only call setData. An empty list changes the view only when mTimes is set.
	 */
	private void showList() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (mUsefulWifis != null && mUsefulWifis.size() > 0) {
					Logger.i("有wifi数据，显示");
					if (mIsReload) {
						Logger.i("添加加载动画");
						mIsReload = false;
						mWifiList.setLayoutAnimation(getAnimationController());
						mCloud.setBackgroundColor(Color.parseColor("#00000000"));
					}
					mWifiTip.setVisibility(View.GONE);
					mWifiList.setVisibility(View.VISIBLE);
					if (mWifiAdapter == null) {
						mWifiAdapter = new WifiAdapter(
								MainActivity.this, mUsefulWifis,
								mWifiList, mLikeCache);
						mWifiList.setAdapter(mWifiAdapter);
					} else {
						mWifiAdapter.setData(mUsefulWifis);
					}

				} else {
					Logger.i("无wifi数据，显示无wifi提示");
					if (mTimes) {
						mTimes = false;
						mWifiTip.setImageResource(R.drawable.no_wifi);
						mWifiTip.setVisibility(View.VISIBLE);
						mWifiList.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	@Override
	public void onConnecting(final String ssid) {
		if (mWifiAdapter != null) {
			mWifiAdapter.onConnecting(ssid);
		}
		// Each connecting step restarts both timeout countdowns.
		initTimeChecker();
	}

	@Override
	public void onObtainingIp(final String ssid) {
		mDownloadPassWifi=null;
		if (mWifiAdapter != null) {
			mWifiAdapter.onObtainingIp(ssid);
		}
		initTimeChecker();
	}

	@Override
	public void onCaptivePortalCheck(String ssid) {

	}

	@Override
	public void onConnected(String ssid) {
		if (mWifiAdapter != null) {
			mWifiAdapter.onConnected(ssid);
		}
		// A finished attempt cancels the pending timeout toasts.
		removeTimeChecker();
	}

	@Override
	public void onDisconnected(String ssid) {
		Logger.i("onDisconnected：" + ssid);
		
		// A disconnect within 500 ms of a connect request is ignored, as the log text says it
		// clashes with the new connection. For example, with mConnectTime at 10000 and the event
		// at 10300, the difference of 300 is not over 500, so the adapter and timers are left
		// alone.
		if (System.currentTimeMillis() - mConnectTime > 500) {
			if(mDownloadPassWifi==null){
				if (mWifiAdapter != null) {
					mWifiAdapter.onDisconnected(ssid);
				}
			}
			removeTimeChecker();
		} else {
			Logger.i("和刚连接的冲突，不给处理");
		}
	}

	@Override
	public void onFailed(String ssid) {
		if (mWifiAdapter != null) {
			mWifiAdapter.onFailed(ssid);
		}
		removeTimeChecker();
	}

	@Override
	public void onAuthentication(String ssid) {
		// Authentication is shown only while no connection is up.
		if (mWifiAdapter != null && !mWifiHandler.isWifiConnected(this)) {
			mWifiAdapter.onAuthentication(ssid);
		}
	}

	@Override
	public void onWifiOpen() {
		// Keeps the switch in step with the real state, whoever opened Wi‑Fi.
		mWifiSwitch.operate(true, true, false);
		// Only when this app opened Wi‑Fi and the list was not yet marked open does it show the
		// scanning cloud; a scan starts either way.
		if (mIsThisOpen) {
			mIsThisOpen = false;
			mIsReload = true;
			if (!mIsWifiOpen) {
				mIsWifiOpen = true;
				onStartScan(true);
			}
		}

		mWifiHandler.startScan();
		if (mWifiAdapter != null) {
			mWifiAdapter.setFirst("", "");
		}
	}

	@Override
	public void onWifiOpening() {

	}

	@Override
	public void onWifiClose() {
		mWifiSwitch.operate(true, false, false);
		// An external close only moves the switch; the list is reset only for closes started from
		// the switch here.
		if (mIsThisClose) {
			mIsThisClose = false;
			mIsWifiOpen = false;
			onScanHandleEnd();
			refreshWifiList();
		}
	}

	@Override
	public void onWifiClosing() {

	}

	/**
	 * Both runnables are created together on first use; after that, pending ones are removed
	 * before reposting, so each call restarts the 30 s timeout and the 15 s tip from zero.
	 */
	private void initTimeChecker() {
		if (mTimeChecker == null) {
			mTimeChecker = new ConnectTimeOutChecker();
			mTimeTipChecker = new ConnectTimeOutTipChecker();
		} else {
			mHandler.removeCallbacks(mTimeChecker);
			mHandler.removeCallbacks(mTimeTipChecker);
		}
		
		mHandler.postDelayed(mTimeChecker, 30000);
		mHandler.postDelayed(mTimeTipChecker, 15000);
	}

	class ConnectTimeOutChecker implements Runnable {

		@Override
		public void run() {
			// At 30 seconds the adapter's first entry is cleared and the timeout toast is shown.
			if (mWifiAdapter != null) {
				mWifiAdapter.setFirst("", "");
			}
			showToast(R.string.connect_time_out);
		}
	}
	
	class ConnectTimeOutTipChecker implements Runnable {

		@Override
		public void run() {
			showToast(R.string.fail_to_try);
		}
	}
	

	private void removeTimeChecker() {
		// Testing mTimeChecker is enough, because mTimeTipChecker is always created alongside it.
		if (mTimeChecker != null) {
			mHandler.removeCallbacks(mTimeChecker);
			mHandler.removeCallbacks(mTimeTipChecker);
		}
	}

	@Override
	public void onThemeChanged() {
		// Recolours the main view, the status bar, the three menu ripples, the tip text and the
		// network rows.
		int currentColor = mThemeManager.getMainColor();
		mMainView.setBackgroundColor(currentColor);
		CommonUtil.setStatusBarColor(this, currentColor);
		
		
		setParentRippleColor(mSetting, currentColor);
		setParentRippleColor(mFeedBack, currentColor);
		setParentRippleColor(mGuide, currentColor);
		
		if (mKnow != null) {
			mKnow.setTextColor(mThemeManager.getMainFontColor());
		}
		if (mWifiAdapter != null) {
			mWifiAdapter.notifyDataSetChanged();
		}
		
	}
	private void setParentRippleColor(View view,int color) {
		ViewGroup parent = (ViewGroup) view.getParent();
		// The colour changes only when the menu item sits directly inside a MaterialRippleLayout.
		if (parent instanceof MaterialRippleLayout) {
			MaterialRippleLayout materialRippleLayout = (MaterialRippleLayout) parent;
			materialRippleLayout.setRippleColor(color);
		}
	}

	@Override
	public void onNetworkUseful() {
		if (mWifiAdapter != null) {
			mWifiAdapter.onNetworkUseful();
		}
	}

	@Override
	public void onNetworkUseless() {
		if (mWifiAdapter != null) {
			mWifiAdapter.onNetworkUseless();
		}
	}

	@Override
	public void onPassUsedCountChanged() {
		// Hops to the UI thread, and loadLocalPassInfo then does its database read on a worker.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				loadLocalPassInfo();
			}
		});
	}


	/**
	 * create a menu
	 */
	private void initMenu(){
		
		// Menu width comes from a dimension resource, and the window is focusable. The empty
		// bitmap background is what allows the outside‑touch setting to dismiss it on platform
		// versions that need a background for that.
		View popupView = getLayoutInflater().inflate(R.layout.menu,null);
		int width = getResources().getDimensionPixelSize(R.dimen.menu_width);
		mPopupWindow = new PopupWindow(popupView, 
				width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopupWindow.setTouchable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(),(Bitmap)null));
		
		mSetting = (TextView) popupView.findViewById(R.id.tv_setting);
		mFeedBack = (TextView) popupView.findViewById(R.id.tv_feedback);
		mGuide = (TextView) popupView.findViewById(R.id.tv_novice);
		
		CommonUtil.material(mSetting, mThemeManager.getMainColor(), 0.2f, true);
		CommonUtil.material(mFeedBack, mThemeManager.getMainColor(), 0.2f, true);
		CommonUtil.material(mGuide, mThemeManager.getMainColor(), 0.2f, true);
		
		mSetting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final  View v) {
				// Runs only once per resume; the 300 ms delay lets the reveal play before
				// SettingActivity opens with no transition. The popup is dismissed either way.
				if(isSetting){
					isSetting = false;
					setupRevealBackground(v);
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							Intent intent = new Intent(MainActivity.this, SettingActivity.class);
							startActivity(intent);  
							overridePendingTransition(0, 0);
						}
					}, 300);
				}
				mPopupWindow.dismiss();
			}
		});
		mFeedBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				// Same guard and delay as the settings entry, opening FeedbackActivity.
				if(isSetting){
					isSetting = false;
					setupRevealBackground(v);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
				        startActivity(new Intent(MainActivity.this, FeedbackActivity.class));
						overridePendingTransition(0, 0);
					}
				}, 300);
				}
				mPopupWindow.dismiss();
			}
		});
		mGuide.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				// Same guard and delay, opening GuideActivity with a bundled asset page as its url
				// extra.
				if(isSetting){
					isSetting = false;
					setupRevealBackground(v);
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							Intent intent = new Intent(MainActivity.this,GuideActivity.class);
							intent.putExtra("url","file:///android_asset/guide/index.html");
							startActivity(intent);
						}
					},300);
					
				}
				mPopupWindow.dismiss();
			}
		});
	}

	/**
	 * isShowCloud true also swaps the list for the scanning cloud; false leaves the current list
	 * visible.
	 */
	private void onStartScan(boolean isShowCloud) {
		mLogo.startScale();
		showToast(R.string.wifi_scanning);
		Logger.i("开始扫描");
		if (isShowCloud) {
			Logger.i("显示云朵提示");
			mWifiTip.setImageResource(R.drawable.cloud);
			mWifiTip.setVisibility(View.VISIBLE);
			mWifiList.setVisibility(View.GONE);
		}

	}

	/**
	 * Safe to call from any thread, because the logo and list work is posted to the UI thread.
	 */
	public void onScanHandleEnd() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mLogo.slowRotate();
				refreshWifiList();
			}
		});
		
	}

	/**
	 * Posts to the UI thread so callers on other threads can request the phone dialog.
	 */
	public void inputPhoneDialog() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				showInputPhoneDialog();
			}
		});
	}

	/**
	 * The dialog is reused and reconfigured on each call. A phone accepted by UserInfo.savePhone
	 * starts MainService with the network‑change action and the Wi‑Fi‑open command; a rejected one
	 * keeps the dialog open with an error toast.
	 */
	private void showInputPhoneDialog() {
		if (mInputPhoneDialog == null) {
			mInputPhoneDialog = new GeneralDialog(this);
		}
		mInputPhoneDialog.setTitle(R.string.need_phone);
		mInputPhoneDialog.setWidthFullScreen();
		mInputPhoneDialog.setViewVisibility();
		mInputPhoneDialog.setEyeVisibility();
		mInputPhoneDialog.setEdittextTape();
		mInputPhoneDialog.setHint(R.string.input_phone);
		mInputPhoneDialog
				.setSureClickListener(new BaseDialog.ButtonSureClickListener() {
					@Override
					public void okClick() {
						String phone = mInputPhoneDialog
								.getEditTextConnect();
						if (UserInfo.getInstance(MainActivity.this).savePhone(phone)) {
							
							mInputPhoneDialog.dismiss();
							showToast(R.string.phone_success);
							// open service
							Intent serviceIntent = new Intent(MainActivity.this,
									MainService.class);
							serviceIntent.setAction(MainService.ACTION_NETWORK_CHANGE);
							serviceIntent.putExtra(MainService.COMMAND, MainService.FLAG_NETWORK_WIFI_OPEN);
							startService(serviceIntent);
						} else {
							showToast(R.string.phone_err);
						}
					}

					@Override
					public void cancel() {
						showToast(R.string.phone_is_not_set);
						mInputPhoneDialog.dismiss();
					}
				});
		// Avoids showing on a finishing activity or showing twice.
		if (!isFinishing() && !mInputPhoneDialog.isShowing()) {
			mInputPhoneDialog.show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(this);
		if (mWifiHandler != null) {
			mWifiHandler.unregisterObserver(this);
		}
		NetworkChecker.getInstance(this).unregisterObserver(this);
		// A newer instance may already have replaced the static reference, so only the matching
		// instance clears it and releases the service's link.
		if (mMainActivity == this) {
			mMainActivity = null;
			if (mMainService != null) {
				mMainService.releaseMainActivity();
			}
		}
	}


	private void onMoreClick(View view) {
		mPopupWindow.setAnimationStyle(R.style.PopupAnimation);
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		// The window was built with WRAP_CONTENT height, so getHeight returns that constant (-2)
		// rather than a measured size. A view whose top is at y 48 therefore puts the popup at y
		// 50, 40 px in from the right edge.
		mPopupWindow.showAtLocation(view, Gravity.TOP | Gravity.RIGHT,
				40, 
				location[1]-mPopupWindow.getHeight());
		
	}


	/**
	 * 在工作线程中把扫描结果和已保存的配置合并成列表数据
	 */
	class ListDataHandleRunnable implements Runnable {

		/**
		 * Each service Wifi is matched to the first scan result with the same SSID, so networks
		 * missing from the scan are dropped, and each adds at most one entry. It calls showList
		 * only when both the configuration map and the Wifi set are non‑null.
		 */
		@Override
		public synchronized void run() {
			if (mMainService != null) {
				Set<Wifi> allWifi = mMainService.getAllWifi();
				if (mUsefulWifis == null) {
					mUsefulWifis = new ArrayList<WifiStatus>();
				} else {
					mUsefulWifis.clear();
				}
	
				
				Map<String, List<WifiConfiguration>> allConfig = mWifiHandler
						.getAllWifiConfiguration();
				List<ScanResult> scanResults = mWifiHandler.mWifiManager.getScanResults();
				if (allConfig != null && allWifi != null) {
					for (Wifi wifi : allWifi) {
						for (ScanResult scanResult : scanResults) {
							if (scanResult.SSID.equals(wifi.getSsid())) {
								List<WifiConfiguration> list = allConfig.get(wifi
												.getSsid());
								if (list != null) {
	
									boolean isAdd = false;
									
									for (WifiConfiguration config : list) {
										int scanMi = 0;
										// Security class is 0 for WPA scans and 1 otherwise. For
										// configs, BitSet.toString of allowedKeyManagement is
										// tested for "1". For example, "[WPA2-PSK-CCMP]" with
										// "{1}" gives 0 and 0, so the config is used; "[ESS]" with
										// "{0}" gives 1 and 1.
										if (scanResult.capabilities.contains("WPA")||
												scanResult.capabilities.contains("WPA2")) {
											scanMi = 0;
										} else {
											scanMi = 1;
										}
										
										int configMi = 0;
										if (config.allowedKeyManagement.toString().contains("1")) {
											configMi = 0;
										} else {
											configMi = 1;
										}
										
										if (scanMi != configMi) {
											continue;
										}
										WifiStatus wifiStatus = new WifiStatus(wifi, config);
										wifiStatus.setCapabilities(scanResult.capabilities);
										mUsefulWifis.add(wifiStatus);
										mTimes = true;
										isAdd = true;
										break;
									}
	
									// No saved config of a matching class, so the entry is added
									// without a config but with the scan's capabilities.
									if (!isAdd) {
										WifiStatus wifiStatus = new WifiStatus(wifi, null);
										wifiStatus.setCapabilities(scanResult.capabilities);
										mUsefulWifis.add(wifiStatus);
										mTimes = true;
									}
	
								} else {
									// Without any saved config for the SSID, the entry gets
									// neither a config nor capabilities.
									mUsefulWifis.add(new WifiStatus(wifi, null));
									mTimes = true;
								}
								break;
							}
						}
					}
					showList();
				}
				
			}
		}
	}
	
	/**
	 * One dialog instance is reused, and its name, netId and type are replaced on each call before
	 * checkContent.
	 */
	private void showInputPasswordDialog(String name, int netid, int type) {
		if (mInputPasswordDialog == null) {
			mInputPasswordDialog = new InputPassDialog(this, name, netid, type,
					connectListener);
		} else {
			mInputPasswordDialog.setName(name);
			mInputPasswordDialog.setNetid(netid);
			mInputPasswordDialog.setType(type);
		}
		mInputPasswordDialog.checkContent();
		if (!isFinishing()) {
			mInputPasswordDialog.setWidthFullScreen();
			mInputPasswordDialog.show();
		}
	}

	private InputPassDialog.ConnectWifiBtnListener connectListener = new InputPassDialog.ConnectWifiBtnListener() {

		@Override
		public void onClickYesBtn(String name, String pwd, int netId, int type) {
			mWifiAdapter.setFirst("", "");
			// netId 0 means no saved network: a new configuration is built and connected. On the
			// listed device models the connect is repeated and the second result replaces the
			// first. A failure shows a toast and refreshes the list; a success stamps mConnectTime
			// for onDisconnected.
			if (netId == 0) {
				boolean isOk = mWifiHandler.connectWifi(mWifiHandler
						.createWifiInfo(name, pwd,
								type));
				if (Build.MODEL.equals("Coolpad 8297-T01")||Build.MODEL.equals("HM NOTE 1S")) {

					isOk = mWifiHandler.connectWifi(mWifiHandler
							.createWifiInfo(name, pwd, type));
				}
				if (!isOk) {
					showToast(R.string.choose_failed);
					mWifiAdapter.notifyDataSetChanged();
				} else {
					mConnectTime = System.currentTimeMillis();
				}

			} else {
				// A saved network is connected by id; the time is stamped without checking the
				// result.
				mWifiHandler.connectWifi(netId);
				if (Build.MODEL.equals("Coolpad 8297-T01")||Build.MODEL.equals("HM NOTE 1S")) {
					mWifiHandler.connectWifi(netId);
				}
				mConnectTime = System.currentTimeMillis();
			}
		}

		@Override
		public void onClickRemove(String name, int netId) {

		}

	};

	private void connectWifi(WifiStatus wifiStatus) {
		// Types 0 and 3 connect directly, 1 asks for a password with type 3 and 2 with type 2
		// (showReconfigurePwdDialog passes 3 for WPA and 2 for WEP), and any other type does
		// nothing.
		int result = mWifiHandler.getWifiType(wifiStatus);
		switch (result) {
		case 0:
		case 3:
			boolean isOk = mWifiHandler.connectWifi(wifiStatus);
			if (Build.MODEL.equals("Coolpad 8297-T01")||Build.MODEL.equals("HM NOTE 1S") || Build.MODEL.equals("Redmi Note 2")) {
				isOk = mWifiHandler.connectWifi(wifiStatus);
			}
			// Stamped whether or not the connect succeeded, so onDisconnected ignores the next 500
			// ms either way.
			mConnectTime = System.currentTimeMillis();
			if (isOk) {
				// Counts over 100 are formatted into the toast; for example, 1234 is passed
				// through CommonUtil.intFormat between the two tip strings. Smaller counts show
				// the plain tip.
				if(wifiStatus.getConnectCount()>100){
					String connectInfo =  getString(R.string.start_connect_tip) + 
							CommonUtil.intFormat(wifiStatus.getConnectCount()) + getString(R.string.start_connect_tip_end);
				showToast(connectInfo);
				}else{
					showToast(R.string.wifi_tip);
				}
				// Timeouts are armed only after a successful connect request.
				initTimeChecker();
			} else {
				showToast(R.string.choose_failed);
			}
			break;
		case 1:
			showInputPasswordDialog(wifiStatus.getSsid(), 0,
					3);
			break;
		case 2:
			showInputPasswordDialog(wifiStatus.getSsid(), 0,
					2);
			break;

		default:
			break;
		}
	}

	private void showWifiInfoDialog(final WifiStatus myWifi, boolean have, boolean connecting, boolean open) {
		if (mConnectDialog == null) {
			mConnectDialog = new WifiOperateDialog(this);
		} else {
			// The dialog is reused, so items from the previous network are removed first.
			mConnectDialog.clearOperateItems();
			
		}
		mConnectDialog.setWidthFullScreen();
		mConnectDialog.setTitle(myWifi.getSsid(), mThemeManager.getMainColor());

		// Saved networks always offer forget, plus disconnect when current and change password
		// when secured; unsaved networks offer only connect.
		if (have) {
			mConnectDialog.addOperateItem(R.string.forget_net, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					boolean isFirst = false;
					if (mWifiHandler.getCurrentSSID().equals(
							myWifi.getSsid())) {
						mWifiAdapter.setFirst("", "");
						isFirst = true;
					}
					Logger.i("忘记网络，删除网络配置");
					mWifiHandler.removeNetwork(myWifi.getSsid());
					myWifi.setConfig(null);
					mConnectDialog.dismiss();
					// Forgetting the current network clears the adapter's first entry instead of
					// re‑sorting.
					if (!isFirst) {
						mWifiAdapter.sortAllWifi();
					}
				}
			});
			if (connecting) {
				mConnectDialog.addOperateItem(R.string.disconnect_net, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mWifiHandler.disconnectWifi();
						mWifiAdapter.setFirst("", "");
						mConnectDialog.dismiss();
					}
				});
				
			} 
			if(!open){
				mConnectDialog.addOperateItem(R.string.change_config, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showReconfigurePwdDialog(myWifi);
						mConnectDialog.dismiss();	
					}
				});
			
			}


		} else {
			mConnectDialog.addOperateItem(R.string.connect_net, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					connectWifi(myWifi);
					mConnectDialog.dismiss();
				}
			});
		}

		

		if (!isFinishing()) {
			mConnectDialog.show();
		}
	}

	private void showCurrentWiFiInfo(WifiStatus myWifi) {
		if (mWiFiInfoDialog == null) {
			mWiFiInfoDialog = new WiFiInfoDialog(this);
		}
		mWiFiInfoDialog.setWidthFullScreen();
		
		WifiDetailedInfo info = new WifiDetailedInfo();
		// Fills the info dialog from the network's capability string, its strongest level and its
		// SSID.
		String maMiType = WifiHandler.getWifiMiMaType(myWifi.getCapabilities());
		info.setAnquan(maMiType);
		int level = myWifi.getMaxLevel();
		info.setLevel(level);
		info.setName(myWifi.getSsid());
		mWiFiInfoDialog.setData(info);
	}

	private void showReconfigurePwdDialog(final WifiStatus myWifi) {

		if (mReconfigurePasswordDialog == null) {
			mReconfigurePasswordDialog = new ReconfigurePasswordDialog(this);
		}
		mReconfigurePasswordDialog.setWidthFullScreen();
		mReconfigurePasswordDialog.setNull();
		mReconfigurePasswordDialog.setName(myWifi.getSsid());
		mReconfigurePasswordDialog
				.setClickListener(new ReconfigurePasswordDialog.ConfiWifiBtnListener() {

					@Override
					public void onClickYesBtn() {
						// The old network is removed for every type, but a new configuration is
						// added only when getWifiType returns 0 and the capabilities contain WPA
						// (checked first) or WEP. The success toast shows regardless.
						int result = mWifiHandler.getWifiType(myWifi);

						String pwd = mReconfigurePasswordDialog.getEdit();
						mWifiAdapter.setFirst("", "");
						Logger.i("重新配置网络，删除网络配置");
						mWifiHandler.removeNetwork(myWifi.getSsid());
						if (result == 0) {
							WifiConfiguration config = null;
							if (myWifi.getCapabilities().contains("WPA")) {
								config = mWifiHandler.createWifiInfo(
										myWifi.getSsid(), pwd,
										3);
							} else if (myWifi.getCapabilities().contains("WEP")) {
								config = mWifiHandler.createWifiInfo(
										myWifi.getSsid(), pwd,
										2);
							}
							if (config != null) {

								mWifiHandler.addWifi(config);
							}
						}
						mReconfigurePasswordDialog.dismiss();
						showToast(R.string.modify_network_configuration);
					}

					@Override
					public void onClickNo() {
						mReconfigurePasswordDialog.dismiss();
					}

				});
		if (mReconfigurePasswordDialog != null && !isFinishing()) {
			mReconfigurePasswordDialog.show();
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Gives the service a link back to this activity for later callbacks.
		mMainService = ((MainService.ServiceBinder) service).getService();
		mMainService.setMainActivity(this);

		mIsWifiOpen = mWifiHandler.isWifiOpen();
		if (mIsWifiOpen) {
			// When tryScanEnd returns false, a new scan is marked started and the cloud is shown;
			// when Wi‑Fi is closed, the closed image is shown.
			if (!mMainService.tryScanEnd()) {
				mMainService.onScanStart();
				onStartScan(true);
			}
		} else {
			refreshWifiList();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Releases the service's link to this activity before dropping the reference.
		mMainService.releaseMainActivity();
		mMainService = null;
	}

	protected LayoutAnimationController getAnimationController() {
		if (mLayoutAnimationController == null) {
			// Rows fade from 0 to 1 while sliding in from one width to the left over 300 ms. With
			// delay 0.5, row i starts i × 150 ms after the first, so row 3 starts at 450 ms.
			int duration = 300;

			AnimationSet set = new AnimationSet(true);

			Animation animation;

			animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(duration);
			set.addAnimation(animation);

			animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
					-1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			animation.setDuration(duration);
			set.addAnimation(animation);

			mLayoutAnimationController = new LayoutAnimationController(
					set, 0.5f);
			mLayoutAnimationController.setOrder(LayoutAnimationController.ORDER_NORMAL);
		}
		return mLayoutAnimationController;
	}
	public void showDisplayDialog(final String urlString){
		// Built once and not cancelable. Both buttons finish the activity and stop the service,
		// and OK also starts DownloadAsyncTask. The dialog shows only while the screen is in
		// front.
		if ( mDownLoadTip == null ) {
			mDownLoadTip = new GeneralDialog(this);
			mDownLoadTip.setWidthFullScreen();
			mDownLoadTip.setConEditRelVisi();
			mDownLoadTip.setTitleColor(getResources().getColor(R.color.main));
			mDownLoadTip.setContentdisplayVisi();
			mDownLoadTip.setDividerVisi();
			mDownLoadTip.setTitle(getString(R.string.diaplay));
			mDownLoadTip.setContentdisplayText(getString(R.string.diaplaycontent));
			mDownLoadTip.setSureClickListener(new BaseDialog.ButtonSureClickListener() {
				@Override
				public void okClick() {
					String url = urlString;
					if(!url.contains("http://") && !url.contains("https://")){
						url =  "http://" + url;
					}
					new DownloadAsyncTask(MainActivity.this).execute(url);
					mDownLoadTip.dismiss();
					finish();
					mMainService.stopSelf();
					
				}

				@Override
				public void cancel() {
					mDownLoadTip.dismiss();
					finish();
					mMainService.stopSelf();
					
				}
			});
			mDownLoadTip.setCancelable(false);
		}
		if (mIsShow) {
			mDownLoadTip.show();
		}
	}
	private void shareInit() {

		ShareSDK.initSDK(this);

		String path= CommonUtil.initImagePath(this);

		if (oks == null) {
			oks = new OnekeyShare();
		}

		oks.disableSSOWhenAuthorize();
		oks.setTitle(getString(R.string.app_name) + getString(R.string.share));
		oks.setTitleUrl(getString(R.string.share_text_url));
		oks.setText(getString(R.string.share_text));
		oks.setImagePath(path);
		oks.setUrl(getString(R.string.share_text_url));
		oks.setComment((getString(R.string.share_text)));
		// This second setText replaces the first, so the shared text is the share text followed by
		// the share URL.
		oks.setText(getString(R.string.share_text)
				+ getResources().getString(R.string.share_text_url));
		oks.setSite(getString(R.string.app_name));
		oks.setSiteUrl(getString(R.string.share_text_url));
		
		
	}
	private void onTitleClick() {
		mThemeManager.changeColorRandom();
		// Each tap also picks a random theme colour. The count before incrementing is the format
		// argument: 0–4 use fun1, 5–9 fun5, 10–19 fun10, and 20 or more copy a fixed value and
		// show a 5000 ms toast. For example, a count of 6 shows fun5 with 6.
		if(mClickCount >= 0&&mClickCount <5 ){
			ToastUtils.showToast(getBaseContext(), getString(R.string.fun1, mClickCount ++), 500);
		}else if(mClickCount >= 5&&mClickCount < 10){
			ToastUtils.showToast(getBaseContext(), getString(R.string.fun5, mClickCount ++), 500);
		}else if(mClickCount >=10 && mClickCount < 20){
			ToastUtils.showToast(getBaseContext(), getString(R.string.fun10, mClickCount ++), 500);
		}else if(mClickCount >= 20){
			CommonUtil.copy(this, "weixin", "sample_wechat_id");
			ToastUtils.showToast(getBaseContext(), getString(R.string.fun20, mClickCount ++), 5000);
		}
	}
}
