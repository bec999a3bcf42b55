/*
 * Holds typed references to the views of the activity_login layout: labels, policy texts, logos,
 * three login buttons and a remote message area with its ticker and detail button. Both inflate
 * methods end in bind, which can also take an already inflated root. Bind resolves each of the
 * twelve children by id and yields an instance only when all of them are found. The root must be a
 * ConstraintLayout and is returned by getRoot.
 */
package com.fennoria.login.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.fennoria.login.R;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ActivityLoginBinding implements ViewBinding {
    public final TextView appInfo;
    public final TwitterLoginButton loginButton;
    public final Button loginToMastodonButton;
    public final Button loginViaBrowserButton;
    public final ImageView mastodonLogo;
    public final TextView policyAgreement;
    public final TextView policyAgreement2;
    public final LinearLayout remoteMessageArea;
    public final Button remoteMessageDetailButton;
    public final TextView remoteMessageTicker;
    /**
     * Private and returned by getRoot; it holds the view given to bind, cast to ConstraintLayout.
     */
    private final ConstraintLayout rootView;
    public final TextView tradeMarkInfo;
    public final ImageView fennoriaLogo;

    /**
     * Private, so bind is the only way to build an instance, and it passes only non-null views.
     */
    private ActivityLoginBinding(ConstraintLayout rootView, TextView appInfo, TwitterLoginButton loginButton, Button loginToMastodonButton, Button loginViaBrowserButton, ImageView mastodonLogo, TextView policyAgreement, TextView policyAgreement2, LinearLayout remoteMessageArea, Button remoteMessageDetailButton, TextView remoteMessageTicker, TextView tradeMarkInfo, ImageView fennoriaLogo) {
        this.rootView = rootView;
        this.appInfo = appInfo;
        this.loginButton = loginButton;
        this.loginToMastodonButton = loginToMastodonButton;
        this.loginViaBrowserButton = loginViaBrowserButton;
        this.mastodonLogo = mastodonLogo;
        this.policyAgreement = policyAgreement;
        this.policyAgreement2 = policyAgreement2;
        this.remoteMessageArea = remoteMessageArea;
        this.remoteMessageDetailButton = remoteMessageDetailButton;
        this.remoteMessageTicker = remoteMessageTicker;
        this.tradeMarkInfo = tradeMarkInfo;
        this.fennoriaLogo = fennoriaLogo;
    }

    /**
     * Searches the children in a fixed order, setting id before each lookup so that it always
     * names the view currently being sought. The first null result drops through the nested checks
     * to the throw with that id still set. For example, if remoteMessageTicker is missing, the
     * message names remoteMessageTicker, and trade_mark_info and fennoriaLogo are never looked up.
     */
    public static ActivityLoginBinding bind(View view) {
        int id = R.id.app_info;
        TextView appInfo = (TextView) ViewBindings.findChildViewById(view, id);
        if (appInfo != null) {
            id = R.id.login_button;
            // The cast requires that the view with id login_button is a TwitterLoginButton. A
            // plain Button under that id would throw a ClassCastException instead of the
            // missing-view exception.
            TwitterLoginButton loginButton = (TwitterLoginButton) ViewBindings.findChildViewById(view, id);
            if (loginButton != null) {
                id = R.id.login_to_mastodon_button;
                Button loginToMastodonButton = (Button) ViewBindings.findChildViewById(view, id);
                if (loginToMastodonButton != null) {
                    id = R.id.login_via_browser_button;
                    Button loginViaBrowserButton = (Button) ViewBindings.findChildViewById(view, id);
                    if (loginViaBrowserButton != null) {
                        id = R.id.mastodon_logo;
                        ImageView mastodonLogo = (ImageView) ViewBindings.findChildViewById(view, id);
                        if (mastodonLogo != null) {
                            id = R.id.policy_agreement;
                            TextView policyAgreement = (TextView) ViewBindings.findChildViewById(view, id);
                            if (policyAgreement != null) {
                                id = R.id.policy_agreement2;
                                TextView policyAgreement2 = (TextView) ViewBindings.findChildViewById(view, id);
                                if (policyAgreement2 != null) {
                                    id = R.id.remoteMessageArea;
                                    LinearLayout remoteMessageArea = (LinearLayout) ViewBindings.findChildViewById(view, id);
                                    if (remoteMessageArea != null) {
                                        id = R.id.remoteMessageDetailButton;
                                        Button remoteMessageDetailButton = (Button) ViewBindings.findChildViewById(view, id);
                                        if (remoteMessageDetailButton != null) {
                                            id = R.id.remoteMessageTicker;
                                            TextView remoteMessageTicker = (TextView) ViewBindings.findChildViewById(view, id);
                                            if (remoteMessageTicker != null) {
                                                id = R.id.trade_mark_info;
                                                TextView tradeMarkInfo = (TextView) ViewBindings.findChildViewById(view, id);
                                                if (tradeMarkInfo != null) {
                                                    id = R.id.fennoriaLogo;
                                                    ImageView fennoriaLogo = (ImageView) ViewBindings.findChildViewById(view, id);
                                                    if (fennoriaLogo != null) {
                                                        // The root is cast to ConstraintLayout here, so a
                                                        // layout whose top view has another type fails even
                                                        // though every child was found.
                                                        return new ActivityLoginBinding((ConstraintLayout) view, appInfo, loginButton, loginToMastodonButton, loginViaBrowserButton, mastodonLogo, policyAgreement, policyAgreement2, remoteMessageArea, remoteMessageDetailButton, remoteMessageTicker, tradeMarkInfo, fennoriaLogo);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Only reached after a lookup returned null; getResourceName converts the numeric id into
        // its resource name so the message identifies the absent view.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    /**
     * Passes a null parent and no attachment, so the returned root is detached and has no layout
     * parameters from a parent.
     */
    public static ActivityLoginBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public static ActivityLoginBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        // Passing false while still supplying viewGroup lets the inflater build layout parameters
        // for that parent, while inflate returns the layout's own root. Attaching is done by hand
        // below, so attachToParent true needs a non-null viewGroup.
        View root = layoutInflater.inflate(R.layout.activity_login, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(root);
        }
        return bind(root);
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.rootView;
    }
}
