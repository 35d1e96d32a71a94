/*
 * A ListView that estimates its vertical scroll offset in pixels on every scroll change and passes
 * it, with itself, to a HeaderObserver. It also keeps the last header view added and a page index
 * that callers set and read back.
 */
package com.cyrevo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.cyrevo.inter.HeaderObserver;
import com.cyrevo.util.Logger;

public class CustomListView extends ListView {

    private HeaderObserver mObserver;
    private View mHeaderView;
    private int mViewPageIndex;
    
    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void setHeaderObserver(HeaderObserver observer) {
        mObserver = observer;
    }
    
    public void setViewPageIndex(int index) {
        mViewPageIndex = index;
    }
    
    public int getViewPageIndex() {
        return mViewPageIndex;
    }
    
    @Override
    public void addHeaderView(View v) {
        super.addHeaderView(v);
        mHeaderView = v;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int scrollY = getCustomScrollY();
        if(mObserver != null) {
            mObserver.onHeaderChange(scrollY, this);
        }
    }
    
    /**
     * Treats every row as tall as the first visible child, and the header as its own height. For
     * example, first visible position 3, child top -40, row height 100 and header height 300 give
     * 40 + 300 = 340, then 340 + 300 - 100 = 540. That is the header, plus two rows, plus 40. It
     * relies on addHeaderView having run before the list scrolls past position 0.
     */
    public int getCustomScrollY() {
        int scrollY = 0;
        View child = this.getChildAt(0);
        if (child != null) {
            int firstVisiblePosition = this.getFirstVisiblePosition();
            Logger.i(String.valueOf(firstVisiblePosition));
            int top = child.getTop();
            
            scrollY = -top + firstVisiblePosition * (child.getHeight());
            
            // Past position 0, the added header at position 0 counts by its own height instead of
            // a row height.
            if(firstVisiblePosition >= 1) {
                scrollY += mHeaderView.getHeight() - child.getHeight();
            }
        }
        return scrollY;
    }
}
