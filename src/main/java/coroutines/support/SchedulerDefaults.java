/*
 * Forces the default dispatchers to initialize at class load. It chooses DefaultScheduler or
 * CommonPool according to SchedulerFlags, then touches Unconfined and the IO dispatcher.
 */
package coroutines.support;

import kotlinx.coroutines.CommonPool;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Unconfined;
import kotlinx.coroutines.scheduling.DefaultScheduler;

public final class SchedulerDefaults {
    public static final int STATE;

    static {
        STATE = 0;
        // Reads the dispatcher fields so that their classes get initialized.
        if (SchedulerFlags.useCoroutineScheduler) {
            DefaultScheduler scheduler = DefaultScheduler.INSTANCE;
        } else {
            CommonPool fallback = CommonPool.INSTANCE;
        }
        Unconfined shared = Unconfined.INSTANCE;
        CoroutineDispatcher dispatcher = DefaultScheduler.INSTANCE.getIO();
    }
}
