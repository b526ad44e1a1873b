/*
 * Builds its screen in code: the camera preview from CameraActivity fills a FrameLayout, with a
 * shutter button at the bottom centre. openCamera chooses the camera and the picture size. The
 * button calls takePicture with this activity as the JPEG callback, and onPictureTaken records the
 * result and closes the screen.
 */
package com.edu.emgs.selfie;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.edu.emgs.CameraActivity;

import java.util.List;

/**
 * Takes a selfie: a front-camera preview and a button that takes the picture. Returns RESULT_OK
 * with the JPEG under "photoBytes" and sets Application.WHICH to 3.
 */
public class FaceActivity extends CameraActivity implements Camera.PictureCallback {

    /** Widest picture taken, so the JPEG fits in the result Intent. */
    private static final int MAX_WIDTH = 1280;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.addView(preview());
        Button shoot = new Button(this);
        shoot.setText("Take selfie");
        shoot.setOnClickListener(b -> {
            if (camera != null) {
                // The button is disabled before takePicture so that a second tap cannot start
                // another capture. It stays disabled, because the activity finishes once the
                // picture arrives.
                b.setEnabled(false);
                camera.takePicture(null, null, this);
            }
        });
        root.addView(shoot, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(root);
    }

    /** The first front camera, else camera 0, taking pictures no wider than MAX_WIDTH. */
    @Override
    protected Camera openCamera() {
        int id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Scanning from the last index down and overwriting id leaves the lowest-index front
        // camera. With camera 0 facing back and cameras 1 and 2 facing front, id becomes 2 and
        // then 1. With no front camera, id stays 0.
        for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                id = i;
            }
        }
        Camera camera = Camera.open(id);
        Camera.Parameters p = camera.getParameters();
        List<Camera.Size> sizes = p.getSupportedPictureSizes();
        if (sizes != null) {
            Camera.Size best = null;
            for (Camera.Size s : sizes) {
                // Keeps the widest size that is not over MAX_WIDTH: from sizes 1920, 1280 and 640
                // wide, it picks 1280. If every size is wider, best stays null and the camera
                // keeps its default picture size.
                if (s.width <= MAX_WIDTH && (best == null || s.width > best.width)) {
                    best = s;
                }
            }
            if (best != null) {
                p.setPictureSize(best.width, best.height);
                camera.setParameters(p);
            }
        }
        return camera;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera cam) {
        // The flag is set before finish, so it is already in place when the caller handles the
        // result.
        Application.WHICH = 3;
        setResult(RESULT_OK, new Intent().putExtra("photoBytes", data));
        finish();
    }
}
