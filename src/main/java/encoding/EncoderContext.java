/*
 * Adapts a ProtobufEncoder to the ValueEncoderContext interface so that a value encoder can write
 * a single primitive as one field. ProtobufEncoder keeps one instance of it. Before each
 * value-encoder call it sets fieldDescriptor and skipDefault and clears done, and the done flag
 * then makes any second add throw EncodingException.
 */
package encoding;

import java.io.IOException;
import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ValueEncoderContext;

public final class EncoderContext implements ValueEncoderContext {
    public final ProtobufEncoder encoder;

    public FieldDescriptor fieldDescriptor;
    public boolean done = false;
    /**
     * Copied from the field being encoded: when true, zero, empty and false values write nothing.
     */
    public boolean skipDefault = false;

    public EncoderContext(ProtobufEncoder encoder) {
        this.encoder = encoder;
    }

    @Override
    public ValueEncoderContext add(String value) throws IOException {
        if (done) {
            throw new EncodingException("Cannot encode a second value in the "
                    + "ValueEncoderContext");
        }
        done = true;
        encoder.encodeField(fieldDescriptor, value, skipDefault);
        return this;
    }

    @Override
    public ValueEncoderContext add(boolean value) throws IOException {
        if (done) {
            throw new EncodingException("Cannot encode a second value in the "
                    + "ValueEncoderContext");
        }
        done = true;
        // Booleans go out as varint 1 or 0, so false is omitted when skipDefault is set.
        encoder.encodeInt(fieldDescriptor, value ? 1 : 0, skipDefault);
        return this;
    }

    @Override
    public ValueEncoderContext add(int value) throws IOException {
        begin();
        encoder.encodeInt(fieldDescriptor, value, skipDefault);
        return this;
    }

    @Override
    public ValueEncoderContext add(long value) throws IOException {
        // Long, float, double and byte-array values are boxed and routed through encodeField,
        // which picks the wire type from the runtime class.
        return add((Object) value);
    }

    @Override
    public ValueEncoderContext add(float value) throws IOException {
        return add((Object) value);
    }

    @Override
    public ValueEncoderContext add(double value) throws IOException {
        return add((Object) value);
    }

    @Override
    public ValueEncoderContext add(byte[] value) throws IOException {
        return add((Object) value);
    }

    private ValueEncoderContext add(Object value) throws IOException {
        begin();
        encoder.encodeField(fieldDescriptor, value, skipDefault);
        return this;
    }

    private void begin() throws EncodingException {
        if (done) {
            throw new EncodingException("Cannot encode a second value in the "
                    + "ValueEncoderContext");
        }
        done = true;
    }
}
