/*
 * Mutable holder pairing a data value with an int tag; ToMapTest uses the tag as a per-group keep
 * limit or count.
 */
package shz.core.model.tag.ixx;

/**
 * 带int标记的数据
 *
 * @param <T> 数据类型
 */
public class ILTag<T> {
    private T data;
    private int tag;

    public T getData() {
        return data;
    }

    public void setData(final T data) {
        this.data = data;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(final int tag) {
        this.tag = tag;
    }
}
