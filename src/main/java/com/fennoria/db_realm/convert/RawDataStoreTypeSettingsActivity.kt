/*
 * Shows the RawDataStoreType values as a single-choice list built in code, with the stored type
 * checked. A tap hands the chosen type to RawDataStoreTypeConverterPresenter and shows its result
 * in a toast.
 */
package com.fennoria.db_realm.convert

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.fennoria.db_api.DBConfig
import com.fennoria.db_api.RawDataStoreType
import com.fennoria.db_realm.R

import jp.quasatro.util.MyLogger

import kotlinx.coroutines.launch

/**
 * Lists the raw-data stores with the current one checked; a tap switches to the tapped one.
 */
class RawDataStoreTypeSettingsActivity : AppCompatActivity() {
    private val logger = MyLogger("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.config_use_raw_data_store_realm)

        val types = RawDataStoreType.values()
        val listView = ListView(this)
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, types)
        // A list position equals the index in types, so the stored type maps straight to its row.
        listView.setItemChecked(types.indexOf(DBConfig.getRawDataStoreType()), true)
        listView.setOnItemClickListener { _, _, position, _ ->
            listView.isEnabled = false
            // lifecycleScope ties the coroutine to the activity, while the presenter does its work
            // on the IO dispatcher. Tapping the type already stored changes nothing and shows, for
            // example, "SQLite -> SQLite".
            lifecycleScope.launch {
                val message = RawDataStoreTypeConverterPresenter(this@RawDataStoreTypeSettingsActivity, logger)
                    .doConvertAsync(types[position])
                Toast.makeText(this@RawDataStoreTypeSettingsActivity, message, Toast.LENGTH_SHORT).show()
                listView.isEnabled = true
            }
        }
        setContentView(listView)
    }
}
