/*
 * Priority queue whose head is the element the comparator ranks lowest; of is the public factory.
 */
package shz.core.queue.p;

import java.util.Comparator;

/**
 * 最小优先队列：队头为比较规则下最小的元素
 *
 * @param <E> 元素类型
 */
public class MinPQueue<E> extends RBBSTPQueue<E> {
    protected MinPQueue(final Comparator<? super E> comparator) {
        super(comparator);
    }

    public static <E> MinPQueue<E> of(final Comparator<? super E> comparator) {
        return new MinPQueue<>(comparator);
    }
}
