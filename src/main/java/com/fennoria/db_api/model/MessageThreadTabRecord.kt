package com.fennoria.db_api.model

/**
 * One DM thread: the newest message id (did), the other person and the number of messages.
 */
class MessageThreadTabRecord(val did: Long, val dmUserId: Long, val count: Int)
