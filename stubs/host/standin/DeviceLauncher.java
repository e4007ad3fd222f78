// Stand-in for the device: runs the app under Robolectric with the portal and OpenVPN stand-ins, plays a user who
// accepts the device-admin screen and types the given sign-in, then prints the screen and the log and saves a PNG.
// Start: mvn -B test -Dtest=DeviceLauncher [-Dlauncher.signin=portal,user,password | portal,,,code]
//        [-Dlauncher.port=8765] [-Dlauncher.seconds=15] [-Dlauncher.logtags=regex] [-Dlauncher.png=target/screen.png]
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.koushikdutta.ion.Ion;
import com.quabelio.android.lazarus.imt.R;
import com.quabelio.android.lazarus.imt.receivers.MyDeviceAdminReceiver;
import com.quabelio.android.lazarus.imt.ui.MainActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import standin.openvpn.OpenVpnApp;
import standin.portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceLauncher {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private ActivityController<MainActivity> main;
    private int startId;

    @Test
    public void run() throws Exception {
        PortalServer portal = new PortalServer(Paths.get("stubs/host/portal-sample.json"));
        System.out.println("portal on port " + portal.start(Integer.getInteger("launcher.port", 8765)));
        try {
            OpenVpnApp.install(app);
            main = Robolectric.buildActivity(MainActivity.class).setup();
            String signin = System.getProperty("launcher.signin");
            if (signin != null) {
                String[] in = Arrays.copyOf(signin.split(",", -1), 4);
                int[] ids = {R.id.portal, R.id.user, R.id.password, R.id.code};
                for (int i = 0; i < 4; i++) ((EditText) main.get().findViewById(ids[i])).setText(in[i] == null ? "" : in[i]);
                main.get().findViewById(R.id.sign_in).performClick();
            }
            long end = System.currentTimeMillis() + 1000L * Integer.getInteger("launcher.seconds", 15);
            while (System.currentTimeMillis() < end) {
                Ion.getDefault(app).getServer().post(() -> { }); // wakes Ion's selector if it missed a wake-up
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
                step();
            }
            report();
        } finally {
            portal.stop();
        }
    }

    /** Does what the user and the system would do next: answers the admin prompt, starts activities and services. */
    private void step() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Any showing AlertDialog has its positive button pressed at once, whatever it asks. On a
        // device, the dialog would wait for the user.
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            // The add-admin request is granted without the system's confirmation screen. The admin
            // is marked active, and MyDeviceAdminReceiver is handed the enabled broadcast directly
            // rather than having the system deliver it.
            if (DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(next.getAction())) {
                ComponentName admin = new ComponentName(app, MyDeviceAdminReceiver.class);
                shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
                new MyDeviceAdminReceiver().onReceive(app,
                        new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
            } else if (next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                // A clear-top start replaces the activity.
                main.pause().stop().destroy();
                main = Robolectric.buildActivity(MainActivity.class, next).setup();
            }
        }
        // A service that stopped itself is destroyed; a later start creates a new instance, as on a device.
        services.values().removeIf(sc -> {
            if (!shadowOf(sc.get()).isStoppedBySelf()) return false;
            sc.destroy();
            return true;
        });
        // The list also holds bindService intents; only the app's own services are run here.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            ComponentName cn = next.getComponent();
            if (cn == null || !cn.getPackageName().equals(app.getPackageName())) continue;
            ServiceController<? extends Service> sc = services.get(cn.getClassName());
            if (sc == null) {
                services.put(cn.getClassName(), sc = Robolectric.buildService(
                        Class.forName(cn.getClassName()).asSubclass(Service.class), next).create());
            }
            sc.get().onStartCommand(next, 0, ++startId);
        }
    }

    private void report() throws Exception {
        System.out.println("=== screen ===");
        View decor = main.get().getWindow().getDecorView();
        printTexts(decor);
        System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("=== log ===");
        String tags = System.getProperty("launcher.logtags", ".*");
        for (ShadowLog.LogItem l : ShadowLog.getLogs()) {
            if (l.tag != null && l.tag.matches(tags)) System.out.println("??VDIWEA".charAt(l.type & 7) + "/" + l.tag + ": " + l.msg);
        }
        File png = new File(System.getProperty("launcher.png", "target/screen.png"));
        png.getAbsoluteFile().getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to " + png.getAbsolutePath());
    }

    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).length() > 0) {
            TextView t = (TextView) v;
            System.out.println(t.getTransformationMethod() instanceof PasswordTransformationMethod ? "*".repeat(t.length()) : t.getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
