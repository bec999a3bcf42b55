package com.fennoria.custom_emoji_picker

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import coil.load
import com.fennoria.domain.InstanceName
import com.fennoria.shared_api.CustomEmojiPickerProvider
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.Mastodon4jUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.Emoji
import mastodon4j.api.exception.MastodonException
import org.koin.android.ext.android.inject

/**
 * Picks the emoji of an emoji reaction: the instance's recent emoji (newest first), then its custom
 * emoji, then a few Unicode ones. The intent names the instance (INSTANCE_NAME); a tap answers
 * RESULT_OK with EMOJI_NAME, a custom emoji's short code or the Unicode emoji itself.
 */
class CustomEmojiPickerActivity : AppCompatActivity() {

    /** url: the custom emoji's image, null for a Unicode emoji or a custom one the instance lacks */
    private class PickerEmoji(val name: String, val custom: Boolean, val url: String?)

    private val sharedUtilProvider: SharedUtilProvider by inject()
    private val customEmojiPickerProvider: CustomEmojiPickerProvider by inject()
    private val logger = MyLogger("[CustomEmojiPicker]: ")

    private val items = ArrayList<PickerEmoji>()
    private lateinit var adapter: ArrayAdapter<PickerEmoji>

    override fun onCreate(savedInstanceState: Bundle?) {
        sharedUtilProvider.setupApplicationConfig(this, logger)
        sharedUtilProvider.setTheme(this, ThemeType.Default)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_emoji_picker)
        setTitle(R.string.custom_emoji_picker_activity_title)

        val instanceName = InstanceName(intent.getStringExtra("INSTANCE_NAME") ?: "")

        adapter = object : ArrayAdapter<PickerEmoji>(this, R.layout.grid_item_custom_emoji, items) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = convertView ?: layoutInflater.inflate(R.layout.grid_item_custom_emoji, parent, false)
                render(items[position], view.findViewById(R.id.emoji_image), view.findViewById(R.id.emoji_text))
                return view
            }
        }
        val grid = findViewById<GridView>(R.id.emoji_grid)
        grid.adapter = adapter
        grid.setOnItemClickListener { _, _, position, _ ->
            logger.dd("picked[${items[position].name}]")
            setResult(RESULT_OK, Intent().putExtra("EMOJI_NAME", items[position].name))
            finish()
        }

        lifecycleScope.launch {
            val history = withContext(Dispatchers.IO) { customEmojiPickerProvider.loadEmojiHistory(instanceName) }
            val customEmojis = try {
                CoroutineUtil.withNetworkContext {
                    Mastodon4jUtil.getMastodonPublicClient(instanceName.rawValue).public.getCustomEmojis().execute()
                }.filter { it.visibleInPicker }
            } catch (e: MastodonException) {
                // the recent and Unicode emoji are still offered
                logger.w(e)
                CoroutineUtil.showCommonErrorMessageToastOrDialog(this@CustomEmojiPickerActivity, e)
                emptyList<Emoji>()
            }
            val byShortcode = customEmojis.associateBy { it.shortcode }
            items.clear()
            history.mapTo(items) { name ->
                PickerEmoji(name, byShortcode.containsKey(name) || name.all { it.code < 0x80 }, byShortcode[name]?.url)
            }
            customEmojis.mapTo(items) { PickerEmoji(it.shortcode, true, it.url) }
            UNICODE_EMOJIS.mapTo(items) { PickerEmoji(it, false, null) }
            logger.dd("history[${history.size}], custom emoji[${customEmojis.size}]")
            findViewById<View>(R.id.progress_bar).visibility = View.GONE
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * A custom emoji is its image (a plain placeholder while it loads or when it is missing) over
     * its short code; a Unicode emoji is its own text.
     */
    private fun render(emoji: PickerEmoji, image: ImageView, text: TextView) {
        if (emoji.custom) {
            image.visibility = View.VISIBLE
            if (emoji.url == null) {
                image.load(R.drawable.custom_emoji_placeholder)
            } else {
                image.load(emoji.url) {
                    placeholder(R.drawable.custom_emoji_placeholder)
                    error(R.drawable.custom_emoji_placeholder)
                }
            }
            text.textSize = 10f
            text.text = ":${emoji.name}:"
        } else {
            image.visibility = View.GONE
            text.textSize = 28f
            text.text = emoji.name
        }
    }

    private companion object {
        val UNICODE_EMOJIS = listOf("👍", "❤️", "😆", "🎉", "😮", "😢", "🙏")
    }
}
