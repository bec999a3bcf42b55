/*
 * Relays item clicks from a list of no-retweet users to the presenter's static handler. The
 * handler gets the presenter plus the adapter view, row view, position and id unchanged.
 */
package com.fennoria.main.presenter;

import android.view.View;
import android.widget.AdapterView;

public final class NoRetweetUserItemClickListener implements AdapterView.OnItemClickListener {
    public final ShowNoRetweetUsersPresenter presenter;

    public NoRetweetUserItemClickListener(ShowNoRetweetUsersPresenter showNoRetweetUsersPresenter) {
        this.presenter = showNoRetweetUsersPresenter;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // Here, position is the row's index in the adapter and id is the row id that the adapter
        // supplies.
        ShowNoRetweetUsersPresenter.onSimpleListItemClick(this.presenter, adapterView, view, position, id);
    }
}
