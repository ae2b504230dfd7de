/*
 * Checks LockFreeQueue with Task items: twenty adds come back in order from removeFirstOrNull, an
 * empty queue gives null, and after close addLast returns false while the task added before close
 * stays counted.
 */
package concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import kotlinx.coroutines.scheduling.Task;

import org.junit.Test;

public class LockFreeQueueTest {
    /**
     * A Task whose run does nothing, because the test only compares identities.
     */
    private static Task task() {
        return new Task() {
            @Override
            public void run() {
            }
        };
    }

    @Test
    public void keepsFifoOrderAcrossSegmentGrowthAndRefusesAddsAfterClose() {
        LockFreeQueue<Task> queue = new LockFreeQueue<>();
        List<Task> added = new ArrayList<>();
        // The first segment holds 6 of its 8 slots, so 20 tasks move the queue on twice.
        for (int i = 0; i < 20; i++) {
            Task t = task();
            added.add(t);
            queue.addLast(t);
        }
        for (Task t : added) {
            assertSame(t, queue.removeFirstOrNull());
        }
        assertNull(queue.removeFirstOrNull());

        queue.addLast(task());
        queue.close();
        assertFalse(queue.addLast(task()));
        assertEquals(1, queue.size());
    }
}
