/*
 * Lists an enum's constants in declaration order.
 */
package shz.core.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 枚举工具
 */
public final class EnumHelp {
    private EnumHelp() {
        throw new IllegalStateException();
    }

    /**
     * 按声明顺序列出枚举常量
     *
     * @param cls 枚举类
     */
    public static <E extends Enum<E>> List<E> enumSet(final Class<E> cls) {
        final E[] constants = cls.getEnumConstants();
        // getEnumConstants gives null for a non-enum class, which yields an empty list; otherwise
        // the list is a fixed-size view over the constants array.
        return constants == null ? Collections.emptyList() : Arrays.asList(constants);
    }
}
