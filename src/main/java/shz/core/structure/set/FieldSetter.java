/*
 * Copies values from a source object into a target's fields by reflection. set(src, target)
 * flattens the source into a name-to-value map, and set0 walks the target class's fields, looking
 * each one up through keyMapper and passing it through valueMapper. The per-field set routes each
 * value by the field's type: to collection, map, array and nested-object handlers that subclasses
 * supply, or to parse for scalars, enums and time types. setField then does the assignment.
 * filter, keyMapper and valueMapper are the overridable hooks.
 */
package shz.core.structure.set;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;

import shz.core.AccessibleCacheHelp;
import shz.core.TimeHelp;
import shz.core.ToMap;
import shz.core.constant.NullConstant;
import shz.core.enums.EnumHelp;
import shz.core.enums.IEnum;

public abstract class FieldSetter {

  public final boolean set(final Object src, final Object target) {
    if (target == null) {
      return false;
    }
    final Map<String, ?> map = ToMap.getSimple(src, this::filter);
    if (map.isEmpty()) {
      return false;
    }
    return this.set0(target, target.getClass(), map);
  }

  /**
   * The default accepts every field; overriding it limits what ToMap.getSimple reads from a
   * source.
   */
  protected boolean filter(Field field) {
    return true;
  }

  protected final boolean set0(Object target, Class<?> cls, Map<String, ?> map) {
    boolean mark = false;
    for (final Field field : AccessibleCacheHelp.fields(cls)) {
      final Object val;
      // Fields whose key is absent or mapped to null are skipped and keep their current value.
      if ((val = map.get(this.keyMapper(field))) == null) {
        continue;
      }
      // Stays true once any field has been assigned, so the result means at least one field
      // changed.
      mark |= this.set(target, field, this.valueMapper(field, val));
    }
    return mark;
  }

  protected String keyMapper(Field field) {
    return field.getName();
  }

  protected Object valueMapper(Field field, Object value) {
    return value;
  }

  public final boolean set(Object obj, Field field, Object value) {
    if (value == null) {
      return false;
    }
    final Class<?> type = field.getType();
    // List and Set fields are checked before isInstance, so even a matching collection is rebuilt
    // with converted elements. A Map or array value that already fits its field is assigned
    // directly.
    if (List.class.isAssignableFrom(type)) {
      return this.setList(obj, field, value);
    } else if (Set.class.isAssignableFrom(type)) {
      return this.setSet(obj, field, value);
    } else if (type.isInstance(value)) {
      return this.setField(obj, field, value);
    } else if (Map.class.isAssignableFrom(type)) {
      return this.setMap(obj, field, value);
    } else if (Object[].class.isAssignableFrom(type)) {
      return this.setArray(obj, field, value);
    }
    // parse returns null when conversion failed and the NullConstant.OBJECT sentinel when the type
    // has no direct conversion.
    final Object parse;
    if ((parse = this.parse(value, type)) == null) {
      return false;
    }
    if (parse != NullConstant.OBJECT) {
      return this.setField(obj, field, parse);
    }
    return this.setObject(obj, field, value);
  }

  /**
   * Returns false instead of throwing when the value does not fit the field or the field is not
   * accessible.
   */
  protected final boolean setField(Object obj, Field field, Object val) {
    try {
      field.set(obj, val);
      return true;
    } catch (final IllegalArgumentException | IllegalAccessException ignored) {
      return false;
    }
  }

  /**
   * Returns null on failure, which cannot be told apart from a field holding null.
   */
  protected final Object getField(Object obj, Field field) {
    try {
      return field.get(obj);
    } catch (final IllegalArgumentException | IllegalAccessException e) {
      return null;
    }
  }

  protected abstract boolean setList(Object obj, Field field, Object value);

  protected abstract boolean setSet(Object obj, Field field, Object value);

  protected abstract boolean setMap(Object obj, Field field, Object value);

  protected abstract boolean setArray(Object obj, Field field, Object value);

  protected abstract boolean setObject(Object obj, Field field, Object value);

  @SuppressWarnings({"rawtypes", "unchecked"})
  public Object parse(Object value, Class<?> cls) {
    // An enum type with no constants in EnumHelp.enumSet yields null, so nothing is assigned.
    if (Enum.class.isAssignableFrom(cls)) {
      final List<?> enums;
      if ((enums = EnumHelp.enumSet((Class) cls)).isEmpty()) {
        return null;
      }
      final String s = value.toString();
      // For IEnum types, a case-insensitive name match wins at once. Otherwise the first constant
      // whose code has the same string form wins, then the first whose value does. For example,
      // "2" picks a constant with getCode() of 2 over one whose getValue() is 2.
      if (IEnum.class.isAssignableFrom(cls)) {
        IEnum<?, ?> c = null;
        IEnum<?, ?> v = null;
        for (final Object obj : enums) {
          final IEnum<?, ?> e = (IEnum<?, ?>) obj;
          if (s.equalsIgnoreCase(e.name())) {
            return e;
          }
          if (c == null && s.equals(String.valueOf(e.getCode()))) {
            c = e;
          }
          if (v == null && s.equals(String.valueOf(e.getValue()))) {
            v = e;
          }
        }
        return c == null ? v : c;
      }
      return enums.stream().map(e -> (Enum) e).filter(e -> e.name().equalsIgnoreCase(s)).findFirst().orElse(null);
    }
    try {
      // Conversions go through the value's string form. Any exception, such as
      // NumberFormatException for "abc" into int, is caught below and becomes null.
      switch (cls.getTypeName()) {
        case "java.lang.String":
          return value.toString();
        case "java.lang.Boolean": {
          final String s = value.toString();
          // Any string other than "0" or "1" is true only when it equals "true", ignoring case.
          if (s.equals("0")) {
            return Boolean.FALSE;
          }
          if (s.equals("1")) {
            return Boolean.TRUE;
          }
          return Boolean.valueOf(s);
        }
        case "boolean": {
          final String s = value.toString();
          if (s.equals("0")) {
            return false;
          }
          if (s.equals("1")) {
            return true;
          }
          return Boolean.parseBoolean(s);
        }
        case "java.lang.Byte":
          return Byte.valueOf(value.toString());
        case "byte":
          return Byte.parseByte(value.toString());
        case "java.lang.Character":
        case "char":
          final String s = value.toString();
          // Only the first character is kept, and an empty string gives '\0'.
          return s.length() > 0 ? s.charAt(0) : '\0';
        case "java.lang.Short":
          return Short.valueOf(value.toString());
        case "short":
          return Short.parseShort(value.toString());
        case "java.lang.Integer":
          return Integer.valueOf(value.toString());
        case "int":
          return Integer.parseInt(value.toString());
        case "java.lang.Long":
          return Long.valueOf(value.toString());
        case "long":
          return Long.parseLong(value.toString());
        case "java.lang.Double":
        case "double":
          return Double.parseDouble(value.toString());
        case "java.lang.Float":
        case "float":
          return Float.parseFloat(value.toString());
        case "java.math.BigInteger":
          return new BigInteger(value.toString());
        case "java.math.BigDecimal":
          return new BigDecimal(value.toString());
        case "java.time.Instant":
          return TimeHelp.toInstant(value);
        case "java.time.LocalDateTime":
          return TimeHelp.toLdt(value);
        case "java.time.ZonedDateTime":
          return TimeHelp.toZdt(value);
        case "java.util.Date":
          return TimeHelp.toDate(value);
        case "java.time.LocalDate":
          // A LocalDate is obtained through LocalDateTime by dropping the time part.
          final LocalDateTime ldt = TimeHelp.toLdt(value);
          return ldt == null ? null : ldt.toLocalDate();
        case "java.time.LocalTime":
          return TimeHelp.toLt(value);
        default:
          break;
      }
    } catch (final Throwable ignored) {
      return null;
    }
    // Types without a direct conversion are handed on to setObject
    return NullConstant.OBJECT;
  }
}
