/*
 * Writes three keyed fields through ParcelStream, rewinds the Parcel and reads them back by key,
 * where a key that was never written gives the caller's default.
 */
package parcel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelStreamTest {
    @Test
    public void fieldsWrittenAreReadBackByKeyAndMissingOnesGiveTheDefault() {
        Parcel parcel = Parcel.obtain();
        ParcelStream out = new ParcelStream(parcel);
        out.writeInt(42, 1);
        out.writeString("card", 2);
        out.writeByteArray(new byte[]{1, 2, 3}, 5);
        out.closeField();

        // Reading must start from position 0; after the writes, the Parcel's position sits at the
        // end of the data.
        parcel.setDataPosition(0);
        ParcelStream in = new ParcelStream(parcel);
        assertEquals(42, in.readInt(0, 1));
        // Key 3 was never written, so the default comes back, and key 5 is still found after that
        // miss.
        assertEquals("none", in.readString("none", 3));
        assertArrayEquals(new byte[]{1, 2, 3}, in.readByteArray(null, 5));
        parcel.recycle();
    }
}
