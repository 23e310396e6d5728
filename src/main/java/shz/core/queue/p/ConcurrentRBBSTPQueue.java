/*
 * Thread-safe variant of RBBSTPQueue: each public operation is synchronized on the queue instance
 * and then delegates to the parent.
 */
package shz.core.queue.p;

import java.util.Comparator;
import java.util.List;

/**
 * {@link RBBSTPQueue} 的线程安全版本，每个方法都可被多个线程同时调用
 *
 * @param <E> 元素类型
 * @see ConcurrentMinPQueue
 */
public abstract class ConcurrentRBBSTPQueue<E> extends RBBSTPQueue<E> {
    protected ConcurrentRBBSTPQueue(final Comparator<? super E> comparator) {
        super(comparator);
    }

    @Override
    public synchronized int size() {
        return super.size();
    }

    /**
     * offer and poll change both the tree and the size count, so holding the lock keeps size equal
     * to the number of stored elements.
     */
    @Override
    public synchronized void offer(final E e) {
        super.offer(e);
    }

    @Override
    public synchronized E peek() {
        return super.peek();
    }

    @Override
    public synchronized E poll() {
        return super.poll();
    }

    @Override
    public synchronized List<E> reverse() {
        return super.reverse();
    }
}
