/*
 * Checks BeanHelp's conversions between maps, beans and plain values: instantiating through a
 * constructor that fits the arguments, copying a loosely typed map into an object graph with
 * enums, dates, nested beans, collections and arrays, bulk creation that drops failed elements,
 * casting text that yields null on bad input, IEnum lookup, and a DefaultFieldSetter whose hooks
 * are overridden. It also checks merge, which collapses equal list elements and joins their
 * collection fields. Each Order field stands for one conversion asserted in the copy test.
 */
package shz.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import shz.core.enums.IEnum;
import shz.core.structure.set.DefaultFieldSetter;
import shz.core.structure.set.FieldSetter;

class BeanHelpTest {
    /**
     * Matched by name regardless of case: "paid" gives PAID and "new" gives NEW.
     */
    enum Status { NEW, PAID }

    /**
     * Values cross the names: LOW's value is "high" and MID's value "3" equals HIGH's code, so the
     * lookup order decides the result, as the parse assertions below trace.
     */
    enum Level implements IEnum<Integer, String> {
        LOW(1, "high"), MID(2, "3"), HIGH(3, "top");

        private final Integer code;
        private final String value;

        Level(final Integer code, final String value) {
            this.code = code;
            this.value = value;
        }

        public Integer getCode() {
            return code;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Constructors with zero, one and two parameters, and String versus int at one parameter, so
     * of must choose by argument count and type.
     */
    static class Item {
        String name;
        int count;

        Item() {
        }

        Item(final int count) {
            this.count = count;
        }

        Item(final String name) {
            this.name = name;
        }

        Item(final String name, final int count) {
            this.name = name;
            this.count = count;
        }
    }

    static class Order {
        Long id;
        boolean paid;
        Status status;
        Level level;
        LocalDate day;
        LocalDateTime at;
        Item main;
        List<Item> items;
        Set<String> labels;
        Map<String, Object> stock;
        String[] tags;
        Item[] parts;
    }

    /**
     * Label's title reaches Item.name only through the custom keyMapper, and its count is dropped
     * by the custom filter.
     */
    static class Label {
        String title = "cap";
        int count = 9;
    }

    /**
     * Tags start in a mutable list so merge can append the tags of a merged duplicate.
     */
    static class Tagged {
        String name;
        List<String> tags;

        Tagged(final String name, final String tag) {
            this.name = name;
            this.tags = new ArrayList<>(List.of(tag));
        }
    }

    @Test
    void ofInstantiatesThroughAFittingConstructor() {
        assertNotNull(BeanHelp.<Item>of(Item.class));
        // A String picks Item(String), an Integer picks Item(int), and ("y", 3) picks the
        // two-argument constructor.
        assertEquals("x", BeanHelp.<Item>of(Item.class, "x").name);
        assertEquals(5, BeanHelp.<Item>of(Item.class, 5).count);
        assertEquals(3, BeanHelp.<Item>of(Item.class, "y", 3).count);
        // An interface, an abstract class, a primitive and Integer with no arguments all yield
        // null instead of throwing.
        assertNull(BeanHelp.of(List.class));
        assertNull(BeanHelp.of(AbstractList.class));
        assertNull(BeanHelp.of(int.class));
        assertNull(BeanHelp.of(Integer.class));
    }

    @Test
    void copyConvertsAMapIntoNestedFields() {
        final Map<String, Object> src = new HashMap<>();
        // Values arrive as text or other loose types: "7" must become a Long, "1" true, and the
        // int 2 selects Level.MID by code.
        src.put("id", "7");
        src.put("paid", "1");
        src.put("status", "paid");
        src.put("level", 2);
        src.put("day", "2024-05-06");
        // Date-time text with a space separator is expected to parse to a LocalDateTime.
        src.put("at", "2024-05-06 07:08:09");
        // A nested map becomes an Item, and a list of maps becomes a List of Item with the text
        // "2" parsed to an int count.
        src.put("main", Map.of("name", "cap"));
        src.put("items", List.of(Map.of("name", "pen", "count", "2")));
        // The duplicate "a" collapses because the target field is a Set.
        src.put("labels", List.of("a", "b", "a"));
        // A bean copied into a Map field turns into a map of its field names and values, with
        // count kept as the Integer 4.
        src.put("stock", new Item("ink", 4));
        src.put("tags", List.of("x", "y"));
        // An Object array of maps becomes an Item array.
        src.put("parts", new Object[]{Map.of("name", "nib")});
        final Order order = BeanHelp.copy(src, new Order());
        assertEquals(7L, order.id);
        assertEquals(true, order.paid);
        assertEquals(Status.PAID, order.status);
        assertEquals(Level.MID, order.level);
        assertEquals(LocalDate.of(2024, 5, 6), order.day);
        assertEquals(LocalDateTime.of(2024, 5, 6, 7, 8, 9), order.at);
        assertEquals("cap", order.main.name);
        assertEquals("pen", order.items.get(0).name);
        assertEquals(2, order.items.get(0).count);
        assertEquals(Set.of("a", "b"), order.labels);
        assertEquals(Map.of("name", "ink", "count", 4), order.stock);
        assertArrayEquals(new String[]{"x", "y"}, order.tags);
        assertEquals("nib", order.parts[0].name);

        final Order copy = new Order();
        // Bean-to-bean copy returns true and carries the converted values, including the nested
        // list.
        assertEquals(true, BeanHelp.DEFAULT_FIELD_SETTER.set(order, copy));
        assertEquals(order.at, copy.at);
        assertEquals("pen", copy.items.get(0).name);
    }

    @Test
    void createsKeepsWhatCouldBeCreated() {
        // The middle map fails because "x" is not an int; creates skips it and keeps the others in
        // order.
        final List<Item> items = BeanHelp.creates(List.of(Map.of("name", "a"), Map.of("count", "x"), Map.of("name", "b")), Item.class);
        assertEquals(List.of("a", "b"), items.stream().map(i -> i.name).collect(Collectors.toList()));
        assertEquals(5, BeanHelp.<Integer>create("5", Integer.class));
        assertNull(BeanHelp.create(Map.of("count", "x"), Item.class));
    }

    @Test
    void castConvertsTextOrGivesNull() {
        assertEquals(12, BeanHelp.cast("12", Integer.class));
        assertEquals(true, BeanHelp.cast("1", Boolean.class));
        assertEquals(false, BeanHelp.parse("0", boolean.class));
        // Text cast to Character takes its first character.
        assertEquals('a', BeanHelp.cast("abc", Character.class));
        assertEquals(new BigInteger("12345678901234567890"), BeanHelp.cast("12345678901234567890", BigInteger.class));
        assertEquals(new BigDecimal("1.50"), BeanHelp.cast("1.50", BigDecimal.class));
        assertEquals(Status.NEW, BeanHelp.cast("new", Status.class));
        assertEquals(LocalTime.of(7, 8), BeanHelp.cast("07:08", LocalTime.class));
        // A full ISO date-time cast to LocalTime keeps only the time part.
        assertEquals(LocalTime.of(7, 8, 9), BeanHelp.cast("2024-05-06T07:08:09", LocalTime.class));
        // Digits cast to Instant are read as epoch milliseconds.
        assertEquals(Instant.ofEpochMilli(1000), BeanHelp.cast("1000", Instant.class));
        // The +02:00 offset is applied, so 09:08:09 local is 07:08:09 UTC.
        assertEquals(Instant.parse("2024-05-06T07:08:09Z"), BeanHelp.cast("2024-05-06T09:08:09+02:00", Instant.class));
        assertEquals(new Date(1000), BeanHelp.cast(1000L, Date.class));
        // Date-only text cast to ZonedDateTime lands at the start of that day in the system
        // default zone.
        assertEquals(LocalDate.of(2024, 5, 6).atStartOfDay(ZoneId.systemDefault()), BeanHelp.cast("2024-05-06", ZonedDateTime.class));
        assertNull(BeanHelp.cast("x", Integer.class));
        assertNull(BeanHelp.cast("nope", Status.class));
        // Month 13 is invalid, so the result is null rather than an exception.
        assertNull(BeanHelp.cast("2024-13-01", LocalDate.class));
        // cast builds no bean from a map; that is create's job.
        assertNull(BeanHelp.cast(Map.of("name", "a"), Item.class));
    }

    @Test
    void ieNumMatchesByNameThenCodeThenValue() {
        final FieldSetter setter = BeanHelp.DEFAULT_FIELD_SETTER;
        // "high" matches HIGH's name before LOW's value "high", so names are checked first.
        assertEquals(Level.HIGH, setter.parse("high", Level.class));
        // "3" matches HIGH's code before MID's value "3", so codes come before values.
        assertEquals(Level.HIGH, setter.parse("3", Level.class));
        assertEquals(Level.MID, setter.parse(2, Level.class));
        // "top" matches no name or code and is found by HIGH's value.
        assertEquals(Level.HIGH, setter.parse("top", Level.class));
        assertNull(setter.parse("nope", Level.class));
    }

    @Test
    void customSetterFiltersAndMaps() {
        final FieldSetter setter = new DefaultFieldSetter() {
            @Override
            protected boolean filter(final Field field) {
                // Skips count; the assertions show this skip takes effect when copying from a bean
                // but not from a map.
                return !field.getName().equals("count");
            }

            @Override
            protected String keyMapper(final Field field) {
                // The name field is looked up under the key "title" in the source.
                return field.getName().equals("name") ? "title" : field.getName();
            }

            @Override
            protected Object valueMapper(final Field field, final Object value) {
                return value.toString().toUpperCase();
            }
        };
        // Here count is still filled from "3", and name becomes "PEN" through the mapper.
        final Item fromMap = BeanHelp.create(Map.of("title", "pen", "count", "3"), Item.class, setter);
        assertEquals("PEN", fromMap.name);
        assertEquals(3, fromMap.count);
        final Item fromBean = BeanHelp.copy(new Label(), new Item(), setter);
        assertEquals("CAP", fromBean.name);
        // Label's count of 9 is not copied because the filter excludes count.
        assertEquals(0, fromBean.count);
    }

    @Test
    void mergeJoinsEqualElementsAndThenTheirCollections() {
        final List<Tagged> list = new ArrayList<>(List.of(
                new Tagged("A", "1"), new Tagged("B", "2"), new Tagged("A", "3"), new Tagged("B", "4"), new Tagged("A", "1")));
        // Merges in place: five elements become two, with A's tags 1 and 3 joined and the repeated
        // 1 not added twice.
        BeanHelp.merge(list);
        assertEquals(2, list.size());
        assertEquals("A", list.get(0).name);
        assertEquals(List.of("1", "3"), list.get(0).tags);
        assertEquals(List.of("2", "4"), list.get(1).tags);
        // "Aa" and "BB" have the same String hash code, yet the two elements stay separate.
        final List<Tagged> colliding = new ArrayList<>(List.of(new Tagged("Aa", "1"), new Tagged("BB", "2")));
        BeanHelp.merge(colliding);
        assertEquals(2, colliding.size());
        final List<String> words = new ArrayList<>(List.of("Aa", "BB"));
        // Distinct strings with no collection fields are left unchanged.
        BeanHelp.merge(words);
        assertEquals(List.of("Aa", "BB"), words);
    }
}
