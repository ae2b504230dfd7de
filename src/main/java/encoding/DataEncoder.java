package encoding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import s4.EncodingException;
import s4.ObjectEncoder;
import s4.ValueEncoder;

/**
 * Entry point for a top-level object. The encoder is looked up by exact class, so a subclass of a
 * registered class is not matched.
 */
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
     * A null object writes nothing. The top-level object gets no tag or length prefix; its fields
     * go straight to the stream. An unregistered class throws instead of using the fallback.
     */
    public void encode(final Object object, ByteArrayOutputStream stream) throws IOException {
        ProtobufEncoder protobufEncoder = new ProtobufEncoder(stream, objectEncoders, valueEncoders, fallbackEncoder);
        if (object != null) {
            Class<Object> encoderKey = (Class<Object>) object.getClass();
            ObjectEncoder<Object> encoder = (ObjectEncoder<Object>) objectEncoders.get(encoderKey);
            if (encoder != null) {
                encoder.a(object, protobufEncoder);
            } else {
                throw new EncodingException("No encoder for " + object.getClass());
            }

        }
    }

    public static final class Builder implements t4.a_2<Builder> {
        public static final UnsupportedEncoder DEFAULT = new UnsupportedEncoder();

    }
}
