/*
 * Adapts an Android Parcel to the VersionedParcel API, storing versioned objects as a run of keyed
 * fields. When writing, setOutputField opens a field with a placeholder size and its key, the
 * caller writes the value through the typed write methods, and closeField goes back to fill in the
 * size. When reading, readField walks those size-and-key headers from position toward endPosition
 * until it meets the requested key, leaving the Parcel at that field's value for the typed read
 * methods. Sub-streams from createSubParcel share the Parcel and the three caches.
 */
package parcel;
import app.payment.core.StringUtils;



import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;
import androidx.versionedparcelable.VersionedParcel;

import java.lang.reflect.Method;

public final class ParcelStream extends VersionedParcel {
    public final Parcel parcel;
    public final int startPosition;
    public final int endPosition;
    public final String prefix;
    /**
     * Key of the field being written; -1 means none is open, so closeField does nothing.
     */
    public int currentKey = -1;
    public int position;
    /**
     * Maps each written key to the Parcel offset of its size slot, which closeField patches.
     */
    public final SparseIntArray offsets = new SparseIntArray();
    /**
     * Key of the last header readField read; -1 before any.
     */
    public int entryKey = -1;

    public ParcelStream(Parcel parcel) {
        // Covers the Parcel from its current position to its data size, with no prefix and fresh
        // caches.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap<String, Method>(), new ArrayMap<String, Method>(), new ArrayMap<String, Class>());
    }

    public ParcelStream(Parcel parcel, int startPosition, int endPosition, String prefix, ArrayMap<String, Method> methods,
                 ArrayMap<String, Method> writeMethods, ArrayMap<String, Class> classes) {
        super(methods, writeMethods, classes);
        this.parcel = parcel;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        position = startPosition;
        this.prefix = prefix;
    }

    @Override
    public final boolean readBoolean() {
        // Any nonzero int reads as true, matching the 1 or 0 that writeBoolean stores.
        return parcel.readInt() != 0;
    }

    @Override
    public final CharSequence readCharSequence() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
    }

    @Override
    public final ParcelStream createSubParcel() {
        // The child starts at the parcel's current position. It ends at this stream's end until
        // readField has advanced position, and at that position afterwards. Its prefix gets two
        // more spaces.
        return new ParcelStream(parcel,
                parcel.dataPosition(), position == startPosition ? endPosition : position,
                StringUtils.indent(new StringBuilder(), prefix, "  "),
                mReadCache, mWriteCache, mParcelizerCache);
    }

    @Override
    public final int readInt() {
        return parcel.readInt();
    }

    @Override
    public final <T extends Parcelable> T readParcelable() {
        ClassLoader classLoader = ParcelStream.class.getClassLoader();
        return parcel.readParcelable(classLoader);
    }

    @Override
    public final String readString() {
        return parcel.readString();
    }

    @Override
    public final void writeBoolean(boolean value) {
        parcel.writeInt(value ? 1 : 0);
    }

    @Override
    public final void writeCharSequence(CharSequence value) {
        TextUtils.writeToParcel(value, parcel, 0);
    }

    @Override
    public final void writeInt(int value) {
        parcel.writeInt(value);
    }

    @Override
    public final void writeParcelable(Parcelable value) {
        parcel.writeParcelable(value, 0);
    }

    @Override
    public final void writeString(String value) {
        parcel.writeString(value);
    }

    @Override
    public final byte[] readByteArray() {
        // The count written by writeByteArray comes first, and -1 marks a null array.
        // Parcel.readByteArray then reads its own length-prefixed copy into result, so this reads
        // only data laid out by the writer methods below.
        int count = parcel.readInt();
        if (count < 0) {
            return null;
        }
        byte[] result = new byte[count];
        parcel.readByteArray(result);
        return result;
    }

    @Override
    public final void writeByteArray(byte[] value) {
        if (value != null) {
            parcel.writeInt(value.length);
            parcel.writeByteArray(value);
        } else {
            parcel.writeInt(-1);
        }
    }

    @Override
    public final void writeByteArray(byte[] value, int offset, int len) {
        if (value != null) {
            // The explicit count is len, not the array length, so only the given slice is
            // described.
            parcel.writeInt(len);
            parcel.writeByteArray(value, offset, len);
        } else {
            parcel.writeInt(-1);
        }
    }

    @Override
    public final void writeLong(long value) {
        parcel.writeLong(value);
    }

    @Override
    public final void writeFloat(float value) {
        parcel.writeFloat(value);
    }

    @Override
    public final void writeDouble(double value) {
        parcel.writeDouble(value);
    }

    @Override
    public final void writeStrongBinder(IBinder value) {
        parcel.writeStrongBinder(value);
    }

    @Override
    public final void writeStrongInterface(IInterface value) {
        parcel.writeStrongInterface(value);
    }

    @Override
    public final void writeBundle(Bundle value) {
        parcel.writeBundle(value);
    }

    @Override
    public final long readLong() {
        return parcel.readLong();
    }

    @Override
    public final float readFloat() {
        return parcel.readFloat();
    }

    @Override
    public final double readDouble() {
        return parcel.readDouble();
    }

    @Override
    public final IBinder readStrongBinder() {
        return parcel.readStrongBinder();
    }

    @Override
    public final Bundle readBundle() {
        return parcel.readBundle(ParcelStream.class.getClassLoader());
    }

    @Override
    public final boolean readField(int key) {
        while (true) {
            // At the end of the region no more headers are read, but the last one read may still
            // be the key asked for.
            if (position >= endPosition) {
                return entryKey == key;
            }
            if (entryKey == key) {
                return true;
            }
            // Keys are compared as decimal strings; asking for 3 after reading header 5 stops here
            // with false and keeps entry 5 for the next call.
            if (String.valueOf(entryKey).compareTo(String.valueOf(key)) > 0) {
                return false;
            }
            Parcel parcel = this.parcel;
            // Each entry starts with its total size and key; after these two reads the Parcel sits
            // at the field value, and position jumps to the next entry's start, so an entry at
            // offset 100 with size 12 moves position to 112.
            parcel.setDataPosition(position);
            int entrySize = parcel.readInt();
            entryKey = parcel.readInt();
            position += entrySize;
        }
    }

    @Override
    public final void setOutputField(int key) {
        // Finishing the previous field first lets callers open fields back to back without closing
        // each one.
        closeField();
        currentKey = key;
        offsets.put(key, parcel.dataPosition());
        writeInt(0); // replaced with the field size later
        writeInt(key);
    }

    @Override
    public final void closeField() {
        if (currentKey >= 0) {
            int offset = offsets.get(currentKey);
            Parcel parcel = this.parcel;
            int currentPosition = parcel.dataPosition();
            parcel.setDataPosition(offset);
            // The stored size counts from the size slot itself, so it includes the 8 bytes of size
            // and key: a field at offset 100 holding one int ends at 112 and records 12, the step
            // readField adds to position.
            parcel.writeInt(currentPosition - offset);
            // Returning to the end lets the next field or write continue after this one.
            parcel.setDataPosition(currentPosition);
        }
    }
}
