/*
 * Extends CirclePageIndicator only to guard touch handling: a NullPointerException thrown by the
 * parent's onTouchEvent is logged and swallowed, not passed up.
 */
package com.fennoria.imageviewer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.viewpagerindicator.CirclePageIndicator;

import jp.quasatro.util.MyLog;

public class MyCirclePageIndicator extends CirclePageIndicator {
    public MyCirclePageIndicator(Context context) {
        super(context);
    }

    public MyCirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyCirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override // android.view.View
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (NullPointerException e) {
            MyLog.e(e);
            // Returning false reports the event as not handled, so this touch is not consumed and
            // the exception stops here.
            return false;
        }
    }
}
