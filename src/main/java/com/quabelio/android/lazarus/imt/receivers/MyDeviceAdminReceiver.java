package com.quabelio.android.lazarus.imt.receivers;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quabelio.android.lazarus.imt.utils.Datastatic;

/**
 * Records in Datastatic whether this app is device admin; VPNService polls the portal only while
 * it is.
 */
public class MyDeviceAdminReceiver extends DeviceAdminReceiver {
    private static final String DEBUG_TAG = "MyDeviceAdminReceiver";

    @Override
    public void onEnabled(Context context, Intent intent) {
        Log.d(DEBUG_TAG + ".onEnabled", "start");
        // The system calls onEnabled and onDisabled when admin is granted or removed, so the
        // stored flag follows it.
        Datastatic.setAdminEnabled(context, true);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        Log.d(DEBUG_TAG + ".onDisabled", "start");
        Datastatic.setAdminEnabled(context, false);
    }
}
