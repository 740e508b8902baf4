/*
 * Callable action that opens the login screen, then finishes all activities in this task affinity
 * so Back cannot return.
 */
package com.garvitro.views

import android.content.Intent

internal class OpenLoginAction(private val activity: Alpha16AudioClassListActivity): () -> Unit {
    override
    operator fun invoke() {
        Intent(activity, Alpha02LoginCommonActivity::class.java).also {
            activity.startActivity(it)
        }
        activity.finishAffinity()
    }
}
