/*
 * Adds a HashMap from key to node on top of the inherited linked list, so key lookups are hash
 * lookups instead of a walk. put appends at the tail and records the node, while remove unlinks
 * through the parent and then drops the index entry.
 */
package app.collect;

import java.util.HashMap;

public final class IndexedLinkedMap<K, V> extends app.collect.IterableLinkedList<K, V> {
    public final HashMap<K, IterableLinkedList.Node<K, V>> index = new HashMap<>();

    @Override // app.collect.IterableLinkedList
    public final IterableLinkedList.Node<K, V> findNode(K key) {
        return this.index.get(key);
    }

    @Override // app.collect.IterableLinkedList
    public final V remove(K key) {
        // super.remove finds the node through the overridden findNode, so the index entry must
        // still be present here; it is dropped only afterwards.
        V removed = super.remove(key);
        this.index.remove(key);
        return removed;
    }

    public final V put(K key, V value) {
        IterableLinkedList.Node<K, V> existing = findNode(key);
        // An existing key keeps its old value, and the new value is ignored.
        if (existing != null) {
            return existing.getValue();
        }
        HashMap<K, IterableLinkedList.Node<K, V>> hashMap = this.index;
        IterableLinkedList.Node<K, V> node = new IterableLinkedList.Node<>(key, value);
        this.size++;
        if (this.tail == null) {
            this.head = node;
            this.tail = node;
        } else {
            IterableLinkedList.Node<K, V> last = this.tail;
            last.next = node;
            node.prev = last;
            this.tail = node;
        }
        hashMap.put(key, node);
        return null;
    }
}
