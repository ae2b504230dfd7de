/*
 * Writes objects in the protobuf wire format, acting as the ObjectEncoderContext that registered
 * object encoders call back into. encodeField picks the wire type from the value's runtime class
 * and falls through to registered object encoders, then value encoders, then enums, then the
 * fallback. Nested messages go through encodeNested, which runs an encoder once to measure and
 * once to write. Tags come from the ProtobufConfig property on each FieldDescriptor, and writes go
 * to whatever stream out holds at the time, which changes while a size is measured.
 */
package encoding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Map;
import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.proto.ProtoEnum;
import com.google.firebase.encoders.proto.Protobuf;

public final class ProtobufEncoder implements ObjectEncoderContext {
    public static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Key and value descriptors with tags 1 and 2, used to write each map entry as a nested
     * message.
     */
    public static final FieldDescriptor keyDescriptor =
            FieldDescriptor.builder("key").withProperty(new ProtobufConfig(1)).build();
    public static final FieldDescriptor valueDescriptor =
            FieldDescriptor.builder("value").withProperty(new ProtobufConfig(2)).build();

    // encoder for the entries of map fields, written as nested messages
    public static final ObjectEncoder<Map.Entry<?, ?>> mapEntryEncoder = (entry, ctx) -> {
        ctx.add(keyDescriptor, entry.getKey());
        ctx.add(valueDescriptor, entry.getValue());
    };

    /**
     * Not final because encodeNested points it at a counting stream during the measuring pass.
     */
    public OutputStream out;
    public final Map<Class<?>, ObjectEncoder<?>> objectEncoders;
    public final Map<Class<?>, ValueEncoder<?>> valueEncoders;
    public final ObjectEncoder<Object> fallbackEncoder;

    public ProtobufEncoder(ByteArrayOutputStream out,
                           Map<Class<?>, ObjectEncoder<?>> objectEncoders,
                           Map<Class<?>, ValueEncoder<?>> valueEncoders,
                           ObjectEncoder<Object> fallbackEncoder) {
        this.out = out;
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
    }

    /**
     * Writes value as a length-delimited nested message. The encoder runs twice: first into a
     * ByteCountingStream to learn the size, then for real after the tag and length, so it must
     * produce the same bytes both times. With skipDefault set, an empty message is left out
     * entirely.
     */
    public void encodeNested(ObjectEncoder encoder, FieldDescriptor field, Object value, boolean skipDefault) throws IOException {
        long size;
        // first pass only counts the bytes of the nested message
        try (ByteCountingStream bcs = new ByteCountingStream()) {
            OutputStream oldOut = out;
            out = bcs;
            try {
                encoder.encode(value, this);
            } finally {
                // Restored in finally so that an encoder which throws does not leave later writes
                // going to the counting stream.
                out = oldOut;
            }
            size = bcs.count;
        }
        if (skipDefault && size == 0) {
            return;
        }
        writeTag(field, 2); // wire type = length delimited = 2;
        writeVarint64(size);
        encoder.encode(value, this);
    }

    /**
     * Example: tag 2 with value 150 writes 0x10, then 0x96 0x01; with skipDefault set, a 0 writes
     * nothing.
     */
    public void encodeInt(FieldDescriptor field, int value, boolean skipDefault) throws IOException {
        if (skipDefault && value == 0) {
            return;
        }
        writeTag(field, 0); // wire type = varint = 0;
        writeVarint32(value);
    }

    /**
     * Dispatches on runtime class in a fixed order; Double and Float are checked before Number so
     * they are written as fixed-width floats rather than varints. A null value writes nothing.
     */
    public ProtobufEncoder encodeField(FieldDescriptor field,
                                    Object object,
                                    boolean skipDefault) throws IOException {
        if (object == null) {
            return this;
        }
        if (object instanceof CharSequence) {
            CharSequence charSequence = (CharSequence) object;
            if (skipDefault && charSequence.length() == 0) {
                return this;
            }
            // For tag 1 the tag byte is (1 << 3) | 2 = 0x0A, followed by the UTF-8 byte count and
            // then the bytes.
            writeTag(field, 2); // wire type = length delimited = 2;
            byte[] data = charSequence.toString().getBytes(UTF8);
            writeVarint32(data.length);
            out.write(data);
            return this;
        }
        // A collection becomes one field occurrence per element with skipDefault off, so zero or
        // empty elements are still written.
        if (object instanceof Collection) {
            Collection<?> c = (Collection<?>) object;
            for (Object element : c) {
                encodeField(field, element, false);
            }
            return this;
        }
        // Each map entry is a nested message with the key at tag 1 and the value at tag 2.
        // skipDefault is off here, so even an entry whose key and value are both defaults writes a
        // tag and a length of 0.
        if (object instanceof Map) {
            Map<?, ?> v = (Map<?, ?>) object;
            for (Map.Entry<?, ?> element : v.entrySet()) {
                encodeNested(mapEntryEncoder, field, element, false);
            }
            return this;
        }
        if (object instanceof Double) {
            double value = (Double) object;
            if (!skipDefault || value != 0) {
                writeTag(field, 1); // wire type = 64bit
                // Doubles are written as eight little-endian bytes under wire type 1.
                out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(value).array());
            }
            return this;
        }
        if (object instanceof Float) {
            float value = (Float) object;
            if (!skipDefault || value != 0) {
                writeTag(field, 5); // wire type = 32bit
                out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(value).array());
            }
            return this;
        }
        // Any other Number, such as Integer or Long, is widened with longValue and written as a
        // varint.
        if (object instanceof Number) {
            long value = ((Number) object).longValue();
            if (!skipDefault || value != 0) {
                Protobuf annotation = (Protobuf) field.getProperty(Protobuf.class);
                if (annotation == null) {
                    throw new EncodingException("Field has no @Protobuf config");
                }
                // Shifting the tag left by 3 leaves the low bits at 0, the varint wire type: tag 3
                // gives 0x18.
                writeVarint32(((ProtobufConfig) annotation).tag << 3); // wire type = varint = 0;
                writeVarint64(value);
            }
            return this;
        }
        if (object instanceof Boolean) {
            boolean value = (Boolean) object;
            encodeInt(field, value ? 1 : 0, skipDefault);
            return this;
        }
        if (object instanceof byte[]) {
            byte[] bytes = (byte[]) object;
            if (skipDefault && bytes.length == 0) {
                return this;
            }
            writeTag(field, 2); // wire type = length delimited = 2;
            writeVarint32(bytes.length);
            out.write(bytes);
            return this;
        }

        // Lookup is by exact runtime class; a registered object encoder is tried before a value
        // encoder, though the Builder keeps only one per class.
        final Class<Object> encoderKey = (Class<Object>) object.getClass();
        final ObjectEncoder<Object> objectEncoder = (ObjectEncoder<Object>) objectEncoders.get(encoderKey);
        if (objectEncoder != null) {
            encodeNested((ObjectEncoder<Object>) objectEncoder, field, object, skipDefault);
            return this;
        }

        final Class<Object> encoderKey2 = (Class<Object>) object.getClass();
        final ValueEncoder<Object> valueEncoder = (ValueEncoder<Object>) valueEncoders.get(encoderKey2);
        if (valueEncoder != null) {
            // Resets the shared context so the value encoder may add exactly one value under this
            // field.
            context.done = false;
            context.fieldDescriptor = field;
            context.skipDefault = skipDefault;

            valueEncoder.encode(object, context);
            return this;
        }

        // Enums always skip their default, whatever skipDefault was, so a ProtoEnum numbered 0 or
        // an Enum at ordinal 0 writes nothing.
        if (object instanceof ProtoEnum) {
            encodeInt(field, ((ProtoEnum) object).getNumber(), true);
            return this;
        }
        if (object instanceof Enum) {
            encodeInt(field, ((Enum<?>) object).ordinal(), true);
            return this;
        }
        // Last resort; with DataEncoder's default, this fallback throws EncodingException naming
        // the type.
        encodeNested(fallbackEncoder, field, object, skipDefault);
        return this;
    }

    /**
     * Expects the property to be a ProtobufConfig, as both descriptors built here are; a
     * descriptor without one throws EncodingException.
     */
    public static int getTag(FieldDescriptor field) {
        Protobuf annotation = (Protobuf) field.getProperty(Protobuf.class);
        if (annotation == null) {
            throw new EncodingException("Field has no @Protobuf config");
        }
        return ((ProtobufConfig) annotation).tag;
    }

    private void writeTag(FieldDescriptor field, int wireType) throws IOException {
        writeVarint32((getTag(field) << 3) | wireType);
    }

    /**
     * Seven bits per byte, low bits first, with the high bit set on all but the last byte: 300
     * writes 0xAC 0x02. The unsigned shift makes the loop end for negative values too.
     */
    public void writeVarint32(int value) throws IOException {
        while (true) {
            if ((value & ~0x7F) == 0) {
                out.write(value & 0x7F);
                return;
            } else {
                out.write((value & 0x7F) | 0x80);
                value >>>= 7;
            }
        }
    }

    /**
     * Same scheme over 64 bits; the size measured in encodeNested is written through this.
     */
    public void writeVarint64(long value) throws IOException {
        while (true) {
            if ((value & ~0x7FL) == 0) {
                out.write((int) value & 0x7F);
                return;
            } else {
                out.write(((int) value & 0x7F) | 0x80);
                value >>>= 7;
            }
        }
    }

    /**
     * One context shared by every value-encoder call on this encoder; encodeField resets it before
     * each use.
     */
    public final EncoderContext context = new EncoderContext(this);

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, Object value) throws IOException {
        return encodeField(field, value, true);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, int value) throws IOException {
        encodeInt(field, value, true);
        return this;
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, long value) throws IOException {
        // Takes the varint path directly instead of boxing through encodeField.
        if (value != 0) {
            writeTag(field, 0); // wire type = varint = 0;
            writeVarint64(value);
        }
        return this;
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, float value) throws IOException {
        return encodeField(field, value, true);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, double value) throws IOException {
        return encodeField(field, value, true);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, boolean value) throws IOException {
        return encodeField(field, value, true);
    }

    @Override
    public ObjectEncoderContext add(String name, Object value) throws IOException {
        // Descriptors made from a bare name carry no @Protobuf property, so any value actually
        // written through them hits getTag's EncodingException.
        return add(FieldDescriptor.of(name), value);
    }

    @Override
    public ObjectEncoderContext add(String name, double value) throws IOException {
        return add(FieldDescriptor.of(name), value);
    }

    @Override
    public ObjectEncoderContext add(String name, int value) throws IOException {
        return add(FieldDescriptor.of(name), value);
    }

    @Override
    public ObjectEncoderContext add(String name, long value) throws IOException {
        return add(FieldDescriptor.of(name), value);
    }

    @Override
    public ObjectEncoderContext add(String name, boolean value) throws IOException {
        return add(FieldDescriptor.of(name), value);
    }

    @Override
    public ObjectEncoderContext inline(Object value) throws IOException {
        if (value != null) {
            ObjectEncoder<Object> encoder = (ObjectEncoder<Object>) objectEncoders.get(value.getClass());
            if (encoder == null) {
                throw new EncodingException("No encoder for " + value.getClass());
            }
            encoder.encode(value, this);
        }
        return this;
    }

    @Override
    public ObjectEncoderContext nested(String name) throws IOException {
        return nested(FieldDescriptor.of(name));
    }

    @Override
    public ObjectEncoderContext nested(FieldDescriptor field) throws IOException {
        throw new EncodingException("nested() is not implemented for protobuf encoding.");
    }
}
