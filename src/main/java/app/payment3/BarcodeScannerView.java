/*
 * Builds the payment barcode-scanning screen: it inflates its layout, shows the amount to pay and
 * a countdown, and runs a ZXing DecoratedBarcodeView through a CaptureManager. startScanning must
 * run before the window gains focus, because onWindowFocusChanged and CameraSwitchListener both
 * use the captureManager and resultCallback it sets. setLayoutParams records the container height,
 * which sizes both the timer text and the square scan frame. The camera-switch button is wired in
 * the constructor, while cancel and direct input get their listener from setClickListener.
 */
package app.payment3;

import font.TextSizer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.briberel.win4pos.R;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.journeyapps.barcodescanner.Size;
import com.journeyapps.barcodescanner.camera.CameraSettings;

import java.util.Arrays;
import java.util.List;

import scanner.ResultCallback;
import scanner.ScanResult;

public final class BarcodeScannerView extends FrameLayout {
    public Activity activity;
    public String amount;
    public Button cameraSwitchButton;
    /**
     * Camera index last chosen; CameraSwitchListener overwrites it from the saved CameraId
     * preference before restarting the scan.
     */
    public int cameraId;
    /**
     * All camera ids from CameraManager; stays null if listing fails, which makes the switch
     * button do nothing.
     */
    public String[] cameraIds;
    public Context context;
    public Button cancelButton;
    public Button directInputButton;
    /**
     * Height from the last setLayoutParams call; it stays 0 until then, which gives a zero-sized
     * scan frame.
     */
    public int containerHeight = 0;
    public TextView timerText;
    public TextView paymentText;

    public CaptureManager captureManager;
    public CameraSettings cameraSettings;
    /**
     * Kept so that a camera switch can restart scanning with the same callback.
     */
    public BarcodeCallback resultCallback;
    public DecoratedBarcodeView scannerView;

    public BarcodeScannerView(int cameraId, Context appContext, String amount) {
        super(appContext);
        this.amount = "0";
        this.cameraId = cameraId;

        this.amount = amount;

        // Inflate first so that the findViewById lookups below find the layout's views.
        inflate(appContext, R.layout.view_barcode_scanner, this);
        context = appContext;
        // The context must be an Activity: it is cast here, and its intent later configures the
        // capture manager.
        activity = (Activity) appContext;

        // If listing throws, cameraIds stays null and camera switching is disabled.
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            cameraIds = cameraManager.getCameraIdList();
            int numCamera = cameraIds.length;

        } catch (CameraAccessException e) {
        }


        scannerView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
        paymentText = (TextView) findViewById(R.id.txt_payment);
        timerText = (TextView) findViewById(R.id.txt_timer);
        // Shows the amount exactly as passed, with no number formatting.
        paymentText.setText("금액 : " + amount + " 원");

        cameraSwitchButton = findViewById(R.id.btn_camera_switch);
        cancelButton = findViewById(R.id.btn_payment_cancel);
        directInputButton = findViewById(R.id.btn_direct_input);

        cameraSwitchButton.setOnClickListener(new CameraSwitchListener(this));
    }



    /**
     * Sets up decoding for ten barcode formats and requests the given camera with auto focus. It
     * then builds a fresh CaptureManager on the host activity and starts single-shot decoding.
     * Each call replaces captureManager and cameraSettings, which is how a camera switch takes
     * effect.
     */
    public final void startScanning(int cameraId, BarcodeCallback callback) {
        resultCallback =  callback;

        List<BarcodeFormat> formats = Arrays.asList(
                BarcodeFormat.QR_CODE,
                BarcodeFormat.CODE_39,
                BarcodeFormat.CODE_128,
                BarcodeFormat.DATA_MATRIX,
                BarcodeFormat.UPC_E,
                BarcodeFormat.UPC_A,
                BarcodeFormat.EAN_8,
                BarcodeFormat.EAN_13,
                BarcodeFormat.PDF_417,
                BarcodeFormat.AZTEC);

        DefaultDecoderFactory decoderFactory = new DefaultDecoderFactory(formats);
        scannerView.setDecoderFactory(decoderFactory);


        cameraSettings = new CameraSettings();
        cameraSettings.setRequestedCameraId(cameraId);
        cameraSettings.setFocusMode(CameraSettings.FocusMode.AUTO);
        // Settings go on the inner BarcodeView before the capture manager is created and resumed,
        // so the camera opens with them.
        scannerView.getBarcodeView().setCameraSettings(cameraSettings);

        captureManager = new CaptureManager(activity, scannerView);
        captureManager.initializeFromIntent(activity.getIntent(), null);

        // hand the capture manager's callback to its barcode view
        captureManager.decode();

        // the same with the given result callback
        scannerView.decodeSingle(resultCallback);

        // Resume comes last, once the decoder, camera settings and callback are all in place.
        captureManager.onResume();

    }

    /**
     * Scans like startScanning, handing each decoded text to callback as a ScanResult.
     */
    public final void startBarcodeScanning(int cameraId, ResultCallback callback) {
        startScanning(cameraId, result -> callback.onResult(new ScanResult(result.getText())));
    }

    /**
     * When the window gains focus, resizes the square scan frame from containerHeight, then pauses
     * and resumes the capture manager so the new frame applies. In landscape the side is 60% of
     * the height: 1000 becomes 600, and 999 becomes 599 because the compound assignment truncates
     * back to int.
     */
    public final void onWindowFocusChanged(boolean hasWindowFocus) {
        if (hasWindowFocus) {

            int result = containerHeight;
            if (Configuration.ORIENTATION_LANDSCAPE == context.getResources().getConfiguration().orientation) {
                result *= 0.6f;
            }

            Size framingRectSize = new Size(result, result);
            scannerView.getBarcodeView().setFramingRectSize(framingRectSize);

            captureManager.onPause();
            captureManager.onResume();
        }
    }

    /**
     * The same listener serves both buttons, so it must tell them apart by the clicked view.
     */
    public void setClickListener(OnClickListener listener) {
        cancelButton.setOnClickListener(listener);
        directInputButton.setOnClickListener(listener);
    }

    /**
     * Also derives the timer text size from the new height: a height of 1000 gives 1000 × 0.047 ×
     * 0.6 = 28.2.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        super.setLayoutParams(layoutParams);
        containerHeight = layoutParams.height;
        TextSizer.applyTextSize(containerHeight * 0.047f * 0.6f, timerText);
    }

    /**
     * Shows the remaining seconds in the countdown label.
     */
    public void setTimer(int sec) {
        timerText.setText((String.format("%d 초 이후 결제가 종료 됩니다.", sec)));
    }
}
