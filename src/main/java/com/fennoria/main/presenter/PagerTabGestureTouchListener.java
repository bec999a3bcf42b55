/*
 * Feeds touch events on a pager tab view to a static handler in the tab strip presenter, together
 * with the gesture detector given at construction.
 */
package com.fennoria.main.presenter;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public final class PagerTabGestureTouchListener implements View.OnTouchListener {
    public final GestureDetector gestureDetector;

    public PagerTabGestureTouchListener(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // The handler's result is returned as it is, and true tells Android the touch was
        // consumed.
        return PagerTabStripPresenter.handleTouch(this.gestureDetector, view, motionEvent);
    }
}
