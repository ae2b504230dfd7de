package security;

import android.app.Activity;
import android.content.pm.ApplicationInfo;

/**
 * Integrity check of the running app. check() returns true when the app FAILS it: the screen does
 * not derive from the named base class loaded by the app's own class loader, it runs under another
 * package name than the one its code was built for (repackaged), or the app is debuggable.
 */
public final class IntegrityChecker {
    public final String baseClassName;

    public IntegrityChecker(String baseClassName) {
        this.baseClassName = baseClassName;
    }

    public boolean check(Activity activity) {
        boolean baseFound = false;
        for (Class<?> c = activity.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getSimpleName().equals(baseClassName)) {
                baseFound = c.getClassLoader() == IntegrityChecker.class.getClassLoader();
                break;
            }
        }
        if (!baseFound) {
            return true;
        }
        if (!activity.getClass().getName().startsWith(activity.getPackageName() + ".")) {
            return true;
        }
        return (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
