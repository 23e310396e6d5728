package shz.core;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import shz.core.constant.NullConstant;

/**
 * {@link AccessibleHelp} 的缓存操作方式版本
 *
 * @see AccessibleHelp
 * @see #getParameterizedType(Class, Class, String)
 * @see #identify(Class)
 * @see #fields(Class, Predicate)
 * @see #fields(Class)
 * @see #fieldNames(Class, Predicate)
 * @see #fieldNames(Class)
 * @see #getField(Object, Predicate)
 * @see #setField(Object, Predicate, Object)
 * @see #setField(Object, Function)
 * @see #constructors(Class, Predicate)
 * @see #constructors(Class)
 * @see #methods(Class, Predicate)
 * @see #methods(Class)
 * @see #getMethod(Class, String)
 * @see #getMethod(Class, String, Class)
 * @see #getMethod(Class, String, Class, Class)
 * @see #getMethod(Class, String, Class[])
 * @see #invoke(Object, String)
 * @see #invoke(Object, String, Class, Object)
 * @see #invoke(Object, String, Class[], Object[])
 */
public final class AccessibleCacheHelp {
    private AccessibleCacheHelp() {
        throw new IllegalStateException();
    }

    private final static Map<Class<?>, Map<Class<?>, Map<String, Class<?>>>> PARAMETERIZED_TYPE_CACHE = new ConcurrentHashMap<>(128);

    public static <T> Class<T> getParameterizedType(final Class<?> cls, final Class<?> superOrInterface, final String typeParamName) {
        // Three-level cache keyed by cls, then superOrInterface, then typeParamName.
        // ConcurrentHashMap rejects null keys, so all three arguments must be non-null. A null
        // result from getParameterizedType0 is not stored and is recomputed on every call.
        final Map<Class<?>, Map<String, Class<?>>> typeParamNameMap = PARAMETERIZED_TYPE_CACHE.computeIfAbsent(cls, k -> new ConcurrentHashMap<>(128));
        final Map<String, Class<?>> clsMap = typeParamNameMap.computeIfAbsent(superOrInterface, k -> new ConcurrentHashMap<>(128));
        return (Class<T>) clsMap.computeIfAbsent(typeParamName, k -> AccessibleHelp.getParameterizedType0(cls, superOrInterface, typeParamName));
    }

    private final static Map<Class<?>, String> IDENTIFY_CACHE = new ConcurrentHashMap<>(128);

    /**
     * 默认的唯一标识提取方式
     *
     * @param cls 当前类
     * @return 唯一键
     */
    public static String identify(final Class<?> cls) {
        // cls must be non-null because it is a ConcurrentHashMap key; a null identifier is not
        // cached.
        return IDENTIFY_CACHE.computeIfAbsent(cls, k -> AccessibleHelp.identify(cls));
    }

    private final static Map<Class<?>, List<Field>> FIELD_CACHE = new ConcurrentHashMap<>(128);

    /**
     * 检索有效字段
     * <p>
     * <p>只要检索一次后面都不用检索了，所以缓存结果</p>
     *
     * @param cls       Class<?>
     * @param predicate Predicate<Field>
     * @param limit     limit
     */
    public static List<Field> fields(final Class<?> cls, final Predicate<Field> predicate, final int limit) {
        if (cls == null) return Collections.emptyList();
        final List<Field> result = FIELD_CACHE.computeIfAbsent(
                cls,
                k -> {
                    final List<Field> fields = new LinkedList<>();
                    Class<?> cur = cls;
                    // Walks from cls up the superclass chain and stops before Object. Subclass
                    // declarations come first, so a shadowing field is found before the superclass
                    // one. Interfaces and primitives have no superclass, so only their own fields
                    // are read. Static fields are included.
                    do {
                        Arrays.stream(cur.getDeclaredFields())
                                .map(AccessibleHelp::accessible)
                                .forEach(fields::add);
                        cur = cur.getSuperclass();
                    } while (cur != null && cur != Object.class);
                    // An empty hierarchy is cached as the shared immutable empty list. Otherwise
                    // the linked list is copied into an ArrayList so later indexed reads are
                    // cheap.
                    return fields.isEmpty() ? Collections.emptyList() : new ArrayList<>(fields);
                }
        );
        return collect(result, predicate, limit);
    }

    private static <T> List<T> collect(final List<T> list, final Predicate<T> predicate, final int limit) {
        if (list.isEmpty()) return Collections.emptyList();
        // With no predicate the cached list itself is returned and limit is ignored, so callers
        // must not modify it. With a predicate a new list is built, and a limit of 0 or less means
        // no limit.
        if (predicate == null) return list;
        final Stream<T> stream = list.stream().filter(predicate);
        if (limit > 0) return ToList.explicitCollect(stream.limit(limit), limit);
        return ToList.collectArray(stream);
    }

    /**
     * 检索有效字段
     *
     * @param cls       Class<?>
     * @param predicate Predicate<Field>
     * @see #fields(Class, Predicate, int)
     */
    public static List<Field> fields(final Class<?> cls, final Predicate<Field> predicate) {
        return fields(cls, predicate, 0);
    }

    /**
     * 检索有效字段
     *
     * @param cls Class<?>
     * @see #fields(Class, Predicate, int)
     */
    public static List<Field> fields(final Class<?> cls) {
        return fields(cls, null, 0);
    }

    /**
     * 将 {@link #fields(Class)} 的结果转换为字符串名称
     *
     * @param cls       当前类
     * @param predicate 断言
     * @param limit     阈值
     */
    public static List<String> fieldNames(final Class<?> cls, final Predicate<String> predicate, final int limit) {
        final List<Field> fields = fields(cls);
        if (fields.isEmpty()) return Collections.emptyList();
        Stream<String> stream = fields.stream().map(Field::getName);
        if (predicate != null) stream = stream.filter(predicate);
        if (limit > 0) return ToList.explicitCollect(stream.limit(limit), limit);
        return ToList.collectArray(stream);
    }

    /**
     * 将 {@link #fields(Class)} 的结果转换为字符串名称
     *
     * @param cls       当前类
     * @param predicate 断言
     * @see #fieldNames(Class, Predicate, int)
     */
    public static List<String> fieldNames(final Class<?> cls, final Predicate<String> predicate) {
        return fieldNames(cls, predicate, 0);
    }

    /**
     * 将 {@link #fields(Class)} 的结果转换为字符串名称
     *
     * @param cls 当前类
     * @see #fieldNames(Class, Predicate, int)
     */
    public static List<String> fieldNames(final Class<?> cls) {
        return fieldNames(cls, null, 0);
    }

    private final static Map<Class<?>, List<Constructor<?>>> CONSTRUCTOR_CACHE = new ConcurrentHashMap<>(128);

    /**
     * 检索构造函数
     *
     * @param cls       Class<?>
     * @param predicate Predicate<Constructor<?>>
     * @param limit     limit
     * @see #fields(Class, Predicate, int)
     */
    public static List<Constructor<?>> constructors(final Class<?> cls, final Predicate<Constructor<?>> predicate, final int limit) {
        if (cls == null) return Collections.emptyList();
        final List<Constructor<?>> result = CONSTRUCTOR_CACHE.computeIfAbsent(
                cls,
                k -> {
                    // Only constructors declared by cls itself are read; constructors are not
                    // inherited, so no superclass walk is needed. The array length is the exact
                    // size of the cached list.
                    final Constructor<?>[] constructors = cls.getDeclaredConstructors();
                    return ToList.explicitCollect(Arrays.stream(constructors).map(AccessibleHelp::accessible), constructors.length);
                }

        );
        return collect(result, predicate, limit);
    }

    /**
     * 检索构造函数
     *
     * @param cls       Class<?>
     * @param predicate Predicate<Constructor<?>>
     * @see #constructors(Class, Predicate, int)
     */
    public static List<Constructor<?>> constructors(final Class<?> cls, final Predicate<Constructor<?>> predicate) {
        return constructors(cls, predicate, 0);
    }

    /**
     * 检索构造函数
     *
     * @param cls Class<?>
     * @see #constructors(Class, Predicate, int)
     */
    public static List<Constructor<?>> constructors(final Class<?> cls) {
        return constructors(cls, null, 0);
    }

    private final static Map<Class<?>, List<Method>> METHOD_CACHE = new ConcurrentHashMap<>(128);

    /**
     * 检索方法
     *
     * @param cls       Class<?>
     * @param predicate predicate
     * @param limit     limit
     * @see #fields(Class, Predicate, int)
     */
    public static List<Method> methods(final Class<?> cls, final Predicate<Method> predicate, final int limit) {
        if (cls == null) return Collections.emptyList();
        final List<Method> result = METHOD_CACHE.computeIfAbsent(
                cls,
                k -> {
                    final List<Method> methods = new LinkedList<>();
                    Class<?> cur = cls;
                    // Same walk as in fields: subclass methods come first and Object is excluded.
                    // An overridden method therefore appears once per declaring class, with the
                    // most derived first.
                    do {
                        Arrays.stream(cur.getDeclaredMethods())
                                .map(AccessibleHelp::accessible)
                                .forEach(methods::add);
                        cur = cur.getSuperclass();
                    } while (cur != null && cur != Object.class);
                    return methods.isEmpty() ? Collections.emptyList() : new ArrayList<>(methods);
                }
        );
        return collect(result, predicate, limit);
    }

    /**
     * 检索方法
     *
     * @param cls       Class<?>
     * @param predicate Predicate<Method>
     * @see #methods(Class, Predicate, int)
     */
    public static List<Method> methods(final Class<?> cls, final Predicate<Method> predicate) {
        return methods(cls, predicate, 0);
    }

    /**
     * 检索方法
     *
     * @param cls Class<?>
     * @see #methods(Class, Predicate, int)
     */
    public static List<Method> methods(final Class<?> cls) {
        return methods(cls, null, 0);
    }

    /**
     * 查询指定类中指定名称的 {@code 无参} 方法
     *
     * @param cls        指定类
     * @param methodName 方法名称
     * @return 指定方法
     * @see #getMethod(Class, String, Class)
     * @see #getMethod(Class, String, Class, Class)
     * @see #getMethod(Class, String, Class[])
     * @see #methods(Class)
     */
    @SuppressWarnings("unchecked")
    public static Method getMethod(final Class<?> cls, final String methodName) {
        // Limit 1 returns the first zero-argument match. Subclass methods are cached first, so
        // this is the most derived declaration.
        final List<Method> methods = methods(
                cls,
                m -> m.getName().equals(methodName) && m.getParameterCount() == 0,
                1
        );

        return methods.isEmpty() ? null : methods.get(0);
    }

    /**
     * 查询指定类中指定名称的 {@code 单参} 方法
     * <p>
     * <p><b>注意：</b>参数类型为 {@code 基础数据类型} 的指定的包装类型的方法不会被寻到</p>
     *
     * <ul>
     *     <li>{@link Byte}</li>
     *     <li>{@link Short}</li>
     *     <li>{@link Character}</li>
     *     <li>{@link Integer}</li>
     *     <li>{@link Long}</li>
     *     <li>{@link Float}</li>
     *     <li>{@link Double}</li>
     *     <li>{@link Boolean}</li>
     * </ul>
     *
     * @param cls        当前类
     * @param methodName 方法名称
     * @param ptype      指定类型参数
     * @return 指定方法
     * @see #getMethod(Class, String, Class[])
     * @see #methods(Class)
     */
    @SuppressWarnings("unchecked")
    public static Method getMethod(final Class<?> cls, final String methodName, final Class<?> ptype) {
        final List<Method> methods = methods(
                cls,
                m -> {
                    if (!m.getName().equals(methodName)) return false;
                    final Class<?>[] ptypes = m.getParameterTypes();
                    // The declared parameter type is the assignment target, so a method taking
                    // Number matches ptype Integer. A primitive parameter such as int matches only
                    // int.class, never its wrapper.
                    return ptypes.length == 1 && ptypes[0].isAssignableFrom(ptype);
                },
                0
        );

        if (methods.isEmpty()) return null;
        if (methods.size() == 1) return methods.get(0);
        final Class<?>[] pa = methods.stream().map(m -> m.getParameterTypes()[0]).toArray(Class[]::new);
        int idx = 0;
        // Picks the narrowest candidate. idx moves whenever the current pick is a supertype of a
        // later one, and the scan stops once a parameter type equals ptype exactly. Example: for
        // ptype Integer and candidates taking Object, Number, Integer, idx goes 0, 1, 2. Subclass
        // methods are listed first, so when an override has the same parameter type it beats the
        // superclass one.
        for (int i = 1; i < pa.length && pa[idx] != ptype; i++) if (pa[idx].isAssignableFrom(pa[i])) idx = i;

        return methods.get(idx);
    }

    /**
     * 查询指定类中指定名称的 {@code 双参} 方法
     * <p>
     * <p><b>注意：</b>参数类型为 {@code 基础数据类型} 的指定的包装类型的方法不会被寻到</p>
     *
     * <ul>
     *     <li>{@link Byte}</li>
     *     <li>{@link Short}</li>
     *     <li>{@link Character}</li>
     *     <li>{@link Integer}</li>
     *     <li>{@link Long}</li>
     *     <li>{@link Float}</li>
     *     <li>{@link Double}</li>
     *     <li>{@link Boolean}</li>
     * </ul>
     *
     * @param cls        当前类
     * @param methodName 方法名称
     * @param ptype1     类型1
     * @param ptype2     类型2
     * @return 指定方法
     * @see #getMethod(Class, String, Class[])
     * @see #methods(Class)
     */
    @SuppressWarnings("unchecked")
    public static Method getMethod(final Class<?> cls, final String methodName, final Class<?> ptype1, final Class<?> ptype2) {
        final List<Method> methods = methods(
                cls,
                m -> {
                    if (!m.getName().equals(methodName)) return false;
                    final Class<?>[] ptypes = m.getParameterTypes();
                    return ptypes.length == 2 && ptypes[0].isAssignableFrom(ptype1) && ptypes[1].isAssignableFrom(ptype2);
                },
                0
        );

        if (methods.isEmpty()) return null;
        if (methods.size() == 1) return methods.get(0);
        // Several overloads or overrides can accept the two given types; AccessibleHelp.match
        // picks one index among their parameter lists.
        final Class<?>[][] psa = methods.stream().map(Method::getParameterTypes).toArray(Class[][]::new);

        return methods.get(AccessibleHelp.match(psa, ptype1, ptype2));
    }

    /**
     * 查询指定类中指定名称指定参数类型的方法
     * <p>
     * <p>存在多个匹配的方法时，通过 {@link AccessibleHelp#match(Class[][], Class[])} 选择其中一个</p>
     * <p>
     * <p><b>注意：</b>参数类型为 {@code 基础数据类型} 的指定的包装类型的方法不会被寻到</p>
     *
     * <ul>
     *     <li>{@link Byte}</li>
     *     <li>{@link Short}</li>
     *     <li>{@link Character}</li>
     *     <li>{@link Integer}</li>
     *     <li>{@link Long}</li>
     *     <li>{@link Float}</li>
     *     <li>{@link Double}</li>
     *     <li>{@link Boolean}</li>
     * </ul>
     *
     * @param cls        当前类
     * @param methodName 方法名称
     * @param ptypes     指定参数类型
     * @return FUNCTION {@link Method}
     * @see #methods(Class)
     */
    @SuppressWarnings("unchecked")
    public static Method getMethod(final Class<?> cls, final String methodName, final Class<?>... ptypes) {
        final List<Method> methods = methods(
                cls,
                m -> {
                    if (!m.getName().equals(methodName)) return false;
                    final Class<?>[] pTypes = m.getParameterTypes();
                    // Arity must equal ptypes.length exactly. A varargs method matches only when
                    // its array type is given as the last entry.
                    if (pTypes.length != ptypes.length) return false;
                    for (int i = 0; i < pTypes.length; i++)
                        if (!pTypes[i].isAssignableFrom(ptypes[i])) return false;
                    return true;
                },
                0
        );

        if (methods.isEmpty()) return null;
        if (methods.size() == 1) return methods.get(0);
        final Class<?>[][] psa = methods.stream().map(Method::getParameterTypes).toArray(Class[][]::new);

        return methods.get(AccessibleHelp.match(psa, ptypes));
    }

    /**
     * 指定方法调用方式
     *
     * @param receiver   被调用目标
     * @param methodName 当前调用方法
     * @param <T>        被调用目标
     * @throws PRException 搜索指定方法失败或者执行方法失败时抛出异常
     * @see #getMethod(Class, String)
     */
    @SuppressWarnings("unchecked")
    public static <T, U> U invoke(final T receiver, final String methodName) {
        // receiver must be non-null; its runtime class is searched, not the declared type T.
        final Method method = getMethod(receiver.getClass(), methodName);
        if (method == null) throw PRException.noSuchMethod(receiver.getClass(), methodName);
        try {
            // A void method yields null. Any other result is cast to U unchecked, so a wrong U
            // fails only where the caller uses the value.
            if (method.getReturnType() == void.class) {
                method.invoke(receiver);
                return null;
            } else return (U) method.invoke(receiver);
        } catch (IllegalAccessException | InvocationTargetException e) {
            // Reflective access failures and exceptions thrown by the invoked method both surface
            // as PRException. IllegalArgumentException from mismatched arguments is not caught
            // here.
            throw PRException.of(e);
        }
    }

    /**
     * 指定方法调用方式
     *
     * @param receiver   被调用目标
     * @param methodName 当前调用方法
     * @param ptype      类型
     * @param arg        参数
     * @param <T>        被调用目标
     * @throws PRException 搜索指定方法失败或者执行方法失败时抛出异常
     * @see #getMethod(Class, String, Class)
     */
    @SuppressWarnings("unchecked")
    public static <T, U> U invoke(final T receiver, final String methodName, final Class<?> ptype, final Object arg) {
        final Method method = getMethod(receiver.getClass(), methodName, ptype);
        if (method == null) throw PRException.noSuchMethod(receiver.getClass(), methodName, ptype);
        try {
            if (method.getReturnType() == void.class) {
                method.invoke(receiver, arg);
                return null;
            } else return (U) method.invoke(receiver, arg);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw PRException.of(e);
        }
    }

    /**
     * 指定方法调用方式
     *
     * @param receiver   被调用目标
     * @param methodName 当前调用方法
     * @param ptypes     类型组
     * @param args       参数组
     * @param <T>        被调用目标
     * @throws PRException 搜索指定方法失败或者执行方法失败时抛出异常
     * @see #getMethod(Class, String, Class...)
     */
    @SuppressWarnings("unchecked")
    public static <T, U> U invoke(final T receiver, final String methodName, final Class<?>[] ptypes, final Object[] args) {
        final Method method = getMethod(receiver.getClass(), methodName, ptypes);
        if (method == null) throw PRException.noSuchMethod(receiver.getClass(), methodName, ptypes);
        try {
            if (method.getReturnType() == void.class) {
                // args is passed as the whole argument array, so its length and order must match
                // ptypes.
                method.invoke(receiver, args);
                return null;
            } else return (U) method.invoke(receiver, args);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw PRException.of(e);
        }
    }

    /**
     * 获取有效字段组,并获取属性值
     *
     * @param obj       被查找对象
     * @param predicate 断言
     * @param <T>       返回对象类型
     * @return 属性值
     * @see #fields(Class, Predicate)
     */
    @SuppressWarnings("unchecked")
    public static <T> T getField(final Object obj, final Predicate<Field> predicate) {
        if (obj == null) return null;
        // Limit 1 takes the first match, so a subclass field shadowing a superclass field of the
        // same name wins. No match returns null, the same as a field holding null.
        final List<Field> fields = fields(obj.getClass(), predicate, 1);
        if (fields.isEmpty()) return null;
        return (T) AccessibleHelp.getField(fields.get(0), obj);
    }

    /**
     * 获取有效字段组,并设置属性值
     *
     * @param obj       被查找对象
     * @param predicate 断言
     * @param value     设置值
     * @see #fields(Class, Predicate)
     */
    public static void setField(final Object obj, final Predicate<Field> predicate, final Object value) {
        if (obj == null) return;
        // Only the first matching field is written; other matches keep their values.
        final List<Field> fields = fields(obj.getClass(), predicate, 1);
        if (fields.isEmpty()) return;
        AccessibleHelp.setField(fields.get(0), obj, value);
    }

    /**
     * 为指定对象有效属性赋值
     *
     * @param obj    当前对象
     * @param getter 赋值方式
     */
    public static void setField(final Object obj, final Function<Field, Object> getter) {
        if (NullHelp.isBlank(obj) || getter == null) return;
        // Static fields are excluded, so only instance state of obj is written. The getter is
        // called once for every remaining field, superclass fields included.
        final List<Field> fields = fields(obj.getClass(), f -> !Modifier.isStatic(f.getModifiers()));
        if (fields.isEmpty()) return;
        fields.forEach(f -> {
            final Object value = getter.apply(f);
            // Returning NullConstant.OBJECT from the getter leaves the field unchanged; a plain
            // null is passed on to setField.
            if (value == NullConstant.OBJECT) return;
            AccessibleHelp.setField(f, obj, value);
        });
    }
}
