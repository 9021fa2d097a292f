/*
 * Reads the device advertising ID on a background thread, caches it in private preferences, then
 * posts a task through DGAdHandler.postInMain that hands it to the InMobi unified ID service as an
 * extra. inmobiDataUpload is the entry point. dataUpload pushes only when the InMobi SDK reports
 * itself initialized, so a push attempted before that sends nothing and is not retried.
 */
package com.melteno.inmobiadapter

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.inmobi.sdk.InMobiSdk
import com.inmobi.unifiedId.InMobiUnifiedIdService
import com.inmobi.unifiedId.InMobiUserDataModel
import java.util.concurrent.Executors

object InmobiHelper {
    private const val kPreferences = "DGAd_Preferences"
    private const val kPlayAdId = "gps_adid"

    fun inmobiDataUpload(context: Context) {
        DGAdLog.d("version",
            "inmobi自家封装版本 : " + "11.1.1.0.0-MaxUpdate_InmobiAndAPSUpdate")
        DGAdLog.d("version",
            "inmobi版本 : " + "11.1.1.0")
        // The advertising ID lookup blocks and must not run on the main thread, so it runs on its
        // own single-thread executor, shut down once that task is done.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute(Runnable {
            try {
                val adId: String?
                val info: AdvertisingIdClient.Info = AdvertisingIdClient.getAdvertisingIdInfo(
                    context)
                adId = info.id

                // A null or empty ID ends the task without storing, scheduling or uploading
                // anything.
                if (TextUtils.isEmpty(adId)) {
                    return@Runnable
                }

                val sharedPreferences: SharedPreferences = context.getSharedPreferences(
                    kPreferences, Context.MODE_PRIVATE)
                val lastAdId: String? = sharedPreferences.getString(kPlayAdId, null)
                // Preferences are written only when the ID differs from the stored one, but the
                // upload is scheduled either way.
                if (adId != lastAdId) {
                    val edit: SharedPreferences.Editor = sharedPreferences.edit()
                    edit.putString(kPlayAdId, adId).apply()
                }
                DGAdHandler.postInMain(Runnable {
                    // adId was checked non-empty above, so the !! cannot throw here.
                    dataUpload(adId!!)
                }, 3000)
            } catch (e: Exception) {
                // Any exception from the ID lookup or preferences is printed and dropped, and
                // nothing is posted.
                e.printStackTrace()
            }
        })
        // shutdown stops new submissions but still lets the already queued task run to completion.
        executor.shutdown()
    }


    private fun dataUpload(adId: String) {
        // Without an initialized SDK the ID is silently dropped.
        if (!InMobiSdk.isSDKInitialized()) {
            return
        }

        val extras = HashMap<String, Any?>()
        // The advertising ID goes out under the appSpecificUniqueId extra.
        extras.put("appSpecificUniqueId", adId)
        InMobiUnifiedIdService.push(InMobiUserDataModel.Builder().extras(extras).build())
    }
}
