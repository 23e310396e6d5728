/*
 * Reflection helpers for the rest of the library. They make members accessible, and they read or
 * write fields, returning null or doing nothing when access fails. They sort classes into wrapper
 * or common types, and they turn generic field types into classes. match picks the most specific
 * overload from groups of parameter types. getParameterizedType0 walks the superclass and
 * interface chain through the private recursive bound to find which class a generic parent's type
 * parameter is bound to. identify asks AccessibleCacheHelp for an id field.
 */
package shz.core;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * 反射相关的通用方法
 *
 * @see AccessibleCacheHelp
 * @see #accessible(AccessibleObject)
 * @see #getField(Field, Object)
 * @see #setField(Field, Object, Object)
 * @see #isPrimitiveWrap(Class)
 * @see #isCommon(Class)
 * @see #getTypes(Field)
 * @see #typeToClass(Type)
 * @see #match(Class[][], Class[])
 * @see #getParameterizedType0(Class, Class, String)
 * @see #identify(Class)
 */
public final class AccessibleHelp {
    private AccessibleHelp() {
        throw new IllegalStateException();
    }

    /**
     * Holds the eight primitive wrapper classes; primitive classes themselves are not in the set.
     */
    private static final Set<Class<?>> PRIMITIVE_WRAPS = Set.of(
            Byte.class, Short.class, Character.class, Integer.class, Long.class, Float.class, Double.class, Boolean.class);

    /**
     * 尽可能设置为可访问（JDK类的私有成员无法访问时保持原样）
     *
     * @param t 成员
     * @return 该成员
     */
    public static <T extends AccessibleObject> T accessible(final T t) {
        // trySetAccessible returns false instead of throwing when access is denied, and that
        // result is ignored, so a later get or set may still fail; getField and setField absorb
        // that failure.
        t.trySetAccessible();
        return t;
    }

    /**
     * 获取属性值，无法读取时返回null
     *
     * @param field  字段
     * @param target 对象
     */
    public static Object getField(final Field field, final Object target) {
        try {
            return field.get(target);
        } catch (IllegalArgumentException | IllegalAccessException e) {
            // A field that can't be read gives null, the same as a field whose value is null.
            return null;
        }
    }

    /**
     * 设置属性值，无法设置时忽略
     *
     * @param field  字段
     * @param target 对象
     * @param value  值
     */
    public static void setField(final Field field, final Object target, final Object value) {
        try {
            field.set(target, value);
        } catch (IllegalArgumentException | IllegalAccessException ignored) {
        }
    }

    /**
     * 是否为基础类型的包装类型
     *
     * @param cls 指定类
     */
    public static boolean isPrimitiveWrap(final Class<?> cls) {
        return PRIMITIVE_WRAPS.contains(cls);
    }

    /**
     * 是否为不再展开属性的常用类型（基础类型、数组、枚举及JDK中的类）
     *
     * @param cls 指定类
     */
    public static boolean isCommon(final Class<?> cls) {
        // Any class whose name starts with "java." or "javax." counts, so String, LocalDate and
        // List are common, while a user class such as Item is not.
        return cls.isPrimitive() || cls.isArray() || Enum.class.isAssignableFrom(cls)
                || cls.getName().startsWith("java.") || cls.getName().startsWith("javax.");
    }

    /**
     * 获取字段泛型的实际类型参数，非参数化类型时返回空数组
     *
     * @param field 字段
     */
    public static Type[] getTypes(final Field field) {
        final Type type = field.getGenericType();
        // For a field declared List<Item> this gives [Item]; for a raw List it gives an empty
        // array.
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : new Type[0];
    }

    /**
     * 将类型转换为Class（参数化类型取原始类型，通配符与类型变量取第一个上界），无法转换时返回null
     *
     * @param type 类型
     */
    public static Class<?> typeToClass(final Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return typeToClass(((ParameterizedType) type).getRawType());
        // Only the first bound is used, so both "?" and "? super X" resolve to Object; a generic
        // array type such as T[] falls through to null.
        if (type instanceof WildcardType) return typeToClass(((WildcardType) type).getUpperBounds()[0]);
        if (type instanceof TypeVariable) return typeToClass(((TypeVariable<?>) type).getBounds()[0]);
        return null;
    }

    /**
     * 从候选参数类型组中选出对指定参数类型最具体的一组（完全相同者优先）
     *
     * @param candidates 候选参数类型组
     * @param ptypes     指定参数类型
     * @return 选中的下标
     */
    public static int match(final Class<?>[][] candidates, final Class<?>... ptypes) {
        // Moves to candidate i whenever every parameter of the current pick accepts candidate i's
        // type, and stops once the pick equals ptypes exactly. For candidates [Object], [Number],
        // [Integer] and ptypes [Integer], the index moves 0→1→2. With ptypes [Number] it stops at
        // 1.
        int idx = 0;
        for (int i = 1; i < candidates.length && !Arrays.equals(candidates[idx], ptypes); i++)
            if (assignable(candidates[idx], candidates[i])) idx = i;
        return idx;
    }

    private static boolean assignable(final Class<?>[] to, final Class<?>[] from) {
        // Reads from[i] for every index of to, so all candidate groups must have the same length.
        for (int i = 0; i < to.length; i++) if (!to[i].isAssignableFrom(from[i])) return false;
        return true;
    }

    /**
     * 沿指定类的父类及接口，查找 superOrInterface 中名为 typeParamName 的类型参数所绑定的类
     *
     * @param cls              当前类
     * @param superOrInterface 父类或接口
     * @param typeParamName    类型参数名称
     * @return 绑定的类，未绑定到类时返回null
     */
    public static Class<?> getParameterizedType0(final Class<?> cls, final Class<?> superOrInterface, final String typeParamName) {
        for (final TypeVariable<?> variable : superOrInterface.getTypeParameters()) {
            if (!variable.getName().equals(typeParamName)) continue;
            final Type type = bound(cls, superOrInterface, variable);
            // A binding that stays a type variable, meaning it is still generic at cls, gives null
            // just as no binding does.
            return type == null || type instanceof TypeVariable ? null : typeToClass(type);
        }
        return null;
    }

    /**
     * 以 cls 自身的类型变量表示 target 的类型参数 variable 所绑定的类型
     */
    private static Type bound(final Class<?> cls, final Class<?> target, final TypeVariable<?> variable) {
        // getGenericSuperclass gives null for interfaces and Object, and typeToClass(null) is
        // null, so such branches end here.
        if (cls == null) return null;
        if (cls == target) return variable;
        final List<Type> supers = new ArrayList<>();
        supers.add(cls.getGenericSuperclass());
        supers.addAll(Arrays.asList(cls.getGenericInterfaces()));
        for (final Type s : supers) {
            final Class<?> raw = typeToClass(s);
            final Type type = bound(raw, target, variable);
            if (type == null) continue;
            // A concrete result, or a raw supertype that gives no arguments, is passed up
            // unchanged.
            if (!(type instanceof TypeVariable && s instanceof ParameterizedType)) return type;
            // Swaps the supertype's own type variable for the argument that cls supplies. For a
            // class extending ArrayList<String> with target List and the name "E", each level
            // replaces E this way until String is left.
            final TypeVariable<?>[] params = raw.getTypeParameters();
            for (int i = 0; i < params.length; i++)
                if (params[i].equals(type)) return ((ParameterizedType) s).getActualTypeArguments()[i];
            return type;
        }
        return null;
    }

    /**
     * 唯一标识字段名称：第一个名为 id（忽略大小写）的字段
     *
     * @param cls 当前类
     * @return 字段名称，没有时返回null
     */
    public static String identify(final Class<?> cls) {
        final List<Field> fields = AccessibleCacheHelp.fields(cls, f -> f.getName().equalsIgnoreCase("id"), 1);
        return fields.isEmpty() ? null : fields.get(0).getName();
    }
}
