package shz.core;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * 将数据来源转换为 {@code Consumer<Consumer<E>>}，供 {@link ToMap#topN}、{@link ToMap#topOne}、{@link ToMap#merge} 使用
 */
public final class Runner {
    private Runner() {
        throw new IllegalStateException();
    }

    /**
     * 依次交出集合的每个元素
     *
     * @param dataset 数据集合
     */
    public static <E> Consumer<Consumer<E>> runnable(final Collection<E> dataset) {
        return dataset::forEach;
    }

    /**
     * 依次交出提供者给出的值，直到其给出null
     *
     * @param supplier 数据提供者
     */
    public static <E> Consumer<Consumer<E>> runnableNoNull(final Supplier<E> supplier) {
        return consumer -> {
            E e;
            while ((e = supplier.get()) != null) consumer.accept(e);
        };
    }
}
