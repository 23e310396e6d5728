/*
 * Converts loosely typed values into the lists, sets, maps, arrays and nested objects that
 * reflective fields declare, then assigns them. Each handler reads the field's declared element,
 * key or value class and copies the non-null entries of the incoming collection, array or map.
 * Entries not already of that class go through BeanHelp.create, with this setter passed along,
 * before setField assigns the result. An empty result is never assigned: the method returns false
 * and the field keeps its value. Nested objects recurse back through the inherited set0.
 */
package shz.core.structure.set;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import shz.core.AccessibleHelp;
import shz.core.BeanHelp;
import shz.core.ToMap;
import shz.core.ToSet;

public class DefaultFieldSetter extends FieldSetter {

  @Override
  protected final boolean setList(Object obj, Field field, Object value) {
    // The element class comes from the field's generic arguments. Anything other than exactly one
    // argument, such as a raw List, falls back to Object.class, which accepts every non-null
    // element unchanged.
    final Type[] types = AccessibleHelp.getTypes(field);
    final Class<?> cls = types.length == 1 ? cls(types[0]) : Object.class;
    if (value instanceof Collection) {
      final Collection<?> collection = (Collection<?>) value;
      if (collection.isEmpty()) {
        return false;
      }
      final List<Object> list = new ArrayList<>(collection.size());
      boolean mark = false;
      boolean isInstance = false;
      for (final Object e : collection) {
        if (e == null) {
          continue;
        }
        // Whether elements need conversion is decided once, from the first non-null element, and
        // reused for every later element. For example, for a List<Integer> field given ["1", "2"],
        // "1" is not an Integer, so each element goes through BeanHelp.create.
        if (!mark) {
          mark = true;
          isInstance = cls.isInstance(e);
        }
        if (isInstance) {
          list.add(e);
        } else {
          // An element that BeanHelp.create returns as null is dropped rather than failing the
          // whole list.
          final Object t = BeanHelp.create(e, cls, this);
          if (t != null) {
            list.add(t);
          }
        }
      }
      // A source made only of nulls or unconvertible elements ends here without touching the
      // field.
      if (list.isEmpty()) {
        return false;
      }
      return this.setField(obj, field, list);
    } else if (value instanceof Object[]) {
      final Object[] array = (Object[]) value;
      if (array.length == 0) {
        return false;
      }
      final List<Object> list = new ArrayList<>(array.length);
      boolean mark = false;
      boolean isInstance = false;
      for (final Object e : array) {
        if (e == null) {
          continue;
        }
        if (!mark) {
          mark = true;
          isInstance = cls.isInstance(e);
        }
        if (isInstance) {
          list.add(e);
        } else {
          final Object t = BeanHelp.create(e, cls, this);
          if (t != null) {
            list.add(t);
          }
        }
      }
      if (list.isEmpty()) {
        return false;
      }
      return this.setField(obj, field, list);
    }
    // A single non-collection value is converted and wrapped as an immutable one-element list.
    final Object t = BeanHelp.create(value, cls, this);
    if (t == null) {
      return false;
    }
    return this.setField(obj, field, Collections.singletonList(t));
  }

  @Override
  protected final boolean setSet(Object obj, Field field, Object value) {
    final Type[] types = AccessibleHelp.getTypes(field);
    final Class<?> cls = types.length == 1 ? cls(types[0]) : Object.class;
    if (value instanceof Collection) {
      final Collection<?> collection = (Collection<?>) value;
      if (collection.isEmpty()) {
        return false;
      }
      // Follows the same steps as setList but collects into a set, so elements that are equal
      // after conversion end up as one entry.
      final Set<Object> set = ToSet.get(collection.size(), 0, true).build();
      boolean mark = false;
      boolean isInstance = false;
      for (final Object e : collection) {
        if (e == null) {
          continue;
        }
        if (!mark) {
          mark = true;
          isInstance = cls.isInstance(e);
        }
        if (isInstance) {
          set.add(e);
        } else {
          final Object t = BeanHelp.create(e, cls, this);
          if (t != null) {
            set.add(t);
          }
        }
      }
      if (set.isEmpty()) {
        return false;
      }
      return this.setField(obj, field, set);
    } else if (value instanceof Object[]) {
      final Object[] array = (Object[]) value;
      if (array.length == 0) {
        return false;
      }
      final Set<Object> set = ToSet.get(array.length, 0, true).build();
      boolean mark = false;
      boolean isInstance = false;
      for (final Object e : array) {
        if (e == null) {
          continue;
        }
        if (!mark) {
          mark = true;
          isInstance = cls.isInstance(e);
        }
        if (isInstance) {
          set.add(e);
        } else {
          final Object t = BeanHelp.create(e, cls, this);
          if (t != null) {
            set.add(t);
          }
        }
      }
      if (set.isEmpty()) {
        return false;
      }
      return this.setField(obj, field, set);
    }
    final Object t = BeanHelp.create(value, cls, this);
    if (t == null) {
      return false;
    }
    return this.setField(obj, field, Collections.singleton(t));
  }

  @Override
  protected final boolean setMap(Object obj, Field field, Object value) {
    // The source is first turned into a string-keyed map by ToMap.getSimple with this setter's
    // filter, and an empty result stops here.
    final Map<String, ?> map = ToMap.getSimple(value, this::filter);
    if (map.isEmpty()) {
      return false;
    }
    final Type[] types = AccessibleHelp.getTypes(field);
    final Class<?> kCls, vCls;
    // Key and value classes come from exactly two generic arguments; otherwise both fall back to
    // Object.class.
    if (types.length == 2) {
      kCls = this.cls(types[0]);
      vCls = this.cls(types[1]);
    } else {
      kCls = Object.class;
      vCls = Object.class;
    }
    final Map<Object, Object> result = ToMap.get(map.size()).build();
    boolean mark = false;
    boolean isKeyInstance = false;
    boolean isValueInstance = false;

    for (final Map.Entry<String, ?> entry : map.entrySet()) {
      final String key = entry.getKey();
      if (key == null) {
        continue;
      }
      final Object val = entry.getValue();
      if (val == null) {
        continue;
      }
      // The first entry with a non-null key and value decides, once, whether keys and values are
      // converted. Keys here are always strings, so a Map<String, ?> field keeps them as they are,
      // while a Map<Integer, ?> field sends each key through BeanHelp.create.
      if (!mark) {
        mark = true;
        isKeyInstance = kCls.isInstance(key);
        isValueInstance = vCls.isInstance(val);
      }

      // An entry is skipped when either its key or its value cannot be converted.
      final Object k = isKeyInstance ? key : BeanHelp.create(key, kCls, this);
      if (k == null) {
        continue;
      }

      final Object v = isValueInstance ? val : BeanHelp.create(val, vCls, this);
      if (v == null) {
        continue;
      }
      result.put(k, v);
    }

    if (result.isEmpty()) {
      return false;
    }

    return this.setField(obj, field, result);
  }

  @Override
  protected boolean setArray(Object obj, Field field, Object value) {
    // set routes only Object[]-compatible fields here, so this component class is always a
    // reference type.
    final Class<?> cls = field.getType().getComponentType();
    if (value instanceof Collection || value instanceof Object[]) {
      final Collection<?> collection = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
      if (collection.isEmpty()) {
        return false;
      }
      final List<Object> list = new ArrayList<>(collection.size());
      boolean mark = false;
      boolean isInstance = false;
      for (final Object e : collection) {
        if (e == null) {
          continue;
        }
        if (!mark) {
          mark = true;
          isInstance = cls.isInstance(e);
        }
        if (isInstance) {
          list.add(e);
        } else {
          final Object t = BeanHelp.create(e, cls, this);
          if (t != null) {
            list.add(t);
          }
        }
      }
      if (list.isEmpty()) {
        return false;
      }
      // The array is created with the real component class because field.set rejects a plain
      // Object[] for, say, a String[] field, which setField would report as false.
      return this.setField(obj, field, list.toArray((Object[]) Array.newInstance(cls, list.size())));
    }
    final Object t = BeanHelp.create(value, cls, this);
    if (t == null) {
      return false;
    }
    final Object[] arr = (Object[]) Array.newInstance(cls, 1);
    arr[0] = t;
    return this.setField(obj, field, arr);
  }

  @Override
  protected final boolean setObject(Object obj, Field field, Object value) {
    final Map<String, ?> map = ToMap.getSimple(value, this::filter);
    if (map.isEmpty()) {
      return false;
    }
    // The nested instance comes from BeanHelp.of on the declared type. When it yields null, the
    // field is left alone.
    final Object object = BeanHelp.of(field.getType());
    if (object == null) {
      return false;
    }
    // Fills the nested instance through set0 with the same mappers, and assigns it only when at
    // least one of its fields was set.
    if (!this.set0(object, field.getType(), map)) {
      return false;
    }
    return this.setField(obj, field, object);
  }

  /**
   * Resolves a generic argument to a class, substituting Object.class when
   * AccessibleHelp.typeToClass yields null, so callers never get null.
   */
  protected final Class<?> cls(Type type) {
    final Class<?> cls = AccessibleHelp.typeToClass(type);
    return cls == null ? Object.class : cls;
  }
}
