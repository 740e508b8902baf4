/*
 * Callable action that removes the item at the delete task's position, then makes the adapter
 * redraw the list.
 */
package com.garvitro.views

internal class RefreshAudioClassList(private val activity: Alpha16AudioClassListActivity, private val dac: Alpha16AudioClassListActivity.DeleteAudioClass) : () -> Unit {
    override
    operator fun invoke() {
        activity.audioClassList.removeAt(dac.position)
        activity.viewAdapter.notifyDataSetChanged()
    }

}
