/*
 * Shows the camera picture on a full-screen SurfaceView with the flash in torch mode, through the
 * old Camera API. Two things must be ready before the preview can start: the camera, opened in
 * onResume, and the surface, tracked by hasSurface from the holder callback. Whichever of the two
 * arrives second calls startPreview, which does nothing while the camera is null. onPause stops
 * the preview and releases the camera, so the next onResume opens it again.
 */
package com.galvefen.linternadroid.activities;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * The camera's picture, whole screen, with the flash in torch mode (the old Camera API, below API
 * 21).
 */
public class PreviewCameraActivity extends Activity {

    private static final String TAG_CLASS = PreviewCameraActivity.class.getSimpleName();
    /**
     * Kept so startPreview can use it as the preview display, whether it is called from the holder
     * callback or from onResume.
     */
    private SurfaceHolder holder;
    private Camera camera;
    /**
     * True between surfaceCreated and surfaceDestroyed.
     */
    private boolean hasSurface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView surfaceView = new SurfaceView(this);
        setContentView(surfaceView);
        holder = surfaceView.getHolder();
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                hasSurface = true;
                startPreview();
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                hasSurface = false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Opens the first back-facing camera. It returns null if there is none and throws if
            // the camera is in use; in either case camera stays null and startPreview is skipped.
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG_CLASS, "onResume --> Error: " + e);
        }
        // The holder is usable as preview display only once its surface is there.
        if (hasSurface) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        //Liberar la cámara en segundo plano
        if (camera != null) {
            // The preview is stopped before release. Setting the field to null tells startPreview
            // and the next onPause that no camera is held.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onBackPressed() {
        // MainActivity was finished when the preview started: Back goes to it again.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void startPreview() {
        if (camera != null) {
            try {
                // The display has to be set before startPreview; it is this call that can throw
                // the IOException.
                camera.setPreviewDisplay(holder);
                Camera.Parameters params = camera.getParameters();
                // The flash mode only takes effect once the changed parameters are written back
                // with setParameters.
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(params);
                camera.startPreview();
            } catch (IOException e) {
                Log.e(TAG_CLASS, "startPreview --> Error: " + e);
            }
        }
    }
}
