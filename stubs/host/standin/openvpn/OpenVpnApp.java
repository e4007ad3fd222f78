// Stand-in for the two OpenVPN apps VPNService binds (com.lazarus.openvpn and de.blinkt.openvpn): one in-memory
// Binder per AIDL package. startVPN keeps the config and reports CONNECTED, disconnect reports NOPROCESS,
// prepare answers null (this app is already approved). No tunnel is made.
package standin.openvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

public final class OpenVpnApp {
    public static final String LAZARUS = "com.lazarus.openvpn", ANDROID = "de.blinkt.openvpn";
    /** The config given to the last startVPN, and the package that got it. */
    public static volatile String lastConfig, lastPackage;

    /** Makes VPNService's bind intents reach the two binders, as on a device with both apps installed. */
    public static void install(Application app) {
        lastConfig = null;
        lastPackage = null;
        register(app, LAZARUS, com.lazarus.openvpn.api.IOpenVPNAPIService.class, new Lazarus());
        register(app, ANDROID, de.blinkt.openvpn.api.IOpenVPNAPIService.class, new Android());
        // Android calls onServiceDisconnected only when the other app goes away, not on unbindService.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    private static void register(Application app, String pkg, Class<?> api, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(api.getName()).setPackage(pkg),
                new ComponentName(pkg, pkg + ".api.ExternalOpenVPNService"), binder);
    }

    private static void started(String pkg, String config) {
        lastConfig = config;
        lastPackage = pkg;
    }

    static final class Lazarus extends com.lazarus.openvpn.api.IOpenVPNAPIService.Stub {
        private com.lazarus.openvpn.api.IOpenVPNStatusCallback callback;

        @Override public void startVPN(String config) throws RemoteException {
            started(LAZARUS, config);
            if (callback != null) callback.newStatus(null, "CONNECTED", "SUCCESS", "LEVEL_CONNECTED");
        }

        @Override public Intent prepare(String packageName) { return null; }

        @Override public void disconnect() throws RemoteException {
            if (callback != null) callback.newStatus(null, "NOPROCESS", "", "LEVEL_NOTCONNECTED");
        }

        @Override public void registerStatusCallback(com.lazarus.openvpn.api.IOpenVPNStatusCallback cb) { callback = cb; }
    }

    static final class Android extends de.blinkt.openvpn.api.IOpenVPNAPIService.Stub {
        private de.blinkt.openvpn.api.IOpenVPNStatusCallback callback;

        @Override public void startVPN(String config) throws RemoteException {
            started(ANDROID, config);
            if (callback != null) callback.newStatus(null, "CONNECTED", "SUCCESS", "LEVEL_CONNECTED");
        }

        @Override public Intent prepare(String packageName) { return null; }

        @Override public void disconnect() throws RemoteException {
            if (callback != null) callback.newStatus(null, "NOPROCESS", "", "LEVEL_NOTCONNECTED");
        }

        /**
         * Keeps only the latest callback, so a second registration replaces the first; the
         * de.blinkt.openvpn app keeps a list of callbacks and reports to each.
         */
        @Override public void registerStatusCallback(de.blinkt.openvpn.api.IOpenVPNStatusCallback cb) { callback = cb; }
    }
}
