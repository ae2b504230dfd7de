package encoding;

import java.io.OutputStream;

/**
 * Copy of firebase-encoders-proto's package-private LengthCountingOutputStream: an OutputStream
 * that only counts the bytes written to it (the sizing pass of ProtobufEncoder.encodeNested).
 */
final class ByteCountingStream extends OutputStream {
    long count;

    @Override
    public void write(int b) {
        count++;
    }

    @Override
    public void write(byte[] b, int off, int len) {
        count += len;
    }
}
