package encoding;

import s4.EncodingException;
import s4.ObjectEncoder;
import s4.ObjectEncoderContext;

/**
 * Fallback for classes with no registered encoder. It always throws, naming the class.
 */
public final class UnsupportedEncoder implements ObjectEncoder<Object> {
    @Override
    public void a(Object o, ObjectEncoderContext ctx) {
        throw new EncodingException("Couldn't find encoder for type "
                + o.getClass().getCanonicalName());
    }
}
