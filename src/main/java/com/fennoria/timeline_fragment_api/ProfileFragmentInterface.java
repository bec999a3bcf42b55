package com.fennoria.timeline_fragment_api;

import twitter4j.User;

/**
 * The profile page. Java, so that callers may read it as the property user as well.
 */
public interface ProfileFragmentInterface {
    /**
     * The user shown on the page; null before it is loaded.
     */
    User getUser();
}
