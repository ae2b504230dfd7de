/*
 * Checks GaloisField's multiply for every pair and inverse for every nonzero element in three
 * fields, against a bitwise reference.
 */
package app.ecc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class GaloisFieldTest {
    // Shift-and-add multiplication, reduced by the primitive polynomial at each step.
    private static int slowMultiply(int a, int b, GaloisField field) {
        int product = 0;
        for (; b != 0; b >>= 1) {
            if ((b & 1) != 0) {
                product ^= a;
            }
            a <<= 1;
            // Once a shifts up to size it has left the field, and XOR with the primitive
            // polynomial brings it back below size.
            if (a >= field.size) {
                a ^= field.primitive;
            }
        }
        return product;
    }

    @Test
    public void multiplyAndInverseFollowThePrimitivePolynomial() {
        for (GaloisField field : new GaloisField[]{GaloisField.FIELD_285, GaloisField.FIELD_301, GaloisField.FIELD_19}) {
            for (int a = 0; a < field.size; a++) {
                for (int b = 0; b < field.size; b++) {
                    // Every pair, zero included, must match the reference.
                    assertEquals(slowMultiply(a, b, field), field.multiply(a, b));
                }
                // Zero has no inverse; that case is asserted to throw below.
                if (a != 0) {
                    assertEquals(1, field.multiply(a, field.inverse(a)));
                }
            }
        }
        // Traced through slowMultiply: 0x80 doubles once and is reduced, so this pins that single
        // reduction in FIELD_285 to 0x1D.
        assertEquals(0x1D, GaloisField.FIELD_285.multiply(2, 0x80));
        assertThrows(ArithmeticException.class, () -> GaloisField.FIELD_285.inverse(0));
    }
}
