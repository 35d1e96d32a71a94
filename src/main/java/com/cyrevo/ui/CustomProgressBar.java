package com.cyrevo.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * 列表行中代替信号图标的连接进度：白色圆弧在主题色背景上增长，
 * 结束时画满并显示对勾（网络可用）或感叹号（不能上网）
 */
public class CustomProgressBar extends View {
    /** 未开始 */
    private static final int STATE_IDLE = 0;
    /** 连接中，15秒内涨到90%后等待结果 */
    private static final int STATE_RUNNING = 1;
    /** 已连接，网络可用（调用方按数值3、4判断已结束） */
    private static final int STATE_OK = 3;
    /** 已连接，不能上网 */
    private static final int STATE_NO_NET = 4;

    /** 涨到90%所用的时间 */
    private static final long RUN_TIME = 15000;

    private Paint mPaint;
    private RectF mRect = new RectF();
    private int mState = STATE_IDLE;
    private long mStartTime;

    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * 从0重新开始，15秒内涨到90%后等待结果
     */
    public void resetAllValue() {
        mState = STATE_RUNNING;
        mStartTime = SystemClock.uptimeMillis();
        invalidate();
    }

    public void setWifiOk() {
        mState = STATE_OK;
        invalidate();
    }

    public void setWifiNoNet() {
        mState = STATE_NO_NET;
        invalidate();
    }

    public int getState() {
        return mState;
    }

    private float getProgress() {
        switch (mState) {
            case STATE_IDLE:
                return 0;
            case STATE_RUNNING:
                return 0.9f * Math.min(SystemClock.uptimeMillis() - mStartTime, RUN_TIME) / RUN_TIME;
            default:
                return 1;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12;
        float left = (getWidth() - size) / 2 + stroke * 2;
        float top = (getHeight() - size) / 2 + stroke * 2;
        mRect.set(left, top, left + size - stroke * 4, top + size - stroke * 4);
        mPaint.setStrokeWidth(stroke);
        float progress = getProgress();
        canvas.drawArc(mRect, -90, 360 * progress, false, mPaint);
        if (mState == STATE_RUNNING && progress < 0.9f) {
            // 进度随时间增长，定时重画
            postInvalidateDelayed(100);
        }

        float cx = mRect.centerX();
        float cy = mRect.centerY();
        float r = mRect.width() / 4;
        if (mState == STATE_OK) {
            // 对勾
            canvas.drawLine(cx - r, cy, cx - r / 3, cy + r * 2 / 3, mPaint);
            canvas.drawLine(cx - r / 3, cy + r * 2 / 3, cx + r, cy - r * 2 / 3, mPaint);
        } else if (mState == STATE_NO_NET) {
            // 感叹号
            canvas.drawLine(cx, cy - r, cx, cy + r / 3, mPaint);
            canvas.drawPoint(cx, cy + r, mPaint);
        }
    }
}
