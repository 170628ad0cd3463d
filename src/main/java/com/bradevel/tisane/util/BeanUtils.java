/*
 * Reads, writes and types properties by path, such as "a.b[0].c", across maps, lists, arrays and
 * plain objects. Each path is normalised by removing whitespace and ']' and turning '[' into '.',
 * then walked one segment at a time. For plain objects, cacheClass fills three static caches the
 * first time a class is seen: getters, setters and public instance fields, each keyed by property
 * name. getProperty can also retry against a ParseContext's $$parent when a segment cannot be
 * resolved.
 */
package com.bradevel.tisane.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BeanUtils {

    private static Map<Class<? extends Object>, Map<String, Method>> classGetMethodCache = new HashMap<>();
    private static Map<Class<? extends Object>, Map<String, Method>> classSetMethodCache = new HashMap<>();
    private static Map<Class<? extends Object>, Map<String, Field>> classFieldCache = new HashMap<>();
    private static Set<Class<? extends Object>> basetype = new HashSet<>();

    /**
     * basetype is static but is filled only when an instance is constructed. Constructing more
     * instances leaves it unchanged, because a set ignores duplicates.
     */
    public BeanUtils() {
        basetype.add(String.class);
        basetype.add(Byte.class);
        basetype.add(Integer.class);
        basetype.add(Long.class);
        basetype.add(Float.class);
        basetype.add(Double.class);
        basetype.add(BigDecimal.class);
    }

    /** 获取class的属性类型 */
    public static Class<?> getPropertyType(Class<? extends Object> clazz, String propertyName, boolean listFeature) {

        // A null or empty path gives null, not the starting class.
        if (propertyName == null || propertyName.length() == 0) {
            return null;
        }

        // map的类型已擦除，始终返回object类型。
        if (Map.class.isAssignableFrom(clazz)) {
            return Object.class;
        }

        // For example, "items[2].name" becomes the segments items, 2 and name. Each segment
        // replaces clazz with the getter's return type, or with the public field's type when there
        // is no getter.
        for (String split : propertyName.replaceAll("[\\s\\]]", "").replace("[", ".").split("\\.")) {
            Map<String, Method> methods = classGetMethodCache.get(clazz);
            if (methods == null) {
                cacheClass(clazz);
                methods = classGetMethodCache.get(clazz);
            }
            if (methods.get(split) != null) {
                clazz = (Class<? extends Object>) methods.get(split).getReturnType();
                // With listFeature, a Collection getter whose generic argument is a concrete
                // class, such as List<Item>, yields Item instead of List. Wildcard or
                // type-variable arguments keep the collection type.
                if (listFeature && Collection.class.isAssignableFrom(clazz)) {
                    Type type = methods.get(split).getGenericReturnType();
                    if (type instanceof ParameterizedType) {
                        ParameterizedType ptype = (ParameterizedType) type;
                        Type[] targs = ptype.getActualTypeArguments();
                        if (targs[0] instanceof Class) {
                            clazz = (Class<?>) targs[0];
                        }
                    }
                }
            } else {
                // The field map is present because cacheClass filled all three caches when the
                // getter map was first missing for this class.
                Map<String, Field> fields = classFieldCache.get(clazz);
                if (fields.get(split) != null) {
                    clazz = (Class<? extends Object>) fields.get(split).getType();
                } else {
                    // An unknown segment ends the walk with null.
                    return null;
                }

            }
        }

        return clazz;
    }

    /** 返回属性值，不存在返回null。 */
    public static Object getProperty(Object context, String propertyName) {

        // A null context gives null, and an empty path returns the context itself.
        if (context == null) {
            return null;
        }

        if (propertyName == null || propertyName.length() == 0) {
            return context;
        }

        // A map key equal to the whole path wins before any splitting, so a key literally named
        // "a.b" is found directly.
        if (context != null && context instanceof Map) {
            if (((Map<?, ?>) context).containsKey(propertyName)) {
                return ((Map<?, ?>) context).get(propertyName);
            }
        }

        Object value = context;
        for (String split : propertyName.replaceAll("[\\s\\]]", "").replace("[", ".").split("\\.")) {
            if (value == null) {
                // When context is a ParseContext with a parent, a dead end restarts the whole
                // original path on the parent, so lookups fall back from inner scopes to outer
                // ones. Without a parent, the result is null.
                if (context instanceof ParseContext && ((ParseContext) context).$$parent != null) {
                    return getProperty(((ParseContext) context).$$parent, propertyName);
                }
                return null;
            }
            if (value instanceof Map) {
                if (((Map<?, ?>) value).containsKey(split)) {
                    value = ((Map<?, ?>) value).get(split);
                } else {
                    if (context instanceof ParseContext && ((ParseContext) context).$$parent != null) {
                        return getProperty(((ParseContext) context).$$parent, propertyName);
                    }
                    return null;
                }
            } else if (value instanceof List) {
                // List and array segments must be decimal indexes. A non-numeric segment throws
                // NumberFormatException, and an out-of-range index throws an index-out-of-bounds
                // exception; neither is caught here.
                value = ((List<?>) value).get(Integer.valueOf(split));
            } else if (value.getClass().isArray()) {
                value = Array.get(value, Integer.valueOf(split));
            } else {
                Map<String, Method> methods = classGetMethodCache.get(value.getClass());
                if (methods == null) {
                    cacheClass(value.getClass());
                    methods = classGetMethodCache.get(value.getClass());
                }

                if (methods.get(split) != null) {
                    try {
                        // A getter that throws leaves the value null. The next segment then
                        // returns null or falls back to the parent, and on the last segment null
                        // is returned.
                        value = methods.get(split).invoke(value);
                    } catch (Exception e) {
                        value = null;
                    }
                } else {
                    Map<String, Field> fields = classFieldCache.get(value.getClass());
                    if (fields.get(split) == null) {
                        if (context instanceof ParseContext && ((ParseContext) context).$$parent != null) {
                            return getProperty(((ParseContext) context).$$parent, propertyName);
                        }
                        return null;
                    } else {
                        try {
                            value = fields.get(split).get(value);
                        } catch (IllegalArgumentException | IllegalAccessException e) {
                            value = null;
                        }
                    }
                }
            }
        }

        return value;
    }

    /**
     * Walks every segment but the last one, as getProperty does, then assigns the last. A missing
     * map entry along the way is created as a new HashMap, so setting "a.b" on an empty map gives
     * {a={b=value}}. On other containers, a missing step stops the call without setting anything.
     */
    public static void setProperty(Object context, String propertyName, Object value) {

        if (context == null) {
            return;
        }

        if (propertyName == null || propertyName.length() == 0) {
            return;
        }


        String[] split = propertyName.replaceAll("[\\s\\]]", "").replace("[", ".").split("\\.");
        for (int i = 0; i < split.length - 1; i++) {
            String name = split[i];

            if (context == null) {
                return;
            }

            if (context instanceof Map) {
                Object child = ((Map<?, ?>) context).get(name);
                if (child == null) {
                    child = new HashMap<>();
                    ((Map<Object, Object>) context).put(name, child);
                }
                context = child;
            } else if (context instanceof List) {
                // List and array steps need a numeric segment. The array step casts to Object[],
                // so it expects an array of object references.
                context = ((List<?>) context).get(Integer.valueOf(name));
            } else if (context.getClass().isArray()) {
                context = ((Object[]) context)[Integer.valueOf(name)];
            } else {
                Map<String, Method> methods = classGetMethodCache.get(context.getClass());
                if (methods == null) {
                    cacheClass(context.getClass());
                    methods = classGetMethodCache.get(context.getClass());
                }

                if (methods.get(name) != null) {
                    try {
                        context = methods.get(name).invoke(context);
                    } catch (Exception e) {
                        context = null;
                    }
                } else {
                    Map<String, Field> fields = classFieldCache.get(context.getClass());
                    if (fields.get(name) != null) {                        
                        try {
                            context = fields.get(name).get(context);
                        } catch (IllegalArgumentException | IllegalAccessException e) {
                            context = null;
                        }
                    } else {
                        // With no getter and no public field, the walk ends here and nothing is
                        // set.
                        context = null;
                    }
                }
            }
        }

        if (context == null) {
            return;
        }

        String name = split[split.length - 1];
        if (context instanceof Map) {
            ((Map<Object, Object>) context).put(name, value);
        } else if (context instanceof List) {
            List list = (List)context;
            Integer index = Integer.valueOf(name);
            // An index past the end appends instead. For a list of size 2, index 5 adds the value
            // at position 2.
            if (index < list.size()) {
                list.set(index, value);
            } else {
                list.add(value);
            }
        } else if (context.getClass().isArray()) {
            Array.set(context, Integer.valueOf(name), value);
        } else {
            Class<? extends Object> clazz = context.getClass();

            // Caching the class fills the field and setter maps read below.
            if (!classGetMethodCache.containsKey(clazz)) {// 未缓存时先缓存该类
                cacheClass(clazz);
            }

            // A public field is preferred over a setter with the same name. Errors from either
            // path are printed and swallowed, so the caller gets no signal of failure.
            Map<String, Field> fields = classFieldCache.get(clazz);
            if (fields.get(name) != null) {
                try {
                    fields.get(name).set(context, value);
                } catch (IllegalArgumentException | IllegalAccessException e) {
                    e.printStackTrace();
                }
                return;
            }

            Map<String, Method> methods = classSetMethodCache.get(clazz);
            // The setter is found by property name, so setName is stored as name. A value of the
            // wrong type makes invoke throw IllegalArgumentException, which is printed.
            if (methods.get(name) != null) {
                try {
                    methods.get(name).invoke(context, value);
                } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                    e.printStackTrace();
                }
                return;
            }
        }
    }

    /**
     * Indexes a class's public methods, inherited ones included, by property name. It takes getX
     * methods with no parameters and no type parameters (except getClass), isX methods with no
     * type parameters, and setX methods with one parameter, and lowercases the first letter of
     * each name, so getUserName becomes userName. Public non-static fields are stored under their
     * own names. When overloads share a name, the one seen last in getMethods order replaces the
     * others.
     */
    private static void cacheClass(Class<? extends Object> clazz) {
        classGetMethodCache.put(clazz, new HashMap<String, Method>());
        classSetMethodCache.put(clazz, new HashMap<String, Method>());
        classFieldCache.put(clazz, new HashMap<String, Field>());
        Method[] methods = clazz.getMethods();
        for (Method m : methods) {
            if (m.getName().startsWith("get") && m.getName().length() > 3 && !"getClass".contentEquals(m.getName())) {
                if (m.getTypeParameters().length == 0 && m.getParameterTypes().length == 0) {
                    String name = m.getName().substring(3);
                    classGetMethodCache.get(clazz).put(name.substring(0, 1).toLowerCase() + name.substring(1), m);
                }
            } else if (m.getName().startsWith("is") && m.getName().length() > 3) {
                if (m.getTypeParameters().length == 0) {
                    String name = m.getName().substring(2);
                    classGetMethodCache.get(clazz).put(name.substring(0, 1).toLowerCase() + name.substring(1), m);
                }
            } else if (m.getName().startsWith("set") && m.getName().length() > 3) {
                if (m.getParameterTypes().length == 1) {
                    String name = m.getName().substring(3);
                    classSetMethodCache.get(clazz).put(name.substring(0, 1).toLowerCase() + name.substring(1), m);
                }
            }
        }

        Field[] fields = clazz.getFields();
        for (Field m : fields) {
            if (!Modifier.isStatic(m.getModifiers())) {
                classFieldCache.get(clazz).put(m.getName(), m);
            }
        }
    }


}
