/*
 * Creates a new user list or edits an existing one for the account given in the intent extras, and
 * returns the result to the caller. When a target list id is present, onCreate starts loadList,
 * which fetches the list on the network context and fills the fields through doRender. The save
 * button checks the fields and calls saveList, which creates or updates the list, then puts its id
 * and names in the result intent and finishes. Field text and a loaded flag are saved across
 * recreation so that a later load does not overwrite restored edits.
 */
package com.fennoria.list_edit

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.fennoria.domain.AccountId
import com.fennoria.list_edit.databinding.ActivityListEditBinding
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.EditTextUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.shared_core.util.TwitterTextUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import twitter4j.UserList
import kotlin.coroutines.CoroutineContext

class ListEditActivity : AppCompatActivity(), CoroutineScope {
    private lateinit var binding: ActivityListEditBinding
    private var mAccountId: AccountId = AccountId.DEFAULT
    private var mLoadedUserList: UserList? = null
    /**
     * -1 means create mode: onCreate skips loadList, and saveList calls createUserList instead of
     * updateUserList.
     */
    private var mTargetListId = -1L
    /**
     * True when saved state shows a list had already loaded. loadList then stores the fetched list
     * without calling doRender, so the text restored in onRestoreInstanceState is kept.
     */
    private var mKeepRestoredEdits = false

    private val job = Job()
    /**
     * Coroutines run on the main thread under this job, so cancelling it in onDestroy also cancels
     * a pending load or save.
     */
    override val coroutineContext: CoroutineContext = job + Dispatchers.Main

    private val sharedUtilProvider: SharedUtilProvider by inject()
    private val logger = MyLogger("[ListEdit]: ")

    @SuppressLint("SetTextI18n")
    private fun doUpdateDescriptionText() {
        val text = binding.descriptionEdit.text.toString()
        // Uses the weighted tweet length, not the character count. For example, 30 counted
        // characters show [70] and 105 show [-5]; the save button rejects anything over 100.
        val remainingLength = 100 - TwitterTextUtil.getTweetLength(text)
        binding.descriptionText.text = getString(R.string.list_description_text) + " [" + remainingLength + "]"
    }

    private fun doRender() {
        val userList = mLoadedUserList
        // With no loaded list, both fields are cleared and the privacy buttons keep their layout
        // default.
        binding.nameEdit.setText(if (userList != null) userList.name else "")
        binding.descriptionEdit.setText(if (userList != null) userList.description else "")
        doUpdateDescriptionText()
        if (userList != null) {
            if (userList.isPublic) {
                binding.privacyPublic.isChecked = true
            } else {
                binding.privacyPrivate.isChecked = true
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both calls run before super.onCreate and inflation, so the theme applies to the inflated
        // views.
        sharedUtilProvider.setupApplicationConfig(this, logger)
        sharedUtilProvider.setTheme(this, ThemeType.Default)

        super.onCreate(savedInstanceState)
        binding = ActivityListEditBinding.inflate(layoutInflater)
        setContentView(binding.root)


        val extras = intent.extras
        if (extras != null) {
            mTargetListId = extras.getLong("TARGET_LIST_ID", -1)
            // If the extras are missing, the defaults stay. If only ACCOUNT_ID is absent, the
            // account becomes AccountId(-1).
            mAccountId = AccountId(extras.getLong("ACCOUNT_ID", -1))
        }

        val descriptionEdit = binding.descriptionEdit
        // This 1000-character cap on input is separate from the 100 weighted-length limit that the
        // save button enforces.
        EditTextUtil.setEditMaxLength(descriptionEdit, 1000)

        binding.nameEdit.requestFocus()

        descriptionEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                doUpdateDescriptionText()
            }

            override fun afterTextChanged(s: Editable) {}
        })

        binding.save.setOnClickListener {
            val description = binding.descriptionEdit.text.toString()
            val descriptionLength = TwitterTextUtil.getTweetLength(description)
            // The length check runs before the name check, so a save with both problems shows only
            // the length error.
            if (descriptionLength > 100) {
                Toast.makeText(this, R.string.list_description_length_error, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (binding.nameEdit.text.toString().isEmpty()) {
                Toast.makeText(this, R.string.no_list_name_error, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            saveList()
        }

        // On recreation this first clears the fields; onRestoreInstanceState refills them after
        // onCreate returns.
        doRender()

        // Read on every creation. A fresh start has no bundle and gives false, so the load result
        // is rendered.
        mKeepRestoredEdits = savedInstanceState?.getBoolean("LIST_LOADED") == true
        if (mTargetListId != -1L) {
            loadList()
        }
    }


    override fun onDestroy() {
        job.cancel()
        super.onDestroy()
    }

    private fun loadList() {
        launch {
            try {
                logger.dd("ロード開始")

                // A null result from the progress wrapper is treated as a failure and shows the
                // common failure toast without changing the fields.
                val userList = CoroutineUtil.progressDialog(this@ListEditActivity, "Loading...") {
                    CoroutineUtil.withNetworkContext {
                        Twitter4JUtil.getTwitterInstance(mAccountId).showUserList(mTargetListId)
                    }
                }
                if (userList == null) {
                    Toast.makeText(this@ListEditActivity, R.string.common_failed_message, Toast.LENGTH_SHORT).show()
                    return@launch
                }

                logger.dd("ロード完了 [" + userList.slug + "] [" + userList.fullName + "]")
                // Stored even when rendering is skipped, so saveList can still report the original
                // name.
                mLoadedUserList = userList
                // Overwrites the field contents with the server's values, unless text was restored
                // from saved state.
                if (!mKeepRestoredEdits) {
                    doRender()
                }
            } catch (e: Throwable) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(this@ListEditActivity, e)
            }
        }
    }

    private fun saveList() {
        launch {
            try {
                logger.dd("saveList start")

                val userList = CoroutineUtil.progressDialog(this@ListEditActivity, "Sending...") {
                    // 画面から情報収集
                    logger.dd("Save開始")
                    // The field values are read here, before switching to the network context, so
                    // the request uses the text as it was when the save began.
                    val listName = binding.nameEdit.text.toString()
                    val description = binding.descriptionEdit.text.toString()
                    val isPublicList = binding.privacyPublic.isChecked

                    CoroutineUtil.withNetworkContext {
                        val twitter = Twitter4JUtil.getTwitterInstance(mAccountId)

                        // 更新実行
                        if (mTargetListId == -1L) {
                            // リスト作成
                            twitter.createUserList(listName, isPublicList, description)
                        } else {
                            // リスト編集
                            twitter.updateUserList(mTargetListId, listName, isPublicList, description)
                        }
                    }
                }

                // Uses the same -1 test as the request, so the toast matches whether a list was
                // created or edited.
                if (mTargetListId == -1L) {
                    Toast.makeText(this@ListEditActivity, R.string.list_created, Toast.LENGTH_SHORT)
                } else {
                    Toast.makeText(this@ListEditActivity, R.string.list_edited, Toast.LENGTH_SHORT)
                }.show()

                val intent = Intent()
                intent.putExtra("LIST_ID", userList.id)
                // Null in create mode, or when the load had not finished before saving.
                intent.putExtra("ORIGINAL_LIST_NAME", mLoadedUserList?.name)
                intent.putExtra("NEW_LIST_NAME", userList.name)
                setResult(RESULT_OK, intent)
                finish()
            } catch (e: Throwable) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(this@ListEditActivity, e)
            }
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        logger.i("ListEditActivity: onRestoreInstanceState")

        // Each field is overwritten only if its key exists in the bundle.
        val nameEditText = savedInstanceState.getString("NAME_EDIT_TEXT")
        if (nameEditText != null) {
            binding.nameEdit.setText(nameEditText)
        }

        val descriptionEditText = savedInstanceState.getString("DESCRIPTION_EDIT_TEXT")
        if (descriptionEditText != null) {
            binding.descriptionEdit.setText(descriptionEditText)
        }

        // Recomputes the counter, which also covers the case where no description was restored.
        doUpdateDescriptionText()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        logger.i("ListEditActivity: onSaveInstanceState")

        outState.putString("NAME_EDIT_TEXT", binding.nameEdit.text.toString())
        outState.putString("DESCRIPTION_EDIT_TEXT", binding.descriptionEdit.text.toString())
        // True only if the load finished before the state was saved. On the next creation this
        // sets mKeepRestoredEdits.
        outState.putBoolean("LIST_LOADED", mLoadedUserList != null)
    }

}
