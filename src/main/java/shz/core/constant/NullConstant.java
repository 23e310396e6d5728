/*
 * Holds one shared sentinel object; since a plain Object equals only itself, callers must compare
 * it by identity.
 */
package shz.core.constant;

/**
 * 空值常量
 */
public final class NullConstant {
    private NullConstant() {
        throw new IllegalStateException();
    }

    /**
     * 哨兵对象：表示“无直接转换，交由 setObject 处理”或“保持该字段原值”
     */
    public static final Object OBJECT = new Object();
}
