/*
 * Restarts the app by replacing a process. createIntent runs in the process to be replaced and
 * stores that process's pid. onCreate kills that pid, starts the main activity from the
 * application context, finishes, and then kills its own process.
 */
package com.fennoria.main.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Process
import com.fennoria.shared_core.asMainActivityProvider
import jp.quasatro.util.MyLog

class RestartActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val serviceProvider = applicationContext

        // 既存プロセスを殺す
        val previousProcessId = intent.getIntExtra(EXTRA_MAIN_PID, -1)
        // If the extra is missing, -1 is the pid passed here.
        Process.killProcess(previousProcessId)
        MyLog.dd("kill previous process[$previousProcessId]")

        // 新しいActivityを開始
        val intent = serviceProvider.asMainActivityProvider().activityProvider.createMainActivityIntent(serviceProvider)
        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a non-activity
        // context such as the application context.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        serviceProvider.startActivity(intent)
        finish()

        // 自分を殺す
        MyLog.dd("kill this process[" + Process.myPid() + "]")
        // Reached only after startActivity and finish() have been requested.
        Process.killProcess(Process.myPid())
    }

    companion object {
        const val EXTRA_MAIN_PID = "RestartActivity.main_pid"

        fun createIntent(context: Context): Intent {
            val intent = Intent()
            intent.setClassName(context.packageName, RestartActivity::class.java.name)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // Process.myPid() here is the caller's process, which onCreate of the started
            // RestartActivity kills.
            intent.putExtra(EXTRA_MAIN_PID, Process.myPid())
            return intent
        }
    }
}
