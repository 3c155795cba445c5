// Stand-in replacing the store library's EntityStore type, written for this project.
package com.sleepycat.persist;

import com.sleepycat.je.Environment;
import com.sleepycat.persist.model.KeyField;
import com.sleepycat.persist.model.PrimaryKey;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A named set of primary indexes, one per entity class, each saved in the file
 * {@code <home>/<storeName>-<entityClassName>.kryo}.
 */
public class EntityStore {
    private final Environment env;
    private final String storeName;
    private final Map<Class<?>, PrimaryIndex<?, ?>> indexes = new HashMap<>();
    private boolean open = true;

    public EntityStore(Environment env, String storeName, StoreConfig config) {
        // The StoreConfig is ignored and the store always opens, unlike JE, which honours settings
        // such as allowCreate and readOnly.
        env.checkOpen();
        this.env = env;
        this.storeName = storeName;
    }

    @SuppressWarnings("unchecked")
    public synchronized <PK, E> PrimaryIndex<PK, E> getPrimaryIndex(Class<PK> keyClass, Class<E> entityClass) {
        checkOpen();
        PrimaryIndex<?, ?> index = indexes.get(entityClass);
        if (index == null) {
            File file = new File(env.getHome(), storeName + "-" + entityClass.getName() + ".kryo");
            // keyClass only picks the key order here; JE also checks it against the type of the
            // @PrimaryKey field.
            index = new PrimaryIndex<>(this, new Table(file.toPath(), keyOrder(keyClass)), keyField(entityClass), entityClass);
            indexes.put(entityClass, index);
        }
        return (PrimaryIndex<PK, E>) index;
    }

    public synchronized void close() {
        open = false;
        indexes.clear();
    }

    synchronized void checkOpen() {
        if (!open) throw new IllegalStateException("entity store is closed: " + storeName);
    }

    private static Field keyField(Class<?> entityClass) {
        for (Class<?> c = entityClass; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(PrimaryKey.class)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new IllegalArgumentException("no @PrimaryKey field in " + entityClass.getName());
    }

    /** Natural order for Comparable keys, else by the {@code @KeyField} fields in number order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<Object> keyOrder(Class<?> keyClass) {
        if (Comparable.class.isAssignableFrom(keyClass)) {
            return (a, b) -> ((Comparable) a).compareTo(b);
        }
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = keyClass; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(KeyField.class)) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        if (fields.isEmpty()) {
            throw new IllegalArgumentException("key class " + keyClass.getName() + " is not Comparable and has no @KeyField");
        }
        fields.sort(Comparator.comparingInt(f -> f.getAnnotation(KeyField.class).value()));
        Comparator<Comparable> nullsFirst = Comparator.nullsFirst(Comparator.naturalOrder());
        return (a, b) -> {
            try {
                for (Field f : fields) {
                    int c = nullsFirst.compare((Comparable) f.get(a), (Comparable) f.get(b));
                    if (c != 0) return c;
                }
                return 0;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        };
    }
}
