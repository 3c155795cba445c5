// Stand-in helper for the store library's persist package, written for this project.
package com.sleepycat.persist;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.serializers.CompatibleFieldSerializer;
import com.esotericsoftware.kryo.serializers.JavaSerializer;
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy;
import org.objenesis.strategy.StdInstantiatorStrategy;

import java.io.Serializable;

/** Turns objects into bytes and back with Kryo; one Kryo per thread, as Kryo is not thread-safe. */
final class Codec {
    private static final ThreadLocal<Kryo> KRYO = ThreadLocal.withInitial(() -> {
        Kryo kryo = new Kryo() {
            @Override
            @SuppressWarnings("rawtypes")
            protected Serializer newDefaultSerializer(Class type) {
                // JDK classes Kryo has no serializer for (File, UUID, ...) keep their fields closed
                // to reflection, so they go through Java serialization instead.
                if (type.getModule().isNamed() && Serializable.class.isAssignableFrom(type)) return new JavaSerializer();
                return super.newDefaultSerializer(type);
            }
        };
        kryo.setRegistrationRequired(false);
        kryo.setReferences(true);
        kryo.setInstantiatorStrategy(new DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
        // Fields are stored by name, so added or removed fields do not break reading old data.
        kryo.setDefaultSerializer(CompatibleFieldSerializer.class);
        return kryo;
    });

    private Codec() {
    }

    static byte[] write(Object value) {
        Output out = new Output(256, -1);
        KRYO.get().writeClassAndObject(out, value);
        return out.toBytes();
    }

    static Object read(byte[] bytes) {
        return KRYO.get().readClassAndObject(new Input(bytes));
    }

    /** A private copy of a key, so a caller changing its key object cannot reorder the index. */
    static Object copy(Object value) {
        return value instanceof String || value instanceof Number || value == null ? value : read(write(value));
    }
}
