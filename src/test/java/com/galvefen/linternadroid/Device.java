/*
 * Prepares Robolectric's simulated device for the tests: one back camera with id "0", with or
 * without a flash, the matching flash system feature, and the camera permission granted or denied.
 * setUp must run before launch. launch starts MainActivity from the package's launcher intent and
 * takes it through create, start and resume. torchOn reads the torch state kept by the shadow
 * camera manager, and blinks polls that state by wall clock for the strobe tests.
 */
package com.galvefen.linternadroid;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.galvefen.linternadroid.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests and the launcher: a device with one back camera, its flash, and
 * the camera permission.
 */
public class Device {

    /**
     * The only camera added, so it is also the first entry of getCameraIdList.
     */
    public static final String CAMERA_ID = "0";

    public static void setUp(boolean hasFlash, boolean cameraPermission) {
        Application app = RuntimeEnvironment.getApplication();
        // Sets facing and flash availability on the characteristics before the camera is
        // registered.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, hasFlash);
        shadowOf(cameraManager()).addCamera(CAMERA_ID, characteristics);
        if (hasFlash) {
            try {
                // Gives the camera a recorded torch state, off, before the app starts. The checked
                // exception is wrapped because setUp declares none.
                cameraManager().setTorchMode(CAMERA_ID, false);
            } catch (CameraAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        // Makes PackageManager's flash feature agree with the camera characteristics.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, hasFlash);
        if (cameraPermission) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static CameraManager cameraManager() {
        return (CameraManager) context().getSystemService(Context.CAMERA_SERVICE);
    }

    public static boolean torchOn() {
        // Returns the mode last set through setTorchMode for the one camera.
        return shadowOf(cameraManager()).getTorchMode(CAMERA_ID);
    }

    /** Waits, in real time, until the torch has changed six times: false if not within 10 s. */
    public static boolean blinks(Callable<Boolean> torchOn) throws Exception {
        // Six changes make three full on-off cycles.
        int changes = 0;
        boolean last = torchOn.call();
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && changes < 6) {
            // On a change, last is flipped rather than read again, so each poll counts at most one
            // change. Polls run every 5 ms.
            if (torchOn.call() != last) {
                changes++;
                last = !last;
            }
            Thread.sleep(5);
        }
        return changes >= 6;
    }

    /** Starts the app as the launcher does: the package's launcher intent. */
    public static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Returns null if the manifest declares no launcher activity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }
}
