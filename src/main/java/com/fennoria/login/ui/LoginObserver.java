package com.fennoria.login.ui;

import androidx.lifecycle.Observer;

import kotlin.jvm.functions.Function1;

// Hands each observed value on to the wrapped callback.
public final class LoginObserver implements Observer<Object> {
    public final Function1 callback;

    public LoginObserver(Function1 callback) {
        this.callback = callback;
    }

    /**
     * Values reach the callback through the activity's static handler uncast and unchecked, null
     * included.
     */
    @Override
    public final void onChanged(Object obj) {
        LoginActivity.onObservedChanged(this.callback, obj);
    }
}
