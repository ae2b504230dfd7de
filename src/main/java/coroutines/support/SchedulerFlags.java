/*
 * Decides once, at class initialization, whether the coroutine scheduler is used, based on the
 * kotlinx.coroutines.scheduler system property.
 */
package coroutines.support;

import concurrent.CoroutineConstants;

public final class SchedulerFlags {

    public static final boolean useCoroutineScheduler;

    static {
        String property;
        // Reading the constant makes sure its class is initialized first.
        int mode = CoroutineConstants.availableProcessors;
        try {
            property = System.getProperty("kotlinx.coroutines.scheduler");
        } catch (SecurityException e) {
            // A denied property read counts as unset, which selects the scheduler.
            property = null;
        }
        boolean useNewScheduler = true;
        if (property != null) {
            // The hash tests work like a switch on strings: unset, empty or on gives true, off
            // gives false, and any other value throws IllegalStateException, which fails class
            // initialization.
            int hash = property.hashCode();
            if (hash == 0 && property.equals("")) {
                useNewScheduler = true;
            } else if (hash == 3551 && property.equals("on")) {
                useNewScheduler = true;
            } else if (hash == 109935 && property.equals("off")) {
                useNewScheduler = false;
            } else {
                throw new IllegalStateException(("System property 'kotlinx.coroutines.scheduler' has unrecognized value '" + property + '\'').toString());
            }
        }
        useCoroutineScheduler = useNewScheduler;
    }
}
