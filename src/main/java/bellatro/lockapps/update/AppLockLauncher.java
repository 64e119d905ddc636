/*
 * Picks and starts the lock screen for a package, based on overlay permission, whether
 * AppLockService is already running, and whether the request came from the accessibility path.
 * With overlay permission, the lock goes to AppLockService when the service runs or the call came
 * from accessibility, and to FingerContextActivity otherwise. Without overlay permission,
 * AppLockActivity is opened. The other static helpers check fingerprint hardware, overlay
 * permission and running services, and open FingerContextActivity in context mode.
 */
package bellatro.lockapps.update;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.provider.Settings;

import java.util.List;

import bellatro.lockapps.AppLockActivity;

// Central launcher for lock screens - decides between service overlay, fingerprint context, or activity
public class AppLockLauncher {

    /**
     * Example: with overlay granted, the service stopped and fromAccessibility false,
     * FingerContextActivity opens. The same inputs with fromAccessibility true start
     * AppLockService with "fromAccess" set to true.
     */
    public static void launchLock(Context context, String packageName, boolean fromAccessibility) {
        if (hasOverlayPermission(context)) {
            boolean serviceRunning = isServiceRunning(context, AppLockService.class);
            if (serviceRunning || fromAccessibility) {
                Intent intent = new Intent(context, AppLockService.class);
                intent.putExtra("packageName", packageName);
                if (fromAccessibility) {
                    intent.putExtra("fromAccess", true);
                }
                context.startService(intent);
            } else {
                Intent intent = new Intent(context, FingerContextActivity.class);
                intent.putExtra("packageName", packageName);
                // FLAG_ACTIVITY_NEW_TASK lets the activity start from a service or other
                // non-activity context, which the platform otherwise rejects.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } else {
            // This branch adds no "packageName" extra, only the accessibility flag when it
            // applies.
            Intent intent = new Intent(context, AppLockActivity.class);
            if (fromAccessibility) {
                intent.putExtra("fromAccess", true);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Returns true only on API 23 and above, when fingerprint hardware is present and at least one
     * print is enrolled. Lower versions, and any exception such as a missing service, give false.
     */
    public static boolean isFingerprintAvailable(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                FingerprintManager fingerprintManager =
                        (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
                return fingerprintManager.isHardwareDetected()
                        && fingerprintManager.hasEnrolledFingerprints();
            }
        } catch (Exception e) {
        }
        return false;
    }

    private static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        boolean running = false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service so that no limit cuts off the match.
        // The comparison uses the fully qualified class name.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo info : services) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                running = true;
                break;
            }
        }
        return running;
    }

    public static boolean hasOverlayPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        // Before API 23 the overlay permission is granted at install, so the method reports it as
        // held.
        return true;
    }

    // Opens the fingerprint context screen in a new task
    public static void startFingerContext(Context context) {
        Intent intent = new Intent(context, FingerContextActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // "forContext" marks this start as different from a lock request, which carries
        // "packageName" instead.
        intent.putExtra("forContext", true);
        context.startActivity(intent);
    }
}
