/*
 * Rejects every value it is given by throwing EncodingException with the value type's canonical
 * name.
 */
package encoding;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

public final class UnsupportedEncoder implements ObjectEncoder<Object> {
    @Override
    public void encode(Object o, ObjectEncoderContext ctx) {
        throw new EncodingException("Couldn't find encoder for type "
                + o.getClass().getCanonicalName());
    }
}
