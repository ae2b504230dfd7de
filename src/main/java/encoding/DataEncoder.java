/*
 * Encodes an object into protobuf bytes using encoders registered per class through the Builder.
 * Each encode call wraps the target stream in a new ProtobufEncoder that shares the registered
 * maps and the fallback. The top-level object needs an object encoder for its exact class, while
 * value encoders and the fallback come into play only for its fields.
 */
package encoding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.config.EncoderConfig;

public final class DataEncoder {
    public final Map<Class<?>, ObjectEncoder<?>> objectEncoders;
    public final Map<Class<?>, ValueEncoder<?>> valueEncoders;
    public final ObjectEncoder<Object> fallbackEncoder;

    public DataEncoder(HashMap<Class<?>, ObjectEncoder<?>> objectEncoders,
                HashMap<Class<?>, ValueEncoder<?>> valueEncoders,
                UnsupportedEncoder fallbackEncoder) {
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
    }

    /**
     * A null object writes nothing; a class that has only a value encoder, or no encoder, throws
     * EncodingException.
     */
    public void encode(final Object object, ByteArrayOutputStream stream) throws IOException {
        ProtobufEncoder protobufEncoder = new ProtobufEncoder(stream, objectEncoders, valueEncoders, fallbackEncoder);
        if (object != null) {
            // Lookup is by exact runtime class, so a subclass needs its own registration.
            Class<Object> encoderKey = (Class<Object>) object.getClass();
            ObjectEncoder<Object> encoder = (ObjectEncoder<Object>) objectEncoders.get(encoderKey);
            if (encoder != null) {
                encoder.encode(object, protobufEncoder);
            } else {
                throw new EncodingException("No encoder for " + object.getClass());
            }

        }
    }

    public static final class Builder implements EncoderConfig<Builder> {
        public static final UnsupportedEncoder DEFAULT = new UnsupportedEncoder();
        public final HashMap<Class<?>, ObjectEncoder<?>> objectEncoders = new HashMap<>();
        public final HashMap<Class<?>, ValueEncoder<?>> valueEncoders = new HashMap<>();

        @Override
        public <U> Builder registerEncoder(Class<U> type, ObjectEncoder<? super U> encoder) {
            // Registering one kind of encoder for a type drops the other kind, so each type has at
            // most one.
            objectEncoders.put(type, encoder);
            valueEncoders.remove(type);
            return this;
        }

        @Override
        public <U> Builder registerEncoder(Class<U> type, ValueEncoder<? super U> encoder) {
            valueEncoders.put(type, encoder);
            objectEncoders.remove(type);
            return this;
        }

        public DataEncoder build() {
            // Copies the maps so that later registrations on this builder don't change an encoder
            // already built.
            return new DataEncoder(new HashMap<>(objectEncoders), new HashMap<>(valueEncoders), DEFAULT);
        }

    }
}
