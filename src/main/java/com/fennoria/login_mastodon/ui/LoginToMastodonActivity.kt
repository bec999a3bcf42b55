/*
 * Takes a Mastodon instance name and starts MstOAuthActivity for it through a result launcher,
 * finishing with RESULT_OK when that login succeeds. A check box shows a RecyclerView of
 * instances, fetched with OkHttp from a public instance directory and parsed with Gson. Tapping a
 * row fills the name field, and a long press shows that instance's description. Views are looked
 * up in onCreate. The companion holds @JvmStatic handlers for the button, the check change, item
 * clicks and item long clicks.
 */
package com.fennoria.login_mastodon.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.login_mastodon.MstInstanceListResult
import com.fennoria.login_mastodon.R
import com.fennoria.mst_core.MstConstants
import com.fennoria.toast.MyToast
import com.google.gson.JsonParseException
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.IOException

/**
 * Mastodon login: the instance name, typed or picked from the list of instances, goes to
 * MstOAuthActivity. A login that ends with RESULT_OK has saved the account and opened the main
 * screen, so this screen only closes with the same result.
 */
class LoginToMastodonActivity : AppCompatActivity() {
    private val logger = MyLogger("")

    /**
     * Both are set in onCreate, before any listener can fire.
     */
    private lateinit var instanceNameEdit: EditText
    private lateinit var instanceList: RecyclerView
    private val adapter = GroupAdapter<GroupieViewHolder>()
    /**
     * Set only after a successful load, so a failed load is tried again at the next check.
     */
    private var instanceListLoaded = false

    /**
     * Any other result code leaves this screen open, so another instance can be tried.
     */
    private val oauthLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        logger.ii("mastodon login result[${result.resultCode}]")
        if (result.resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_to_mastodon)
        instanceNameEdit = findViewById(R.id.instance_name_edit)
        instanceList = findViewById(R.id.instance_list)

        findViewById<View>(R.id.login_button).setOnClickListener(LoginToMastodonClickListener(this))
        findViewById<CompoundButton>(R.id.instance_list_check).setOnCheckedChangeListener(LoginToMastodonCheckedChangeListener(this))

        adapter.setOnItemClickListener(LoginToMastodonItemClickListener(this))
        adapter.setOnItemLongClickListener(LoginToMastodonItemLongClickListener(this))
        instanceList.layoutManager = LinearLayoutManager(this)
        instanceList.adapter = adapter
    }

    private fun login() {
        // Spaces around the name are trimmed off. A blank field shows the hint text as a toast and
        // starts nothing.
        val instanceName = instanceNameEdit.text.toString().trim()
        if (instanceName.isEmpty()) {
            MyToast.show(this, getString(R.string.instance_name_hint))
            return
        }
        logger.ii("mastodon login [$instanceName]")
        // The trimmed name goes to MstOAuthActivity.createIntent unchanged.
        oauthLauncher.launch(MstOAuthActivity.createIntent(this, instanceName))
    }

    private fun loadInstanceList() {
        lifecycleScope.launch {
            val result = try {
                withContext(Dispatchers.IO) {
                    // A fresh client is built from the shared OkHttp builder on each load.
                    val request = Request.Builder().url(INSTANCE_LIST_URL).build()
                    MstConstants.sOkHttpClientBuilder.build().newCall(request).execute().use { response ->
                        if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                        MstConstants.sGson.fromJson(response.body?.string() ?: "", MstInstanceListResult::class.java)
                    }
                }
            } catch (e: IOException) {
                // Only IOException and JsonParseException are caught. After a failure the list
                // keeps its old rows.
                logger.ee(e)
                MyToast.show(this@LoginToMastodonActivity, e.message ?: "")
                return@launch
            } catch (e: JsonParseException) {
                logger.ee(e)
                MyToast.show(this@LoginToMastodonActivity, e.message ?: "")
                return@launch
            }
            logger.dd("instances[${result.instances.size}]")
            // The flag is set before the update, so checking the box again does not reload.
            instanceListLoaded = true
            // Groupie's update swaps in the new rows, one MstInstanceListItem per instance.
            adapter.update(result.instances.map { MstInstanceListItem(it) })
        }
    }

    companion object {
        /**
         * The instances that take new users, most active first.
         */
        private const val INSTANCE_LIST_URL =
            "https://instances.social/api/1.0/instances/list?count=100&include_down=false&include_closed=false&sort_by=active_users&sort_order=desc"

        fun createIntent(context: Context): Intent = Intent(context, LoginToMastodonActivity::class.java)

        @JvmStatic
        fun onButtonClick(activity: LoginToMastodonActivity, view: View) {
            activity.login()
        }

        /**
         * The check shows the list of instances (loaded at its first showing).
         */
        @JvmStatic
        fun onCheckedChanged(activity: LoginToMastodonActivity, button: CompoundButton, isChecked: Boolean) {
            // Unchecking only hides the list. The loaded rows stay in the adapter.
            activity.instanceList.visibility = if (isChecked) View.VISIBLE else View.GONE
            if (isChecked && !activity.instanceListLoaded) {
                activity.loadInstanceList()
            }
        }

        @JvmStatic
        fun onItemClick(activity: LoginToMastodonActivity, item: Item<*>, view: View) {
            // Rows of any other type are ignored.
            val entry = (item as? MstInstanceListItem)?.entry ?: return
            // This only fills the field. The login still waits for the button.
            activity.instanceNameEdit.setText(entry.name)
        }

        /**
         * The instance's description.
         */
        @JvmStatic
        fun onItemLongClick(activity: LoginToMastodonActivity, item: Item<*>, view: View): Boolean {
            // false leaves the long click unhandled for other row types, and true marks it as
            // consumed.
            val entry = (item as? MstInstanceListItem)?.entry ?: return false
            AlertDialog.Builder(activity)
                .setTitle(entry.name)
                .setMessage(entry.info?.short_description ?: "")
                .setPositiveButton(android.R.string.ok, null)
                .show()
            return true
        }
    }
}
