/*
 * Shows the signed-in Twitter user's profile in editable fields and sends the edited values back.
 * Both the load and the save run in lifecycleScope, doing the network call on the network context
 * and handling the result on the main thread. The view model is the single store shared by every
 * step. load and save write into it through setFields, render copies it into the views, and save
 * first copies the typed text back. A null screenName in the view model marks "not loaded yet".
 */
package com.fennoria.profile_edit

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import coil.load

import com.fennoria.domain.ProfileImage
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.Twitter4JUtil

import jp.quasatro.util.MyLogger

import kotlinx.coroutines.launch

import org.koin.android.ext.android.inject

import twitter4j.User

/**
 * Edits the main account's own profile (name, bio, location, URL). The fields are fetched once and
 * then kept in the view model, so a recreated screen keeps the typed values. Saving sends them
 * and finishes with RESULT_OK; the profile page reloads after any result.
 */
class ProfileEditActivity : AppCompatActivity() {

    /**
     * Outlives configuration changes, so a recreated activity finds the values already fetched or
     * typed and skips the network.
     */
    private val viewModel: ProfileEditActivityViewModel by viewModels()
    private val sharedUtilProvider: SharedUtilProvider by inject()
    private val logger = MyLogger("[ProfileEdit]: ")

    /**
     * Each access runs a fresh findViewById, so these getters work only after setContentView.
     */
    private val nameEdit get() = findViewById<EditText>(R.id.profile_edit_name)
    private val descriptionEdit get() = findViewById<EditText>(R.id.profile_edit_description)
    private val locationEdit get() = findViewById<EditText>(R.id.profile_edit_location)
    private val urlEdit get() = findViewById<EditText>(R.id.profile_edit_url)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both calls run before super.onCreate and before the layout is inflated, so the screen is
        // built with this configuration and theme.
        sharedUtilProvider.setupApplicationConfig(this, logger)
        sharedUtilProvider.setTheme(this, ThemeType.Default)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_edit)
        setTitle(R.string.title_activity_profile_edit)

        findViewById<Button>(R.id.profile_edit_save).setOnClickListener { save() }

        // screenName is null on the first start, and also when an earlier load failed. In either
        // case the profile is fetched again; otherwise the stored values are shown without a
        // request.
        if (viewModel.screenName.value == null) {
            load()
        } else {
            render()
        }
    }

    private fun load() {
        lifecycleScope.launch {
            try {
                // verifyCredentials returns the authenticated account itself, so the page always
                // edits the signed-in user, not a chosen one.
                val user = CoroutineUtil.withNetworkContext { Twitter4JUtil.getTwitterInstance().verifyCredentials() }
                setFields(user)
                render()
            } catch (e: Exception) {
                logger.ee(e)
                CoroutineUtil.showCommonTwitterErrorMessageToast(this@ProfileEditActivity, e)
            }
        }
    }

    private fun setFields(user: User) {
        viewModel.screenName.value = user.screenName
        viewModel.name.value = user.name
        viewModel.description.value = user.description
        viewModel.location.value = user.location
        // The expanded address from the URL entity is preferred; the plain url field is used only
        // when there is no entity.
        viewModel.url.value = user.urlEntity?.expandedURL ?: user.url
        viewModel.userIconUrl.value = ProfileImage.getUrl(user, ProfileImage.ThumbnailQuality.ORIGINAL)
        viewModel.bannerUrl.value = user.profileBannerMobileRetinaURL
    }

    private fun render() {
        // The screen name is shown with a leading @ and is not editable.
        findViewById<TextView>(R.id.profile_edit_screen_name).text = "@${viewModel.screenName.value}"
        nameEdit.setText(viewModel.name.value)
        descriptionEdit.setText(viewModel.description.value)
        locationEdit.setText(viewModel.location.value)
        urlEdit.setText(viewModel.url.value)
        findViewById<ImageView>(R.id.profile_edit_icon).load(viewModel.userIconUrl.value)
        findViewById<ImageView>(R.id.profile_edit_banner).load(viewModel.bannerUrl.value)
    }

    private fun save() {
        // Nothing to save until the profile has been loaded into the fields.
        viewModel.screenName.value ?: return
        // The typed text goes into the view model before the request. The request reads it from
        // there, and a screen recreated mid-save keeps it.
        viewModel.name.value = nameEdit.text.toString()
        viewModel.description.value = descriptionEdit.text.toString()
        viewModel.location.value = locationEdit.text.toString()
        viewModel.url.value = urlEdit.text.toString()
        logger.ii("save")
        lifecycleScope.launch {
            try {
                val user = CoroutineUtil.withNetworkContext {
                    Twitter4JUtil.getTwitterInstance().updateProfile(
                        viewModel.name.value, viewModel.url.value, viewModel.location.value, viewModel.description.value
                    )
                }
                // Refreshes the stored values from the server's reply before the activity
                // finishes.
                setFields(user)
                Toast.makeText(this@ProfileEditActivity, R.string.profile_edit_saved, Toast.LENGTH_SHORT).show()
                setResult(RESULT_OK)
                finish()
            } catch (e: Exception) {
                logger.ee(e)
                CoroutineUtil.showCommonTwitterErrorMessageToast(this@ProfileEditActivity, e)
            }
        }
    }
}
