/*
 * Runtime exception used by the library, built only through its two factories: one wraps another
 * throwable, and one reports a missing method with a message built from class, name and parameter
 * types.
 */
package shz.core;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * 本库的运行时异常
 *
 * @see #of(Throwable)
 * @see #noSuchMethod(Class, String, Class[])
 */
public class PRException extends RuntimeException {
    private PRException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * 包装异常，反射调用异常取被调用方法自身抛出的异常
     *
     * @param cause 原始异常
     */
    public static PRException of(final Throwable cause) {
        // Unwraps a reflective call's InvocationTargetException so that the message and cause are
        // the invoked method's own exception; if that cause is null, the wrapper is kept.
        final Throwable t = cause instanceof InvocationTargetException && cause.getCause() != null ? cause.getCause() : cause;
        return new PRException(t.toString(), t);
    }

    /**
     * 找不到指定方法
     *
     * @param cls        类
     * @param methodName 方法名称
     * @param ptypes     参数类型
     */
    public static PRException noSuchMethod(final Class<?> cls, final String methodName, final Class<?>... ptypes) {
        final String params = Arrays.stream(ptypes).map(Class::getName).collect(Collectors.joining(", "));
        // Has no cause. For example: "No such method: java.lang.String.substring(int, int)".
        return new PRException("No such method: " + cls.getName() + "." + methodName + "(" + params + ")", null);
    }
}
