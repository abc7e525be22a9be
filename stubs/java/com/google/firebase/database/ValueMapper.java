// Stand-in for firebase-database (not served by the registry): Java objects to and from tree nodes.
package com.google.firebase.database;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Converts as Firebase does: beans through public getters (getX, isX) and public fields, read back
 * through a no-argument constructor and public setters or fields; unknown properties are ignored.
 * Whole numbers are stored as Long, others as Double; enums by name; lists by index keys.
 */
final class ValueMapper {
    private ValueMapper() {
    }

    static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            // Short, Byte and any other Number type are stored as Long here, while Firebase's
            // mapper throws for numbers other than int, long, float and double.
            boolean whole = !(value instanceof Double || value instanceof Float) || d == Math.rint(d) && Math.abs(d) < 9e15;
            return whole ? (Object) ((Number) value).longValue() : (Object) d;
        }
        // Characters become strings here, while Firebase throws and asks for Strings.
        if (value instanceof Character || value instanceof Enum) {
            return value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
        }
        Map<String, Object> node = new TreeMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                // Keys of any type go in through String.valueOf, while Firebase throws for maps
                // whose keys are not strings.
                putNode(node, String.valueOf(e.getKey()), e.getValue());
            }
        } else if (value instanceof Collection || value.getClass().isArray()) {
            // Arrays, and collections that are not lists, are written by index here, while
            // Firebase refuses both and asks for Lists.
            Object[] items = value instanceof Collection ? ((Collection<?>) value).toArray() : boxed(value);
            for (int i = 0; i < items.length; i++) {
                putNode(node, String.valueOf(i), items[i]);
            }
        } else {
            try {
                // @Exclude and @PropertyName are not read here, so every public getter and field
                // is written under its derived name.
                for (Method m : value.getClass().getMethods()) {
                    String name = getterProperty(m);
                    if (name != null) {
                        putNode(node, name, m.invoke(value));
                    }
                }
                for (Field f : value.getClass().getFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
                        putNode(node, f.getName(), f.get(value));
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Could not serialize " + value.getClass().getName(), e);
            }
        }
        return node.isEmpty() ? null : node;
    }

    private static void putNode(Map<String, Object> node, String key, Object value) {
        Object child = toNode(value);
        if (child != null) {
            node.put(key, child);
        }
    }

    private static Object[] boxed(Object array) {
        Object[] items = new Object[Array.getLength(array)];
        for (int i = 0; i < items.length; i++) {
            items[i] = Array.get(array, i);
        }
        return items;
    }

    private static String getterProperty(Method m) {
        String n = m.getName();
        boolean isGetter = n.startsWith("get") && n.length() > 3
                || n.startsWith("is") && n.length() > 2 && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class);
        if (!isGetter || m.getParameterTypes().length != 0 || Modifier.isStatic(m.getModifiers())
                || m.getDeclaringClass() == Object.class) {
            return null;
        }
        return propertyName(n.substring(n.startsWith("is") ? 2 : 3));
    }

    private static String propertyName(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    static Object toJava(Object node, Type type) {
        Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        Type[] args = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : null;
        if (node == null) {
            return null;
        }
        if (raw == Object.class) {
            if (!(node instanceof Map)) {
                return node;
            }
            // With no type given, Firebase returns a List for nodes keyed like an array (0, 1, 2),
            // while this stub returns a Map for every such node.
            raw = Map.class;
        }
        if (Map.class.isAssignableFrom(raw) && node instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                map.put((String) e.getKey(), toJava(e.getValue(), args == null ? Object.class : args[1]));
            }
            return map;
        }
        if ((List.class.isAssignableFrom(raw) || raw == Collection.class) && node instanceof Map) {
            List<Object> list = new ArrayList<>();
            for (Object child : ((Map<?, ?>) node).values()) {
                list.add(toJava(child, args == null ? Object.class : args[0]));
            }
            return list;
        }
        if (raw == String.class && node instanceof String || (raw == Boolean.class || raw == boolean.class) && node instanceof Boolean) {
            return node;
        }
        if (node instanceof Number) {
            Number n = (Number) node;
            if (raw == Long.class || raw == long.class) {
                return n.longValue();
            } else if (raw == Integer.class || raw == int.class) {
                return n.intValue();
            } else if (raw == Double.class || raw == double.class) {
                return n.doubleValue();
            } else if (raw == Float.class || raw == float.class) {
                return n.floatValue();
            }
        }
        if (raw.isEnum() && node instanceof String) {
            for (Object constant : raw.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(node)) {
                    return constant;
                }
            }
        }
        if (node instanceof Map && !raw.isPrimitive() && !raw.isEnum() && !raw.getName().startsWith("java.")) {
            return toBean((Map<?, ?>) node, raw);
        }
        // Failures throw IllegalArgumentException here, where Firebase throws DatabaseException.
        throw new IllegalArgumentException("Failed to convert value of type " + node.getClass().getName()
                + " to " + raw.getName());
    }

    private static Object toBean(Map<?, ?> node, Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            Map<String, Method> setters = new HashMap<>();
            for (Method m : type.getMethods()) {
                if (m.getName().startsWith("set") && m.getName().length() > 3 && m.getParameterTypes().length == 1
                        && !Modifier.isStatic(m.getModifiers())) {
                    setters.put(propertyName(m.getName().substring(3)), m);
                }
            }
            for (Map.Entry<?, ?> e : node.entrySet()) {
                String name = (String) e.getKey();
                Method setter = setters.get(name);
                if (setter != null) {
                    setter.invoke(bean, toJava(e.getValue(), setter.getGenericParameterTypes()[0]));
                    continue;
                }
                try {
                    Field field = type.getField(name);
                    if (!Modifier.isStatic(field.getModifiers())) {
                        field.set(bean, toJava(e.getValue(), field.getGenericType()));
                    }
                } catch (NoSuchFieldException ignored) {
                    // Firebase only warns about data with no matching property.
                }
            }
            return bean;
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("Class " + type.getName() + " does not define a no-argument constructor.", e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not deserialize " + type.getName(), e);
        }
    }
}
