/*
 * Draws three evenly spaced rings and a gradient beam that turns once every two seconds. An
 * endless linear ValueAnimator drives it, and each new angle triggers a redraw. The animator runs
 * only while the view is attached to a window.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Radar sweep shown while a gateway scans: rings and a turning beam; reset() starts the sweep
 * again from the top.
 */
public class RadarView extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint beamPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 360f);
    private float angle;

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2f);
        ringPaint.setColor(0xFF3F7FBF);
        animator.setDuration(2000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            angle = (float) a.getAnimatedValue();
            invalidate();
        });
    }

    public void reset() {
        angle = 0;
        animator.cancel();
        // A detached view only has its angle reset; onAttachedToWindow starts the sweep later.
        if (isAttachedToWindow()) {
            animator.start();
        }
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The gradient centre must match the view's centre, so it is rebuilt whenever the size
        // changes.
        beamPaint.setShader(new SweepGradient(w / 2f, h / 2f, Color.TRANSPARENT, 0xA03F7FBF));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // The 2 px inset keeps the outer ring's stroke from being clipped at the edge.
        float radius = Math.min(cx, cy) - 2;
        for (int i = 1; i <= 3; i++) {
            canvas.drawCircle(cx, cy, radius * i / 3, ringPaint);
        }
        canvas.save();
        // The gradient starts at three o'clock; subtracting 90 puts angle 0 at twelve o'clock, so
        // 90 points the beam right.
        canvas.rotate(angle - 90, cx, cy);
        canvas.drawCircle(cx, cy, radius, beamPaint);
        canvas.restore();
    }
}
