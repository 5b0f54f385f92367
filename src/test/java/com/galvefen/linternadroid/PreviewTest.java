/*
 * Robolectric tests of the two preview screens: one built on camera2 with a TextureView and one
 * built on the old Camera API with a SurfaceView. Robolectric does not create surfaces itself, so
 * each test hands the view a surface and fires its callbacks directly. The camera2 check reads the
 * request captured by RecordingSession, which keeps only the last repeating request in a static
 * field.
 */
package com.galvefen.linternadroid;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.galvefen.linternadroid.activities.MainActivity;
import com.galvefen.linternadroid.activities.PreviewCamera2Activity;
import com.galvefen.linternadroid.activities.PreviewCameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera previews with the flash on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PreviewTest.RecordingSession.class)
public class PreviewTest {

    /** Robolectric's capture session, keeping the repeated request for the test to read. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    public static class RecordingSession extends ShadowCameraCaptureSessionImpl {
        /**
         * Static so the test can read it without finding the shadow instance. Each call overwrites
         * it.
         */
        static CaptureRequest repeating;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback listener, android.os.Handler handler) {
            repeating = request;
            // The returned number stands for the sequence id. No capture is actually performed.
            return 1;
        }
    }

    /**
     * Assumes the activity's layout root is the preview view itself, since it takes the first
     * child of the content frame.
     */
    private static View contentOf(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void camera2PreviewRepeatsATorchRequestAndBackReturnsToMain() {
        Device.setUp(true, true);
        ActivityController<PreviewCamera2Activity> controller = Robolectric.buildActivity(PreviewCamera2Activity.class).setup();
        TextureView textureView = (TextureView) contentOf(controller.get());
        SurfaceTexture texture = new SurfaceTexture(0);
        textureView.setSurfaceTexture(texture);
        // Calling the listener by hand with a 100x100 size is what makes the activity open the
        // camera.
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 100, 100);
        // Runs the callbacks posted to the main looper, from camera open through session setup,
        // which ends in setRepeatingRequest.
        shadowOf(Looper.getMainLooper()).idle();
        // get returns an Integer, and the cast picks the assertEquals(long, long) overload.
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) RecordingSession.repeating.get(CaptureRequest.FLASH_MODE));

        controller.get().onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void cameraPreviewOpensTheOldCameraWithTheTorch() {
        ActivityController<PreviewCameraActivity> controller = Robolectric.buildActivity(PreviewCameraActivity.class).setup();
        SurfaceView surfaceView = (SurfaceView) contentOf(controller.get());
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // The fake holder does not call its callbacks on its own, so each registered one gets
            // surfaceCreated here.
            callback.surfaceCreated(holder);
        }
        Camera camera = ReflectionHelpers.getField(controller.get(), "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isPreviewing());

        controller.pause();
        // Pause alone is expected to release the camera.
        assertTrue(shadowOf(camera).isReleased());
    }
}
