// Stand-in for the app runtime's bridge to its host: the host hands it the activity and its activity results.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent

object UTSAndroid {
	private var activity: Activity? = null
	private val resultCallbacks = mutableListOf<(Number, Number, Intent?) -> Unit>()

	fun setUniActivity(host: Activity?) { activity = host }
	fun getUniActivity(): Activity? = activity
	fun getAppContext(): Context? = activity?.applicationContext
	fun onAppActivityResult(callback: (requestCode: Number, resultCode: Number, data: Intent?) -> Unit) { resultCallbacks.add(callback) }
	fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = resultCallbacks.toList().forEach { it(requestCode, resultCode, data) }
}
