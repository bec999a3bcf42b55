/*
 * Implements twitter4j's Status entirely in memory. The constructor fixes the creation time, text
 * and author. Setters add the quote, media, mentions, reply target and source afterwards, and
 * every other getter returns a constant without any lookup. Because getId is constant, two
 * instances always compare equal, and a quote that is itself a FakeStatusImpl also yields -1 from
 * getQuotedStatusId.
 */
package com.fennoria.domain;

import java.util.Date;

import twitter4j.GeoLocation;
import twitter4j.HashtagEntity;
import twitter4j.MediaEntity;
import twitter4j.Place;
import twitter4j.RateLimitStatus;
import twitter4j.Scopes;
import twitter4j.Status;
import twitter4j.SymbolEntity;
import twitter4j.URLEntity;
import twitter4j.User;
import twitter4j.UserMentionEntity;

/**
 * 投稿前プレビュー用の、メモリ上だけの Status。
 *
 * Only the fields a preview fills are settable; everything else answers empty or default. The id
 * is -1, as no such tweet exists.
 */
public class FakeStatusImpl implements Status {
    private static final long serialVersionUID = 1L;

    /**
     * Milliseconds since the epoch, the unit new Date(long) expects in getCreatedAt.
     */
    private final long createdAt;
    private final String text;
    private final User user;

    private Status quotedStatus = null;
    /**
     * Both entity arrays start empty rather than null, so readers can loop over them before any
     * setter runs. Setters store whatever array they are given.
     */
    private MediaEntity[] mediaEntities = new MediaEntity[0];
    private UserMentionEntity[] userMentionEntities = new UserMentionEntity[0];
    /**
     * -1 stands for "no reply target" here, the same marker getId and getCurrentUserRetweetId use.
     */
    private long inReplyToStatusId = -1L;
    private long inReplyToUserId = -1L;
    private String inReplyToScreenName = null;
    /**
     * Empty rather than null until setSource is called.
     */
    private String source = "";

    public FakeStatusImpl(long createdAt, String text, User user) {
        this.createdAt = createdAt;
        this.text = text;
        this.user = user;
    }

    @Override
    public Date getCreatedAt() {
        return new Date(createdAt);
    }

    @Override
    public long getId() {
        return -1L;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public int getDisplayTextRangeStart() {
        return 0;
    }

    @Override
    public int getDisplayTextRangeEnd() {
        // Counts code points, not UTF-16 chars, so an emoji stored as a surrogate pair counts
        // once. For "a😀", length() is 3 but this returns 2, so the range 0..2 covers the whole
        // text.
        return text.codePointCount(0, text.length());
    }

    @Override
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public boolean isTruncated() {
        return false;
    }

    @Override
    public long getInReplyToStatusId() {
        return inReplyToStatusId;
    }

    public void setInReplyToStatusId(long inReplyToStatusId) {
        this.inReplyToStatusId = inReplyToStatusId;
    }

    @Override
    public long getInReplyToUserId() {
        return inReplyToUserId;
    }

    public void setInReplyToUserId(long inReplyToUserId) {
        this.inReplyToUserId = inReplyToUserId;
    }

    @Override
    public String getInReplyToScreenName() {
        return inReplyToScreenName;
    }

    public void setInReplyToScreenName(String inReplyToScreenName) {
        this.inReplyToScreenName = inReplyToScreenName;
    }

    @Override
    public GeoLocation getGeoLocation() {
        return null;
    }

    @Override
    public Place getPlace() {
        return null;
    }

    @Override
    public boolean isFavorited() {
        return false;
    }

    @Override
    public boolean isRetweeted() {
        return false;
    }

    @Override
    public int getFavoriteCount() {
        return 0;
    }

    @Override
    public User getUser() {
        return user;
    }

    @Override
    public boolean isRetweet() {
        return false;
    }

    @Override
    public Status getRetweetedStatus() {
        return null;
    }

    @Override
    public long[] getContributors() {
        // Each call builds a fresh empty array, so nothing one caller does to it reaches another
        // caller.
        return new long[0];
    }

    @Override
    public int getRetweetCount() {
        return 0;
    }

    @Override
    public boolean isRetweetedByMe() {
        return false;
    }

    @Override
    public long getCurrentUserRetweetId() {
        // -1 because a preview cannot have been retweeted by the current user.
        return -1L;
    }

    @Override
    public boolean isPossiblySensitive() {
        return false;
    }

    @Override
    public String getLang() {
        // Unlike the entity getters, these three return null rather than an empty value.
        return null;
    }

    @Override
    public Scopes getScopes() {
        return null;
    }

    @Override
    public String[] getWithheldInCountries() {
        return null;
    }

    /**
     * Follows quotedStatus: -1 while none is set.
     */
    @Override
    public long getQuotedStatusId() {
        return quotedStatus == null ? -1L : quotedStatus.getId();
    }

    @Override
    public Status getQuotedStatus() {
        return quotedStatus;
    }

    public void setQuotedStatus(Status quotedStatus) {
        this.quotedStatus = quotedStatus;
    }

    @Override
    public URLEntity getQuotedStatusPermalink() {
        return null;
    }

    @Override
    public UserMentionEntity[] getUserMentionEntities() {
        return userMentionEntities;
    }

    public void setUserMentionEntities(UserMentionEntity[] userMentionEntities) {
        this.userMentionEntities = userMentionEntities;
    }

    @Override
    public URLEntity[] getURLEntities() {
        return new URLEntity[0];
    }

    @Override
    public HashtagEntity[] getHashtagEntities() {
        return new HashtagEntity[0];
    }

    @Override
    public MediaEntity[] getMediaEntities() {
        return mediaEntities;
    }

    public void setMediaEntities(MediaEntity[] mediaEntities) {
        this.mediaEntities = mediaEntities;
    }

    @Override
    public SymbolEntity[] getSymbolEntities() {
        return new SymbolEntity[0];
    }

    @Override
    public RateLimitStatus getRateLimitStatus() {
        return null;
    }

    @Override
    public int getAccessLevel() {
        // NONE is the access-level constant Status inherits from twitter4j, since no API response
        // carried a level.
        return NONE;
    }

    /**
     * Same order as twitter4j's own statuses: by id.
     */
    @Override
    public int compareTo(Status that) {
        // Long.compare avoids the overflow that subtracting two ids could cause. For two fake
        // statuses both ids are -1, so the result is 0.
        return Long.compare(getId(), that.getId());
    }
}
