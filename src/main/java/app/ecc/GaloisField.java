package app.ecc;

/**
 * <p>This class contains utility methods for performing mathematical operations over
 * the Galois Fields. Operations use a given primitive polynomial in calculations.</p>
 */
public final class GaloisField {
	
	/**
	 * Fields are built eagerly when the class loads; each builds exp and log tables of its size.
	 */
	public static final GaloisField FIELD_4201 = new GaloisField(0x1069, 4096, 1);
	public static final GaloisField FIELD_1033 = new GaloisField(0x409, 1024, 1);
	public static final GaloisField FIELD_67 = new GaloisField(0x43, 64, 1);
	public static final GaloisField FIELD_19 = new GaloisField(0x13, 16, 1);
	public static final GaloisField FIELD_285 = new GaloisField(0x11D, 256, 0);
	public static final GaloisField FIELD_301 = new GaloisField(0x12D, 256, 1);
	public static final GaloisField QR_CODE_FIELD = FIELD_301; // x^8 + x^5 + x^3 + x^2 + 1
	public static final GaloisField AZTEC_FIELD = FIELD_67;
	
	public final int[] expTable;
	public final int[] logTable;
	public final GaloisPoly zero;
	public final GaloisPoly one;
	public final int size;
	public final int primitive;
	public final int generatorBase;
	
	public GaloisField(int primitive, int size, int generatorBase) {
		this.primitive = primitive;
		this.size = size;
		this.generatorBase = generatorBase;
		
		this.expTable = new int[size];
		this.logTable = new int[size];
		int x = 1;
		// Doubling walks the powers of 2; on overflow the primitive is XORed in and masked back
		// below size. Example in FIELD_19 (0x13, 16): 8*2 = 16, 16 ^ 0x13 = 3, so expTable[4] = 3.
		for(int i = 0; i < size; i++) {
			this.expTable[i] = x;
			x *= 2; // we're assuming the generator alpha is 2
			if(x >= size) {
				x ^= primitive;
				x &= size - 1;
			}
		}
		// Stops at size - 2 because expTable[size - 1] wraps round to a repeated value; including
		// it would overwrite a log.
		for(int i = 0; i < size - 1; i++) {
			this.logTable[this.expTable[i]] = i;
		}
		// logTable[0] == 0 but this should never be used
		this.zero = new GaloisPoly(this, new int[]{0});
		this.one = new GaloisPoly(this, new int[]{1});
	}
	
	/**
	 * @return multiplicative inverse of a
	 */
	public final int inverse(int a) {
		if(a == 0) {
			throw new ArithmeticException();
		}
		// Worked case in GF(16): a = 2 has log 1, so the inverse is expTable[14], since 2 *
		// expTable[14] = expTable[15] = 1.
		return this.expTable[this.size - this.logTable[a] - 1];
	}
	
	/**
	 * @return product of a and b in GF(size)
	 */
	public final int multiply(int a, int b) {
		// Zero has no logarithm, so it must be handled before the table lookup.
		if(a == 0 || b == 0) {
			return 0;
		}
		// The sum of two logs can reach 2 * (size - 2); taking it mod size - 1 keeps the index in
		// range.
		return this.expTable[(this.logTable[a] + this.logTable[b]) % (this.size - 1)];
	}
	
	@Override
	public final String toString() {
		return "GF(0x" + Integer.toHexString(this.primitive) + ',' + this.size + ')';
	}
}
