/*
 * Min-ordered priority queue whose operations lock on the instance; the public factory of takes
 * the comparator.
 */
package shz.core.queue.p;

import java.util.Comparator;

/**
 * 线程安全的最小优先队列：队头为比较规则下最小的元素
 *
 * @param <E> 元素类型
 */
public class ConcurrentMinPQueue<E> extends ConcurrentRBBSTPQueue<E> {
    protected ConcurrentMinPQueue(final Comparator<? super E> comparator) {
        super(comparator);
    }

    public static <E> ConcurrentMinPQueue<E> of(final Comparator<? super E> comparator) {
        return new ConcurrentMinPQueue<>(comparator);
    }
}
