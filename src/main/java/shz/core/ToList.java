package shz.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 将Stream收集成List
 *
 * @see #explicitCollect(Stream, int)
 * @see #collectArray(Stream)
 */
public final class ToList {
    private ToList() {
        throw new IllegalStateException();
    }

    /**
     * 收集到指定初始容量的 {@link ArrayList}，结果为空时返回 {@link Collections#emptyList()}
     *
     * @param stream          需要收集的Stream
     * @param initialCapacity 初始容量
     */
    public static <E> List<E> explicitCollect(final Stream<? extends E> stream, final int initialCapacity) {
        final List<E> list = stream.collect(Collectors.toCollection(() -> new ArrayList<>(Math.max(initialCapacity, 0))));
        return list.isEmpty() ? Collections.emptyList() : list;
    }

    /**
     * 收集到 {@link ArrayList}
     *
     * @param stream 需要收集的Stream
     */
    public static <E> List<E> collectArray(final Stream<? extends E> stream) {
        return stream.collect(Collectors.toCollection(ArrayList::new));
    }
}
