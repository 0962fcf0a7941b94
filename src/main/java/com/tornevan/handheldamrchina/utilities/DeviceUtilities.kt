/*
 * Gathers device and app facts: the kind of active network, app version strings, OS and hardware
 * identifiers, battery state, memory and disk figures, and byte-size strings. Everything lives in
 * a stateless companion object, so callers use DeviceUtilities.method and pass a Context wherever
 * a system service is needed. getDeviceInfo gets its battery figures from getBatteryInfo.
 * logDeviceExtraInfo reads memory and storage through two private helpers, renders them with
 * bytesToHuman and writes them to Logger.
 */
package com.tornevan.handheldamrchina.utilities

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.inputmethod.InputMethodManager

import com.tornevan.handheldamrchina.Logger

import java.text.DecimalFormat

class DeviceUtilities {
    companion object {
        /**
         * Return codes of getActiveNetwork. NETWORK_UNKOWN covers no network, a disconnected
         * network, and any transport other than Wi-Fi or cellular.
         */
        const val NETWORK_MOBILE_DATA = 0
        const val NETWORK_WIFI = 1
        const val NETWORK_UNKOWN = 2

        /**
         * Starts from NETWORK_UNKOWN and overwrites it only when a matching transport is found.
         */
        fun getActiveNetwork(context: Context): Int {
            var result = NETWORK_UNKOWN

            //returns connectivity manager access
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            // Below API 23 the type of the connected NetworkInfo is read. From API 23 on, the
            // active network's capabilities are checked with Wi-Fi first, so a network reporting
            // both Wi-Fi and cellular yields NETWORK_WIFI.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                val activeNetwork = cm.activeNetworkInfo
                if (activeNetwork != null && activeNetwork.isConnected) {
                    when (activeNetwork.type) {
                        ConnectivityManager.TYPE_MOBILE -> {
                            result = NETWORK_MOBILE_DATA
                        }
                        ConnectivityManager.TYPE_WIFI -> {
                            result = NETWORK_WIFI
                        }
                    }
                }
            } else {
                val n = cm.activeNetwork
                if (n != null) {
                    val nc = cm.getNetworkCapabilities(n)
                    if (nc != null) {
                        //when network is WIFI
                        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            result = NETWORK_WIFI
                        } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                            //when network is CELLULAR data
                            result = NETWORK_MOBILE_DATA
                        }
                    }
                }
            }
            return result
        }

        /**
         * Reads the versionName of this app's own package. If the lookup fails, the error is
         * logged and an empty string is returned.
         */
        fun getAppBuildVersion(context: Context): String {
            return try {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName.toString()
            } catch (e: PackageManager.NameNotFoundException) {
                Logger.e(e)
                ""
            }
        }

        /**
         * Does the same lookup as getAppBuildVersion but reads versionCode, and returns 0 on
         * failure.
         */
        fun getAppBuildNumber(context: Context): Int {
            return try {
                context.packageManager.getPackageInfo(context.packageName, 0).versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                Logger.e(e)
                0
            }
        }

        /**
         * Does nothing when the activity is null or no view has focus. Otherwise it hides the
         * keyboard attached to the focused view's window, with no flags.
         */
        fun hideSoftKeyboard(activity: Activity?) {
            if (activity != null && activity.currentFocus != null) {
                val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(activity.currentFocus!!.windowToken, 0)
            }
        }

        /**
         * Yields "Android <API level>; <model>", using the numeric API level rather than the
         * release name.
         */
        fun getOSInfo(): String? {
            val releaseVersion = Build.VERSION.SDK_INT.toString()
            // Android SDK/API level
            val deviceModel = Build.MODEL
            return "Android $releaseVersion; $deviceModel"
        }

        /**
         * linkedMapOf keeps keys in insertion order. Battery values come from getBatteryInfo, for
         * example "50.0%" and "CHARGING", and the carrier is the SIM operator name.
         */
        fun getDeviceInfo(c: Context): Map<String, String> {
            var batteryInfo = getBatteryInfo(c)
            var batteryPercent = batteryInfo.first
            var batteryIsCharging = batteryInfo.second
            var tManager: TelephonyManager = c.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val info = linkedMapOf<String, String>(
                    "DEVICE_ID" to Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID),
                    "DEVICE_MANUFACTURER" to Build.MANUFACTURER,
                    "DEVICE_SERIAL" to Build.SERIAL,
                    "DEVICE_DESIGN" to Build.DEVICE,
                    "DEVICE_MODEL" to Build.MODEL,
                    "DEVICE_OS" to "Android",
                    "DEVICE_OS_VERSION" to Build.VERSION.SDK_INT.toString(),
                    "DEVICE_CARRIER" to tManager.simOperatorName,
                    "DEVICE_BATTERY_LEVEL" to batteryPercent,
                    "DEVICE_BATTERY_STATE" to batteryIsCharging)

            return info
        }

        private fun getMemoryInfo(c: Context): ActivityManager.MemoryInfo {
            val activityManager = c.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            return memoryInfo
        }

        /**
         * Measures the filesystem that holds the data directory.
         */
        private fun getStatFs(c: Context): StatFs {
            return StatFs(Environment.getDataDirectory().absolutePath)
        }

        /**
         * Logs available and total RAM, then available and total space on the data partition.
         * Space is block count times block size: 1000 free blocks of 4096 bytes give 4,096,000
         * bytes, which is logged as "3.91 Mb". Any exception is logged and swallowed.
         */
        fun logDeviceExtraInfo(c: Context) {
            try {
                var memoryInfo = getMemoryInfo(c)
                Logger.i("DEVICE_AVAIL_MEMORY: ${bytesToHuman(memoryInfo.availMem)}")
                Logger.i("DEVICE_TOTAL_MEMORY: ${bytesToHuman(memoryInfo.totalMem)}")

                var statFs = getStatFs(c)
                Logger.i("DEVICE_AVAIL_DISK_SPACE: ${bytesToHuman(statFs.availableBlocksLong * statFs.blockSizeLong)}")
                Logger.i("DEVICE_TOTAL_DISK_SPACE: ${bytesToHuman(statFs.blockCountLong * statFs.blockSizeLong)}")
            } catch (e: Exception) {
                Logger.e(e)
            }
        }

        /**
         * Registering a null receiver for ACTION_BATTERY_CHANGED returns the sticky broadcast
         * without subscribing. The percent is level divided by scale times 100, so level 50 of
         * scale 100 gives "50.0%". The status maps to a readable phrase, and any other status
         * becomes UNKNOWN.
         */
        private fun getBatteryInfo(context: Context): Pair<String, String> {
            val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            var batteryPercent = ((intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)!!.toFloat() / intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1)!!.toFloat()) * 100.0f).toString() + "%"
            val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            val isCharging = when (status) {
                BatteryManager.BATTERY_STATUS_CHARGING -> {
                    "CHARGING"
                }
                BatteryManager.BATTERY_STATUS_FULL -> {
                    "PLUGGED AND BATTERY FULL"
                }
                BatteryManager.BATTERY_STATUS_NOT_CHARGING -> {
                    "PLUGGED BUT NOT CHARGING"
                }
                BatteryManager.BATTERY_STATUS_DISCHARGING -> {
                    "UNPLUGGED AND DISCHARGING"
                }
                else -> {
                    "UNKNOWN"
                }
            }
            return Pair(batteryPercent, isCharging)
        }

        /**
         * Negative sizes are clamped to zero. The unit index is the floor of log base 1024: 1536
         * gives about 1.06, so the index is 1 and the output is "1.5 KB". Sizes beyond TB stay in
         * TB.
         */
        fun formatByteSize(size: Long): String {
            var size = size
            if (size <= 0) size = 0

            // zero and sizes past the last unit would index outside UNITS
            val digitGroups = (Math.log10(size.toDouble()) / Math.log10(1024.0)).toInt().coerceIn(0, UNITS.size - 1)

            return DecimalFormat("#,##0.#").format(size / Math.pow(1024.0, digitGroups.toDouble())) + " " + UNITS[digitGroups]
        }

        /**
         * Indexed by formatByteSize's digitGroups, so its length caps the largest unit.
         */
        private val UNITS = arrayOf("B", "KB", "MB", "GB", "TB")

        /**
         * Keeps up to two decimals and drops trailing zeros, so 2.0 prints as "2".
         */
        private fun floatForm(d: Double): String {
            return DecimalFormat("#.##").format(d)
        }

        /**
         * Steps through fixed powers of 1024 up to Eb and uses lowercase-b labels. Negative sizes
         * fall into the first branch. For example, 1536 gives "1.5 Kb".
         */
        private fun bytesToHuman(size: Long): String {
            val Kb = (1 * 1024).toLong()
            val Mb = Kb * 1024
            val Gb = Mb * 1024
            val Tb = Gb * 1024
            val Pb = Tb * 1024
            val Eb = Pb * 1024

            if (size < Kb) return floatForm(size.toDouble()) + " byte"
            if (size >= Kb && size < Mb) return floatForm(size.toDouble() / Kb) + " Kb"
            if (size >= Mb && size < Gb) return floatForm(size.toDouble() / Mb) + " Mb"
            if (size >= Gb && size < Tb) return floatForm(size.toDouble() / Gb) + " Gb"
            if (size >= Tb && size < Pb) return floatForm(size.toDouble() / Tb) + " Tb"
            if (size >= Pb && size < Eb) return floatForm(size.toDouble() / Pb) + " Pb"
            return if (size >= Eb) floatForm(size.toDouble() / Eb) + " Eb" else "???"
        }
    }
}
