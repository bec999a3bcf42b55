package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import kotlin.jvm.functions.Function1;

/**
 * Forwards every emitted value to forwardNewTweetEvent without inspecting it, along with the
 * stored Function1.
 */
public final class BottomToolbarNewTweetEventObserver implements Observer {
    public final Function1 event;

    public BottomToolbarNewTweetEventObserver(Function1 event) {
        this.event = event;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardNewTweetEvent(this.event, obj);
    }
}
