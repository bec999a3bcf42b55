package com.fennoria.main.presenter;

import com.google.android.gms.tasks.OnSuccessListener;
import kotlin.jvm.functions.Function1;

/**
 * Implements just the success callback; onDeleteLangSuccess receives the result object and the Function1
 * captured here.
 */
public final class LanguageDeleteSuccessListener implements OnSuccessListener {
    public final Function1 callback;

    public LanguageDeleteSuccessListener(Function1 callback) {
        this.callback = callback;
    }

    @Override // com.google.android.gms.tasks.OnSuccessListener
    public final void onSuccess(Object obj) {
        ShowDebugMenuPresenterConfirmDeleteLangListener.onDeleteLangSuccess(this.callback, obj);
    }
}
