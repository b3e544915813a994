package com.lanlabex.bassboostx;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KnobTest {
    private static void touch(Knob knob, int action, float x, float y) {
        knob.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void dragTurnsTheKnobAndSetStateIsHeldInRangeSilently() {
        Knob knob = new Knob(RuntimeEnvironment.getApplication(), null);
        // Lays the knob out at 100 by 100, so its centre is (50, 50).
        knob.layout(0, 0, 100, 100);
        // With 90 states, the top is 45 and the right edge 90 × 5/6 = 75.
        knob.setNumberOfStates(90);
        List<Integer> states = new ArrayList<>();
        knob.setOnStateChanged(states::add);

        touch(knob, MotionEvent.ACTION_DOWN, 50, 0);      // top: half way
        touch(knob, MotionEvent.ACTION_MOVE, 50, 0);      // no change, no call
        touch(knob, MotionEvent.ACTION_MOVE, 100, 50);    // right: 5/6 of the way
        touch(knob, MotionEvent.ACTION_MOVE, 50, 100);    // below the sweep: held at its end
        assertEquals(List.of(45, 75, 90), states);

        // setState never calls the listener, and -5 is held to 0.
        knob.setState(-5);
        touch(knob, MotionEvent.ACTION_MOVE, 0, 100);     // bottom left is 0: nothing moved
        knob.setState(500);
        touch(knob, MotionEvent.ACTION_MOVE, 100, 100);   // bottom right is 90: nothing moved
        assertEquals(List.of(45, 75, 90), states);
    }
}
