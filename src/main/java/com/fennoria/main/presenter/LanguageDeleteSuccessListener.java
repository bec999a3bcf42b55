package com.fennoria.main.presenter;

import pa.l_2;
import s5.h_2;

/**
 * Implements just the success callback; onDeleteLangSuccess receives the result object and the l_2
 * captured here.
 */
public final class LanguageDeleteSuccessListener implements h_2 {
    public final l_2 viewModel;

    public LanguageDeleteSuccessListener(l_2 bottomToolbarViewModel) {
        this.viewModel = bottomToolbarViewModel;
    }

    @Override // s5.h_2
    public final void onSuccess(Object obj) {
        ShowDebugMenuPresenterConfirmDeleteLangListener.onDeleteLangSuccess(this.viewModel, obj);
    }
}
