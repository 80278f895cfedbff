// Stand-in for the colour picker library's top.defaults.colorpicker.ColorPickerView, which no
// registry serves; written from the calls in ColorPickerDialog and LightControlDialog2 (only the
// members they use). It draws a plain colour area (hue across, saturation down) and reports the
// colour under the finger to its observers: while dragging with shouldPropagate false, on release
// with shouldPropagate true; a colour set in code is reported with fromUser false.
package top.defaults.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerView extends View {
    private final List<ColorObserver> observers = new ArrayList<>();
    private final Paint huePaint = new Paint();
    private final Paint whitePaint = new Paint();
    private int color = Color.WHITE;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInitialColor(int color) {
        this.color = color;
        invalidate();
        notifyObservers(false, true);
    }

    public int getColor() {
        return color;
    }

    public void subscribe(ColorObserver observer) {
        observers.add(observer);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[]{i * 60f, 1f, 1f});
        }
        huePaint.setShader(new LinearGradient(0, 0, w, 0, hues, null, Shader.TileMode.CLAMP));
        whitePaint.setShader(new LinearGradient(0, 0, 0, h, Color.TRANSPARENT, Color.WHITE, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), huePaint);
        canvas.drawRect(0, 0, getWidth(), getHeight(), whitePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        float x = Math.max(0, Math.min(event.getX(), getWidth()));
        float y = Math.max(0, Math.min(event.getY(), getHeight()));
        float hue = getWidth() > 0 ? 360f * x / getWidth() : 0;
        float saturation = getHeight() > 0 ? 1f - y / getHeight() : 1;
        color = Color.HSVToColor(new float[]{Math.min(hue, 359.9f), saturation, 1f});
        invalidate();
        notifyObservers(true, action == MotionEvent.ACTION_UP);
        return true;
    }

    private void notifyObservers(boolean fromUser, boolean shouldPropagate) {
        for (ColorObserver observer : observers) {
            observer.onColor(color, fromUser, shouldPropagate);
        }
    }
}
