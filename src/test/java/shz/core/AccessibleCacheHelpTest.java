/*
 * Exercises AccessibleCacheHelp's reflection helpers against small nested fixtures: listing
 * fields, constructors and methods with filters and limits, picking an overload from argument
 * types, invoking by name with failures wrapped in PRException, reading and writing fields chosen
 * by predicate, resolving a generic type argument through superclasses, and finding the id field.
 * Each fixture has just the shape its assertions count on, so adding or renaming a member changes
 * the expected sets, counts and nulls below.
 */
package shz.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import shz.core.constant.NullConstant;

class AccessibleCacheHelpTest {
    /**
     * Base supplies a private field, a protected field and a package-private method, so the
     * listing tests can show that members declared in a superclass are reported for Child.
     */
    static class Base {
        private long id;
        protected String name;

        String hello() {
            return "hello " + name;
        }
    }

    /**
     * The static created plus age, with id and name from Base, give Child exactly four fields; its
     * two constructors let a one-parameter filter match exactly one.
     */
    static class Child extends Base {
        static int created;
        private int age;

        Child() {
        }

        Child(final int age) {
            this.age = age;
        }
    }

    /**
     * Overload ladder Object, CharSequence, String for m, and the same first-position ladder for
     * n, so getMethod is expected to choose the narrowest parameter type the argument types fit.
     */
    static class Overloads {
        String m(final Object o) {
            return "Object";
        }

        String m(final CharSequence s) {
            return "CharSequence";
        }

        String m(final String s) {
            return "String";
        }

        String n(final Object a, final Object b) {
            return "Object, Object";
        }

        String n(final String a, final Object b) {
            return "String, Object";
        }

        String n(final CharSequence a, final Object b) {
            return "CharSequence, Object";
        }

        /**
         * Throws so the test can check that invoke keeps the target's exception as the cause of
         * the PRException.
         */
        void fail() {
            throw new IllegalStateException("failed");
        }
    }

    /**
     * Source binds its own X to Supplier's T and IntSource fixes X to Integer, a two-step chain
     * for getParameterizedType.
     */
    abstract static class Source<X> implements Supplier<X> {
    }

    static class IntSource extends Source<Integer> {
        public Integer get() {
            return 1;
        }
    }

    @Test
    void fieldsIncludeInheritedOnes() {
        // Compared as a set because order is not asserted; in the filtered call only "name" has
        // four letters, and the limit of 1 caps the result.
        assertEquals(Set.of("created", "age", "id", "name"), new HashSet<>(AccessibleCacheHelp.fieldNames(Child.class)));
        assertEquals(List.of("name"), AccessibleCacheHelp.fieldNames(Child.class, n -> n.length() == 4, 1));
        // Only created is static, so the modifier filter leaves one field.
        assertEquals(1, AccessibleCacheHelp.fields(Child.class, f -> Modifier.isStatic(f.getModifiers())).size());
    }

    @Test
    void constructorsAndMethods() {
        assertEquals(1, AccessibleCacheHelp.constructors(Child.class, c -> c.getParameterCount() == 1).size());
        // Constructors are not inherited, so every one listed is expected to be declared by Child
        // itself.
        assertTrue(AccessibleCacheHelp.constructors(Child.class).stream().allMatch(c -> c.getDeclaringClass() == Child.class));
        assertTrue(AccessibleCacheHelp.methods(Child.class).stream().anyMatch(m -> m.getName().equals("hello")));
        // A filter that matches nothing yields an empty list, not null.
        assertEquals(List.of(), AccessibleCacheHelp.methods(Child.class, m -> m.getName().equals("bye"), 1));
    }

    @Test
    void getMethodPicksTheMostSpecificOverload() {
        assertEquals(String.class, AccessibleCacheHelp.getMethod(Overloads.class, "m", String.class).getParameterTypes()[0]);
        // StringBuilder is a CharSequence but not a String, so the CharSequence overload is the
        // closest fit.
        assertEquals(CharSequence.class, AccessibleCacheHelp.getMethod(Overloads.class, "m", StringBuilder.class).getParameterTypes()[0]);
        // Both String,Object and CharSequence,Object accept (String, Integer); the String one wins
        // because it is narrower in the first position.
        final Method two = AccessibleCacheHelp.getMethod(Overloads.class, "n", String.class, Integer.class);
        assertArrayEquals(new Class<?>[]{String.class, Object.class}, two.getParameterTypes());
        final Method many = AccessibleCacheHelp.getMethod(Overloads.class, "n", new Class<?>[]{StringBuilder.class, Integer.class});
        assertArrayEquals(new Class<?>[]{CharSequence.class, Object.class}, many.getParameterTypes());
        // No argument types match no overload of m, and the result is null rather than an
        // exception.
        assertNull(AccessibleCacheHelp.getMethod(Overloads.class, "m"));
    }

    @Test
    void invokeCallsByNameOrThrowsPRException() {
        // No parameter types given, so the zero-argument length() of "text" is called, giving 4.
        assertEquals(4, AccessibleCacheHelp.<String, Integer>invoke("text", "length"));
        assertEquals("String", AccessibleCacheHelp.invoke(new Overloads(), "m", String.class, "x"));
        assertEquals("String, Object", AccessibleCacheHelp.invoke(new Overloads(), "n", new Class<?>[]{String.class, Integer.class}, new Object[]{"a", 1}));
        final PRException missing = assertThrows(PRException.class, () -> AccessibleCacheHelp.invoke(new Overloads(), "missing", Integer.class, 1));
        // The message names the class, the method and the parameter type list that was looked up.
        assertTrue(missing.getMessage().contains(Overloads.class.getName() + ".missing(java.lang.Integer)"));
        final PRException failed = assertThrows(PRException.class, () -> AccessibleCacheHelp.invoke(new Overloads(), "fail"));
        assertInstanceOf(IllegalStateException.class, failed.getCause());
    }

    @Test
    void getAndSetFields() {
        final Child child = new Child(3);
        // Sets only the field the predicate accepts, here the inherited private id.
        AccessibleCacheHelp.setField(child, f -> f.getName().equals("id"), 5L);
        assertEquals(5L, AccessibleCacheHelp.<Long>getField(child, f -> f.getName().equals("id")));
        // The function form supplies a value per field; since age still reads 3 afterwards,
        // returning NullConstant.OBJECT is expected to leave that field as it was.
        AccessibleCacheHelp.setField(child, f -> f.getName().equals("name") ? "n" : NullConstant.OBJECT);
        assertEquals("hello n", child.hello());
        assertEquals(3, AccessibleCacheHelp.<Integer>getField(child, f -> f.getName().equals("age")));
    }

    @Test
    void parameterizedTypeFollowsGenericSuperclasses() {
        assertEquals(Integer.class, AccessibleCacheHelp.getParameterizedType(IntSource.class, Supplier.class, "T"));
        assertEquals(Integer.class, AccessibleCacheHelp.getParameterizedType(IntSource.class, Source.class, "X"));
        // Source alone leaves X unbound, so no concrete type exists for T and the result is null.
        assertNull(AccessibleCacheHelp.getParameterizedType(Source.class, Supplier.class, "T"));
    }

    @Test
    void identifyFindsTheIdField() {
        // The id field is found even when inherited from Base; Overloads has none, giving null.
        assertEquals("id", AccessibleCacheHelp.identify(Child.class));
        assertNull(AccessibleCacheHelp.identify(Overloads.class));
    }
}
