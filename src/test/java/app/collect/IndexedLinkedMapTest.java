/*
 * Checks that IndexedLinkedMap returns the old value on replace and keeps order, and that an open
 * iterator skips an entry removed after it.
 */
package app.collect;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class IndexedLinkedMapTest {
    @Test
    public void removalDuringIterationKeepsTheIteratorOnTheRemainingEntries() {
        IndexedLinkedMap<String, Integer> map = new IndexedLinkedMap<>();
        map.put("a", 1);
        map.put("b", 2);
        map.put("c", 3);
        assertEquals(Integer.valueOf(2), map.put("b", 9));

        List<String> seen = new ArrayList<>();
        Iterator<Map.Entry<String, Integer>> it = map.iterator();
        seen.add(it.next().getKey());
        // Removed while the iterator sits just after a, so it must then yield c, not the removed
        // b.
        map.remove("b");
        while (it.hasNext()) {
            seen.add(it.next().getKey());
        }
        assertEquals(List.of("a", "c"), seen);
        assertEquals(2, map.size);
        assertEquals(null, map.findNode("b"));
    }
}
