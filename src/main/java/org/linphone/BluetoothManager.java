package org.linphone;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import androidx.core.content.ContextCompat;

/**
 * Bluetooth headset state and the SCO audio route. The headset state comes from the audio
 * devices the platform reports.
 */
public class BluetoothManager {
    private static BluetoothManager instance;

    public static synchronized BluetoothManager getInstance() {
        if (instance == null) instance = new BluetoothManager();
        return instance;
    }

    private AudioManager getAudioManager() {
        Context context = LinphoneManager.getContext();
        return context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    private boolean hasDevice(int type) {
        AudioManager am = getAudioManager();
        if (am == null) return false;
        for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (d.getType() == type) return true;
        }
        return false;
    }

    /** True when a headset that carries call audio (SCO) is connected. */
    public boolean isBluetoothHeadsetAvailable() {
        return hasDevice(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
    }

    /** True when a Bluetooth media (A2DP) device is connected. */
    public boolean isA2dpOn() {
        return hasDevice(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP);
    }

    public boolean isUsingBluetoothAudioRoute() {
        AudioManager am = getAudioManager();
        return am != null && am.isBluetoothScoOn();
    }

    public void routeAudioToBluetooth() {
        AudioManager am = getAudioManager();
        if (am == null || !isBluetoothHeadsetAvailable()) return;
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        am.startBluetoothSco();
        am.setBluetoothScoOn(true);
        am.setSpeakerphoneOn(false);
    }

    public void disableBluetoothSCO() {
        AudioManager am = getAudioManager();
        if (am == null) return;
        am.stopBluetoothSco();
        am.setBluetoothScoOn(false);
    }

    /**
     * The hardware address of the (first paired) headset while the headset profile is connected, or null when none is connected or the
     * Bluetooth permission is missing.
     */
    public String getConnectedBTDeviceMacAddress() {
        Context context = LinphoneManager.getContext();
        if (context == null) return null;
        if (android.os.Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(context,
                Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        android.bluetooth.BluetoothManager bm = (android.bluetooth.BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bm == null) return null;
        try {
            BluetoothAdapter adapter = bm.getAdapter();
            if (adapter != null && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED) {
                for (BluetoothDevice d : adapter.getBondedDevices()) {
                    return d.getAddress();
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
