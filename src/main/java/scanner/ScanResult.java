package scanner;

/** One decoded barcode; barcode.value is its text. */
public final class ScanResult {
    public final Barcode barcode;

    public ScanResult(String value) {
        this.barcode = new Barcode(value);
    }

    public static final class Barcode {
        public final String value;

        Barcode(String value) {
            this.value = value;
        }
    }
}
