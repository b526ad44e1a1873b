package com.edu.emgs;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;

/**
 * A camera preview for BarcodeCaptureActivity and selfie.FaceActivity: asks for the camera once (a
 * refusal ends the activity with no result), opens the camera that openCamera() sets up while
 * resumed, shows its preview in the SurfaceView of preview() and releases it on pause.
 */
public abstract class CameraActivity extends AppCompatActivity implements SurfaceHolder.Callback {

    protected Camera camera;
    private SurfaceHolder holder;
    private boolean asked;

    /** Opens and sets up the camera; a RuntimeException (no such camera, or in use) ends the activity. */
    protected abstract Camera openCamera();

    protected SurfaceView preview() {
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        return preview;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (asked) {
                finish();
            } else {
                asked = true;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
            }
            return;
        }
        try {
            camera = openCamera();
            if (holder != null) {
                startPreview();
            }
        } catch (RuntimeException e) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder h) {
        holder = h;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder h) {
        holder = null;
    }
}
