/*
 * Exercises ToMap: the fluent builder, stream collectors that choose capacity and ordering,
 * grouping into per-key unique maps, flattening an object into dotted keys and regrouping them,
 * and per-group top-N, top-one and merge, the last three fed either by a collection or by a
 * supplier drained until it returns null. It also checks how MinPQueue orders ties on peek,
 * reverse and poll. The shared SCORES data drives most expected values.
 */
package shz.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import shz.core.model.tag.ixx.ILTag;
import shz.core.queue.p.MinPQueue;

class ToMapTest {
    record Score(String key, int n) {
    }

    static class Inner {
        String city = "c";
        UUID code = new UUID(1, 2);
    }

    static class Outer {
        String name = "n";
        Inner inner = new Inner();
        List<String> tags = List.of("t");
    }

    /**
     * Group a holds 1, 5, 3, 5 with a repeated 5, and group b holds 2; the expected tops and
     * averages below trace from these.
     */
    private static final List<Score> SCORES = List.of(new Score("a", 1), new Score("a", 5), new Score("a", 3), new Score("a", 5), new Score("b", 2));
    /**
     * Orders by n ascending, so the top selections keep the largest n.
     */
    private static final BiFunction<Score, Score, Integer> BY_N = (x, y) -> Integer.compare(x.n, y.n);

    /**
     * The tag's data is the group key and its tag is how many elements to keep for that group.
     */
    private static Function<Score, ILTag<String>> keep(final int count) {
        return s -> {
            final ILTag<String> tag = new ILTag<>();
            tag.setData(s.key);
            tag.setTag(count);
            return tag;
        };
    }

    /**
     * Reduces each group's scores to their n values so results compare as plain lists.
     */
    private static <K> Map<K, List<Integer>> numbers(final Map<K, List<Score>> top) {
        return top.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().stream().map(Score::n).collect(Collectors.toList())));
    }

    @Test
    void builderPutsAndKeepsOrder() {
        final Map<String, Integer> map = ToMap.<String, Integer>get(4).put("a", 1).put(Map.of("b", 2)).build();
        assertEquals(Map.of("a", 1, "b", 2), map);
        // keepOrder true is expected to yield a LinkedHashMap.
        assertInstanceOf(LinkedHashMap.class, ToMap.get(4, 1, true).build());
    }

    @Test
    void collectLetsALaterNonNullValueWin() {
        // For key "a" the values "1", "3" and null arrive in that order; the later "3" replaces
        // "1" and the final null does not overwrite it.
        final Map<String, String> map = Stream.of("a1", "b2", "a3", "a")
                .collect(ToMap.collector(s -> s.substring(0, 1), s -> s.length() > 1 ? s.substring(1) : null));
        assertEquals(Map.of("a", "3", "b", "2"), map);
        // Insertion order c, a, b survives because keepOrder is true.
        final Map<String, Integer> ordered = ToMap.collect(Stream.of("c", "a", "b"), Function.identity(), String::length, true, 8);
        assertEquals(List.of("c", "a", "b"), new ArrayList<>(ordered.keySet()));
        final Map<String, Integer> room = ToMap.collect(Stream.<String>empty(), Function.identity(), String::length, false, 2);
        // An empty collect still returns a map that accepts put.
        room.put("x", 1);
        assertEquals(Map.of(), ToMap.explicitCollect(Stream.<String>empty(), Function.identity(), String::length, 4));
    }

    @Test
    void uniqueGroupsByEachClassifierAndKeepsTheLast() {
        // Grouped by key, then by n; the repeated 5 collapses, leaving three inner keys for a.
        final Map<String, Map<Integer, Score>> unique = ToMap.unique(SCORES, Score::key, Score::n);
        assertEquals(List.of(1, 3, 5), new ArrayList<>(unique.get("a").keySet()));
        // For a, "low" gets 1 and "high" sees 5, 3, then 5; the last one wins, so high maps to 5.
        final Map<String, Map<String, Integer>> mapped = ToMap.uniqueMapper(SCORES, Score::n, s -> s.key, s -> s.n > 2 ? "high" : "low");
        assertEquals(Map.of("a", Map.of("low", 1, "high", 5), "b", Map.of("low", 2)), mapped);
    }

    @Test
    void objectToMapsAndBack() {
        final Map<String, ?> simple = ToMap.getSimple(new Outer());
        // getSimple leaves a nested bean as its object value.
        assertInstanceOf(Inner.class, simple.get("inner"));
        final Map<String, ?> deep = ToMap.getDeep(new Outer());
        // getDeep flattens nested fields into dotted keys but keeps the UUID and the List as leaf
        // values.
        assertEquals(Map.of("name", "n", "inner.city", "c", "inner.code", new UUID(1, 2), "tags", List.of("t")), deep);
        // A prefix "o" prepends "o." to every flattened key.
        assertEquals(deep.keySet().stream().map(k -> "o." + k).collect(Collectors.toSet()), ToMap.getDeep(new Outer(), null, "o").keySet());
        assertEquals(Map.of("city", "c", "code", new UUID(1, 2)), ToMap.groupDeep(deep).get("inner"));
    }

    @Test
    void topNAndTopOneKeepTheLargestPerGroup() {
        // Keeping 2 for a takes both 5s and drops 3 and 1; b keeps its only score.
        assertEquals(Map.of("a", List.of(5, 5), "b", List.of(2)), numbers(ToMap.topN(SCORES, keep(2), null, BY_N)));
        final Iterator<Score> it = SCORES.iterator();
        // Supplier variant drained until null; keeping 3 for a gives 5, 5, 3.
        assertEquals(Map.of("a", List.of(5, 5, 3), "b", List.of(2)), numbers(ToMap.topN(() -> it.hasNext() ? it.next() : null, keep(3), null, BY_N, true)));
        // The filter drops both 5s, so a's top is 3 over 1.
        final Map<String, Score> one = ToMap.topOne(SCORES, Score::key, s -> s.n < 5, BY_N);
        assertEquals(Map.of("a", new Score("a", 3), "b", new Score("b", 2)), one);
        final Iterator<Score> again = SCORES.iterator();
        assertEquals(new Score("a", 5), ToMap.topOne(() -> again.hasNext() ? again.next() : null, Score::key, null, BY_N, true).get("a"));
    }

    @Test
    void queueKeepsEqualElementsAndReversesPollOrder() {
        // Ordered by the first int; the second is the insertion index used to trace ties.
        final MinPQueue<int[]> queue = MinPQueue.of(Comparator.comparingInt(a -> a[0]));
        for (final int[] e : new int[][]{{2, 0}, {1, 1}, {2, 2}, {1, 3}}) queue.offer(e);
        assertEquals(4, queue.size());
        // Two elements tie at 1, and the first inserted, index 1, is at the head.
        assertEquals(1, queue.peek()[1]);
        // reverse gives 2, 0, 3, 1, exactly the poll order 1, 3, 0, 2 backwards, so equal elements
        // leave in insertion order.
        assertEquals(List.of(2, 0, 3, 1), queue.reverse().stream().map(a -> a[1]).collect(Collectors.toList()));
        final List<Integer> polled = new ArrayList<>();
        while (queue.size() > 0) polled.add(queue.poll()[1]);
        assertEquals(List.of(1, 3, 0, 2), polled);
        // An empty queue returns null from poll and peek instead of throwing.
        assertNull(queue.poll());
        assertNull(queue.peek());
    }

    @Test
    void mergeCountsEachGroup() {
        // The tag is expected to be the group's count: a sums to 14 over 4 elements, and integer
        // division gives 3; b gives 2 / 1 = 2.
        final Function<ILTag<Score>, Score> average = t -> new Score(t.getData().key, t.getData().n / t.getTag());
        final BiFunction<Score, Score, Score> sum = (x, y) -> new Score(x.key, x.n + y.n);
        final Map<String, Score> merged = ToMap.merge(SCORES, Score::key, null, sum, average);
        assertEquals(Map.of("a", new Score("a", 3), "b", new Score("b", 2)), merged);
        final Iterator<Score> it = SCORES.iterator();
        // The supplier path, drained until null, must give the same result as the collection path.
        assertEquals(merged, ToMap.merge(() -> it.hasNext() ? it.next() : null, Score::key, null, sum, average, true));
    }
}
