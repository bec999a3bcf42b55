/*
 * As an androidx Observer, passes each value delivered to onChanged, as an untyped Object, to
 * BottomToolbarPresenter.forwardJumpToOtherTabEvent.
 */
package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import kotlin.jvm.functions.Function1;

public final class BottomToolbarJumpToOtherTabEventObserver implements Observer {
    public final Function1 event;

    public BottomToolbarJumpToOtherTabEventObserver(Function1 event) {
        this.event = event;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        // The Function1 fixed at construction travels with every value.
        BottomToolbarPresenter.forwardJumpToOtherTabEvent(this.event, obj);
    }
}
