/*
 * Callback that calls the activity's GetAudioClassesList() and executes the result on every
 * invocation.
 */
package com.garvitro.views

internal class ReloadAudioClassesAction(
    private val activity: Alpha16AudioClassListActivity
) : () -> Unit {

    override operator fun invoke() {
        activity.GetAudioClassesList().execute()
    }
}
