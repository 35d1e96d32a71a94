package com.cyrevo.lockscree;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.cyrevo.adapter.MyPagerAdapter;
import com.cyrevo.ui.ThemeManager;
import com.cyrevo.util.CommonUtil;
import com.cyrevo.wifiplus.BaseActivity;
import com.cyrevo.wifiplus.R;

import java.util.ArrayList;
import java.util.List;

public class LockscreeActivity extends BaseActivity {
	
	protected ThemeManager mThemeManager;


	private ViewPager mViewPager;
	private MyPagerAdapter myPagerAdapter;
	private List<View> mViewList;
	private ArrayList<View> mDots;
	private TextView mLockNext;
	private TextView mLockConnect;
	private TextView mLockSSID;
	private LayoutInflater mInflater;

	
	
	// Window flag used to intercept the home key
	public static final int FLAG_HOMEKEY_DISPATCHED = 0x80000000;
	

	//记录上一次的selection
	private int oldPosition = 0;
	//记录当前的Selection
	private int currentItem = 0;
	
	private float mX, mY;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Lets this window show over the keyguard and dismiss it, so the pager appears without
		// unlocking first.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		this.getWindow().setFlags(FLAG_HOMEKEY_DISPATCHED, FLAG_HOMEKEY_DISPATCHED);
		//全屏结束
		
		
		setContentView(R.layout.activity_lockscree);
		
		mThemeManager = ThemeManager.getIntence(this);
		mThemeManager.regeditObserver(this);
		
		mInflater = LayoutInflater.from(this);
		
		
		
		//Start screen locking service
		Intent lockscreenService = new Intent(this,StarLockService.class);
		// Runs on every onCreate; starting an already running service only delivers it another
		// start request.
		startService(lockscreenService);
		
		
		mViewPager = (ViewPager) findViewById(R.id.vp_lockscree);
		mViewList = new ArrayList<View>();
		mDots = new ArrayList<View>();	
		mDots.add(findViewById(R.id.dot_1));
		mDots.add(findViewById(R.id.dot_2));
		mDots.add(findViewById(R.id.dot_3));
		mDots.add(findViewById(R.id.dot_4));
		mDots.add(findViewById(R.id.dot_5));
		List<String> ssid=new ArrayList<String>();
		ssid.add("Starbucks");
		ssid.add("Babela");
		ssid.add("WiFi+");
		ssid.add("xiaoyun");
		ssid.add("MTTS");		
		// The bound of 5 must match both the five dot views and the five SSID entries, or get(i)
		// throws.
		for (int i = 0; i < 5; i++) {
			View inflate = mInflater.inflate(R.layout.lockscree_pager1, null);
			mViewList.add(inflate);

			// These fields end up holding the last page's views; each page is filled in inside the
			// loop.
			mLockSSID = (TextView)inflate.findViewById(R.id.tv_lock_ssid);
			mLockNext = (TextView)inflate.findViewById(R.id.tv_lock_next);
			mLockConnect = (TextView)inflate.findViewById(R.id.tv_lock_connect);
			mLockSSID.setText(ssid.get(i));
			CommonUtil.material(mLockNext, mThemeManager.getMainColor(), 0.2f, true);
			CommonUtil.material(mLockConnect, mThemeManager.getMainColor(), 0.2f, true);
		}
		myPagerAdapter = new MyPagerAdapter(mViewList);
		mViewPager.setAdapter(myPagerAdapter);
		// Page 0 shows first, so its dot starts focused and oldPosition starts at 0 to match.
		mDots.get(0).setBackgroundResource(R.drawable.dot_focused);
		
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {			
				// Clears the old dot before focusing the new one, so the dot still ends focused
				// when position equals oldPosition.
				mDots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
				mDots.get(position).setBackgroundResource(R.drawable.dot_focused);
				
				oldPosition = position;
				currentItem = position;
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {		
				
			}
		});
		
	
		
		
	}	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is swallowed so it cannot leave the lock screen; every other key goes to the
		// default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			event.getX();
			event.getY();
			break;
		case MotionEvent.ACTION_UP:
			event.getX();
			event.getY();
			break;
		}
		return super.onTouchEvent(event);
	}
	
	
}
