package shz.core;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * 空值判断
 *
 * @see #isEmpty(Object)
 * @see #nonEmpty(Object)
 * @see #isBlank(Object)
 */
public final class NullHelp {
    private NullHelp() {
        throw new IllegalStateException();
    }

    /**
     * 判断对象是否为空（null、空字符序列、空集合、空Map或空数组）
     *
     * @param obj 对象
     */
    public static boolean isEmpty(final Object obj) {
        if (obj == null) return true;
        if (obj instanceof CharSequence) return ((CharSequence) obj).length() == 0;
        if (obj instanceof Collection) return ((Collection<?>) obj).isEmpty();
        if (obj instanceof Map) return ((Map<?, ?>) obj).isEmpty();
        return obj.getClass().isArray() && Array.getLength(obj) == 0;
    }

    /**
     * 判断对象是否非空
     *
     * @param obj 对象
     * @see #isEmpty(Object)
     */
    public static boolean nonEmpty(final Object obj) {
        return !isEmpty(obj);
    }

    /**
     * 判断对象是否为空或者为仅含空白字符的字符序列
     *
     * @param obj 对象
     * @see #isEmpty(Object)
     */
    public static boolean isBlank(final Object obj) {
        return isEmpty(obj) || obj instanceof CharSequence && obj.toString().isBlank();
    }
}
