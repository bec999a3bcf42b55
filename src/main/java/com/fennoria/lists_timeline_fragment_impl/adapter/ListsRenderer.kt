/*
 * Renders rows of user lists into list-view holders. render first asks the shared RendererDelegate
 * for the divider, then switches the holder between list mode and spacer mode. For LIST rows it
 * fills the icon, name line, description, counts and push-pin through prepareViewForList and
 * prepareNameLineText, and it finishes with the background. The delegate, the lifecycle owner and
 * the injected emoji helper are resolved once and reused for every row, and the divider logic
 * reads the shared items list.
 */
package com.fennoria.lists_timeline_fragment_impl.adapter

import android.annotation.SuppressLint
import android.text.SpannableStringBuilder
import android.view.View

import androidx.activity.ComponentActivity
import androidx.lifecycle.LifecycleOwner

import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.ui.adapter.RendererDelegate
import com.fennoria.db_api.listdata.DummySpacerListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.UserlistListData
import com.fennoria.domain.FontSize
import com.fennoria.domain.PaneType
import com.fennoria.domain.Theme
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.lists_timeline_fragment_impl.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.appendWith
import com.fennoria.timeline_fragment_api.PagerFragment

import java.util.LinkedList

import jp.quasatro.util.MyLogger

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import twitter4j.User
import twitter4j.UserList

/**
 * mFragment may be null, in which case the activity serves as lifecycle owner for icon loading.
 */
class ListsRenderer(
    private val mActivity: ComponentActivity,
    private val mFragment: PagerFragment?,
    val items: LinkedList<ListData>,
    val config: ListsAdapterConfig,
    val logger: MyLogger,
    private val theme: Theme,
) : KoinComponent {

    private val emojiHelper: EmojiHelper by inject()

    /**
     * Resolved on first icon load and cached, so a later change in the fragment's view lifecycle
     * owner is not picked up by this renderer.
     */
    private val lifecycleOwner: LifecycleOwner by lazy {
        return@lazy if (mFragment != null && mFragment.viewLifecycleOwner != null) {
            // コンテキストが Fragment の時は Fragment
            mFragment.viewLifecycleOwner
        } else {
            // コンテキストが Activity の時は Activity
            mActivity
        }
    }

    /**
     * One delegate is shared by every row rendered by this instance.
     */
    private val mRendererDelegate by lazy {
        RendererDelegate(mActivity, logger, theme)
    }

    private fun prepareNameLineText(
        user: User,
        list: UserList,
        holder: ListsAdapterViewHolder,
    ) {
        val builder = SpannableStringBuilder()

        // [LOCK]
        if (!list.isPublic) {
            mRendererDelegate.addProtectedIcon(builder)
        }

        // list name
        builder
            .appendWith(list.name + " ")
            .absoluteSize(mActivity, FontSize.listTitleSize)
            .foregroundColor(theme.titleTextColor)

        // emoji
        if (TPConfig.showTwitterEmoji) {
            // Runs before the screen name is appended, so only the lock icon and list name are
            // scanned for emoji.
            emojiHelper.replaceEmojiToEmojiImageSpan(
                builder,
                config.mImageGetter,
                "https://abs.twimg.com/emoji/v2/72x72/"
            )
        }

        // user # id
        builder
            .appendWith("@" + user.screenName)
            .absoluteSize(mActivity, FontSize.listDateSize)
            .foregroundColor(theme.dateTextColor)
            .superscript((FontSize.listTitleSize - FontSize.listDateSize).toFloat() / FontSize.listTitleSize)

        // The base size is the smaller date size, and the title part keeps its larger absolute
        // size span; the superscript factor is the size gap over the title size, e.g. title 14 and
        // date 10 give 4/14 ≈ 0.29.
        holder.binding.nameLineText.apply {
            textSize = FontSize.listDateSize.toFloat()
            text = builder
        }
    }

    /**
     * Fills every LIST-mode widget from the list and its owner; the owner's id also picks the left
     * color indicator.
     */
    private fun prepareViewForList(
        list: UserList,
        holder: ListsAdapterViewHolder,
    ) {
        val user = list.user

        // LeftLabelColorIndicator
        mRendererDelegate.renderLeftLabelColorIndicator(user.id, holder.binding.leftLabelColorIndicator)

        // icon
        mRendererDelegate.prepareIconImageView(
            holder.binding.thumbImage,
            user,
            TPConfig.thumbnailSizeDip.value,
            lifecycleOwner,
            mFragment
        )

        // prepare name line
        prepareNameLineText(user, list, holder)

        // body text(list description)
        holder.binding.bodyText.apply {
            textSize = FontSize.listTitleSize.toFloat()
            // A null or empty description hides the body view instead of leaving stale text from a
            // recycled holder.
            if (list.description != null && list.description.isNotEmpty()) {
                visibility = View.VISIBLE
                val descriptionText = SpannableStringBuilder(list.description)
                // emoji
                if (TPConfig.showTwitterEmoji) {
                    emojiHelper.replaceEmojiToEmojiImageSpan(
                        descriptionText,
                        config.mImageGetter,
                        "https://abs.twimg.com/emoji/v2/72x72/"
                    )
                }
                text = descriptionText
                setTextColor(theme.bodyTextColor.value)
            } else {
                visibility = View.GONE
            }
        }

        // member count line
        run {
            val builder = SpannableStringBuilder()

            // member count
            val memberCountString = "${list.memberCount}member${if (list.memberCount >= 2) "s" else ""}"
            // The subscriber part appears only when there is at least one, e.g. 3 members and 1
            // subscriber give "3members / 1subscriber".
            val subscriberCountString = if (list.subscriberCount >= 1) {
                "$memberCountString / ${list.subscriberCount}subscriber${if (list.subscriberCount >= 2) "s" else ""}"
            } else {
                memberCountString
            }
            builder
                .appendWith(subscriberCountString)
                .absoluteSize(mActivity, FontSize.listDateSize)
                .foregroundColor(theme.dateTextColor)

            // Set view text of member count line(Apply font size)
            holder.binding.memberCountLineText.apply {
                textSize = FontSize.listDateSize.toFloat()
                // Generated spantable's text
                text = builder
            }
        }

        // push-pin button
        if (mActivity is FennoRiaInterface) {
            // 追加済ならON
            val alreadyAdded = mActivity.viewModel.deckValue.any {
                // The list counts as pinned when any deck pane is a TW_LIST pane whose listId
                // equals this list's id.
                it.type == PaneType.TW_LIST && it.param.listId == list.id
            }

            holder.binding.addToTabImageView.apply {
                // The pinned state is stored on the view as a Boolean tag.
                tag = alreadyAdded
                // Four icons: light themes use black pin icons, and dark themes use a blue pin
                // when pinned and a white blank pin otherwise.
                setImageResource(
                    if (theme.isLightTheme) {
                        if (alreadyAdded) {
                            R.drawable.ic_push_pin_black
                        } else {
                            R.drawable.ic_push_pin_blank_black
                        }
                    } else {
                        if (alreadyAdded) {
                            R.drawable.ic_push_pin_blue2
                        } else {
                            R.drawable.ic_push_pin_blank_white
                        }
                    }
                )
                visibility = View.VISIBLE
            }
        } else {
            // Without FennoRiaInterface there is no deck to check, so the button is hidden.
            holder.binding.addToTabImageView.visibility = View.GONE
        }
    }

    /**
     * Divider first, then mode, then content, then background, applied to every row type.
     */
    @SuppressLint("SetTextI18n")
    fun render(holder: ListsAdapterViewHolder, position: Int, data: ListData) {
        mRendererDelegate.prepareDivider(holder.binding.myListDivider, holder.backgroundHolder, position, data, items)

        // Every type other than LIST selects spacer mode, yet the content step below only handles
        // LIST and DUMMY_SPACER, so any other type gets no content.
        when (data.type) {
            ListData.Type.LIST -> {
                holder.showAsStatusMode()
            }
            else -> {
                holder.showAsDummySpacerMode()
            }
        }
        when {
            data.type == ListData.Type.LIST -> {
                // LIST data is cast directly, so it must be a UserlistListData or a
                // ClassCastException is thrown.
                val list: UserList = (data as UserlistListData).list
                // prepare view by pattern
                prepareViewForList(list, holder)
            }
            data.type == ListData.Type.DUMMY_SPACER -> {
                mRendererDelegate.renderDummySpacer(holder.binding.dummySpacer, data as DummySpacerListData)
            }
        }
        // Runs last for every type; the false argument is passed unchanged to the delegate.
        mRendererDelegate.prepareBackgroundForCustomBG(
            holder.itemView, holder.backgroundHolder, data, false,
            theme.bgGradDiffLevel
        )
    }
}
