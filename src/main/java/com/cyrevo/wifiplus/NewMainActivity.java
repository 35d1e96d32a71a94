/*
 * Builds a two-page screen whose pages each hold a list under a shared collapsible header and tab
 * strip. onCreate inflates both lists, gives each a blank spacer row of the maximum header height,
 * registers the activity as their header observer and puts them in the pager. When a list reports
 * its scroll through onHeaderChange, the activity resizes the header, pins the tab to the top once
 * the header is gone, moves the header cover and then moves the other list to the same position.
 * onPageSelected records the current page, which onHeaderChange uses to ignore lists that are not
 * on screen.
 */
package com.cyrevo.wifiplus;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrevo.adapter.TestAdpter;
import com.cyrevo.inter.HeaderObserver;
import com.cyrevo.ui.CustomListView;
import com.cyrevo.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NewMainActivity extends BaseActivity implements HeaderObserver {


    private TextView mTitle1;
    private TextView mTitle2;

    private ImageView mWifiTip;
    private int mMinHeaderHeight;
    private int mMaxHeaderHeight;
    private View mHeader;
    private View mTab;
    private List<View> mViewList;
    private List<String> mTitleList;

    private List<String> mTestData;

    private View mHeaderCover;
    private View mTabBg;

    /**
     * Every list whose scroll position is kept in step; onHeaderChange walks it and moves all but
     * the list that scrolled.
     */
    private Set<ListView> mViews;

    /**
     * Page index last reported by onPageSelected, starting at 0; compared with each list's own
     * page index so that only the visible list drives the header.
     */
    private int mCurrentPageIndex;

    private CustomListView mWifiList;
    private CustomListView mPassList;

    private View mCloud;
    private boolean scrollFlag = false;
    private int lastVisibleItemPosition = 0;// 标记上次滑动位置
    private int mListViewFirstItem = 0;//ListView 第一项位置
    private int mScreenY = 0;//ListView在屏幕中第一项的Y坐标
    private boolean mIsScrollToUp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMinHeaderHeight = getResources().getDimensionPixelSize(R.dimen.min_header_height);
        mMaxHeaderHeight = getResources().getDimensionPixelSize(R.dimen.max_header_height);

        setContentView(R.layout.main);
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        mHeaderCover = findViewById(R.id.header_cover);
        mHeader = findViewById(R.id.header);
        mTab = findViewById(R.id.tab);
        mTabBg = findViewById(R.id.tab_bg);
        mTitle1 = (TextView) findViewById(R.id.title_1);
        mTitle2 = (TextView) findViewById(R.id.title_2);

        final ViewGroup view = (ViewGroup) getLayoutInflater().inflate(R.layout.ap_list_new, viewPager, false);

        mWifiList = (CustomListView) view.findViewById(R.id.ap_list_new);
        // The page index tagged on each list must match its position in mViewList, 0 here and 1
        // for the pass list, because onHeaderChange compares it with the selected page.
        mWifiList.setViewPageIndex(0);

        /**
         * 监听listview 滚动
         */
        mWifiList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {


            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                /**
                 * 判断滚动方向
                 */
                if (mWifiList.getChildCount() > 0) {

                    // 第一个可见项是子View中的第0个
                    View v = mWifiList.getChildAt(0);
                    int[] location = new int[2];
                    v.getLocationOnScreen(location);//获得在整个屏幕中的绝对坐标
                    Log.d("onScroll", "firstVisibleItem= " + firstVisibleItem + " , y=" + location[1]);

                    //使用ListView中第一个可见Item位置是否变大判断向上还是向下滑动
                    if (firstVisibleItem != mListViewFirstItem) {
                        // 如果firstVisibleItem比mListViewFirstItem要大,说明
                        // ListView向下移动，即可见的首item的position变大。
                        if (firstVisibleItem > mListViewFirstItem) {
                            Log.e("--->", "向上滑动");
                        } else {
                            Log.e("--->", "向下滑动");
                        }
                        // When the first visible position changes, its direction gives the scroll
                        // direction: 4 to 5 means the content moved up. The first child's screen Y
                        // becomes the baseline for the next callback.
                        mListViewFirstItem = firstVisibleItem;
                        mScreenY = location[1];
                    } else {
                        // With the same first item, the screen Y of child 0 decides: a drop from
                        // 300 to 280 means scrolling up. The direction is only logged.
                        if (mScreenY > location[1]) {
                            //说明向上滑动，但是firstVisibleItem没变
                            Log.i("--->", "->向上滑动");
                        } else if (mScreenY < location[1]) {
                            //说明向下滑动，但是firstVisibleItem没变
                            Log.i("--->", "->向下滑动");
                        }
                        mScreenY = location[1];
                    }
                }
            }
        });

        mWifiTip = (ImageView) view.findViewById(R.id.wifi_tip_new);
        //初始化云朵
        mCloud = view.findViewById(R.id.cloud_new);

        mWifiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

            }
        });


        mMaxHeaderHeight = getResources().getDimensionPixelSize(R.dimen.max_header_height);

        mTestData = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            mTestData.add("我们是好人");
        }
        //向列表头部添加一个空的View
        View header = new View(this);
        // A blank row as tall as the full header pushes the first real row down by that height; as
        // this row scrolls away, onHeaderChange shrinks the header.
        header.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, mMaxHeaderHeight));
        header.setMinimumHeight(mMaxHeaderHeight);

        // Must exist before initWiFiPass runs, since that method adds the pass list to this set.
        mViews = new HashSet<>();

        mViews.add(mWifiList);
        mWifiList.addHeaderView(header);

        mWifiList.setHeaderObserver(this);

        mWifiList.setAdapter(new TestAdpter(this, mTestData, mWifiList));

        RelativeLayout.LayoutParams layoutParamsCover = (RelativeLayout.LayoutParams) mHeaderCover.getLayoutParams();
        // The cover starts at the maximum header height minus the minimum, for example 200 − 56 =
        // 144 px down; onHeaderChange moves it later as a list scrolls.
        layoutParamsCover.setMargins(0, mMaxHeaderHeight - mMinHeaderHeight, 0, 0);
        mHeaderCover.setLayoutParams(layoutParamsCover);

        initWiFiPass();

        // Page order here fixes the pager positions, the titles in mTitleList and the page indexes
        // set on the lists; both lists must be filled before setAdapter, because the adapter's
        // count comes from mViewList.
        mViewList = new ArrayList<>();
        mViewList.add(view);
        mViewList.add(mPassList);

        mTitleList = new ArrayList<>();
        mTitleList.add(getString(R.string.ap));
        mTitleList.add(getString(R.string.pass));

        viewPager.setAdapter(mPagerAdapter);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mCurrentPageIndex = position;
                if (position == 0) {
                    mTitle1.setTextColor(getResources().getColor(R.color.colorAccent));
                    mTitle2.setTextColor(getResources().getColor(R.color.black_text));
                } else {
                    mTitle2.setTextColor(getResources().getColor(R.color.colorAccent));
                    mTitle1.setTextColor(getResources().getColor(R.color.black_text));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Builds the second page as a standalone list with page index 1, the same 100 rows and the
     * same maximum-height spacer row, so its positions line up with the Wi-Fi list when the two
     * are synced.
     */
    private void initWiFiPass() {
        mPassList = (CustomListView) getLayoutInflater().inflate(R.layout.passs_listview_new, null);
        mPassList.setViewPageIndex(1);
        mPassList.setAdapter(new TestAdpter(this, mTestData, mWifiList));
        //向列表头部添加一个空的View
        View header = new View(this);
        header.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, mMaxHeaderHeight));
        header.setMinimumHeight(mMaxHeaderHeight);
        mPassList.setHeaderObserver(this);
        mViews.add(mPassList);
        mPassList.addHeaderView(header);
    }


    //ViewPage 适配器
    private PagerAdapter mPagerAdapter = new PagerAdapter() {
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public int getCount() {
            return mViewList.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removed pages stay in mViewList, so instantiateItem can add the same view again when
            // the page returns.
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

    /**
     * Called by a list with its scroll amount. Only the list on the selected page resizes the
     * header, so a list on another page, such as one moved by the loop at the end, changes
     * nothing. The header height is the maximum minus the cover height minus scrollY, floored at
     * 0: with a 200 px maximum, a 60 px cover and scrollY 50 it is 90, and from scrollY 140 on it
     * is 0.
     */
    @Override
    public void onHeaderChange(int scrollY, View scroller) {

        CustomListView clv = (CustomListView) scroller;

        if (mCurrentPageIndex != clv.getViewPageIndex()) {
            return;
        } else {
            int newMarginTop = mMaxHeaderHeight - mHeaderCover.getHeight() - scrollY;
            Logger.i("newMarginTop_pre:" + newMarginTop);
            if (newMarginTop < 0) {
                newMarginTop = 0;
            }

            if (mIsScrollToUp && newMarginTop == 60) {
                // Key frames 1, 1, 2, 1, 2, 1 over 500 ms make the tab background's vertical scale
                // pulse twice.
                ObjectAnimator anim = ObjectAnimator.ofFloat(mTabBg, "ScaleY", new float[]{1f, 1f, 2f, 1f, 2f, 1f});
                anim.setDuration(500);
                anim.start();
            }


            Logger.i("newMarginTop_pre:" + newMarginTop);

            //重新设置header的高度以显示/隐藏header
            final RelativeLayout.LayoutParams lhead = (RelativeLayout.LayoutParams) mHeader.getLayoutParams();
            lhead.height = newMarginTop;
            mHeader.setLayoutParams(lhead);

            final RelativeLayout.LayoutParams lptab = (RelativeLayout.LayoutParams) mTab.getLayoutParams();
            // Once the header is fully collapsed, the tab is aligned to the parent's top;
            // otherwise that rule is switched off so the tab follows its other layout rules.
            if (newMarginTop == 0) {
                lptab.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else {
                lptab.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            }
            mTab.setLayoutParams(lptab);
            RelativeLayout.LayoutParams hpt = (RelativeLayout.LayoutParams) mHeaderCover.getLayoutParams();
            // The cover margin reuses the header value but never drops below 40 px: 90 stays 90,
            // and 0 becomes 40.
            if (newMarginTop <= 40) {
                newMarginTop = 40;
            }
            hpt.setMargins(0, newMarginTop, 0, 0);
            mHeaderCover.setLayoutParams(hpt);

            final ListView lv = (ListView) scroller;
            // 获取第一项的顶部距离
            final View c = lv.getChildAt(0);
            final int scrollY2 = (c == null) ? 0 : c.getTop();

            Logger.i(String.valueOf("scrollTop:" + scrollY2));
            //同步展示每个Listview
            for (final ListView l : mViews) {
                if (l != scroller) {
                    // Each other list jumps to the same first position and the same top offset,
                    // for example position 3 at −25 px, so switching pages shows the same scroll
                    // position.
                    l.setSelectionFromTop(lv.getFirstVisiblePosition(), scrollY2);
                }
            }
        }
    }
}
