/*
 * Binds the views of the profile page layout to typed fields. inflate inflates the layout without
 * attaching it, adds it to the parent only when asked, and hands the root to bind. bind casts the
 * root to ScrollView, and the constructor then looks up every public view field by ID through
 * find. A missing view aborts binding with a NullPointerException that names the resource, so a
 * binding that exists has every field set. The fields are final and never reassigned, so they
 * always point at the views of this one inflation.
 */
package com.fennoria.profile_fragment_impl.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fennoria.profile_fragment_impl.R;

/**
 * Holds the views of R.layout.fragment_profile, the profile page. bind throws when one of them is
 * missing.
 */
public final class FragmentProfileBinding implements ViewBinding {
    /**
     * The layout's root view. bind requires it to be a ScrollView and fails with
     * ClassCastException otherwise.
     */
    private final ScrollView rootView;
    public final ImageView usericonImageView;
    public final ImageView backgroundImageView;
    public final ImageView protectedIcon;
    public final ImageView verifiedIcon;
    public final ImageView blockingIcon;
    public final ImageView mutualIcon;
    public final TextView screenNameText;
    public final TextView followedText;
    public final TextView nameText;
    public final TextView descriptionText;
    public final TextView locationText;
    public final TextView urlText;
    public final TextView createdDateText;
    public final TextView tweetCountText;
    public final TextView tweetCountCaptionText;
    public final TextView followingCountText;
    public final TextView followingCountCaptionText;
    public final TextView followerCountText;
    public final TextView followerCountCaptionText;
    public final TextView favoriteCountText;
    public final TextView favoriteCountCaptionText;
    public final LinearLayout tweetCountLinearLayout;
    public final LinearLayout followingCountLinearLayout;
    public final LinearLayout followerCountLinearLayout;
    public final Button followButton;
    public final Button profileEditButton;
    public final Button sendMentionButton;
    public final Button sendDmButton;
    public final Button anotherButton;

    /**
     * Looks up each view once, so later reads cost nothing. A view whose class differs from its
     * field's type fails here with ClassCastException at the assignment, because the generic find
     * itself does no cast.
     */
    private FragmentProfileBinding(ScrollView rootView) {
        this.rootView = rootView;
        usericonImageView = find(rootView, R.id.usericon_image_view);
        backgroundImageView = find(rootView, R.id.background_image_view);
        protectedIcon = find(rootView, R.id.protected_icon);
        verifiedIcon = find(rootView, R.id.verified_icon);
        blockingIcon = find(rootView, R.id.blocking_icon);
        mutualIcon = find(rootView, R.id.mutual_icon);
        screenNameText = find(rootView, R.id.screen_name_text);
        followedText = find(rootView, R.id.followed_text);
        nameText = find(rootView, R.id.name_text);
        descriptionText = find(rootView, R.id.description_text);
        locationText = find(rootView, R.id.location_text);
        urlText = find(rootView, R.id.url_text);
        createdDateText = find(rootView, R.id.created_date_text);
        tweetCountText = find(rootView, R.id.tweet_count_text);
        tweetCountCaptionText = find(rootView, R.id.tweet_count_caption_text);
        followingCountText = find(rootView, R.id.following_count_text);
        followingCountCaptionText = find(rootView, R.id.following_count_caption_text);
        followerCountText = find(rootView, R.id.follower_count_text);
        followerCountCaptionText = find(rootView, R.id.follower_count_caption_text);
        favoriteCountText = find(rootView, R.id.favorite_count_text);
        favoriteCountCaptionText = find(rootView, R.id.favorite_count_caption_text);
        tweetCountLinearLayout = find(rootView, R.id.tweet_count_linear_layout);
        followingCountLinearLayout = find(rootView, R.id.following_count_linear_layout);
        followerCountLinearLayout = find(rootView, R.id.follower_count_linear_layout);
        followButton = find(rootView, R.id.follow_button);
        profileEditButton = find(rootView, R.id.profile_edit_button);
        sendMentionButton = find(rootView, R.id.send_mention_button);
        sendDmButton = find(rootView, R.id.send_dm_button);
        anotherButton = find(rootView, R.id.another_button);
    }

    /**
     * findChildViewById searches the views under rootView for the ID. The return type is taken
     * from the variable the result is assigned to.
     */
    private static <T extends View> T find(View rootView, int id) {
        T view = ViewBindings.findChildViewById(rootView, id);
        if (view == null) {
            // getResourceName yields the package:type/name form, so the message names the missing
            // ID, for example the one behind follow_button.
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        return view;
    }

    /**
     * Narrows ViewBinding's getRoot to ScrollView, so callers get the concrete type without a
     * cast.
     */
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * The layout is inflated with attachToRoot false, so it takes the parent's layout params
     * without being added yet. When attachToParent is true, parent must not be null, or addView
     * throws.
     */
    public static FragmentProfileBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_profile, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Use this for a view inflated elsewhere. The view must be the root of the fragment_profile
     * layout.
     */
    public static FragmentProfileBinding bind(View rootView) {
        return new FragmentProfileBinding((ScrollView) rootView);
    }
}
