package coroutines.support;

public final class SchedulerDefaults {
    public static final int STATE;

    static {
        STATE = 0;
        // Reads the dispatcher fields so that their classes get initialized.
        if (SchedulerFlags.useCoroutineScheduler) {
            kotlinx.coroutines.scheduling.b_2 scheduler = kotlinx.coroutines.scheduling.b_2.e;
        } else {
            int fallback = FallbackDispatcher.value;
        }
        int shared = SharedDispatcher.value;
        kotlinx.coroutines.scheduling.e_2 dispatcher = kotlinx.coroutines.scheduling.b_2.f;
    }
}
