package com.fennoria.db_api.listdata

import twitter4j.Status
import twitter4j.User

/**
 * A user who retweeted, with the retweet.
 */
class RetweetUserListData(val user: User, val status: Status) : ListData(Type.RETWEETER, user.id)
