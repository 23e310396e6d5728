/*
 * Runs the library on sample data and prints each result. A map of plain values, with status as
 * lower-case text, the date as text and item counts given both as the string "2" and the int 1,
 * goes to BeanHelp.copy with a fresh Order. The text "42" goes to BeanHelp.cast with Integer as
 * the target. Four items in groups "a" and "b" go to ToMap.topN with a key function and a
 * comparator.
 */
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import shz.core.BeanHelp;
import shz.core.ToMap;
import shz.core.model.tag.ixx.ILTag;

/**
 * shz.core 的简短示例：将 Map 复制到 Bean、转换一个值、按组取 topN
 */
public class Example {
    enum Status { NEW, PAID }

    static class Item {
        String name;
        int count;

        @Override
        public String toString() {
            return name + " x" + count;
        }
    }

    static class Order {
        String id;
        Status status;
        LocalDate day;
        List<Item> items;

        @Override
        public String toString() {
            return "Order " + id + " " + status + " " + day + " " + items;
        }
    }

    public static void main(final String[] args) {
        final Map<String, Object> src = Map.of(
                "id", "A-1",
                "status", "paid",
                "day", "2024-05-06",
                "items", List.of(Map.of("name", "pen", "count", "2"), Map.of("name", "ink", "count", 1)));
        System.out.println("copied: " + BeanHelp.copy(src, new Order()));
        System.out.println("cast: " + BeanHelp.cast("42", Integer.class));

        final List<Item> records = List.of(item("a", 1), item("a", 5), item("a", 3), item("b", 2));
        // The key function wraps each item's name in an ILTag with tag 2, and the comparator
        // orders items by count in ascending order.
        System.out.println("top 2: " + ToMap.topN(records, e -> {
            final ILTag<String> group = new ILTag<>();
            group.setData(e.name);
            group.setTag(2);
            return group;
        }, null, (x, y) -> Integer.compare(x.count, y.count)));
    }

    private static Item item(final String name, final int count) {
        final Item item = new Item();
        item.name = name;
        item.count = count;
        return item;
    }
}
