/*
 * Priority queue backed by a comparator-ordered TreeMap. Each key stands for one group of elements
 * that compare as equal, and its list holds that group in arrival order. offer appends and poll
 * takes from the lowest group, while size is tracked separately.
 */
package shz.core.queue.p;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 基于红黑二叉查找树（{@link TreeMap}）的优先队列，队头为比较规则下最前的元素，比较相等的元素全部保留
 *
 * @param <E> 元素类型
 * @see MinPQueue
 */
public abstract class RBBSTPQueue<E> {
    private final TreeMap<E, LinkedList<E>> tree;
    private int size;

    protected RBBSTPQueue(final Comparator<? super E> comparator) {
        this.tree = new TreeMap<>(comparator);
    }

    public int size() {
        return size;
    }

    public void offer(final E e) {
        // An equal element joins the existing list, and the key stays the first element inserted.
        tree.computeIfAbsent(e, k -> new LinkedList<>()).add(e);
        size++;
    }

    /**
     * 查看队头元素，队列为空时返回null
     */
    public E peek() {
        final Map.Entry<E, LinkedList<E>> head = tree.firstEntry();
        return head == null ? null : head.getValue().getFirst();
    }

    /**
     * 取出队头元素，队列为空时返回null
     */
    public E poll() {
        final Map.Entry<E, LinkedList<E>> head = tree.firstEntry();
        if (head == null) return null;
        final E e = head.getValue().removeFirst();
        // Empty groups are removed, so firstEntry always points at a group that still holds an
        // element.
        if (head.getValue().isEmpty()) tree.remove(head.getKey());
        size--;
        return e;
    }

    /**
     * 从队尾到队头列出全部元素（与 {@link #poll()} 的顺序相反）
     */
    public List<E> reverse() {
        final LinkedList<E> result = new LinkedList<>();
        // Groups come in ascending order and addFirst reverses them, so after offering 3, 1 and 3′
        // the result is [3′, 3, 1], the exact reverse of the poll order.
        tree.values().forEach(list -> list.forEach(result::addFirst));
        return result;
    }
}
