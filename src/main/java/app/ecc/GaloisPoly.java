package app.ecc;

/**
 * Copy of zxing's package-private GenericGFPoly (com.google.zxing.common.reedsolomon), as far as
 * GaloisField uses it: a polynomial over a GaloisField, coefficients from the highest degree down.
 */
public final class GaloisPoly {
	public final GaloisField field;
	public final int[] coefficients;

	public GaloisPoly(GaloisField field, int[] coefficients) {
		this.field = field;
		this.coefficients = coefficients;
	}
}
