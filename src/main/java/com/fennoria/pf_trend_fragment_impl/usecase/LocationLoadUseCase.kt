/*
 * Gets the device position for the trend fragment and hands it to a caller-supplied callback as a
 * LocationResult. loadAsync stores the callback and launches startToGetLocation in the fragment's
 * lifecycle scope. That method picks a provider and reuses a last-known fix if it is recent
 * enough; otherwise it requests one fresh fix and starts a 30-second timeout. The fix callback and
 * the timeout share the mLoading flag, so only the first of them reports. Failures are reported
 * with success false and both coordinates 0.0.
 */
package com.fennoria.pf_trend_fragment_impl.usecase

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_trend_fragment_impl.R
import com.fennoria.trend_list_fragment_impl.TrendFragment
import com.fennoria.shared_core.TPConfig
import java.util.Date
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LocationLoadUseCase(fragment: TrendFragment) {

    /**
     * Result passed to the callback; when success is false, latitude and longitude are 0.0 and
     * carry no position.
     */
    data class LocationResult(
        val success: Boolean,
        val latitude: Double,
        val longitude: Double,
    )

    /**
     * Set by loadAsync; if it is read before loadAsync assigns it, the lateinit access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mAfterLogic: (LocationResult) -> Unit

    /**
     * True while a fix is awaited. onLocationFound and the timeout clear it, and each reports only
     * while it stays true.
     */
    private var mLoading = false

    private val lifecycleScope = fragment.lifecycleScope
    /**
     * requireActivity and requireContext throw IllegalStateException if the fragment is not
     * attached when this object is built.
     */
    private val mActivity = fragment.requireActivity()
    private val mContext = fragment.requireContext()
    private val logger = MyLogger("")
    /**
     * Looked up from the activity on first use, not at construction.
     */
    private val mLocationManager: LocationManager by lazy {
        mActivity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    /**
     * GPS is chosen only when the useGPSToGetTrendLocation setting is on and GPS is enabled.
     * Otherwise the network provider is used if enabled, and null is returned when neither
     * applies, which leads to the settings dialog.
     */
    private fun getBestProvider(): String? {
        return when {
            TPConfig.useGPSToGetTrendLocation.value && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ->
                LocationManager.GPS_PROVIDER
            mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ->
                LocationManager.NETWORK_PROVIDER
            else ->
                null
        }
    }

    /**
     * Checking and clearing mLoading first means a fix arriving after the timeout, or a second
     * fix, does not call the callback again.
     */
    private fun onLocationFound(location: Location) {
        if (!mLoading) return
        mLoading = false
        mAfterLogic(
            LocationResult(
                success = true,
                latitude = location.latitude,
                longitude = location.longitude,
            )
        )
    }

    /**
     * Positive, negative and cancel all report a failed result, so the caller hears back whichever
     * way the user leaves the dialog.
     */
    private fun showNeedLocationSettingsDialog() {
        val builder = mContext.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(R.string.place_activity_location_setting_dialog_title)
        builder.setMessage(R.string.place_activity_location_setting_dialog_message)
        builder.setPositiveButton(R.string.place_activity_location_setting_dialog_yes) {
            try {
                // If no activity handles the location-settings intent, a short toast is shown; the
                // failed result follows in both cases.
                mActivity.startActivity(Intent("android.settings.LOCATION_SOURCE_SETTINGS"))
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(mContext, "can't get location", Toast.LENGTH_SHORT).show()
            }
            mAfterLogic(LocationResult(success = false, latitude = 0.0, longitude = 0.0))
        }
        builder.setNegativeButton(R.string.place_activity_location_setting_dialog_cancel) {
            mAfterLogic(LocationResult(success = false, latitude = 0.0, longitude = 0.0))
        }
        builder.setOnCancelListener {
            mAfterLogic(LocationResult(success = false, latitude = 0.0, longitude = 0.0))
        }
        builder.show()
    }

    @SuppressLint("MissingPermission")
    private suspend fun startToGetLocation() {
        // Set before the early returns; the fix callback and the timeout both read it.
        mLoading = true
        val provider = getBestProvider()
        if (provider == null) {
            logger.ii("provider is null")
            showNeedLocationSettingsDialog()
            return
        }

        logger.ii("provider[$provider]")
        // May be null when the provider has no cached fix.
        val lastLocation = mLocationManager.getLastKnownLocation(provider)
        logger.dd(if (lastLocation != null) {
            " last location: [" + lastLocation.latitude + "," + lastLocation.longitude + "]"
        } else {
            " last location: unknown"
        })
        if (lastLocation != null) {
            val now = Date()
            val diff = now.time - lastLocation.time
            logger.dd(" last location elapsed[" + diff / 1000 + "sec]")
            val thresholdMinutes = if (TkConfig.debugMode.value) 1 else 5
            // The threshold is 1 minute in debug mode, else 5. With 5 minutes, a fix 240,000 ms
            // old passes the 300,000 ms limit and is returned at once, while one 360,000 ms old
            // falls through to a fresh request.
            if (diff <= thresholdMinutes * 60 * 1000L) {
                logger.dd(" use last location")
                mAfterLogic(
                    LocationResult(
                        success = true,
                        latitude = lastLocation.latitude,
                        longitude = lastLocation.longitude,
                    )
                )
                return
            } else {
                logger.dd(" don't use last location")
            }
        }
        logger.ii("位置情報取得開始(requestSingleUpdate)")
        // On API 30 and above, one current fix is requested on the main executor; a null location
        // is ignored and left to the timeout.
        if (Build.VERSION.SDK_INT >= 30) {
            mLocationManager.getCurrentLocation(provider, null, mActivity.mainExecutor) { location ->
                logger.ii("位置情報取得完了(getCurrentLocation)")
                location?.let { onLocationFound(it) }
            }
        }
        // Created on every API level because the timeout's finally block unregisters it, but
        // registered with requestSingleUpdate only below API 30.
        val listener = LocationListener { location ->
            logger.ii("位置情報取得完了(requestSingleUpdate)")
            location?.let { onLocationFound(it) }
        }
        if (Build.VERSION.SDK_INT < 30) {
            mLocationManager.requestSingleUpdate(
                provider,
                listener,
                Looper.getMainLooper()
            )
        }

        // タイムアウト
        lifecycleScope.launch {
            try {
                // After 30 seconds, mLoading still being true means no fix arrived, so the toast
                // and a failed result are issued.
                delay(30_000L)
                if (mLoading) {
                    mLoading = false
                    logger.dd("タイムアウト")
                    Toast.makeText(mContext, R.string.place_activity_location_not_found, Toast.LENGTH_LONG).show()
                    mAfterLogic(LocationResult(success = false, latitude = 0.0, longitude = 0.0))
                }
            } finally {
                // Runs even when the coroutine is cancelled, such as when the lifecycle scope
                // ends, so the listener is not left registered.
                mLocationManager.removeUpdates(listener)
            }
        }
    }

    /**
     * The callback is stored before the launch, since every result path in startToGetLocation
     * calls it.
     */
    fun loadAsync(afterLogic: (LocationResult) -> Unit) {
        mAfterLogic = afterLogic
        lifecycleScope.launch {
            startToGetLocation()
        }
    }
}
