/*
 * Draws a logo on a transparent SurfaceView layered above the window and animates it from a
 * java.util.Timer thread every 10 ms. The logo grows and fades in from half size, spins at a fixed
 * rate, then slows to a stop when asked. surfaceChanged decodes the logo once on a background
 * task, scales it to the surface and calls show. startScale starts a run and disables clicks, and
 * slowRotate asks for the slowdown. State fields are shared between the UI thread and the timer
 * thread, and the drawing task ends each run itself.
 */
package com.cyrevo.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cyrevo.wifiplus.ApplicationPlus;
import com.cyrevo.wifiplus.R;

import java.util.Timer;
import java.util.TimerTask;

public class CustomRotateView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Tick period in milliseconds for the repeating draw task.
     */
    private static final int REFRESH_TIME = 10;
    private static final float DEFAULT_SCALE = 0.5f;

    /**
     * Per-tick growth of mScale while scaling, so going from 0.5 to 1 takes about 25 ticks; mScale
     * also sets the paint alpha, starting near 127.
     */
    private static final float DEFAULT_SCALE_SPEED = 0.02f;
    /**
     * Rotation rate in degrees per elapsed millisecond, so a 10 ms tick turns the logo 5 degrees.
     */
    private static final float DEFAULT_DEGREES_SPEED = 0.5f;
    /**
     * Taken off mDegreesSpeed on each tick while slowing, so 0.5 reaches zero after about 167
     * ticks.
     */
    private static final float DEFAULT_DEGREES_SPEED_CUT = 0.003f;

    private SurfaceHolder mHolder;
    private Timer mTimer;
    private TimerTask mTimerTask;

    public static final int STATE_SCALE = 0;
    public static final int STATE_ROTATE = 1;
    public static final int STATE_ROTATE_SLOW = 2;
    public static final int STATE_STOP = 3;

    private Bitmap mLogo;
    private Paint mPaint, mClearPaint;
    private int mState = STATE_SCALE;
    private float mScale = DEFAULT_SCALE, mDegreesSpeed = DEFAULT_DEGREES_SPEED, mDegrees = 0;
    private long mLastTime = 0;
    /**
     * Set when slowRotate arrives before the spin phase; the draw task turns it into the slowdown
     * once rotating.
     */
    private boolean mIsSlow = false;
    /**
     * mIsRun marks a run in progress, mIsSurfaceCreated lets startScale schedule only when a
     * surface exists, and mIsLogoInitOk makes the logo load start once.
     */
    private boolean mIsRun = false, mIsSurfaceCreated = false, mIsLogoInitOk = false;

    private PaintFlagsDrawFilter mPaintFlagsDrawFilter = new PaintFlagsDrawFilter(0,
            Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public CustomRotateView(Context context, AttributeSet attr) {
        super(context, attr);
        mHolder = getHolder();
        mHolder.addCallback(this);
        // The transparent format together with setZOrderOnTop lets whatever lies below show
        // through the areas each frame clears.
        mHolder.setFormat(PixelFormat.TRANSPARENT);
        mPaint = new Paint();
        mClearPaint = new Paint();
        mTimer = new Timer();
        setZOrderOnTop(true);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mIsSurfaceCreated = true;
        // Prepared here so that a startScale after the surface exists has a task ready to
        // schedule.
        mTimerTask = new DrawTask();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, final int width, final int height) {
        // The flag is set before decoding finishes, so later surfaceChanged calls go straight to
        // show; the draw task draws nothing while mLogo is null.
        if (!mIsLogoInitOk) {
            mIsLogoInitOk = true;
            ApplicationPlus.getInstance().submitTask(new Runnable() {

                @Override
                public void run() {
                    mLogo = BitmapFactory.decodeResource(getResources(), R.drawable.logo_white);
                    // Stretched to the exact surface width and height, so the drawn logo takes the
                    // view's aspect ratio.
                    mLogo = Bitmap.createScaledBitmap(mLogo, width, height, true);
                    show();
                }
            });
        } else {
            show();
        }
    }

    private void show() {
        // startScale or an earlier show may have scheduled the current task already, and a
        // TimerTask can be scheduled only once, so a fresh one replaces it.
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        mTimerTask = new DrawTask();
        // mIsRun is already true when startScale ran before the surface existed, and then the
        // animation is scheduled at the full period here. Otherwise a single tick in STATE_STOP
        // paints the logo at its current angle and ends the run.
        if (mIsRun) {
            mTimer.schedule(mTimerTask, 0, REFRESH_TIME);
        } else {
            mIsRun = true;
            mState = STATE_STOP;
            mTimer.schedule(mTimerTask, 0);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mIsRun = false;
        mIsSurfaceCreated = false;
        // The next surfaceCreated builds a fresh task.
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
    }

    /**
     * Starts only when no run is active, resetting the scale, the angle and any pending slowdown.
     * Without a surface it sets only the flags, and show schedules the task later.
     */
    public void startScale() {
        if (!mIsRun) {
            mIsRun = true;
            mIsSlow = false;
            mState = STATE_SCALE;
            mDegrees = 0;
            mScale = DEFAULT_SCALE;

            if (mIsSurfaceCreated) {
                if (mTimerTask == null) {
                    mTimerTask = new DrawTask();
                }
                // The first tick comes after 10 ms, then one every REFRESH_TIME ms.
                mTimer.schedule(mTimerTask, 10, REFRESH_TIME);
            }
            setClickable(false);
        }
    }

    /**
     * Has an effect only during a run. In the spin phase it starts slowing from the full rate;
     * earlier, it leaves mIsSlow for the task to act on.
     */
    public void slowRotate() {
        if (mIsRun) {
            if (mState == STATE_ROTATE) {
                mDegreesSpeed = DEFAULT_DEGREES_SPEED;
                mState = STATE_ROTATE_SLOW;
            } else {
                mIsSlow = true;
            }
        }
    }

    /**
     * Each tick locks the canvas, clears it, draws one frame for the current state and advances
     * that state. When lockCanvas returns null because no surface is available, the tick does
     * nothing.
     */
    private class DrawTask extends TimerTask {

        @Override
        public void run() {

            Canvas canvas = mHolder.lockCanvas();
            if (canvas != null) {
                canvas.setDrawFilter(mPaintFlagsDrawFilter);

                if (mLogo != null) {
                    Matrix matrix = new Matrix();

                    clearCanvas(canvas);

                    synchronized (mHolder) {
                        switch (mState) {
                            case STATE_SCALE:
                                if (mScale < 1) {
                                    mPaint.setAlpha((int) (255 * mScale));
                                    mScale += DEFAULT_SCALE_SPEED;
                                } else {
                                    // Seeds the time base so that the first rotation tick measures
                                    // from the end of scaling.
                                    mLastTime = System.currentTimeMillis();
                                    mState = STATE_ROTATE;
                                }
                                matrix.postScale(mScale, mScale, mLogo.getWidth() / 2, mLogo.getHeight() / 2);
                                canvas.drawBitmap(mLogo, matrix, mPaint);
                                break;

                            case STATE_ROTATE:
                                long currentTime = System.currentTimeMillis();
                                // Uses elapsed wall-clock time between ticks, so late timer ticks
                                // still keep the same angular speed.
                                long rangeTime = currentTime - mLastTime;
                                mLastTime = currentTime;
                                // The angle keeps growing without wrapping at 360 and is reset to
                                // 0 only on reaching Float.MAX_VALUE.
                                if (mDegrees < Float.MAX_VALUE) {
                                    mDegrees += DEFAULT_DEGREES_SPEED * rangeTime;
                                } else {
                                    mDegrees = 0;
                                }
                                matrix.postRotate(mDegrees, mLogo.getWidth() / 2, mLogo.getHeight() / 2);
                                canvas.drawBitmap(mLogo, matrix, mPaint);
                                if (mIsSlow) {
                                    slowRotate();
                                    mIsSlow = false;
                                }
                                break;

                            case STATE_ROTATE_SLOW:
                                long currentTime2 = System.currentTimeMillis();
                                long rangeTime2 = currentTime2 - mLastTime;
                                mLastTime = currentTime2;

                                // The speed drops by a fixed step per tick, not per millisecond.
                                // Once it is no longer positive, the state switches to STATE_STOP,
                                // and the next tick draws the final frame.
                                if (mDegreesSpeed > 0) {
                                    mDegreesSpeed -= DEFAULT_DEGREES_SPEED_CUT;
                                    if (mDegrees < Float.MAX_VALUE) {
                                        mDegrees += mDegreesSpeed * rangeTime2;
                                    } else {
                                        mDegrees = 0;
                                    }
                                } else {
                                    mState = STATE_STOP;
                                }
                                matrix.postRotate(mDegrees, mLogo.getWidth() / 2, mLogo.getHeight() / 2);
                                canvas.drawBitmap(mLogo, matrix, mPaint);
                                break;

                            case STATE_STOP:
                                matrix.postRotate(mDegrees, mLogo.getWidth() / 2, mLogo.getHeight() / 2);
                                canvas.drawBitmap(mLogo, matrix, mPaint);
                                // The task cancels itself and is nulled, so the next startScale
                                // schedules a new one. Clicks are re-enabled only here, on the UI
                                // thread.
                                this.cancel();
                                mIsRun = false;
                                mTimerTask = null;
                                // post runs this on the UI thread, where the view's clickable
                                // state is changed.
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setClickable(true);
                                    }
                                });
                                break;
                        }
                    }
                }
                mHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * CLEAR wipes the previous frame to full transparency; the paint is then put back to SRC mode.
     */
    private void clearCanvas(Canvas canvas) {
        mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPaint(mClearPaint);
        mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }
}
