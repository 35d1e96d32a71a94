package com.cyrevo.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

/**
 * 打开菜单项的页面前的背景：以主题色从点击处画圆展开，铺满整个视图
 */
public class CircleView extends View {
    private Paint mPaint;
    private float mCenterX;
    private float mCenterY;
    private float mRadius;

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * @param location 屏幕坐标 [x, y]，圆从这里展开，300毫秒铺满
     */
    public void startFromLocation(int[] location) {
        int[] self = new int[2];
        getLocationOnScreen(self);
        mCenterX = location[0] - self[0];
        mCenterY = location[1] - self[1];
        mRadius = 0;
        mPaint.setColor(ThemeManager.getIntence(getContext()).getMainColor());

        // 到最远一个角的距离
        float maxRadius = (float) Math.hypot(Math.max(mCenterX, getWidth() - mCenterX),
                Math.max(mCenterY, getHeight() - mCenterY));
        ValueAnimator animator = ValueAnimator.ofFloat(0, maxRadius).setDuration(300);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mRadius = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(mCenterX, mCenterY, mRadius, mPaint);
    }
}
