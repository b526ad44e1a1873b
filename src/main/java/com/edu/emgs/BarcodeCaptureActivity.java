package com.edu.emgs;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.List;

/**
 * Scans a QR code: the back camera's preview frames are read with zxing until one holds a code,
 * which is returned as CommonStatusCodes.SUCCESS with a Barcode under "Barcode". Extras: "Title",
 * and "AutoFocus" for continuous focus.
 */
public class BarcodeCaptureActivity extends CameraActivity implements Camera.PreviewCallback {

    private Camera.Size previewSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("Title"));
        setContentView(preview());
    }

    @Override
    protected Camera openCamera() {
        Camera camera = Camera.open();
        Camera.Parameters p = camera.getParameters();
        List<String> modes = p.getSupportedFocusModes();
        if (getIntent().getBooleanExtra("AutoFocus", false) && modes != null
                && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(p);
        }
        previewSize = p.getPreviewSize();
        camera.setPreviewCallback(this);
        return camera;
    }

    /** Each preview frame (NV21: its luminance plane comes first) is searched for a QR code. */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        int w = previewSize.width, h = previewSize.height;
        try {
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, w, h, 0, 0, w, h, false)))).getText();
            cam.setPreviewCallback(null);
            Barcode barcode = new Barcode();
            barcode.displayValue = text;
            setResult(CommonStatusCodes.SUCCESS, new Intent().putExtra("Barcode", barcode));
            finish();
        } catch (ReaderException e) {
            // no code in this frame
        }
    }
}
