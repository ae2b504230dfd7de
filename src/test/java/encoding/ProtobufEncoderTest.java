/*
 * Encodes a small Message with DataEncoder, whose single registered ObjectEncoder maps id, name
 * and counts to tags 1, 2 and 3, and compares the bytes with protobuf wire format; encoding a type
 * with no registered encoder must raise EncodingException.
 */
package encoding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ValueEncoder;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ProtobufEncoderTest {
    static final class Message {
        int id = 150;
        String name = "hi";
        Map<String, Integer> counts = Map.of("a", 1);
    }

    private static FieldDescriptor field(String name, int tag) {
        return FieldDescriptor.builder(name).withProperty(new ProtobufConfig(tag)).build();
    }

    @Test
    public void encodesASmallMessageInWireFormat() throws Exception {
        HashMap<Class<?>, ObjectEncoder<?>> objectEncoders = new HashMap<>();
        objectEncoders.put(Message.class, (ObjectEncoder<Message>) (m, ctx) -> {
            ctx.add(field("id", 1), m.id);
            ctx.add(field("name", 2), m.name);
            ctx.add(field("counts", 3), m.counts);
        });
        DataEncoder encoder = new DataEncoder(objectEncoders, new HashMap<Class<?>, ValueEncoder<?>>(), DataEncoder.Builder.DEFAULT);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each tag byte is field number << 3 | wire type, giving 0x08 for field 1 as a varint and
        // 0x12 and 0x1a for fields 2 and 3 as length-delimited. As a varint, 150 becomes 0x96 (its
        // low seven bits, 0x16, with the continuation bit set) followed by 150 >> 7 = 1.
        encoder.encode(new Message(), out);
        // id: 08 96 01; name: 12 02 'h' 'i'; one map entry as a nested message {1: "a", 2: 1}.
        assertArrayEquals(new byte[]{0x08, (byte) 0x96, 0x01, 0x12, 0x02, 'h', 'i', 0x1a, 0x05, 0x0a, 0x01, 'a', 0x10, 0x01},
                out.toByteArray());
        assertThrows(EncodingException.class, () -> encoder.encode("unregistered", new ByteArrayOutputStream()));
    }
}
