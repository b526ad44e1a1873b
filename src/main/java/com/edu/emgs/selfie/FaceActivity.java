package com.edu.emgs.selfie;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.List;

/**
 * Takes a selfie: a front-camera preview and a button that takes the picture. Returns RESULT_OK
 * with the JPEG under "photoBytes" and sets Application.WHICH to 3.
 */
public class FaceActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PictureCallback {

    /** Widest picture taken, so the JPEG fits in the result Intent. */
    private static final int MAX_WIDTH = 1280;

    Camera camera;
    private SurfaceHolder holder;
    private boolean asked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        root.addView(preview);
        Button shoot = new Button(this);
        shoot.setText("Take selfie");
        shoot.setOnClickListener(b -> {
            if (camera != null) {
                b.setEnabled(false);
                camera.takePicture(null, null, this);
            }
        });
        root.addView(shoot, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Asked once; a refusal ends with no picture.
            if (asked) {
                finish();
            } else {
                asked = true;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
            }
            return;
        }
        // The first front camera, else camera 0.
        int id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                id = i;
            }
        }
        try {
            camera = Camera.open(id);
            Camera.Parameters p = camera.getParameters();
            List<Camera.Size> sizes = p.getSupportedPictureSizes();
            if (sizes != null) {
                Camera.Size best = null;
                for (Camera.Size s : sizes) {
                    if (s.width <= MAX_WIDTH && (best == null || s.width > best.width)) {
                        best = s;
                    }
                }
                if (best != null) {
                    p.setPictureSize(best.width, best.height);
                    camera.setParameters(p);
                }
            }
            if (holder != null) {
                startPreview();
            }
        } catch (RuntimeException e) {
            // no camera, or it is in use
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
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
    public void onPictureTaken(byte[] data, Camera cam) {
        Application.WHICH = 3;
        setResult(RESULT_OK, new Intent().putExtra("photoBytes", data));
        finish();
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
