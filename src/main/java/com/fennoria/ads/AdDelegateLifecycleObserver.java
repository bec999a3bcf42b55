/*
 * Bridges androidx lifecycle callbacks to AdDelegate. Each state change is passed with its owner
 * and event to a static handler, together with the delegate captured at construction.
 */
package com.fennoria.ads;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class AdDelegateLifecycleObserver implements LifecycleEventObserver {
    public final AdDelegate adDelegate;

    public AdDelegateLifecycleObserver(AdDelegate adDelegate) {
        this.adDelegate = adDelegate;
    }

    @Override
    public final void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
        AdDelegate.onLifecycleEvent(this.adDelegate, owner, event);
    }
}
