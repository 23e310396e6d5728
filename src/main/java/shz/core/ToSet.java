package shz.core;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 按 {@link ToMap} 的容量规则构建Set
 *
 * @param <E> 元素类型
 */
public final class ToSet<E> {
    private final Set<E> set;

    /**
     * 指定初始容量
     *
     * @param initialCapacity 初始容量
     * @param idx             将初始容量缩小 2^idx 倍
     * @param keepOrder       是否保持插入顺序（使用LinkedHashSet）
     */
    private ToSet(final int initialCapacity, final int idx, final boolean keepOrder) {
        if (initialCapacity <= 0) this.set = keepOrder ? new LinkedHashSet<>() : new HashSet<>();
        else {
            final int cap = ToMap.reduce(initialCapacity, idx);
            this.set = keepOrder ? new LinkedHashSet<>(cap, 1) : new HashSet<>(cap, 1);
        }
    }

    public static <E> ToSet<E> get(final int initialCapacity, final int idx, final boolean keepOrder) {
        return new ToSet<>(initialCapacity, idx, keepOrder);
    }

    public Set<E> build() {
        return this.set;
    }
}
