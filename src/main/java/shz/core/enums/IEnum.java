package shz.core.enums;

/**
 * 带编码与值的枚举
 *
 * @param <K> 编码类型
 * @param <V> 值类型
 */
public interface IEnum<K, V> {
    String name();

    K getCode();

    V getValue();
}
