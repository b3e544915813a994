package com.lanlabex.bassboostx;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Rotary control whose state runs from 0 to the number of states, turned by dragging around its
 * centre. The pointer sweeps 270 degrees, from bottom left (0) over the top to bottom right.
 */
public class Knob extends View {
    private static final float SWEEP = 270f;

    public interface OnStateChangedListener {
        void onStateChanged(int state);
    }

    private final Paint body = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointer = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int numberOfStates;
    private int state;
    private OnStateChangedListener listener;

    public Knob(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Knob);
        numberOfStates = a.getInt(R.styleable.Knob_numberOfStates, 100);
        a.recycle();
        body.setColor(Color.DKGRAY);
        pointer.setColor(Color.rgb(255, 140, 0));
        pointer.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setNumberOfStates(int n) {
        numberOfStates = n;
        // Re-clamps the current state, so a smaller range pulls it down to the new n.
        setState(state);
    }

    /** Moves the knob without calling the listener; a state out of range is held to 0..n. */
    public void setState(int state) {
        this.state = Math.max(0, Math.min(numberOfStates, state));
        invalidate();
    }

    public void setOnStateChanged(OnStateChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // True for every action: DOWN must be consumed for the MOVEs to follow, and UP and the
        // rest change nothing.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
            return true;
        }
        // Degrees clockwise from the top, held to the sweep.
        double angle = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY()));
        // The gap below the sweep snaps to the nearer end. Straight down gives 180, which is held
        // to 135.
        angle = Math.max(-SWEEP / 2, Math.min(SWEEP / 2, angle));
        // For 90 states, the right edge (90 degrees) gives (90 + 135) / 270 × 90 = 75.
        int newState = (int) Math.round((angle + SWEEP / 2) / SWEEP * numberOfStates);
        // The same state gives no call, so repeated MOVEs at one spot stay silent.
        if (newState != state) {
            setState(newState);
            if (listener != null) {
                listener.onStateChanged(state);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
        canvas.drawCircle(cx, cy, r, body);
        // max(1, n) keeps a zero range from dividing by zero; the state is then 0 and the pointer
        // sits at -135.
        double angle = Math.toRadians(state * SWEEP / Math.max(1, numberOfStates) - SWEEP / 2);
        pointer.setStrokeWidth(r / 6);
        canvas.drawLine(cx, cy, cx + (float) Math.sin(angle) * r * 0.8f, cy - (float) Math.cos(angle) * r * 0.8f, pointer);
    }
}
