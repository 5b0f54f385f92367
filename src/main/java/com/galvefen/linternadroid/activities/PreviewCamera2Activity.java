/*
 * Shows the live camera picture on a full-screen TextureView and keeps the flash lit through the
 * camera2 API. Each resume opens the first listed camera as soon as the view's surface texture
 * exists, either at once or from the texture listener. The opened device is stored in
 * mCameraDevice, and startPreview then builds a preview request that targets that surface in torch
 * flash mode and repeats it in a capture session. Pausing closes the device and clears the field,
 * so the next resume opens it again from the start.
 */
package com.galvefen.linternadroid.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.util.Arrays;

/**
 * The camera's picture, whole screen, with the flash in torch mode (camera2, API 21+).
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PreviewCamera2Activity extends Activity {

    private static final String TAG_CLASS = PreviewCamera2Activity.class.getSimpleName();
    /**
     * Built in onCreate and set as the whole content view; its surface texture is the only output
     * of the capture session.
     */
    private TextureView textureView;
    /**
     * Set in onOpened and set back to null whenever the device is closed, so it is non-null only
     * between a successful open and the next pause, disconnect or error.
     */
    private CameraDevice mCameraDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        textureView = new TextureView(this);
        setContentView(textureView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On a resume after a pause the texture usually still exists, so no availability callback
        // would come; the camera is opened directly.
        if (textureView.isAvailable()) {
            openCamera();
        } else {
            // On the first resume the texture is not ready until the view is laid out, so the
            // camera opens from onSurfaceTextureAvailable. Size changes and frame updates need
            // nothing here.
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    openCamera();
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // Returning true lets the view release the SurfaceTexture itself.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        //Cerrar la cámara en segundo plano
        if (mCameraDevice != null) {
            // Closing the device also ends its capture session and the repeating request.
            mCameraDevice.close();
            mCameraDevice = null;
        }
    }

    @Override
    public void onBackPressed() {
        // MainActivity was finished when the preview started: Back goes to it again.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void openCamera() {
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        // The null handler makes the state callbacks run on the calling thread's looper. With no
        // camera listed, indexing [0] throws ArrayIndexOutOfBoundsException, which this catch does
        // not cover.
        try {
            // The same camera as the flash screens' torch: the first listed one.
            manager.openCamera(manager.getCameraIdList()[0], new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    // Stored before startPreview, which reads the field both to build the request
                    // and to create the session.
                    mCameraDevice = camera;
                    startPreview();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // The device is closed and forgotten so that onPause finds nothing left to
                    // close.
                    camera.close();
                    mCameraDevice = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    // The error is one of the CameraDevice.StateCallback ERROR_ codes.
                    Log.e(TAG_CLASS, "openCamera --> Error: " + error);
                    camera.close();
                    mCameraDevice = null;
                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void startPreview() {
        try {
            // This same Surface object is both the request target and the only session output; the
            // repeating request needs its targets to be among the session's outputs.
            Surface surface = new Surface(textureView.getSurfaceTexture());
            final CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(surface);
            // FLASH_MODE_TORCH keeps the flash lit on every frame this request captures, so the
            // light lasts as long as the request repeats.
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            // Session setup is asynchronous, so the request can only be sent from onConfigured.
            // The builder is final so the callback can build from it.
            mCameraDevice.createCaptureSession(Arrays.asList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    try {
                        // Repeats the preview request until the session closes. A plain preview
                        // needs no capture callback or handler.
                        session.setRepeatingRequest(builder.build(), null, null);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.e(TAG_CLASS, "startPreview --> Configure failed");
                }
            }, new Handler());
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
}
