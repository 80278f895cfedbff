package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Play position bar: while paused (the user is dragging it) progress set from the player's state
 * is ignored, so the thumb stays under the finger.
 */
public class PlaySeekBar extends SeekBar {
    private boolean paused;

    public PlaySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPause(boolean paused) {
        this.paused = paused;
    }

    @Override
    public synchronized void setProgress(int progress) {
        if (!paused) {
            super.setProgress(progress);
        }
    }
}
