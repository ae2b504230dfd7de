/*
 * Checks that MatrixDetector.locateCorners returns exactly the corner points ZXing's
 * WhiteRectangleDetector finds on the same BitMatrix for a black square clear of the border. When
 * the black region reaches the image's top edge it must throw NotFoundException.
 */
package app.qr.detector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.detector.WhiteRectangleDetector;

import org.junit.Test;

public class MatrixDetectorTest {
    @Test
    public void findsTheCornersOfADrawnSquare() throws Exception {
        // A 40x40 black square in a wider than high image, off the centre.
        BitMatrix image = new BitMatrix(120, 90);
        // setRegion takes left, top, width and height, so the square covers x 40 to 79 and y 20 to
        // 59 of the 120 by 90 image.
        image.setRegion(40, 20, 40, 40);
        ResultPoint[] corners = new MatrixDetector(image).locateCorners();
        ResultPoint[] expected = new WhiteRectangleDetector(image).detect();
        assertArrayEquals(expected, corners);

        BitMatrix edge = new BitMatrix(120, 90);
        // This region starts at row 0, so it touches the top edge and no white border surrounds
        // it.
        edge.setRegion(40, 0, 40, 60);
        assertThrows(NotFoundException.class, () -> new MatrixDetector(edge).locateCorners());
    }
}
