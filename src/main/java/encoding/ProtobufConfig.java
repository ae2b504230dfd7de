/*
 * Supplies the @Protobuf annotation as a plain object so that a FieldDescriptor can carry a field
 * tag as a property; ProtobufEncoder reads the tag back through getTag.
 */
package encoding;

import com.google.firebase.encoders.proto.Protobuf;
import com.google.firebase.encoders.proto.Protobuf.IntEncoding;
import java.lang.annotation.Annotation;

public final class ProtobufConfig implements Protobuf {
    public final int tag;

    public ProtobufConfig(int tag) {
        this.tag = tag;
    }

    @Override
    public int tag() {
        return tag;
    }

    @Override
    public IntEncoding intEncoding() {
        // Fixed to the default integer encoding; only the tag varies.
        return IntEncoding.DEFAULT;
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        return Protobuf.class;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Protobuf)) return false;
        ProtobufConfig other = (ProtobufConfig) o;

        return tag == other.tag &&
                IntEncoding.DEFAULT.equals(IntEncoding.DEFAULT);
    }

    /**
     * Combines the tag with the fixed int encoding, so configs with equal tags hash equally.
     */
    @Override
    public int hashCode() {
        return (0xde0d66 ^ tag) + (0x79ad669e ^ IntEncoding.DEFAULT.hashCode());
    }

    @Override
    public String toString() {
        return "@com.google.firebase.encoders.proto.Protobuf(tag=" + tag +
                "intEncoding=" + IntEncoding.DEFAULT + ")";
    }
}
