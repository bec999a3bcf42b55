package com.fennoria.mst_core

import com.google.gson.reflect.TypeToken
import jp.quasatro.util.MyLogger
import mastodon4j.api.entity.DomainBlock
import mastodon4j.api.entity.Instance
import mastodon4j.api.entity.Notification
import mastodon4j.api.entity.Status

/**
 * 保存済みの JSON から Mastodon のエンティティを生成する。
 * A JSON that does not parse throws (JsonParseException), as the client's own parsing does.
 */
class MastodonObjectFactory(private val logger: MyLogger) {
    private val gson = MstConstants.sGson

    fun createInstance(json: String): Instance = gson.fromJson(json, Instance::class.java)

    fun createStatus(json: String): Status = gson.fromJson(json, Status::class.java)

    fun createNotification(json: String): Notification = gson.fromJson(json, Notification::class.java)

    fun createDomainBlocks(json: String): List<DomainBlock> {
        val list: List<DomainBlock> = gson.fromJson(json, object : TypeToken<List<DomainBlock>>() {}.type)
        logger.dd("domain blocks[${list.size}]")
        return list
    }
}
