/*
 * Callable action that starts the activity's DeleteAudioClass task for one list position.
 */
package com.garvitro.views

internal class DeleteAudioClassAction(private val activity: Alpha16AudioClassListActivity, private val position: Int): () -> Unit {
    override
    operator fun invoke() {
        activity.DeleteAudioClass(position).execute()
    }
}
