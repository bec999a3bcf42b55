/*
 * Shows one user's profile inside a pager tab and keeps it current. onViewCreated first takes a
 * twitter4j User from the in-memory screen-name cache, and otherwise starts the file-cache loader.
 * doReload fetches the profile, then the relationship, then the block IDs, and posts each result
 * into ProfileFragmentViewModel. Every user-dependent view is redrawn only by doRender, which the
 * user observer and doRenderEvent call, so assigning user to itself is how other code forces a
 * redraw. The relationship and isMe observers set the follow, edit, mention and DM buttons.
 * setupView runs once per view to apply styling and click handlers.
 */
package com.fennoria.profile_fragment_impl

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.lifecycleScope

import coil.load
import coil.request.CachePolicy
import coil.size.Scale
import coil.target.Target
import coil.transform.CircleCropTransformation

import com.fennoria.core.AppCache
import com.fennoria.core.C
import com.fennoria.core.ProfileEditActivityAlias
import com.fennoria.core.util.CoreProfileUtil
import com.fennoria.core.util.MyLinkMovementMethod
import com.fennoria.db_api.DBCache
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.DeckType
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.ProfileImage
import com.fennoria.domain.ScreenName
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.icon_api.toDrawable
import com.fennoria.profile_fragment_impl.databinding.FragmentProfileBinding
import com.fennoria.profile_fragment_impl.presenter.FollowUnfollowPresenterForProfileFragment
import com.fennoria.profile_fragment_impl.presenter.ShowUserOtherMenuPresenter
import com.fennoria.profile_fragment_impl.usecase.ProfileCacheFileLoader
import com.fennoria.profile_fragment_impl.usecase.ProfileLoader
import com.fennoria.profile_fragment_impl.usecase.RelationshipLoader
import com.fennoria.pf_profile_fragment_impl.util.ProfileFragmentUtil
import com.fennoria.shared_api.ImageViewerMediaParam
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.FavLikeSelector
import com.fennoria.shared_core.util.FontUtil
import com.fennoria.shared_core.util.ProfileUtil
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.shared_core.util.TPDateTimeUtil
import com.fennoria.shared_core.util.TwitterUrlUtil
import com.fennoria.timeline_fragment_api.BottomToolbarListener
import com.fennoria.timeline_fragment_api.ProfileFragmentInterface
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.timeline_fragment_impl.presenter.RecyclerViewPresenter
import com.fennoria.timeline_fragment_impl.timeline.presenter.BlockUserPresenter

import kotlinx.coroutines.launch

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import twitter4j.User

/**
 * A pager tab that also answers bottom-toolbar buttons and exposes its loaded user through
 * getUser; Koin supplies the emoji helper.
 */
class ProfileFragment : PagerFragmentImpl(), ProfileFragmentInterface, BottomToolbarListener, KoinComponent {

    /**
     * Inflated in onCreateView; all handlers and observers read it, so none of them may run before
     * the view exists.
     */
    private lateinit var binding: FragmentProfileBinding

    /**
     * Scoped to this fragment, so the user and relationship outlive view re-creation; that is why
     * onViewCreated can find a user already present.
     */
    val viewModel: ProfileFragmentViewModel by viewModels {
        SavedStateViewModelFactory(requireActivity().application, this)
    }

    private val emojiHelper: EmojiHelper by inject()

    /**
     * Lazy so that requireActivity is called only on first use in doRender, when the fragment is
     * attached.
     */
    private val mImageGetter: MyImageGetterForProfileFragment by lazy { MyImageGetterForProfileFragment(requireActivity(), viewModel) }

    /**
     * Registered in a property initializer because AndroidX requires result launchers to be
     * registered before the fragment is created; the result itself is never inspected.
     */
    private val profileEditLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { onProfileEditResult(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        logger.dd("start")

        // Optionsメニューを使う場合は必要
        setHasOptionsMenu(true)

        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        logger.dd("start")

        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        binding = FragmentProfileBinding.inflate(inflater, container, false)

        // アイコンと背景画像
        binding.usericonImageView.setOnClickListener { onUserIconClicked() }
        // A tap opens the banner in the image viewer, while a long press toggles the long-banner
        // setting.
        binding.backgroundImageView.let { bannerImageView ->
            bannerImageView.setOnClickListener { onBannerClicked() }
            bannerImageView.setOnLongClickListener { onBackgroundLongClicked(bannerImageView) }
        }

        // 行間補正
        SharedUtil.fixAllTextViewFallbackLineSpacingOnAndroid9OrLater(binding.root).also { changedCount ->
            logger.dd("fixed fallbackLineSpacing: $changedCount")
        }

        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)

        return binding.root
    }

    // 更新
    override fun onRefresh() {
        // プロフィールは何もしない
        logger.dd("skip")
    }

    /**
     * Restores a user in two stages before wiring the views. Stage one uses the in-memory cache
     * keyed by screen name. Stage two starts the asynchronous file-cache loader.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        logger.dd("")

        // ユーザーキャッシュから User を復元できるようであれば復元する
        if (getUser() == null) {
            // A home profile tab has no screen name, so it skips this cache and falls through to
            // the file cache.
            paneInfo.param.screenName?.let { screenName ->
                DBCache.sUserCacheByScreenName.get(screenName)?.let { userCacheUser ->
                    viewModel.user.value = userCacheUser
                    // A cache hit has no relationship data, so that is fetched separately.
                    RelationshipLoader(this, userCacheUser.id).startAsync()
                }
            }
        }

        if (getUser() == null) {
            // プロフィール情報のファイルキャッシュの復元
            viewModel.user.value = viewModel.user.value
            ProfileCacheFileLoader(this, paneInfo).startAsync()
        } else {
            // The ViewModel already held a user, for example after the view was recreated, and the
            // observer redelivers it without a new load.
            logger.dd("re-rendering")
        }

        // Styles and listeners are set before the observers are attached, so the first render
        // finds fully configured views.
        setupView()

        setupViewModels()

        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
    }

    /**
     * Applies one-time styling, icons and click handlers; nothing here depends on the user, which
     * doRender fills in later.
     */
    private fun setupView() {
        val context = requireContext()

        val isLightTheme = Theme.currentTheme.isLightTheme
        // Text is black on a light theme and white on a dark one, while the shadow is a
        // near-background color, so the names stay readable over the banner image.
        val textColor = if (isLightTheme) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        val shadowColor = if (isLightTheme) 0xFFFCFCFC.toInt() else 0xFF0A0C0D.toInt()

        val screenName = paneInfo.param.screenName

        // 鍵アイコン
        binding.protectedIcon.setImageDrawable(TPIcons.protected.toDrawable(context))

        // ブロックアイコン
        binding.blockingIcon.setImageDrawable(TPIcons.block.toDrawable(context))

        // ScreenName
        binding.screenNameText.also { textView ->
            FontUtil.setAppTypeface(textView)
            textView.setTextColor(textColor)
            // setShadowLayer takes radius, dx, dy and color: a 2px blur offset 2px right and down.
            textView.setShadowLayer(2f, 2f, 2f, shadowColor)
        }

        // フォローされています
        binding.followedText.also { textView ->
            FontUtil.setAppTypeface(textView)
            textView.setTextColor(textColor)
            textView.setShadowLayer(2f, 2f, 2f, shadowColor)
        }

        // フォローボタン
        binding.followButton.setCompoundDrawablesWithIntrinsicBounds(TPIcons.follow.toDrawable(context), null, null, null)
        binding.followButton.setOnClickListener { showFollowOrUnfollowDialog() }

        // Name
        binding.nameText.also { textView ->
            FontUtil.setAppTypeface(textView)
            textView.setTextColor(textColor)
            textView.setShadowLayer(2f, 2f, 2f, shadowColor)
        }

        // 自己紹介
        binding.descriptionText.also { textView ->
            textView.movementMethod = MyLinkMovementMethod.getInstance()
            FontUtil.setAppTypeface(textView)
            textView.setTextColor(textColor)
            textView.setShadowLayer(2f, 2f, 2f, shadowColor)
            textView.setOnLongClickListener { onDescriptionLongClicked(context) }
        }

        // 場所
        binding.locationText.also { textView ->
            FontUtil.setAppTypeface(textView)
            textView.setTextColor(textColor)
            textView.setShadowLayer(2f, 2f, 2f, shadowColor)
        }

        // URL
        binding.urlText.also { textView ->
            FontUtil.setAppTypeface(textView)
            textView.setTextColor(textColor)
            textView.setShadowLayer(2f, 2f, 2f, shadowColor)
            textView.setOnClickListener { onUrlClicked() }
            textView.setOnLongClickListener { onUrlLongClicked() }
        }

        // 登録日時
        binding.createdDateText.setTextColor(Theme.currentTheme.dateTextColor.value)

        // This is a ColorStateList rather than one color, so the count texts can change color by
        // view state, as the resource defines.
        val countTextColor = AppCompatResources.getColorStateList(context, R.color.profile_button_text)

        // ツイート数
        binding.tweetCountText.also { textView ->
            FontUtil.setAppTypeface(textView)
            textView.setTextColor(countTextColor)
        }
        binding.tweetCountCaptionText.setTextColor(countTextColor)
        FontUtil.setAppTypeface(binding.tweetCountCaptionText)
        // One listener is shared by the container, number and caption, so a tap anywhere in the
        // block does the same thing.
        val onTweetCountClickListener = View.OnClickListener { onTweetCountClicked() }
        binding.tweetCountLinearLayout.setOnClickListener(onTweetCountClickListener)
        binding.tweetCountText.setOnClickListener(onTweetCountClickListener)
        binding.tweetCountCaptionText.setOnClickListener(onTweetCountClickListener)

        // フォロー数
        binding.followingCountText.also { textView ->
            FontUtil.setAppTypeface(textView)
            textView.setTextColor(countTextColor)
        }
        binding.followingCountCaptionText.setTextColor(countTextColor)
        FontUtil.setAppTypeface(binding.followingCountCaptionText)
        val onFollowingCountClickListener = View.OnClickListener { onFollowingCountClicked() }
        binding.followingCountLinearLayout.setOnClickListener(onFollowingCountClickListener)
        binding.followingCountText.setOnClickListener(onFollowingCountClickListener)
        binding.followingCountCaptionText.setOnClickListener(onFollowingCountClickListener)

        // フォロワー数
        binding.followerCountText.also { textView ->
            FontUtil.setAppTypeface(textView)
            textView.setTextColor(countTextColor)
        }
        binding.followerCountCaptionText.setTextColor(countTextColor)
        FontUtil.setAppTypeface(binding.followerCountCaptionText)
        val onFollowerCountClickListener = View.OnClickListener { onFollowerCountClicked() }
        binding.followerCountLinearLayout.setOnClickListener(onFollowerCountClickListener)
        binding.followerCountText.setOnClickListener(onFollowerCountClickListener)
        binding.followerCountCaptionText.setOnClickListener(onFollowerCountClickListener)

        // いいね数
        val favoriteCountCaptionText = binding.favoriteCountCaptionText
        // The caption string is picked through FavLikeSelector from the favorite resource ID.
        favoriteCountCaptionText.text = getString(FavLikeSelector.favOrLike(R.string.pane_name_favorite_favorite))
        val favoriteCountText = binding.favoriteCountText
        FontUtil.setAppTypeface(favoriteCountText)
        favoriteCountText.setTextColor(countTextColor)
        favoriteCountCaptionText.setTextColor(countTextColor)
        FontUtil.setAppTypeface(favoriteCountCaptionText)
        val onLikeCountClickListener = View.OnClickListener { onLikeCountClicked() }
        favoriteCountText.setOnClickListener(onLikeCountClickListener)
        favoriteCountCaptionText.setOnClickListener(onLikeCountClickListener)

        // プロフィール編集ボタン
        binding.profileEditButton.setCompoundDrawablesWithIntrinsicBounds(TPIcons.profileEdit.toDrawable(context), null, null, null)
        binding.profileEditButton.setOnClickListener { onProfileEditClicked() }

        // @ツイート送信ボタン
        binding.sendMentionButton.setCompoundDrawablesWithIntrinsicBounds(TPIcons.reply.toDrawable(context), null, null, null)
        binding.sendMentionButton.setOnClickListener { onSendMentionClicked() }

        // DM ボタン
        binding.sendDmButton.setCompoundDrawablesWithIntrinsicBounds(TPIcons.dm.toDrawable(context), null, null, null)
        // The screen name is captured once, here. It is null on the home profile tab, and
        // onSendDmClicked then returns without acting.
        binding.sendDmButton.setOnClickListener { onSendDmClicked(screenName) }

        // その他ボタン
        binding.anotherButton.setCompoundDrawablesWithIntrinsicBounds(
            if (isLightTheme) R.drawable.ic_menu_moreoverflow_normal_holo_light else R.drawable.ic_menu_moreoverflow_normal_holo_dark,
            0, 0, 0
        )
        binding.anotherButton.setOnClickListener { onOtherButtonClicked() }
    }

    /**
     * Observers are bound to viewLifecycleOwner, so they stop when the view is destroyed and never
     * touch a binding from an old view.
     */
    private fun setupViewModels() {
        viewModel.user.observe(viewLifecycleOwner) { user ->
            logger.dd("user updated")

            // user 更新に伴ってisHomeProfileTab, isMeを更新
            val paneScreenName = paneInfo.param.screenName?.withTwitterInstance
            viewModel.isHomeProfileTab.value = paneScreenName == null
            // Setting isMe always notifies its observer, even when the value is unchanged, so the
            // edit button re-checks getUser after each user update.
            viewModel.isMe.value = paneScreenName == null || paneScreenName == pagerFragmentViewModel.tabAccountScreenNameWIN
            doRender()
        }
        // Reads the current relationship value; null means it is not loaded yet and is treated
        // like "no relation".
        viewModel.relationship.observe(viewLifecycleOwner) {
            val context = requireContext()
            val relationship = viewModel.relationship.value

            // 自分と関係
            binding.mutualIcon.let { mutualIcon ->
                val followedByTarget = relationship?.isSourceFollowedByTarget == true
                val followingTarget = relationship?.isSourceFollowingTarget == true
                mutualIcon.isVisible = followedByTarget || followingTarget
                ((when {
                    followedByTarget -> {
                        if (relationship?.isSourceFollowingTarget == true) {
                            TPIcons.mutualFollow
                        } else {
                            TPIcons.followed
                        }
                    }
                    followingTarget -> TPIcons.following
                    else -> null
                }?.toDrawable(context)))?.also {
                    mutualIcon.setImageDrawable(it)
                }
            }
            // Shown only when the target follows the tab account.
            binding.followedText.isVisible = relationship?.isSourceFollowedByTarget == true

            // フォローボタン : 自分なら非表示、自分以外ならば表示
            renderFollowButton()
        }

        // Button visibility depends on isMe, and the follow button also depends on the
        // relationship, which is why renderFollowButton is called from both observers.
        viewModel.isMe.observe(viewLifecycleOwner) {

            // フォローボタン : 自分なら非表示、自分以外ならば表示
            renderFollowButton()

            // プロフィール編集ボタン : 自分なら表示、自分以外なら非表示
            val isMe = viewModel.isMe.value ?: false
            // A user must also be loaded, so the edit button stays hidden until the first profile
            // arrives even on the user's own tab.
            binding.profileEditButton.isVisible = getUser() != null && isMe

            // @ツイート送信ボタン : 自分は除外
            binding.sendMentionButton.isGone = isMe

            // メッセージ送信ボタン : 自分は除外
            binding.sendDmButton.isGone = isMe
        }
        // A separate trigger for redrawing without replacing the user value.
        viewModel.doRenderEvent.observe(viewLifecycleOwner, Observer<Unit?> { doRender() })
    }

    /**
     * Three states: for the user's own profile the button is GONE. With no relationship yet it is
     * visible but blank, so it holds its place. Otherwise it reads "following" or "follow".
     */
    private fun renderFollowButton() {
        val relationship = viewModel.relationship.value
        val isMe = viewModel.isMe.value ?: false
        if (isMe) {
            binding.followButton.visibility = View.GONE
        } else if (relationship == null) {
            binding.followButton.apply {
                visibility = View.VISIBLE
                text = ""
            }
        } else {
            binding.followButton.apply {
                visibility = View.VISIBLE
                setText(
                    if (relationship.isSourceFollowingTarget) {
                        R.string.following
                    } else {
                        R.string.follow
                    }
                )
            }
        }
    }

    /**
     * Null until some loader sets the ViewModel's user; click handlers use this as their "loaded"
     * check.
     */
    override fun getUser(): User? {
        return viewModel.user.value
    }

    /**
     * If nothing has loaded yet when the tab becomes active, the file-cache load is retried.
     */
    override fun onActivatedOnViewPagerCompat() {
        val fennoRiaActivity = fennoRiaActivity
        fennoRiaActivity?.showAppBarLayoutToolbar(true)
        if (getUser() == null) {
            ProfileCacheFileLoader(this, paneInfo).startAsync()
        }
    }

    // タブ選択時
    override fun onActivatedOnViewPager() {
        super.onActivatedOnViewPager()

        // FABを消す
        mainActivityViewModel.fabEnabled.value = false
    }

    /**
     * Only RELOAD is handled, and it is reported as consumed; every other button returns false.
     */
    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        when (buttonFunction) {
            // リロード
            BottomToolbarFunction.RELOAD -> return onClickToolbarUpdateButton()
            else -> {}
        }

        return false
    }

    /**
     * Long presses are never consumed by this fragment.
     */
    override fun onLongClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return false
    }

    // リロードボタン押下
    private fun onClickToolbarUpdateButton(): Boolean {
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            // タスク実行中ならキャンセル指示
            doCancelTask()
        } else {
            // リロード
            doReload()
        }

        return true
    }

    /**
     * Clears the pager's current job and signals the toolbar so it can redraw its loading state.
     */
    override fun doCancelTask() {
        pagerFragmentViewModel.clearCurrentJobInfo()
        mainActivityViewModel.bottomToolbarLoadingStateUpdated.call()
    }

    // 非同期ローダー起動
    fun doReload() {
        logger.dd("")

        // Nothing is fetched without a logged-in account.
        if (!accountProvider.isAlreadyLogin()) return

        lifecycleScope.launch {
            // A null filename, meaning no pane info or no screen name from pane or account, ends
            // the reload silently.
            val filename = getProfileCacheFilename(paneInfo) ?: return@launch
            // If loading fails (null), the current user and relationship are kept as they were.
            val user = ProfileLoader(this@ProfileFragment, filename).loadAsync()
                ?: return@launch

            logger.dd("loaded[@${user.screenName}=${user.id}]")

            // user 更新に伴って doRender
            viewModel.user.postValue(user)
            mainActivityViewModel.unreadCountUpdated.call()

            // 関係性の取得
            logger.dd("関係性の取得開始[@${user.screenName}]")
            val relationshipLoader = RelationshipLoader(this@ProfileFragment, user.id)
            // This runs only after the profile has loaded, because it needs the loaded user's id.
            val relationship = relationshipLoader.loadRelationshipViaAPI()
            logger.dd("関係性の取得完了[@${user.screenName}]")
            viewModel.relationship.postValue(relationship)

            // ブロックユーザーIDの取得(強制)
            logger.dd("ブロックユーザーIDの取得開始[@${user.screenName}]")
            val presenter = BlockUserPresenter(this@ProfileFragment)
            // doRender reads block state from AppCache, so the refreshed IDs appear only after the
            // final re-post below.
            presenter.forceReloadBlockIds()
            logger.dd("ブロックユーザーIDの取得完了[@${user.screenName}]")

            // 再レンダリング
            viewModel.user.postValue(viewModel.user.value)
        }
    }

    /**
     * Redraws every user-dependent view from getUser. With no user most views become INVISIBLE,
     * which keeps their layout space, while the banner and overflow button become GONE.
     */
    @SuppressLint("SetTextI18n")
    fun doRender() {

        val context = requireContext()
        val user = getUser()

        logger.dd(user?.screenName.toString())

        // URL
        binding.urlText.text = viewModel.url

        // 背景画像
        val backgroundImageView = binding.backgroundImageView
        backgroundImageView.isVisible = user != null
        if (user != null) {
            // The banner only shows when this URL is non-null; on a null URL the image view keeps
            // whatever it showed before.
            val url = TPConfig.getProfileBannerURL(user)
            logger.dd("backgroundImageUrl[$url]")
            if (url != null) {
                binding.backgroundImageView.load(url) {
                    // The memory cache is skipped, so each render requests the banner again
                    // instead of reusing a decoded bitmap.
                    memoryCachePolicy(CachePolicy.DISABLED)
                    // With a custom Target, Coil does not set the image itself, so onSuccess must
                    // do it. Because onStart and onError are empty, the previous image stays
                    // during loading and after a failure.
                    target(object : Target {
                        override fun onStart(placeholder: Drawable?) {
                        }

                        override fun onError(error: Drawable?) {
                        }

                        override fun onSuccess(result: Drawable) {
                            val w = result.intrinsicWidth
                            val h = result.intrinsicHeight
                            logger.dd("onSuccess -> drawable[$w, $h]")
                            binding.backgroundImageView.setImageDrawable(result)
                        }
                    })
                    scale(Scale.FIT)
                }

                val theme = Theme.currentTheme
                val isLightTheme = theme.isLightTheme

                // 文字の可読性のために背景画像を半透明のマスクで覆う
                val colorMaskColor = when (isLightTheme) {
                    true -> 0x80FFFFFF.toInt()
                    false -> 0x80000000.toInt()
                }
                // The int form of ImageView.setColorFilter uses SRC_ATOP, tinting only the drawn
                // pixels of the banner.
                binding.backgroundImageView.setColorFilter(colorMaskColor)
            }
        }

        binding.usericonImageView.visibility = if (user != null) View.VISIBLE else View.INVISIBLE
        if (user != null) {
            val url = ProfileImage.getUrl(user, ProfileImage.ThumbnailQuality.ORIGINAL)
            logger.d("prepareImageView, load, [$url]")
            // The icon loads at original quality and is circle-cropped only when rounded
            // thumbnails are enabled.
            binding.usericonImageView.load(url) {
                if (TPConfig.useRoundedThumbnail.value) {
                    transformations(CircleCropTransformation())
                }
            }
        }

        // Name
        binding.nameText.visibility = if (user != null) View.VISIBLE else View.INVISIBLE
        val nameText = user?.name ?: ""

        // A SpannableStringBuilder lets the emoji helper swap emoji characters for image spans in
        // place, fetched through mImageGetter from the given URL prefix; with no user it starts
        // from an empty string.
        val ssb = SpannableStringBuilder(nameText)
        if (TPConfig.showTwitterEmoji) {
            emojiHelper.replaceEmojiToEmojiImageSpan(ssb, mImageGetter, "https://abs.twimg.com/emoji/v2/72x72/")
        }

        binding.nameText.text = ssb

        // 鍵アイコン
        binding.protectedIcon.isVisible = user?.isProtected ?: false

        // 認証アイコン
        binding.verifiedIcon.isVisible = user?.isVerified ?: false

        // ブロックアイコン
        val blocking = AppCache.getBlocksUserIdsRepository(tabAccountId).isBlocking(user?.id ?: -1L)
        binding.blockingIcon.isVisible = blocking

        // ScreenName
        binding.screenNameText.visibility = if (user != null) View.VISIBLE else View.INVISIBLE
        binding.screenNameText.text = "@${user?.screenName}"

        // 自己紹介
        binding.descriptionText.apply {
            visibility = if (user != null) View.VISIBLE else View.INVISIBLE
            // Uses the form with expanded URLs and mentions, whose spans the movement method set
            // in setupView makes clickable.
            text = user?.let { ProfileUtil.makeDescriptionWithExpandedUrlsAndMentions(it) } ?: ""
        }

        // 場所
        binding.locationText.apply {
            visibility = if (user != null) View.VISIBLE else View.INVISIBLE
            text = user?.location
        }

        // ツイート数
        binding.tweetCountText.apply {
            visibility = if (user != null) View.VISIBLE else View.INVISIBLE
            // formatCountText receives null when no user is loaded.
            text = ProfileFragmentUtil.formatCountText(user?.statusesCount)
        }

        // フォロー数
        binding.followingCountText.apply {
            visibility = if (user != null) View.VISIBLE else View.INVISIBLE
            text = ProfileFragmentUtil.formatCountText(user?.friendsCount)
        }

        // フォロワー数
        binding.followerCountText.apply {
            visibility = if (user != null) View.VISIBLE else View.INVISIBLE
            text = ProfileFragmentUtil.formatCountText(user?.followersCount)
        }

        // いいね数
        binding.favoriteCountText.apply {
            visibility = if (user != null) View.VISIBLE else View.INVISIBLE
            text = ProfileFragmentUtil.formatCountText(user?.favouritesCount)
        }

        // 登録日時
        binding.createdDateText.apply {
            visibility = if (user != null) View.VISIBLE else View.INVISIBLE
            text = "since: ${TPDateTimeUtil.formatDateTextOrElapsedTime(context, user?.createdAt)}"
        }

        // その他
        binding.anotherButton.isVisible = user != null
    }

    // イベントハンドラ

    // プロフィール編集
    private fun onProfileEditResult(result: ActivityResult) {
        logger.dd("プロフィール画像更新済み or プロフィール編集済みの可能性があるので毎回リロードする")
        lifecycleScope.launch {
            doReload()
        }
    }

    /**
     * Created lazily on first access with this fragment's logger.
     */
    override val mRecyclerViewPresenter: RecyclerViewPresenter by lazy { RecyclerViewPresenter(logger) }

    /**
     * Overridden to do nothing in this fragment.
     */
    override fun safeCloseCurrentDialog() {
        // nop
    }

    /**
     * Overridden to do nothing, so no refresh indicator is shown here.
     */
    override fun setSwipeRefreshLayoutRefreshing(refreshing: Boolean) {
        logger.dd("skip")
    }

    val relationshipCacheFilename: String get() {
        val relationshipCacheUserPart = pagerFragmentViewModel.tabAccountScreenNameWIN?.screenName ?: "me"
        val relationshipCacheTargetPart =
            paneInfo.param.screenName?.screenName
                ?: "me"    // プロフィールのターゲットユーザーから取得. null なら meと同じファイル
        return "relationship_${relationshipCacheUserPart}_$relationshipCacheTargetPart.json"
    }

    // イベントハンドラ

    // プロフィール編集ボタン
    private fun onProfileEditClicked() {
        logger.ii("▼プロフィール編集")

        // Launched through profileEditLauncher so that returning from the editor reaches
        // onProfileEditResult.
        val intent = Intent(activity, ProfileEditActivityAlias::class.java)
        profileEditLauncher.launch(intent)
    }

    // @ツイート送信ボタン
    private fun onSendMentionClicked() {
        logger.ii("▼@ツイートを送信する")

        val intent = activityProvider.createTweetComposeActivityIntent(activity, tabAccountId)
        getUser()?.let {
            // The trailing space lets the user type straight after the mention; nothing is
            // prefilled when no user is loaded.
            intent.putExtra("BODY", "@${it.screenName} ")
        }
        startActivity(intent)
    }

    // DM ボタン
    private fun onSendDmClicked(screenName: ScreenName?) {
        // The button does nothing until both the relationship and the pane's screen name are
        // known.
        val relationship = viewModel.relationship.value
        if (relationship == null || screenName == null) return
        logger.ii("▼メッセージを送信する")
        // canSourceDm decides; when it is false, only a short toast is shown.
        if (relationship.canSourceDm()) {
            startActivity(
                activityProvider.createMessageComposeActivityIntent(
                    activity,
                    tabAccountId,
                    screenName,
                    relationship.targetUserId,
                    -1L
                )
            )
        } else {
            Toast.makeText(activity, R.string.cannot_send_dm, Toast.LENGTH_SHORT).show()
        }
    }

    // ツイート数クリック
    private fun onTweetCountClicked() {
        logger.ii("▼ツイート数クリック")
        // Unlike the three handlers below, this one does not require a loaded user.
        fennoRiaActivity?.let { fennoRia ->
            fennoRia.mainUseCaseProvider.moveTabPresenter(fennoRia).moveToTweetTabOrStartActivity(
                tabAccountId
            )
        }
    }

    // フォロー数クリック
    private fun onFollowingCountClicked() {
        // ロード済みの場合のみ処理する
        if (getUser() == null) return
        logger.ii("▼フォロー数クリック")

        // Opens a main screen with the FOLLOW deck and passes the target's screen name as
        // TARGET_DATA; the follower and like handlers below differ only in deck type.
        val intent = activityProvider.createMainActivityIntent(requireContext(), DeckType.FOLLOW, tabAccountId)
            .also { it.putExtra("TARGET_DATA", getUser()?.screenName) }
        startActivity(intent)
    }

    // フォロワー数クリック
    private fun onFollowerCountClicked() {
        // ロード済みの場合のみ処理する
        if (getUser() == null) return
        logger.ii("▼フォロワー数クリック")

        val intent = activityProvider.createMainActivityIntent(requireContext(), DeckType.FOLLOWER, tabAccountId)
            .also { it.putExtra("TARGET_DATA", getUser()?.screenName) }
        startActivity(intent)
    }

    // いいね数クリック
    private fun onLikeCountClicked() {
        // ロード済みの場合のみ処理する
        if (getUser() == null) return
        logger.ii("▼いいね数クリック")

        val intent = activityProvider.createMainActivityIntent(requireContext(), DeckType.LIKE, tabAccountId)
            .also { it.putExtra("TARGET_DATA", getUser()?.screenName) }
        startActivity(intent)
    }

    private fun showFollowOrUnfollowDialog() {
        logger.ii("▼フォローボタン")
        // Follow and unfollow both go through a confirmation dialog owned by the presenter.
        FollowUnfollowPresenterForProfileFragment(this).showFollowOrUnfollowConfirmDialog()
    }

    /**
     * 背景長押し
     */
    private fun onBackgroundLongClicked(backgroundImageView: ImageView): Boolean {
        // Flips the long-banner setting and saves the whole configuration at once.
        val currentState = TPConfig.showLongBanner.value
        val nextState = !currentState
        TPConfig.showLongBanner.value = nextState

        // 設定を保存する
        TPConfig(logger).save()

        // Hidden until the forced re-render below makes it visible again and reloads the banner.
        backgroundImageView.visibility = View.INVISIBLE

        viewModel.user.value = viewModel.user.value // 再レンダリング
        // Returning true consumes the long press, so no click follows it.
        return true
    }

    // プロフィールキャッシュのファイル名
    fun getProfileCacheFilename(info: PaneInfo?): String? {
        // ex. 遷移先指定のない通常プロフィールタブの場合は自分のidでキャッシュすればよい
        if (info == null) return null
        // The pane's own screen name wins, with the tab account's as a fallback; with neither,
        // there is no cache file.
        val screenName = info.param.screenName?.withTwitterInstance ?: pagerFragmentViewModel.tabAccountScreenNameWIN ?: return null
        return CoreProfileUtil.makeProfileJsonFilename(screenName)
    }

    private fun onUserIconClicked() {
        logger.ii("▼サムネイルクリック")
        getUser()?.let { user ->
            val url = ProfileImage.getUrl(user, ProfileImage.ThumbnailQuality.ORIGINAL)
            startActivity(activityProvider.createImageViewerActivityIntent(requireContext(), ImageViewerMediaParam(url!!, TwitterUrlUtil.createTwitterUserUrl(getUser()?.screenName!!))))
        }
    }

    private fun onBannerClicked() {
        logger.ii("▼背景画像クリック")
        val user = getUser() ?: return
        // With no user or no banner URL, nothing happens.
        val url = TPConfig.getProfileBannerURL(user) ?: return
        startActivity(activityProvider.createImageViewerActivityIntent(requireContext(), ImageViewerMediaParam(url, TwitterUrlUtil.createTwitterUserUrl(getUser()?.screenName!!))))
    }

    /**
     * 自己紹介長押し
     */
    private fun onDescriptionLongClicked(context: Context): Boolean {
        val user = getUser() ?: return false
        // Passes the text with expanded URLs, not the spanned form that doRender shows.
        val description = ProfileUtil.getDescriptionWithExpandedUrls(user)
        startActivity(activityProvider.createTextSelectorActivityIntent(context, description))
        // Returns false when no user is loaded, so the long press is left unconsumed.
        return true
    }

    /**
     * URL をブラウザで開く
     */
    private fun onUrlClicked() {
        val url = viewModel.url
        // Hands the ViewModel's URL to the activity's external-browser opener; nothing happens
        // when the fragment has no such activity.
        fennoRiaActivity?.openExternalBrowser(url.toString())
    }

    /**
     * URL のサブメニューを表示する
     */
    private fun onUrlLongClicked(): Boolean {
        val url = viewModel.url
        // A long press shows a URL submenu in place of opening the browser.
        fennoRiaActivity?.mainUseCaseProvider?.showUrlSubMenu(fennoRiaActivity!!, url.toString())
        return true
    }

    // その他ボタン処理
    private fun onOtherButtonClicked() {
        logger.ii("▼その他メニュー")
        // The overflow menu is built and shown by the presenter, which receives this fragment.
        ShowUserOtherMenuPresenter(this).showOtherMenu()
    }
}
