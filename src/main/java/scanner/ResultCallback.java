package scanner;

/** Receives each decoded barcode of the scanner screen. */
public interface ResultCallback {
    void onResult(ScanResult scanResult);
}
