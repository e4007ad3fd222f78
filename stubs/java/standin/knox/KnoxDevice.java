/*
 * Plain stand-in for the Samsung Knox device policy, not the vendor SDK: only the calls the app's
 * KnoxManager makes, written from those calls. The policy is kept in memory so tests can read it
 * back. Every policy call throws SecurityException while no licence is active, as a device
 * without a Knox licence does. Only a test's own setLicenseActive(true) marks the licence active;
 * nothing in the app or the other stand-ins calls it.
 */
package standin.knox;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class KnoxDevice {
    private static boolean licenseActive = false;
    private static final Set<String> disabledApps = new LinkedHashSet<>();
    private static final Set<String> uninstallBlockedApps = new LinkedHashSet<>();
    private static final Set<String> protectedProcesses = new LinkedHashSet<>();
    private static final List<String> installedApks = new ArrayList<>();
    private static String proxyPac = null;

    private KnoxDevice() {}

    private static void checkLicense() {
        if (!licenseActive) {
            throw new SecurityException("No active Knox licence");
        }
    }

    private static void put(Set<String> set, String pkg, boolean in) {
        if (in) set.add(pkg); else set.remove(pkg);
    }

    public static synchronized void setApplicationEnabled(String pkg, boolean enabled) {
        checkLicense();
        put(disabledApps, pkg, !enabled);
    }

    public static synchronized void setUninstallBlocked(String pkg, boolean blocked) {
        checkLicense();
        put(uninstallBlockedApps, pkg, blocked);
    }

    public static synchronized void setProcessKillable(String pkg, boolean killable) {
        checkLicense();
        put(protectedProcesses, pkg, !killable);
    }

    public static synchronized void setProxyPac(String url) {
        checkLicense();
        proxyPac = url;
    }

    /**
     * Records the path only; Knox would install the APK and fail on a missing or bad file.
     */
    public static synchronized void installPackage(String apkPath) {
        checkLicense();
        installedApks.add(apkPath);
    }

    public static synchronized Set<String> disabledApps() { return new LinkedHashSet<>(disabledApps); }

    public static synchronized Set<String> uninstallBlockedApps() { return new LinkedHashSet<>(uninstallBlockedApps); }

    public static synchronized Set<String> protectedProcesses() { return new LinkedHashSet<>(protectedProcesses); }

    public static synchronized String proxyPac() { return proxyPac; }

    public static synchronized List<String> installedApks() { return new ArrayList<>(installedApks); }

    /** Test-only. */
    public static synchronized void setLicenseActive(boolean active) { licenseActive = active; }

    /** Test-only: no licence and an empty policy. */
    public static synchronized void reset() {
        licenseActive = false;
        disabledApps.clear();
        uninstallBlockedApps.clear();
        protectedProcesses.clear();
        installedApks.clear();
        proxyPac = null;
    }
}
