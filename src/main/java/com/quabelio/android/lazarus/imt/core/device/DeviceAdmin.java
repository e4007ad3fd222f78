/*
 * Wraps the platform DevicePolicyManager around this app's MyDeviceAdminReceiver: it checks
 * whether the receiver is an active device admin, prompts the user to enable it, removes it, and
 * turns the camera on or off through it. checkDeviceAdmin relies on isDeviceAdmin and keeps its
 * prompt in one shared static field. The camera toggle needs active admin rights. A separate check
 * scans the system CA store for an issuer naming mitmproxy.
 */
package com.quabelio.android.lazarus.imt.core.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.quabelio.android.lazarus.imt.R;
import com.quabelio.android.lazarus.imt.receivers.MyDeviceAdminReceiver;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class DeviceAdmin {
    private static final String DEBUG_TAG = "DeviceAdmin";
    /**
     * Shared across calls so that each new prompt first dismisses the previous one, keeping at
     * most one on screen.
     */
    private static AlertDialog adminDialog;

    public static boolean isDeviceAdmin(Context context){
        Log.d(DEBUG_TAG + ".isDeviceAdmin", "start");
        DevicePolicyManager mDevicePolicyManager
                = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        // Status is looked up by the receiver's ComponentName, so this is true only when that
        // receiver is active.
        return mDevicePolicyManager.isAdminActive(getComponentName(context));
    }

    public static void checkDeviceAdmin(Context context, String origin){
        Log.d(DEBUG_TAG + ".checkDeviceAdmin", "origin: "+origin+" | isDeviceAdmin: "+isDeviceAdmin(context));
        if(!DeviceAdmin.isDeviceAdmin(context)){
            try {
                // Other contexts get no prompt, because an AlertDialog needs an Activity window.
                if(context instanceof Activity){

                    if(adminDialog != null){
                        adminDialog.dismiss();
                    }
                    Log.d(DEBUG_TAG + ".checkDeviceAdmin", "111111origin: "+origin+" | isDeviceAdmin: "+isDeviceAdmin(context));

                    adminDialog = new AlertDialog.Builder(context)
                            .setMessage(R.string.deviceadmin_required)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // There is no negative button and the dialog is not
                                    // cancelable, so accepting is the only way out; it opens the
                                    // system screen for adding the receiver as admin.
                                    context.startActivity(new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                                            .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(context, MyDeviceAdminReceiver.class)));
                                }})
                            .setCancelable(false)
                            .show();
                }
            }catch (Exception e){
                Log.d(DEBUG_TAG + ".checkDeviceAdmin", "Some exception occurred: " + e.getMessage());
                // Any failure while building or showing the prompt falls back to starting the main
                // activity, passing a text that names this failure point.
                DeviceUtils.INSTANCE.startMainActivity(context,"!DeviceAdmin.isDeviceAdmin(context): catch exception");
            }
        }
    }

    public static boolean hasMitmProxyCertificate(){
        try {
            KeyStore androidCAStore = KeyStore.getInstance("AndroidCAStore");
            if (androidCAStore != null) {
                androidCAStore.load(null, null);
                Enumeration<String> aliases = androidCAStore.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    X509Certificate cert = (X509Certificate) androidCAStore.getCertificate(alias);
                    // This is a substring test on the issuer's distinguished name, so
                    // "CN=mitmproxy, O=mitmproxy" matches.
                    if (cert.getIssuerDN().getName().contains("mitmproxy")) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing store or a non-X509 entry, ends the scan and reports
            // false.
            e.printStackTrace();
        }
        return false;
    }

    public static void removeDeviceAdmin(Context context){
        Log.d(DEBUG_TAG + ".removeDeviceAdmin", "start");
        ComponentName mDeviceAdmin = new ComponentName(context, MyDeviceAdminReceiver.class);

        DevicePolicyManager mDevicePolicyManager
                = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        // After removal, checkDeviceAdmin would prompt again.
        mDevicePolicyManager.removeActiveAdmin(mDeviceAdmin);

    }

    private static ComponentName getComponentName(Context c){
        Log.d(DEBUG_TAG + ".getComponentName", "start");

        return new ComponentName(c, MyDeviceAdminReceiver.class);
    }

    public static void setCameraEnabled(Context context, boolean enabled){
        Log.d(DEBUG_TAG + ".setCameraEnabled", "start: "+enabled);

        // The platform takes a disabled flag, so enabled is inverted; true re-enables the camera.
        try {
            ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                    .setCameraDisabled(getComponentName(context), !enabled);
        }catch (SecurityException e){
            // Thrown when the receiver is not an active admin; it is only logged, so the caller
            // gets no signal.
            Log.d(DEBUG_TAG + ".setCameraEnabled", "SecurityException: "+e);
        }
    }
}
