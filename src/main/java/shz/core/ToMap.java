/*
 * Turns streams, plain objects and pushed element sources into maps. A ToMap instance wraps one
 * HashMap or LinkedHashMap, sized through reduce, which put fills and build hands out. All the
 * static collector overloads end in a single Collector.of whose accumulator and combiner resolve
 * duplicate keys through the private merge. collect and explicitCollect run those collectors, and
 * both return Collections.emptyMap() in place of an empty result. getSimple and getDeep read
 * object fields reflectively into flat maps keyed by field name or dotted path, and groupDeep
 * nests such keys again. topN, topOne and merge feed each element to per-key state (priority
 * queues or ILTag accumulators) and then turn that state into the result through explicitCollect.
 */
package shz.core;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import shz.core.model.tag.ixx.ILTag;
import shz.core.queue.p.ConcurrentMinPQueue;
import shz.core.queue.p.ConcurrentRBBSTPQueue;
import shz.core.queue.p.MinPQueue;
import shz.core.queue.p.RBBSTPQueue;

/**
 * 将Stream收集成Map。
 * <br>Implementation of Stream collector to Map.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public final class ToMap<K, V> {

    /**
     * The single map this instance fills; build returns this same object, so put calls made after
     * build also change the map already handed out.
     */
    private final Map<K, V> map;

    /**
     * The maximum capacity 1 的 30 次幂，大约 10 亿，无法再更大
     */
    private final static int MAX = 1 << 30;

    /**
     * 指定初始容量
     *
     * @param initialCapacity 初始容量
     * @param idx             将初始容量缩小 2^idx 倍
     */
    private ToMap(final int initialCapacity, final int idx, boolean keepOrder) {
        // A zero or negative capacity skips reduce and falls back to the map's default size and
        // load factor.
        if (initialCapacity <= 0) {
            this.map = keepOrder ? new LinkedHashMap<>() : new HashMap<>();
        } else {
            // reduce already adds the 1/0.75 headroom, so the map is built with load factor 1 and
            // holds that many entries before resizing; e.g. 10 gives 14, and HashMap rounds that
            // to a table of 16 with threshold 16.
            this.map = keepOrder ? new LinkedHashMap<>(reduce(initialCapacity, idx), 1) : new HashMap<>(reduce(initialCapacity, idx), 1);
        }
    }

    /**
     * Returns a HashMap capacity for cap entries under load factor 0.75. With idx <= 0 it is
     * ceil(cap / 0.75), so 10 gives 14. Otherwise cap is rounded up to a power of two, halved idx
     * times, then divided by 0.75; e.g. cap 100, idx 1: 128, then 64, then ceil(85.33) = 86.
     */
    static int reduce(int cap, int idx) {
        if (idx <= 0 || cap == 1) {
            // 纯粹地，转换为一定能包含init的容量
            return (int) Math.ceil(cap / 0.75f);
        }
        // Smearing the top bit of cap - 1 into every lower bit and adding one gives the next power
        // of two: 99 becomes 127, then 128. Exact powers map to themselves, since 64 becomes 63,
        // which stays 63, then 64.
        int n = cap - 1;
        n |= n >>> 1;
        n |= n >>> 2;
        n |= n >>> 4;
        n |= n >>> 8;
        n |= n >>> 16;
        // Clamps to 2^30, the largest power of two a positive int can hold.
        n = (n >= MAX) ? MAX : n + 1;
        // Halving stops at 1 however large idx is; e.g. cap 3, idx 5 gives 4, then 2, then 1, and
        // the result is ceil(1 / 0.75) = 2.
        while (idx-- > 0 && n >= 2) {
            n >>>= 1;
        }
        return (int) Math.ceil(n / 0.75f);
    }

    /**
     * Each get overload only fills in defaults (idx 0, keepOrder false) and returns a fresh,
     * unshared instance.
     */
    public static <K, V> ToMap<K, V> get(final int initialCapacity, final int idx, boolean keepOrder) {
        return new ToMap<>(initialCapacity, idx, keepOrder);
    }

    public static <K, V> ToMap<K, V> get(final int initialCapacity, final int idx) {
        return new ToMap<>(initialCapacity, idx, false);
    }

    public static <K, V> ToMap<K, V> get(final int initialCapacity) {
        return new ToMap<>(initialCapacity, 0, false);
    }

    public static <K, V> ToMap<K, V> get() {
        return new ToMap<>(0, 0, false);
    }

    /**
     * The cast is unchecked, so the caller picks T; a T that the map is not assignable to fails
     * with ClassCastException where the result is assigned.
     */
    public <T> T build() {
        return (T) this.map;
    }

    /**
     * Copies every entry of the argument with putAll, so existing keys are overwritten, and
     * returns this for chaining.
     */
    public ToMap<K, V> put(final Map<? extends K, ? extends V> to) {
        this.map.putAll(to);
        return this;
    }

    /**
     * A plain put that returns this, so calls can be chained before build.
     */
    public <KK extends K, VV extends V> ToMap<K, V> put(final KK k, final VV v) {
        this.map.put(k, v);
        return this;
    }

    /**
     * Central collector that every other collector overload reaches. The accumulator sends each
     * element's mapped key and value through merge. The combiner folds the second partial map into
     * the first, so the earlier partial value is passed as the old value to mergeFunction.
     */
    public static <E, K, V, M extends Map<K, V>> Collector<E, ?, M> collector(
            Function<? super E, ? extends K> keyMapper,
            Function<? super E, ? extends V> valueMapper,
            BinaryOperator<V> mergeFunction,
            Supplier<M> mapSupplier
    ) {
        return Collector.of(
                mapSupplier,
                (map, element) -> merge(
                        keyMapper.apply(element),
                        valueMapper.apply(element),
                        map, mergeFunction),
                (m1, m2) -> {
                    for (Map.Entry<K, V> e : m2.entrySet()) {
                        merge(e.getKey(), e.getValue(), m1, mergeFunction);
                    }
                    return m1;
                }
        );
    }

    /**
     * Resolves one key collision inside the target map, which is changed in place.
     */
    private static <K, V, M extends Map<K, V>> void merge(K key, V value, M map, BinaryOperator<V> mergeFunction) {
        V oldValue;
        // A key mapped to null counts as absent, so the new value is stored without calling
        // mergeFunction, and mergeFunction never receives a null old value.
        if ((oldValue = map.get(key)) == null) {
            map.put(key, value);
            return;
        }
        map.put(key, mergeFunction.apply(oldValue, value));
    }

    /**
     * Default policy: the newer value wins unless it is null. For the values "a" then "b" the
     * result is "b"; for "a" then null it stays "a".
     */
    public static <E, K, V, M extends Map<K, V>> Collector<E, ?, M> collector(
            Function<? super E, ? extends K> keyMapper,
            Function<? super E, ? extends V> valueMapper,
            Supplier<M> mapSupplier) {
        return collector(keyMapper, valueMapper, (oldValue, newValue) -> newValue == null ? oldValue : newValue, mapSupplier);
    }

    /**
     * The supplier builds a new presized map through a ToMap instance on every call, so each
     * partial container in a parallel stream gets its own map.
     */
    public static <E, K, V> Collector<E, ?, Map<K, V>> collector(
            Function<? super E, ? extends K> keyMapper,
            Function<? super E, ? extends V> valueMapper,
            final int initialCapacity, final int idx, boolean keepOrder) {
        return collector(keyMapper, valueMapper, () -> ToMap.<K, V>get(initialCapacity, idx, keepOrder).build());
    }

    /**
     * Delegates with keepOrder false, so the map is an unordered HashMap.
     */
    public static <E, K, V> Collector<E, ?, Map<K, V>> collector(
            Function<? super E, ? extends K> keyMapper,
            Function<? super E, ? extends V> valueMapper,
            final int initialCapacity, final int idx) {
        return collector(keyMapper, valueMapper, initialCapacity, idx, false);
    }

    /**
     * Uses idx 0, so initialCapacity is only divided by 0.75 and never shrunk.
     */
    public static <E, K, V> Collector<E, ?, Map<K, V>> collector(
            Function<? super E, ? extends K> keyMapper,
            Function<? super E, ? extends V> valueMapper,
            final int initialCapacity) {
        return collector(keyMapper, valueMapper, initialCapacity, 0, false);
    }

    /**
     * Collects with a presized map. An empty result becomes the immutable Collections.emptyMap(),
     * so callers may only write to non-empty results.
     */
    public static <E, K, V> Map<K, V> explicitCollect(final Stream<E> stream,
                                                      final Function<? super E, ? extends K> keyMapper,
                                                      final Function<? super E, ? extends V> valueMapper,
                                                      final int initialCapacity, final int idx, boolean keepOrder) {
        final Map<K, V> map = stream.collect(ToMap.collector(keyMapper, valueMapper, initialCapacity, idx, keepOrder));
        return map.isEmpty() ? Collections.emptyMap() : map;
    }

    /**
     * Collect to map. 不保持其原有Stream的顺序。
     *
     * @param <E>             the element type
     * @param <K>             the map key type
     * @param <V>             the map value type
     * @param stream          需要收集的Stream
     * @param keyMapper       Map key
     * @param valueMapper     Map value
     * @param initialCapacity 初始容量
     * @return 结果Map
     */
    public static <E, K, V> Map<K, V> explicitCollect(final Stream<E> stream,
                                                      final Function<? super E, ? extends K> keyMapper,
                                                      final Function<? super E, ? extends V> valueMapper,
                                                      final int initialCapacity) {
        // Forwards with idx 0 and keepOrder false.
        return explicitCollect(stream, keyMapper, valueMapper, initialCapacity, 0, false);
    }

    /**
     * The LinkedHashMap keeps the stream's encounter order of first insertion per key; both
     * choices start at default capacity.
     */
    public static <E, K, V> Collector<E, ?, Map<K, V>> collector(
            Function<? super E, ? extends K> keyMapper,
            Function<? super E, ? extends V> valueMapper,
            boolean keepOrder) {
        return collector(keyMapper, valueMapper, keepOrder ? LinkedHashMap::new : HashMap::new);
    }

    /**
     * Unordered HashMap with the default merge policy.
     */
    public static <E, K, V> Collector<E, ?, Map<K, V>> collector(
            Function<? super E, ? extends K> keyMapper,
            Function<? super E, ? extends V> valueMapper) {
        return collector(keyMapper, valueMapper, false);
    }

    /**
     * Collect to map. 可选是否需要分配当前stream+init的空间
     *
     * @param <E>             the element type
     * @param <K>             the map key type
     * @param <V>             the map value type
     * @param stream          需要收集的Stream
     * @param keyMapper       Map key
     * @param valueMapper     Map value
     * @param initialCapacity 在收集结果之外额外预留的容量
     * @param keepOrder       是否保持插入顺序（使用LinkedHashMap）
     * @return 结果Map
     */
    public static <E, K, V> Map<K, V> collect(final Stream<E> stream,
                                              final Function<? super E, ? extends K> keyMapper,
                                              final Function<? super E, ? extends V> valueMapper,
                                              final boolean keepOrder, final int initialCapacity) {
        // A negative extra capacity is treated as zero.
        final int init = Math.max(initialCapacity, 0);
        Map<K, V> map = stream.collect(collector(keyMapper, valueMapper, keepOrder));
        if (map.isEmpty()) {
            // An empty stream gives the immutable empty map only when no room was asked for.
            // Otherwise the caller gets a mutable map presized for init entries.
            return init == 0 ? Collections.emptyMap() : ToMap.<K, V>get(init, 0, keepOrder).build();
        } else if (init == 0) {
            return map;
        }
        // Both capacities are computed from entry counts, not read from the collected map. The
        // copy below happens only when the needed room, shrunk once by reduce, exceeds the room
        // the current size implies.
        int oldCap = ToMap.reduce(map.size(), 0);
        int newCap = ToMap.reduce(init + map.size(), 1);
        // Example: 10 entries with init 5 gives oldCap 14 and newCap reduce(15, 1) = 11, so the
        // collected map is returned as is. With init 30, newCap = reduce(40, 1) = 43, which is
        // more than 14, so the map is copied.
        if (oldCap >= newCap) {
            return map;
        }
        // The copy is sized without halving; 10 entries plus 30 gives ceil(40 / 0.75) = 54, with
        // load factor 1.
        newCap = ToMap.reduce(init + map.size(), 0);
        final Map<K, V> result = keepOrder ? new LinkedHashMap<>(newCap, 1) : new HashMap<>(newCap, 1);
        result.putAll(map);
        return result;
    }

    /**
     * Collect to map.
     *
     * @param stream      需要收集的Stream
     * @param keyMapper   Map key
     * @param valueMapper Map value
     */
    public static <E, K, V> Map<K, V> collect(Stream<E> stream,
                                              Function<? super E, ? extends K> keyMapper,
                                              Function<? super E, ? extends V> valueMapper,
                                              final boolean keepOrder) {
        // No extra capacity, so the collected map comes back as is, or emptyMap() when nothing was
        // collected.
        return collect(stream, keyMapper, valueMapper, keepOrder, 0);
    }

    /**
     * Collect to map.
     *
     * @param stream      需要收集的Stream
     * @param keyMapper   Map key
     * @param valueMapper Map value
     */
    public static <E, K, V> Map<K, V> collect(final Stream<E> stream,
                                              final Function<? super E, ? extends K> keyMapper,
                                              final Function<? super E, ? extends V> valueMapper,
                                              final int initialCapacity) {
        // Unordered variant that reserves initialCapacity extra slots when the collected map is
        // not empty.
        return collect(stream, keyMapper, valueMapper, false, initialCapacity);
    }

    /**
     * Collect to map.
     *
     * @param stream      需要收集的Stream
     * @param keyMapper   Map key
     * @param valueMapper Map value
     */
    public static <E, K, V> Map<K, V> collect(final Stream<E> stream,
                                              final Function<? super E, ? extends K> keyMapper,
                                              final Function<? super E, ? extends V> valueMapper) {
        // Plain unordered collect with the default newer-non-null merge and no extra capacity.
        return collect(stream, keyMapper, valueMapper, false, 0);
    }

    /**
     * 根据给定的分类规则企图构建递归的、单层次的Map的集合。
     *
     * @param <E>         元素类型
     * @param <M>         Map类型
     * @param list        元素数据集
     * @param classifiers 分类函数器，每个函数都称作一个维度。至少给定一个。
     * @return 可递归的、单层次的Map的集合 / Empty Map
     */
    @SafeVarargs
    public static <E, M extends Map<?, ?>> M unique(List<E> list, Function<E, ?>... classifiers) {
        // A null or empty list gives the immutable empty map before classifiers is touched.
        if (list == null || list.isEmpty()) {
            return (M) Collections.emptyMap();
        }
        // Built from the innermost level outward: the last classifier groups elements into their
        // final element, since reducing with identity null and (a, b) -> b keeps the last element
        // in encounter order. With no classifiers, classifiers[-1] throws
        // ArrayIndexOutOfBoundsException.
        Collector<E, ?, ? extends Map<?, ?>> collector = Collectors.groupingBy(classifiers[classifiers.length - 1], Collectors.reducing(null, (a, b) -> b));
        // Each earlier classifier wraps the collector built so far, so classifiers (a, b) yield
        // Map<A, Map<B, E>>. groupingBy rejects a classifier that returns a null key with
        // NullPointerException.
        for (int i = classifiers.length - 2; i >= 0; i--) {
            collector = Collectors.groupingBy(classifiers[i], collector);
        }
        return (M) list.stream().collect(collector);
    }

    /**
     * Same nesting as unique, except that the innermost value is lastMapper applied to the last
     * element of each group instead of the element itself.
     */
    @SafeVarargs
    public static <E, M extends Map<?, ?>> M uniqueMapper(List<E> list, Function<E, ?> lastMapper, Function<E, ?>... classifiers) {
        if (list == null || list.isEmpty()) {
            return (M) Collections.emptyMap();
        }
        // mapping applies lastMapper before the reduction, so the last mapped value wins, even
        // when it is null.
        Collector<E, ?, ? extends Map<?, ?>> collector = Collectors.groupingBy(classifiers[classifiers.length - 1], Collectors.mapping(lastMapper, Collectors.reducing(null, (a, b) -> b)));
        for (int i = classifiers.length - 2; i >= 0; i--) {
            collector = Collectors.groupingBy(classifiers[i], collector);
        }
        return (M) list.stream().collect(collector);
    }

    /**
     * 通过字段名、字段数据访问一个对象。当字段权限不足，将被忽略！
     *
     * @param obj       目标对象
     * @param predicate Field收集测试
     * @return 第一个维度的属性，不建议取出深度属性
     */
    public static Map<String, ?> getSimple(Object obj, Predicate<Field> predicate) {
        // Null gives the immutable empty map. A Map argument is returned as the same instance,
        // with its key types unchecked.
        if (obj == null) {
            return Collections.emptyMap();
        } else if (obj instanceof Map) {
            return (Map<String, Object>) obj;
        }
        Class<?> cls;
        // cls is assigned only when the first two tests fail; the short-circuit is safe because
        // both of those cases return before cls is read.
        if ((obj instanceof Collection)
                || obj instanceof Object[]
                || AccessibleHelp.isCommon(cls = obj.getClass())) {
            return Collections.emptyMap();
        }
        Map<String, Object> map = new HashMap<>();
        // Fields that the predicate rejects are skipped, and a null predicate accepts every field.
        // A null field value is still stored under the field's name.
        AccessibleCacheHelp.fields(cls).forEach(f -> {
            if (predicate != null && !predicate.test(f)) {
                return;
            }
            // A field whose read throws IllegalArgumentException or IllegalAccessException is left
            // out silently, and the others are still collected.
            try {
                map.put(f.getName(), f.get(obj));
            } catch (IllegalArgumentException | IllegalAccessException ignored) {
            }
        });
        return map.isEmpty() ? Collections.emptyMap() : map;
    }

    /**
     * Reads every field that AccessibleCacheHelp.fields returns, with no predicate.
     */
    public static Map<String, ?> getSimple(Object obj) {
        return getSimple(obj, null);
    }

    /**
     * 通过字段名、字段数据访问一个对象
     *
     * @param obj       目标对象
     * @param predicate Field收集测试
     * @param mapField  自定义字段前缀，为空时按对象自身的字段展开
     * @return 深度属性，键为以"."连接的字段路径
     * @see ToMap#groupDeep(Map)
     */
    public static Map<String, ?> getDeep(Object obj, Predicate<Field> predicate, String mapField) {
        // A null object gives the immutable empty map whatever mapField is.
        if (obj == null) {
            return Collections.emptyMap();
        }
        Map<String, Object> map;
        // With no prefix, the object's own fields become the top-level keys. With a prefix, the
        // whole object is expanded under that prefix.
        if (NullHelp.isEmpty(mapField)) {
            if (obj instanceof Map) {
                Map<?, ?> objMap = (Map<?, ?>) obj;
                if (objMap.isEmpty()) {
                    return Collections.emptyMap();
                }
                // The map is returned as is only when every key is null or exactly String
                // (subclasses cannot exist, String being final). The first other key makes the
                // result empty.
                for (Object next : objMap.keySet()) {
                    if (next == null || next.getClass() == String.class) {
                        continue;
                    }
                    return Collections.emptyMap();
                }
                return (Map<String, ?>) objMap;
            }
            Class<?> cls;
            // As in getSimple, cls is set only when the object is neither a Collection nor an
            // Object[].
            if ((obj instanceof Collection)
                    || obj instanceof Object[]
                    || AccessibleHelp.isCommon(cls = obj.getClass())) {
                return Collections.emptyMap();
            }
            map = new HashMap<>();
            // Each accepted field starts a path at depth 0 named after the field, so a field user
            // holding an object with field name produces the key "user.name".
            AccessibleCacheHelp.fields(cls).forEach(f -> {
                if (predicate != null && !predicate.test(f)) {
                    return;
                }
                try {
                    getDeep0(map, f.get(obj), predicate, f.getName(), 0);
                } catch (IllegalArgumentException | IllegalAccessException ignored) {
                }
            });
        } else {
            map = new HashMap<>();
            // The prefix becomes the root path; if obj is itself a leaf, the result is the single
            // entry mapField -> obj.
            getDeep0(map, obj, predicate, mapField, 0);
        }
        return map.isEmpty() ? Collections.emptyMap() : map;
    }

    /**
     * Recursive walk that writes leaves into map under dotted paths. Null values add nothing,
     * unlike getSimple, which stores nulls.
     */
    private static void getDeep0(Map<String, Object> map, Object obj, Predicate<Field> predicate, String mapField, int nested) {
        if (obj == null) {
            return;
        }
        Class<?> cls;
        // Maps, collections, object arrays, types that AccessibleHelp.isCommon accepts, and
        // anything deeper than 1000 levels are stored whole under the current path. The depth
        // bound ends the recursion, for example on objects that refer back to themselves.
        if (nested > 1000 || (obj instanceof Map)
                || (obj instanceof Collection)
                || obj instanceof Object[]
                || AccessibleHelp.isCommon(cls = obj.getClass())) {
            map.put(mapField, obj);
            return;
        }
        // cls is always assigned here, because reaching this line means all four instanceof and
        // isCommon tests ran and failed.
        AccessibleCacheHelp.fields(cls).forEach(f -> {
            if (predicate != null && !predicate.test(f)) {
                return;
            }
            try {
                // Depth grows by one per field hop, and read failures drop only that branch.
                getDeep0(map, f.get(obj), predicate, mapField + "." + f.getName(), nested + 1);
            } catch (IllegalArgumentException | IllegalAccessException ignored) {
            }
        });
    }

    /**
     * 通过字段名、字段数据访问一个对象
     *
     * @param obj       目标对象
     * @param predicate Field收集测试
     * @return 深度属性，键为以"."连接的字段路径
     */
    public static Map<String, ?> getDeep(Object obj, Predicate<Field> predicate) {
        // No prefix, so top-level keys are the object's field names.
        return getDeep(obj, predicate, null);
    }

    /**
     * Deep walk over every field, with no predicate and no prefix.
     */
    public static Map<String, ?> getDeep(Object obj) {
        return getDeep(obj, null, null);
    }

    /**
     * 根据给定的深度参数，重新组合Map
     *
     * @param deepMap 原始深度Map
     * @return 分结构的Map
     */
    public static Map<String, ?> groupDeep(Map<String, ?> deepMap) {
        // NullHelp.isEmpty decides the empty case, which returns the immutable empty map.
        if (NullHelp.isEmpty(deepMap)) {
            return Collections.emptyMap();
        }
        // The top level is a HashMap, so its keys lose order; only nested levels, created in
        // groupDeep0, keep insertion order.
        Map<String, Object> result = new HashMap<>();
        // Keys are processed in deepMap's iteration order, which fixes the insertion order of the
        // nested LinkedHashMaps.
        deepMap.forEach((k, v) -> groupDeep0(result, k, v));
        return result;
    }

    /**
     * Splits on the first dot and recurses on the rest, so "a.b.c" -> v becomes {a={b={c=v}}}, and
     * "a.b.d" lands in the same inner map.
     */
    private static void groupDeep0(Map<String, Object> result, String key, Object value) {
        int idx = key.indexOf(".");
        if (idx == -1) {
            result.put(key, value);
        } else {
            String prefix = key.substring(0, idx);
            // The cast expects the entry stored under prefix to be a nested map created by an
            // earlier call.
            Map<String, Object> data = (Map<String, Object>) result.get(prefix);
            if (data == null) {
                // 子层级保持插入顺序
                data = new LinkedHashMap<>();
                result.put(prefix, data);
            }
            groupDeep0(data, key.substring(idx + 1), value);
        }
    }

    /**
     * 根据传入的维度（group），让同一个维度的数据（collection）根据排序规则留下最前的 topN
     *
     * @param runnable   提供数据支持
     * @param group      分组规则。data为分组键，tag为保留数量
     * @param filter     过滤条件
     * @param comparator 比较规则
     * @param concurrent 是否使用并发Map结构
     * @return 结果集
     */
    public static <E, K> Map<K, List<E>> topN(Consumer<Consumer<E>> runnable, Function<E, ILTag<K>> group, Predicate<E> filter, BiFunction<E, E, Integer> comparator, boolean concurrent) {
        // Elements arrive when the source calls the consumer passed to runnable.accept. Null
        // elements and those the filter rejects are skipped. The group tag gives both the key and
        // the number to keep for that key, and each key owns one priority queue.
        if (concurrent) {
            // computeIfAbsent on the ConcurrentHashMap creates at most one queue per key, even
            // under concurrent pushes.
            Map<K, ConcurrentRBBSTPQueue<E>> queues = new ConcurrentHashMap<>();
            runnable.accept(e -> {
                if (e != null && (filter == null || filter.test(e))) {
                    ILTag<K> ilTag = group.apply(e);
                    K key = ilTag.getData();
                    int count = ilTag.getTag();
                    // The comparator is adapted from BiFunction to the queue's comparison through
                    // a method reference; it is called again per element below.
                    ConcurrentRBBSTPQueue<E> queue = queues.computeIfAbsent(key, k -> ConcurrentMinPQueue.of(comparator::apply));
                    // Locking the queue makes the trim, check and replace sequence atomic for one
                    // key, while different keys proceed in parallel.
                    synchronized (queue) {
                        // Trims the queue when a later element of the same key carries a smaller
                        // count than earlier ones did.
                        while (queue.size() > count) {
                            queue.poll();
                        }
                        // This step relies on peek() returning the lowest-ranked kept element.
                        // Example with count 2 and scores 5, 3, 8: 5 and 3 are offered, then 8
                        // beats 3, which is polled, leaving {5, 8}. An element that ties the head
                        // (comparator returns 0) is dropped, so earlier elements win ties.
                        if (queue.size() == count) {
                            if (comparator.apply(e, queue.peek()) > 0) {
                                queue.poll();
                                queue.offer(e);
                            }
                        } else {
                            queue.offer(e);
                        }
                    }
                }
            });
            // Each key's list comes from its queue's reverse(), and the map is presized to the
            // number of keys. No keys gives the immutable empty map.
            return ToMap.explicitCollect(queues.keySet().stream(), Function.identity(), key -> queues.get(key).reverse(), queues.size());
        } else {
            // Single-threaded twin of the branch above: a plain HashMap and no locking, so the
            // source must push from one thread.
            Map<K, RBBSTPQueue<E>> queues = new HashMap<>();
            runnable.accept(e -> {
                if (e != null && (filter == null || filter.test(e))) {
                    ILTag<K> ilTag = group.apply(e);
                    K key = ilTag.getData();
                    int count = ilTag.getTag();
                    RBBSTPQueue<E> queue = queues.computeIfAbsent(key, k -> MinPQueue.of(comparator::apply));
                    while (queue.size() > count) {
                        queue.poll();
                    }
                    if (queue.size() == count) {
                        if (comparator.apply(e, queue.peek()) > 0) {
                            queue.poll();
                            queue.offer(e);
                        }
                    } else {
                        queue.offer(e);
                    }
                }
            });
            return ToMap.explicitCollect(queues.keySet().stream(), Function.identity(), key -> queues.get(key).reverse(), queues.size());
        }
    }

    /**
     * 根据传入的维度（group），让同一个维度的数据（collection）根据排序规则留下最前的 topN
     *
     * @param runnable   提供数据支持
     * @param group      分组规则。data为分组键，tag为保留数量
     * @param filter     过滤条件
     * @param comparator 比较规则
     * @return 结果集
     */
    public static <E, K> Map<K, List<E>> topN(Consumer<Consumer<E>> runnable, Function<E, ILTag<K>> group, Predicate<E> filter, BiFunction<E, E, Integer> comparator) {
        // Non-concurrent variant.
        return topN(runnable, group, filter, comparator, false);
    }

    /**
     * 根据传入的维度（group），让同一个维度的数据（collection）根据排序规则留下最前的 topN
     *
     * @param supplier   提供数据支持
     * @param group      分组规则。data为分组键，tag为保留数量
     * @param filter     过滤条件
     * @param comparator 比较规则
     * @return 结果集
     */
    public static <E, K> Map<K, List<E>> topN(Supplier<E> supplier, Function<E, ILTag<K>> group, Predicate<E> filter, BiFunction<E, E, Integer> comparator, boolean concurrent) {
        // Runner.runnableNoNull turns the supplier into the push-style source that the main
        // overload consumes; the concurrent flag is passed through.
        return topN(Runner.runnableNoNull(supplier), group, filter, comparator, concurrent);
    }

    /**
     * 根据传入的维度（group），让同一个维度的数据（collection）根据排序规则留下最前的 topN
     *
     * @param supplier   提供数据支持
     * @param group      分组规则。data为分组键，tag为保留数量
     * @param filter     过滤条件
     * @param comparator 比较规则
     * @return 结果集
     */
    public static <E, K> Map<K, List<E>> topN(Supplier<E> supplier, Function<E, ILTag<K>> group, Predicate<E> filter, BiFunction<E, E, Integer> comparator) {
        // Supplier variant with concurrent false.
        return topN(supplier, group, filter, comparator, false);
    }

    /**
     * 根据传入的维度（group），让同一个维度的数据（collection）根据排序规则留下最前的 topN. 默认无并发逻辑
     *
     * @param dataset    提供数据支持
     * @param group      分组规则。data为分组键，tag为保留数量
     * @param filter     过滤条件
     * @param comparator 比较规则
     * @return 结果集
     */
    public static <E, K> Map<K, List<E>> topN(Collection<E> dataset, Function<E, ILTag<K>> group, Predicate<E> filter, BiFunction<E, E, Integer> comparator) {
        // The collection overload always takes the non-concurrent path, whatever collection is
        // passed.
        return topN(Runner.runnable(dataset), group, filter, comparator, false);
    }

    /**
     * 根据传入的维度（group），让同一个维度的数据（collection）根据排序规则保留管理最前的一个数据（top1）
     *
     * @param runnable   提供数据支持
     * @param group      分组规则，返回分组键
     * @param filter     过滤条件
     * @param comparator 比较规则
     * @return 结果集
     */
    public static <E, K> Map<K, E> topOne(Consumer<Consumer<E>> runnable, Function<E, K> group, Predicate<E> filter, BiFunction<E, E, Integer> comparator, boolean concurrent) {
        // The topN scheme with the kept count fixed at 1. Each key ends with the single element
        // ranked highest by the comparator, and the first element seen wins a tie.
        if (concurrent) {
            Map<K, ConcurrentRBBSTPQueue<E>> queues = new ConcurrentHashMap<>();
            runnable.accept(e -> {
                if (e != null && (filter == null || filter.test(e))) {
                    K key = group.apply(e);
                    // Queues are created atomically per key, as in topN.
                    ConcurrentRBBSTPQueue<E> queue = queues.computeIfAbsent(key, k -> ConcurrentMinPQueue.of(comparator::apply));
                    synchronized (queue) {
                        // With a count fixed at 1 this loop can only run if a queue held more than
                        // one element, which the steps below never produce.
                        while (queue.size() > 1) {
                            queue.poll();
                        }
                        // Replaces the held element only when the new one compares strictly
                        // greater.
                        if (queue.size() == 1) {
                            if (comparator.apply(e, queue.peek()) > 0) {
                                queue.poll();
                                queue.offer(e);
                            }
                        } else {
                            queue.offer(e);
                        }
                    }
                }
            });
            // poll() takes the one remaining element out of each queue as that key's value.
            return ToMap.explicitCollect(queues.keySet().stream(), Function.identity(), key -> queues.get(key).poll(), queues.size());
        } else {
            // Single-threaded path without locking, for sources that push from one thread.
            Map<K, RBBSTPQueue<E>> queues = new HashMap<>();
            runnable.accept(e -> {
                if (e != null && (filter == null || filter.test(e))) {
                    K key = group.apply(e);
                    RBBSTPQueue<E> queue = queues.computeIfAbsent(key, k -> MinPQueue.of(comparator::apply));
                    while (queue.size() > 1) {
                        queue.poll();
                    }
                    if (queue.size() == 1) {
                        if (comparator.apply(e, queue.peek()) > 0) {
                            queue.poll();
                            queue.offer(e);
                        }
                    } else {
                        queue.offer(e);
                    }
                }
            });
            return ToMap.explicitCollect(queues.keySet().stream(), Function.identity(), key -> queues.get(key).poll(), queues.size());
        }
    }

    /**
     * 根据传入的维度（group），让同一个维度的数据（collection）根据排序规则保留管理最前的一个数据（top1）
     *
     * @param runnable   提供数据支持
     * @param group      分组规则，返回分组键
     * @param filter     过滤条件
     * @param comparator 比较规则
     * @return 结果集
     */
    public static <E, K> Map<K, E> topOne(Consumer<Consumer<E>> runnable, Function<E, K> group, Predicate<E> filter, BiFunction<E, E, Integer> comparator) {
        // Non-concurrent variant.
        return topOne(runnable, group, filter, comparator, false);
    }

    /**
     * 根据传入的维度（group），让同一个维度的数据（collection）根据排序规则保留管理最前的一个数据（top1）
     *
     * @param supplier   提供数据支持
     * @param group      分组规则，返回分组键
     * @param filter     过滤条件
     * @param comparator 比较规则
     * @return 结果集
     */
    public static <E, K> Map<K, E> topOne(Supplier<E> supplier, Function<E, K> group, Predicate<E> filter, BiFunction<E, E, Integer> comparator, boolean concurrent) {
        // Adapts the supplier through Runner.runnableNoNull and forwards the concurrent flag.
        return topOne(Runner.runnableNoNull(supplier), group, filter, comparator, concurrent);
    }

    /**
     * 根据传入的维度（group），让同一个维度的数据（collection）根据排序规则保留管理最前的一个数据（top1）
     *
     * @param supplier   提供数据支持
     * @param group      分组规则，返回分组键
     * @param filter     过滤条件
     * @param comparator 比较规则
     * @return 结果集
     */
    public static <E, K> Map<K, E> topOne(Supplier<E> supplier, Function<E, K> group, Predicate<E> filter, BiFunction<E, E, Integer> comparator) {
        // Supplier variant with concurrent false.
        return topOne(supplier, group, filter, comparator, false);
    }

    /**
     * 根据传入的维度（group），让同一个维度的数据（collection）根据排序规则保留管理最前的一个数据（top1）
     *
     * @param dataset    提供数据支持
     * @param group      分组规则，返回分组键
     * @param filter     过滤条件
     * @param comparator 比较规则
     * @return 结果集
     */
    public static <E, K> Map<K, E> topOne(Collection<E> dataset, Function<E, K> group, Predicate<E> filter, BiFunction<E, E, Integer> comparator) {
        // Always non-concurrent.
        return topOne(Runner.runnable(dataset), group, filter, comparator, false);
    }

    /**
     * 根据传入的维度（group），合并数据。
     *
     * @param runnable   提供数据支持
     * @param group      分组规则，返回分组键
     * @param filter     过滤条件
     * @param merger     聚合算法
     * @param mapper     最终结果封装算法/当同一分组有多个数据时，此结果才有效
     * @param concurrent 是否使用并发Map结构
     * @return 结果集
     */
    public static <E, K> Map<K, E> merge(Consumer<Consumer<E>> runnable, Function<E, K> group, Predicate<E> filter, BiFunction<E, E, E> merger, Function<ILTag<E>, E> mapper, boolean concurrent) {
        // Folds all elements of one key into an ILTag whose data is the running result and whose
        // tag counts the elements folded. The first element is stored unchanged, and each later
        // one is combined through merger(current, element).
        if (concurrent) {
            Map<K, ILTag<E>> ilTags = new ConcurrentHashMap<>();
            // One lock for the whole call, so merges on different keys also wait for each other.
            final Lock lock = new ReentrantLock();
            runnable.accept(e -> {
                if (e != null && (filter == null || filter.test(e))) {
                    K key = group.apply(e);
                    ILTag<E> res = new ILTag<>();
                    res.setData(e);
                    res.setTag(1);
                    // 首个数据直接作为初始值，不参与合并
                    ILTag<E> ilTag = ilTags.putIfAbsent(key, res);
                    if (ilTag == null) {
                        return;
                    }
                    // 这个加锁，严格来说不属于内存问题，只是保证数据不丢失的一种处理
                    lock.lock();
                    // Updating data and tag under the lock keeps two concurrent merges on one key
                    // from overwriting each other's result or count.
                    try {
                        ilTag.setData(merger.apply(ilTag.getData(), e));
                        ilTag.setTag(ilTag.getTag() + 1);
                    } finally {
                        lock.unlock();
                    }
                }
            });
            // A key seen once keeps its element without calling mapper. Otherwise mapper receives
            // the accumulated data and the count; e.g. summing 2, 4 and 6 gives data 12 and tag 3,
            // which a mapper could divide to get 4.
            return ToMap.explicitCollect(ilTags.keySet().stream(), Function.identity(), key -> {
                ILTag<E> ilTag = ilTags.get(key);
                return ilTag.getTag() == 1 ? ilTag.getData() : mapper.apply(ilTag);
            }, ilTags.size());
        }
        // Single-threaded path: a get followed by put replaces putIfAbsent, and no lock is taken.
        Map<K, ILTag<E>> ilTags = new HashMap<>();
        runnable.accept(e -> {
            if (e != null && (filter == null || filter.test(e))) {
                K key = group.apply(e);
                // A missing entry means this is the key's first element, which seeds the
                // accumulator with count 1.
                ILTag<E> ilTag = ilTags.get(key);
                if (ilTag == null) {
                    // 首个数据直接作为初始值，不参与合并
                    ilTag = new ILTag<>();
                    ilTag.setData(e);
                    ilTag.setTag(1);
                    ilTags.put(key, ilTag);
                } else {
                    // merger sees the current accumulated value first and the new element second,
                    // in source order.
                    ilTag.setData(merger.apply(ilTag.getData(), e));
                    ilTag.setTag(ilTag.getTag() + 1);
                }
            }
        });
        // Same finish as the concurrent branch: single elements pass through unchanged, while
        // groups go through mapper.
        return ToMap.explicitCollect(ilTags.keySet().stream(), Function.identity(), key -> {
            ILTag<E> ilTag = ilTags.get(key);
            return ilTag.getTag() == 1 ? ilTag.getData() : mapper.apply(ilTag);
        }, ilTags.size());
    }

    /**
     * 根据传入的维度（group），合并数据。
     *
     * @param runnable 提供数据支持
     * @param group    分组规则，返回分组键
     * @param filter   过滤条件
     * @param merger   聚合算法
     * @param mapper   最终结果封装算法/当同一分组有多个数据时，此结果才有效
     * @return 结果集
     */
    public static <E, K> Map<K, E> merge(Consumer<Consumer<E>> runnable, Function<E, K> group, Predicate<E> filter, BiFunction<E, E, E> merger, Function<ILTag<E>, E> mapper) {
        // Non-concurrent variant.
        return merge(runnable, group, filter, merger, mapper, false);
    }

    /**
     * 根据传入的维度（group），合并数据。
     *
     * @param supplier   提供数据支持
     * @param group      分组规则，返回分组键
     * @param filter     过滤条件
     * @param merger     聚合算法
     * @param mapper     最终结果封装算法/当同一分组有多个数据时，此结果才有效
     * @param concurrent 是否使用并发Map结构
     * @return 结果集
     */
    public static <E, K> Map<K, E> merge(Supplier<E> supplier, Function<E, K> group, Predicate<E> filter, BiFunction<E, E, E> merger, Function<ILTag<E>, E> mapper, boolean concurrent) {
        // Adapts the supplier through Runner.runnableNoNull and forwards the concurrent flag.
        return merge(Runner.runnableNoNull(supplier), group, filter, merger, mapper, concurrent);
    }

    /**
     * 根据传入的维度（group），合并数据。
     *
     * @param supplier 提供数据支持
     * @param group    分组规则，返回分组键
     * @param filter   过滤条件
     * @param merger   聚合算法
     * @param mapper   最终结果封装算法/当同一分组有多个数据时，此结果才有效
     * @return 结果集
     */
    public static <E, K> Map<K, E> merge(Supplier<E> supplier, Function<E, K> group, Predicate<E> filter, BiFunction<E, E, E> merger, Function<ILTag<E>, E> mapper) {
        // Supplier variant with concurrent false.
        return merge(supplier, group, filter, merger, mapper, false);
    }

    /**
     * 根据传入的维度（group），合并数据。
     *
     * @param dataset 提供数据支持
     * @param group   分组规则，返回分组键
     * @param filter  过滤条件
     * @param merger  聚合算法
     * @param mapper  最终结果封装算法/当同一分组有多个数据时，此结果才有效
     * @return 结果集
     */
    public static <E, K> Map<K, E> merge(Collection<E> dataset, Function<E, K> group, Predicate<E> filter, BiFunction<E, E, E> merger, Function<ILTag<E>, E> mapper) {
        // Always non-concurrent, over the collection given.
        return merge(Runner.runnable(dataset), group, filter, merger, mapper, false);
    }

}
