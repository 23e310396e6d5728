package shz.core;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import shz.core.constant.NullConstant;
import shz.core.structure.set.DefaultFieldSetter;
import shz.core.structure.set.FieldSetter;

/**
 * 提供针对 Bean 的通用方法
 *
 * @see FieldSetter
 * @see #DEFAULT_FIELD_SETTER
 * @see #of(Class)
 * @see #of(Class, Object)
 * @see #of(Class, Object...)
 * @see #copy(Object, Object, FieldSetter)
 * @see #copy(Object, Object)
 * @see #create(Object, Class)
 * @see #create(Object, Class, FieldSetter)
 * @see #creates(Collection, Class)
 * @see #creates(Collection, Class, FieldSetter)
 * @see #cast(Object, Class)
 * @see #cast(Object, Class, FieldSetter)
 * @see #parse(Object, Class, FieldSetter)
 * @see #parse(Object, Class)
 * @see #merge(Collection)
 */
public final class BeanHelp {
    /**
     * 基础的 {@code FieldSetter}
     */
    public static final FieldSetter DEFAULT_FIELD_SETTER = new DefaultFieldSetter();

    private BeanHelp() {
        throw new IllegalStateException();
    }

    /**
     * 构造指定类的实例
     *
     * @param cls 指定class
     * @param <T> class类型
     * @return 类对象
     */
    @SuppressWarnings("unchecked")
    public static <T> T of(final Class<? extends T> cls) {
        if (nonSupport(cls)) return null;
        final List<Constructor<?>> constructors = AccessibleCacheHelp.constructors(cls, c -> c.getParameterCount() == 0, 1);

        if (constructors.isEmpty()) return null;
        try {
            // Non-public constructors are included. Any failure, including an exception thrown by
            // the constructor, gives null rather than an exception.
            return (T) constructors.get(0).newInstance();
        } catch (InstantiationException | InvocationTargetException | IllegalAccessException e) {
            return null;
        }
    }

    /**
     * 判断指定类是否不支持实例化（空、Void、抽象类、接口、基础类型及其包装类型）
     *
     * @param cls 指定Class
     */
    private static boolean nonSupport(final Class<?> cls) {
        return cls == null
                || cls == Void.class
                || Modifier.isAbstract(cls.getModifiers())
                || Modifier.isInterface(cls.getModifiers())
                || cls.isPrimitive()
                || AccessibleHelp.isPrimitiveWrap(cls);

    }

    /**
     * 构造指定类的实例
     *
     * @param cls 指定Class
     * @param arg set参数
     * @param <T> class类型
     * @return 类对象
     */
    @SuppressWarnings("unchecked")
    public static <T> T of(final Class<? extends T> cls, final Object arg) {
        if (nonSupport(cls)) return null;
        // Each one-argument constructor is tried in turn. A type mismatch
        // (IllegalArgumentException) or a constructor that throws moves on to the next one, and
        // null is returned when none succeeds. A call with a single argument binds to this
        // overload, not the varargs one.
        for (final Constructor<?> constructor : AccessibleCacheHelp.constructors(cls, c -> c.getParameterCount() == 1))
            try {
                return (T) constructor.newInstance(arg);
            } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ignore) {
            }
        return null;
    }

    /**
     * 构造指定类的实例
     *
     * @param cls  指定Class
     * @param args set参数
     * @param <T>  class类型
     * @return 类对象
     */
    @SuppressWarnings("unchecked")
    public static <T> T of(final Class<? extends T> cls, final Object... args) {
        if (nonSupport(cls)) return null;
        // args must be non-null; only constructors with exactly args.length parameters are tried.
        for (final Constructor<?> constructor : AccessibleCacheHelp.constructors(cls, c -> c.getParameterCount() == args.length))
            try {
                return (T) constructor.newInstance(args);
            } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ignore) {
            }
        return null;
    }

    /**
     * 从<b>BEAN</b>对象中复制属性
     *
     * @param src         复制来源对象
     * @param des         复制目标对象
     * @param fieldSetter 自定义 {@link FieldSetter}，为空时使用 {@link #DEFAULT_FIELD_SETTER}
     * @param <T>         复制目标对象类型
     * @return 复制目标对象
     */
    @SuppressWarnings("unchecked")
    public static <T> T copy(final Object src, final T des, final FieldSetter fieldSetter) {
        // des is returned even if the setter reports failure; only create checks that result.
        if (fieldSetter == null) DEFAULT_FIELD_SETTER.set(src, des);
        else fieldSetter.set(src, des);

        return des;
    }

    /**
     * 从<b>BEAN</b>对象中复制属性
     *
     * @param src 复制来源对象
     * @param des 复制目标对象
     * @param <T> 复制目标对象类型
     * @return 复制目标对象
     * @see #copy(Object, Object, FieldSetter)
     */
    public static <T> T copy(final Object src, final T des) {
        return copy(src, des, null);
    }

    /**
     * 创建指定类型实例并赋值对应属性 如果失败返回null
     *
     * @param src         复制来源对象
     * @param cls         复制目标对象类型
     * @param fieldSetter 自定义 {@link FieldSetter}
     * @param <T>         复制目标对象类型
     * @return 复制目标对象
     * @see #of(Class)
     * @see #copy(Object, Object, FieldSetter)
     */
    @SuppressWarnings("unchecked")
    public static <T> T create(final Object src, final Class<? extends T> cls, final FieldSetter fieldSetter) {

        final Object parse = parse(src, cls, fieldSetter);
        if (parse == null) return null;
        // NullConstant.OBJECT from parse means there is no direct conversion. An instance is then
        // built with the no-argument constructor and filled by the FieldSetter; a null result
        // means failure.
        if (parse != NullConstant.OBJECT) return (T) parse;
        T des = of(cls);
        if (des == null) return null;
        if (fieldSetter == null) {
            // A FieldSetter that reports failure discards the new instance and yields null.
            if (!DEFAULT_FIELD_SETTER.set(src, des)) return null;
        } else if (!fieldSetter.set(src, des)) return null;
        return des;
    }

    /**
     * 创建指定类型实例并赋值对应属性 如果失败返回null
     *
     * @param src 复制来源对象
     * @param cls 复制目标对象类型
     * @param <T> 复制目标对象类型
     * @return 复制目标对象
     * @see #create(Object, Class, FieldSetter)
     */
    public static <T> T create(final Object src, final Class<? extends T> cls) {
        return create(src, cls, null);
    }

    /**
     * 批量创建对应类型实例
     *
     * @param dataset     原始数据集合
     * @param cls         Class<T> cls
     * @param fieldSetter 自定义 {@link FieldSetter}
     * @param <T>         数据实体类型
     * @return T 类型集合
     * @see #create(Object, Class, FieldSetter)
     */
    public static <T> List<T> creates(final Collection<?> dataset, final Class<? extends T> cls, final FieldSetter fieldSetter) {
        if (NullHelp.isEmpty(dataset)) return Collections.emptyList();
        // Sources that fail to convert are dropped, so the result can be shorter than dataset;
        // dataset.size() is an upper bound.
        return ToList.explicitCollect(
                dataset.stream()
                        .map(src -> create(src, cls, fieldSetter))
                        .filter(Objects::nonNull),
                dataset.size());
    }

    /**
     * 批量创建对应类型实例
     *
     * @param dataset 原始数据集合
     * @param cls     Class<T> cls
     * @param <T>     数据实体类型
     * @return T 类型集合
     * @see #creates(Collection, Class, FieldSetter)
     */
    public static <T> List<T> creates(final Collection<?> dataset, final Class<? extends T> cls) {
        return creates(dataset, cls, null);
    }

    /**
     * 对象类型转换
     *
     * @param value       来源对象
     * @param cls         目标类型
     * @param fieldSetter 自定义 {@link FieldSetter}
     * @return 目标类型
     * @see FieldSetter#parse(Object, Class)
     */
    public static Object parse(final Object value, final Class<?> cls, final FieldSetter fieldSetter) {
        if (value == null || cls == null) return null;
        return fieldSetter == null ? DEFAULT_FIELD_SETTER.parse(value, cls) : fieldSetter.parse(value, cls);
    }

    /**
     * 对象类型转换
     *
     * @param value 来源对象
     * @param cls   目标类型
     * @return 目标类型
     * @see #parse(Object, Class, FieldSetter)
     */
    public static Object parse(final Object value, final Class<?> cls) {
        return parse(value, cls, null);
    }

    /**
     * 对象类型转换
     * <p>
     * <p>来源对象已是目标类型时直接返回，否则使用 {@link #parse(Object, Class, FieldSetter)} 转换，失败返回null</p>
     *
     * @param obj         来源对象
     * @param cls         目标类型
     * @param fieldSetter 自定义 {@link FieldSetter}
     * @param <T>         转换目标类型
     * @return 转换后对象
     * @see #parse(Object, Class, FieldSetter)
     */
    @SuppressWarnings("unchecked")
    public static <T> T cast(final Object obj, final Class<? extends T> cls, final FieldSetter fieldSetter) {
        if (cls == null) return null;
        // cls.isInstance(null) is false, so a null obj falls through to parse, which returns null.
        if (cls.isInstance(obj)) return (T) obj;
        final Object parse = parse(obj, cls, fieldSetter);
        // Unlike create, a NullConstant.OBJECT result counts as failure here, so cast never builds
        // an instance by copying fields.
        if (parse == null || parse == NullConstant.OBJECT) return null;
        return (T) parse;
    }

    /**
     * 对象类型转换
     *
     * @param obj 来源对象
     * @param cls 目标类型
     * @param <T> 转换目标类型
     * @return 转换后对象
     * @see #parse(Object, Class)
     */
    public static <T> T cast(final Object obj, final Class<? extends T> cls) {
        return cast(obj, cls, null);
    }

    /**
     * 合并集合
     * <ul>
     *     <li>非集合属性值相同的元素合并为一个，并合并其所有 {@link Collection} 类型的属性值</li>
     *     <li>随后递归合并每个元素中 {@link Collection} 类型的属性值</li>
     * </ul>
     *
     * @param collection 集合
     * @param <T>        集合元素类型
     */
    public static <T> void merge(final Collection<T> collection) {
        // The input is copied and then cleared, so collection must be mutable. On return it holds
        // the merged elements in first-occurrence order.
        final List<T> list = new LinkedList<>(collection);
        collection.clear();
        int size = list.size();
        for (int i = 1; i < size; i++) {
            for (int j = i - 1; j > -1; j--) {
                T t1;
                T t2;
                // The i < size check is needed because a removal can leave i equal to size. After
                // a merge the later element is removed and j is set to i, so j-- restarts the
                // inner scan at i - 1. Example: in [a, b, a2] with a equal to a2, i=2 finds a at
                // j=0, merges a2 into a and removes it, leaving [a, b].
                if (!(i < size && equals(t1 = list.get(j), t2 = list.get(i)))) continue;
                // The later duplicate is folded into the earlier one, so the first occurrence
                // survives and keeps its position. Two nulls count as equal, and the extra null is
                // simply dropped.
                if (t1 != null) merge0(t1, t2);
                list.remove(i);
                size--;
                j = i;
            }
        }
        collection.addAll(list);
        // Runs after the top level is deduplicated, so each collection field of a survivor already
        // holds the combined elements before it is merged recursively.
        collection.stream()
                .filter(Objects::nonNull)
                .forEach(t ->
                        AccessibleCacheHelp.fields(t.getClass())
                                .stream()
                                .filter(f -> Collection.class.isAssignableFrom(f.getType()))
                                .map(f -> (Collection<Object>) AccessibleHelp.getField(f, t))
                                .filter(NullHelp::nonEmpty)
                                .forEach(BeanHelp::merge)
                );

    }

    @SuppressWarnings("unchecked")
    private static <T> boolean equals(T t1, T t2) {
        if (t1 == null && t2 == null) return true;
        if (t1 == null || t2 == null) return false;
        if (AccessibleHelp.isCommon(t1.getClass())) return t1.equals(t2);
        final List<Field> fields = AccessibleCacheHelp.fields(t1.getClass());
        for (final Field field : fields) {
            // Collection fields are skipped, so two beans equal in every other field count as one
            // even if their collections differ. Those collections are then combined by merge0.
            if (Collection.class.isAssignableFrom(field.getType())) continue;
            final Object obj1 = AccessibleHelp.getField(field, t1);
            final Object obj2 = AccessibleHelp.getField(field, t2);
            if (Objects.equals(obj1, obj2)) continue;
            return false;
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static <T> void merge0(T t1, T t2) {
        final List<Field> fields = AccessibleCacheHelp.fields(t1.getClass());
        for (final Field field : fields) {
            if (!Collection.class.isAssignableFrom(field.getType())) continue;
            final Collection<Object> c1 = (Collection<Object>) AccessibleHelp.getField(field, t1);
            final Collection<Object> c2 = (Collection<Object>) AccessibleHelp.getField(field, t2);
            if (c2 == null) continue;
            // A null collection on the survivor takes the duplicate's collection object itself.
            // Otherwise the elements are appended, duplicates included, and left to the recursive
            // merge.
            if (c1 == null) AccessibleHelp.setField(field, t1, c2);
            else c1.addAll(c2);
        }
    }
}
