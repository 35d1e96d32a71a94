/*
 * Runs a pull-cord light switch made of two views: a lamp view that can be tapped and a cord view
 * whose height is stretched and animated. Tapping the lamp goes through operate, which stretches
 * the cord, flips the state and lets the cord spring back. Dragging the cord past a set length
 * flips the state directly from the touch handler. Both routes change state only through open and
 * close. These swap the drawables and notify the LightObserver, passing along whether the caller
 * asked for real Wi-Fi action.
 */
package com.cyrevo.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cyrevo.wifiplus.R;

public class LightController {
    private View mLight;
    private View mLightLine;
    private Context mContext;
    private boolean mIsOpen;
    private float mStartY;
    /**
     * During a drag this holds the cord height from the previous move event, so the threshold test
     * lags the finger by one event.
     */
    private int mLastHeight;
    private int mDefaultHeight;
    /**
     * Allows one toggle per gesture; it is set on down and cleared on the first toggle.
     */
    private boolean mIsOperate;
    private LightObserver mLightObserver;

    public void setLightObserver(LightObserver lightObserver) {
        mLightObserver = lightObserver;
    }

    public LightController(Context context, View light, View lightLine, boolean isOpen) {
        mContext = context;
        mLight = light;
        mLightLine = lightLine;

        // Read once at construction; every drag and every spring-back returns to this height.
        mDefaultHeight = mLightLine.getLayoutParams().height;

        mLight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the lamp always asks for the opposite state, with animation and with
                // Wi-Fi action.
                operate(true, !mIsOpen, true);
            }
        });

        // 下拉灯绳超过一定长度时切换开关状态
        mLightLine.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mIsOperate = true;
                        mStartY = event.getY();
                        mLastHeight = mLightLine.getLayoutParams().height;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The cord follows the finger from its default height. For example,
                        // default 100 px and a 70 px drag give a height of 170.
                        int currentHeight = mDefaultHeight + (int) (event.getY() - mStartY);
                        ViewGroup.LayoutParams lps = mLightLine.getLayoutParams();
                        lps.height = currentHeight;
                        mLightLine.setLayoutParams(lps);
                        int line_length = mContext.getResources().getDimensionPixelSize(R.dimen.light_line_length);
                        // With line_length 60, the move after the cord reached 170 sees 70 >= 60
                        // and toggles once; later moves cannot toggle again in this gesture.
                        if (mLastHeight - mDefaultHeight >= line_length && mIsOperate) {
                            mIsOperate = false;
                            if (mIsOpen) {
                                close(true);
                            } else {
                                open(true);
                            }
                        }
                        mLastHeight = currentHeight;

                        break;
                    case MotionEvent.ACTION_UP:
                        // Release and cancel both animate the cord back over 1 s from its last
                        // dragged height.
                        shrink(mLastHeight, mDefaultHeight);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        shrink(mLastHeight, mDefaultHeight);
                        break;
                    default:
                        break;
                }
                // Consuming every event keeps the move and up events coming to this view.
                return true;
            }
        });

        // No observer can be set yet, so the initial state only sets the drawables and notifies
        // nobody.
        if (isOpen) {
            open(false);
        } else {
            close(false);
        }
    }

    /**
     * Does nothing when the light is already in the requested state. The non-animated branch flips
     * the state, which under this guard always reaches isOpen.
     */
    public void operate(boolean isShowAnimator, final boolean isOpen, final boolean isNeedOperateWifi) {
        if (mIsOpen != isOpen) {
            final int line_length = mContext.getResources().getDimensionPixelSize(R.dimen.light_line_length);
            if (isShowAnimator) {
                // Stretches the cord from its current height to the absolute length line_length
                // over 1 s.
                ValueAnimator objectAnimator = ValueAnimator.ofInt(mLightLine.getLayoutParams().height, line_length).setDuration(1000);
                objectAnimator.setTarget(mLightLine);
                objectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        ViewGroup.LayoutParams lps = mLightLine.getLayoutParams();
                        lps.height = (Integer) animation.getAnimatedValue();
                        mLightLine.setLayoutParams(lps);
                    }
                });
                objectAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // A second tap or a cord pull during the stretch may already have reached
                        // isOpen, and then the state is not flipped again.
                        if (mIsOpen && !isOpen) {
                            close(isNeedOperateWifi);
                        } else if (!mIsOpen && isOpen) {
                            open(isNeedOperateWifi);
                        }
                        // After the state change the cord springs back from line_length to its
                        // default height.
                        shrink(line_length, mDefaultHeight);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                objectAnimator.start();
            } else {
                if (mIsOpen) {
                    close(isNeedOperateWifi);
                } else {
                    open(isNeedOperateWifi);
                }
            }
        }
    }

    /**
     * Sets the state before notifying, so an observer that reads it sees the new value. The flag
     * is false only for the initial state set in the constructor.
     */
    private void open(boolean isNeedOpen) {
        mIsOpen = true;
        mLight.setBackgroundResource(R.drawable.light_on_top);
        mLightLine.setBackgroundResource(R.drawable.light_on_below);
        if (mLightObserver != null) {
            mLightObserver.onLightOpen(isNeedOpen);
        }
    }

    private void close(boolean isNeedClose) {
        mIsOpen = false;
        mLight.setBackgroundResource(R.drawable.light_off_top);
        mLightLine.setBackgroundResource(R.drawable.light_off_below);
        if (mLightObserver != null) {
            mLightObserver.onLightClose(isNeedClose);
        }
    }

    /**
     * Animates the cord height between the two values over 1 s; the attached listener does
     * nothing.
     */
    private void shrink(int currentHeight, int defaultHeight) {
        ValueAnimator objectAnimator = ValueAnimator.ofInt(currentHeight, defaultHeight).setDuration(1000);
        objectAnimator.setTarget(mLightLine);
        objectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams lps = mLightLine.getLayoutParams();
                lps.height = (Integer) animation.getAnimatedValue();
                mLightLine.setLayoutParams(lps);
            }
        });
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        objectAnimator.start();
    }

    public interface LightObserver {
        void onLightOpen(boolean isNeedOpen);

        void onLightClose(boolean isNeedClose);
    }
}
