/*
 * Draws an on/off switch from two background bitmaps and two ball bitmaps, and changes it by a tap
 * or by dragging the ball. Each change is reported to a CompoundButton.OnCheckedChangeListener
 * with a null button. Bitmaps are scaled to the measured size on the first onDraw. A touch that
 * starts on the ball and moves after 80 ms drags it in STATE_MOVE, and the release snaps it to the
 * nearer side through onMoveEnd. Any other tap reaches super.onTouchEvent, which fires onClick to
 * flip the state.
 */
package com.cyrevo.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import com.cyrevo.util.CommonUtil;
import com.cyrevo.wifiplus.R;

public class CustomSwitch extends View implements View.OnClickListener {

    private static final int STATE_OPEN = 0;
    private static final int STATE_CLOSE = 1;
    private static final int STATE_MOVE = 2;

    /**
     * lastState starts as STATE_CLOSE like state, so a first open notifies the listener.
     */
    private int state = STATE_CLOSE;
    /**
     * Holds the last settled side while state is STATE_MOVE, so a drag ending on the same side
     * does not notify the listener again.
     */
    private int lastState = STATE_CLOSE;

    private Bitmap mBg, mBg2, mBallOpen, mBallClose;
    private Paint mPaint;
    private float mBgLeft = 0, mBgTop = 0, mCurrentBallLeft;

    private boolean isInit;

    private boolean isInBall = false;
    private long mDownTime = 0;
    private float mDrawBallWidth;
    private boolean isMove = false;
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener;
    private int mRadius;
    private int mViewWidth;

    public CustomSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);

        mBg = BitmapFactory.decodeResource(getResources(), R.drawable.off_on_backcolor);
        mBg2 = BitmapFactory.decodeResource(getResources(), R.drawable.off_on_color2);
        mBallOpen = BitmapFactory.decodeResource(getResources(), R.drawable.wifi_on);
        mBallClose = BitmapFactory.decodeResource(getResources(), R.drawable.wifi_off);
        mPaint = new Paint();
        setOnClickListener(this);
    }

    /**
     * One factor, view width divided by (background width + ball height), fits the background plus
     * one ball height across the view. For a 200 px view, a 150 px background and a 50 px ball,
     * the factor is 1, the radius is 25 and the background's left edge is 25.
     */
    private void initPictures() {
        mViewWidth = getMeasuredWidth();
        int viewHeight = getMeasuredHeight();

        int bgWidth = mBg.getWidth();
        int bgHeight = mBg.getHeight();

        int ballHeight = mBallOpen.getHeight();
        // Half the ball as drawn, scaled like the ball width below.
        mRadius = (int) (mViewWidth / ((float) (bgWidth + ballHeight)) * ballHeight / 2);

        float drawBgWidth = mViewWidth / ((float) (bgWidth + ballHeight)) * bgWidth;
        // The background is scaled vertically by the ratio that stretches the ball to the view
        // height, keeping their heights in proportion.
        float drawBgHeight = viewHeight / ((float) ballHeight) * bgHeight;

        mBg = CommonUtil.resizeBitmap(mBg, (int) drawBgWidth, (int) drawBgHeight);
        mBg2 = CommonUtil.resizeBitmap(mBg2, (int) drawBgWidth, (int) drawBgHeight);
        mBgLeft = (mViewWidth - drawBgWidth) / 2;
        mBgTop = (viewHeight - drawBgHeight) / 2;

        int ballWidth = mBallOpen.getWidth();
        mDrawBallWidth = mViewWidth / ((float) (bgWidth + ballHeight)) * ballWidth;
        mBallOpen = CommonUtil.resizeBitmap(mBallOpen, (int) mDrawBallWidth, viewHeight);
        mBallClose = CommonUtil.resizeBitmap(mBallClose, (int) mDrawBallWidth, viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Sizes are known only after measuring, so scaling waits for the first draw.
        if (!isInit) {
            initPictures();
            isInit = true;
        }

        switch (state) {
            case STATE_OPEN:
                canvas.drawBitmap(mBg2, mBgLeft, mBgTop, mPaint);
                // The open ball sits flush with the right edge, the closed ball with the left.
                canvas.drawBitmap(mBallOpen, canvas.getWidth() - mDrawBallWidth, 0, mPaint);
                break;
            case STATE_CLOSE:
                canvas.drawBitmap(mBg, mBgLeft, mBgTop, mPaint);
                canvas.drawBitmap(mBallClose, 0, 0, mPaint);
                break;
            case STATE_MOVE:
                // mid is the halfway point of the ball's travel; the drawn images switch here, at
                // the same point where onMoveEnd picks the side.
                int mid = (int) ((mViewWidth - mDrawBallWidth) / 2);

                if (mCurrentBallLeft < mid) {
                    canvas.drawBitmap(mBg, mBgLeft, mBgTop, mPaint);
                    canvas.drawBitmap(mBallClose, mCurrentBallLeft, 0, mPaint);
                } else {
                    canvas.drawBitmap(mBg2, mBgLeft, mBgTop, mPaint);
                    canvas.drawBitmap(mBallOpen, mCurrentBallLeft, 0, mPaint);
                }
                break;
        }
    }

    /**
     * Notifies only when the last settled state was closed, and redraws when closed or when
     * isRefreshUi forces it. Forcing is how a drag in STATE_MOVE is settled. A listener must be
     * set before calling this with isNotifyListener true.
     */
    public void open(boolean isRefreshUi, boolean isNotifyListener) {
        if (lastState == STATE_CLOSE && isNotifyListener) {
            mOnCheckedChangeListener.onCheckedChanged(null, true);
        }

        if (state == STATE_CLOSE || isRefreshUi) {
            state = STATE_OPEN;
            lastState = STATE_OPEN;
            invalidate();
        }
    }

    /**
     * Mirror of open: notifies only after a settled open state, and forcing settles a drag.
     */
    public void close(boolean isRefreshUi, boolean isNotifyListener) {
        if (lastState == STATE_OPEN && isNotifyListener) {
            mOnCheckedChangeListener.onCheckedChanged(null, false);
        }

        if (state == STATE_OPEN || isRefreshUi) {
            state = STATE_CLOSE;
            lastState = STATE_CLOSE;
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownTime = System.currentTimeMillis();
                int centerX, centerY;
                // The hit circle has radius mRadius and touches the top edge and either the left
                // or the right edge, depending on the side.
                if (state == STATE_CLOSE) {
                    centerX = mRadius;
                } else {
                    centerX = mViewWidth - mRadius;
                }
                centerY = mRadius;

                // The squares are truncated to int before summing, so the distance is approximate.
                int distance = (int) Math.sqrt((int) Math.pow((event.getX() - centerX), 2)
                        + (int) Math.pow((event.getY() - centerY), 2));

                if (distance <= mRadius) {
                    isInBall = true;
                } else {
                    isInBall = false;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (isInBall) {
                    // Requiring 80 ms before moving keeps quick taps as clicks.
                    if (System.currentTimeMillis() - mDownTime > 80) {
                        isMove = true;
                        state = STATE_MOVE;
                        // Puts the ball under the finger and clamps its left edge between 0 and
                        // the view width minus the ball width.
                        mCurrentBallLeft = event.getX() - mRadius;
                        if (mCurrentBallLeft < 0) {
                            mCurrentBallLeft = 0;
                        } else if (mCurrentBallLeft > (mViewWidth - mDrawBallWidth)) {
                            mCurrentBallLeft = mViewWidth - mDrawBallWidth;
                        }
                        invalidate();
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isMove) {
                    isMove = false;
                    isInBall = false;
                    onMoveEnd();
                    // Consuming the release keeps super.onTouchEvent from also treating the drag
                    // as a click.
                    return true;
                }
                break;
        }

        return super.onTouchEvent(event);
    }

    private void onMoveEnd() {
        int mid = (int) ((mViewWidth - mDrawBallWidth) / 2);
        if (mCurrentBallLeft < mid) {
            close(true, true);
        } else {
            open(true, true);
        }
    }

    @Override
    public void onClick(View v) {
        if (!isEnabled()) {
            return;
        }

        // A click during STATE_MOVE changes nothing.
        switch (state) {
            case STATE_OPEN:
                close(true, true);
                break;
            case STATE_CLOSE:
                open(true, true);
                break;
        }
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }
}
