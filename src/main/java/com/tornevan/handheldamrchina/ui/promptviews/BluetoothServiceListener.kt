/*
 * Passes each device connected to a Bluetooth profile proxy to Logger.i, first its transport type
 * and then its name, then closes the proxy through the default adapter once every device has been
 * listed.
 */
package com.tornevan.handheldamrchina.ui.promptviews

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import com.tornevan.handheldamrchina.Logger

class BluetoothServiceListener : BluetoothProfile.ServiceListener {
    /**
     * Left empty because the proxy is already closed at the end of onServiceConnected.
     */
    override fun onServiceDisconnected(profile: Int) {
    }

    override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
        val bluetoothDevices = proxy.connectedDevices
        for (device in bluetoothDevices) {

            when (device.type) {
                BluetoothDevice.DEVICE_TYPE_CLASSIC -> Logger.i("BLUETOOTH TYPE: Classic - BR/EDR devices")
                BluetoothDevice.DEVICE_TYPE_DUAL -> Logger.i("BLUETOOTH TYPE: Dual Mode - BR/EDR/LE")
                BluetoothDevice.DEVICE_TYPE_LE -> Logger.i("BLUETOOTH TYPE: Low Energy - LE-only")
                else -> Logger.i("BLUETOOTH TYPE: Unknown")
            }

            Logger.i("BLUETOOTH NAME: ${device.name}")
        }
        // Closing the proxy here means it serves one listing; getting the device list again needs
        // a new proxy.
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        bluetoothAdapter.closeProfileProxy(profile, proxy)
    }
}
