/*
 * Checks the two ways the app falls back from the flash screen to the screen light: a device
 * without a flash, and a camera permission the user refuses. The custom shadow makes setTorchMode
 * fail on a camera without a flash unit, as a device does, so the app meets the same exception
 * there. assertScreenLight runs the main looper before looking, because the fragment swap is
 * committed asynchronously. It then checks the white background and the full brightness override.
 */
package com.galvefen.linternadroid;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.WindowManager;

import com.galvefen.linternadroid.activities.MainActivity;
import com.galvefen.linternadroid.fragments.LinternaFlash_Fragment_New;
import com.galvefen.linternadroid.fragments.LinternaLed_Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screen light that stands in for a flash that can't be used. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LinternaLedTest.FlashCheckingCameraManager.class)
public class LinternaLedTest {

    /** Robolectric's camera manager, refusing the torch of a camera without a flash unit as a device does. */
    @Implements(CameraManager.class)
    public static class FlashCheckingCameraManager extends ShadowCameraManager {
        @Implementation
        @Override
        protected void setTorchMode(String cameraId, boolean enabled) {
            // Counts both an absent FLASH_INFO_AVAILABLE key (null) and false as no flash unit.
            if (!Boolean.TRUE.equals(getCameraCharacteristics(cameraId).get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                throw new IllegalArgumentException("No flash unit on camera " + cameraId);
            }
            // With a flash unit, the torch state is recorded as usual.
            super.setTorchMode(cameraId, enabled);
        }
    }

    private static Fragment shown(MainActivity activity) {
        // Runs pending main-looper work first, so a committed fragment transaction has already
        // taken effect.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    private static void assertScreenLight(MainActivity activity) {
        Fragment fragment = shown(activity);
        assertTrue(fragment instanceof LinternaLed_Fragment);
        // 0xFFFFFFFF is opaque white.
        assertEquals(0xFFFFFFFF, ((ColorDrawable) fragment.getView().getBackground()).getColor());
        // A delta of 0 requires exactly the full-brightness override constant.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void noFlashDialogOkShowsTheScreenLight() {
        // No flash: launching shows an alert titled ERROR, and its positive button swaps in the
        // screen light.
        Device.setUp(false, true);
        MainActivity activity = Device.launch().get();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ERROR", shadowOf(alert).getTitle());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertScreenLight(activity);
    }

    @Test
    public void deniedCameraPermissionShowsTheScreenLight() {
        Device.setUp(true, false);
        MainActivity activity = Device.launch().get();
        // The permission is denied at setup, so the flash screen asks for it on launch with
        // request code 0.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        // The answer is delivered to MainActivity.onRequestPermissionsResult, as the system would
        // deliver it, and from there reaches the fragment in main_content.
        activity.onRequestPermissionsResult(request.requestCode, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertScreenLight(activity);
    }

    @Test
    public void grantedCameraPermissionKeepsTheFlashScreen() {
        Device.setUp(true, false);
        MainActivity activity = Device.launch().get();
        // A grant answered with the same code 0 leaves the flash screen in place.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(shown(activity) instanceof LinternaFlash_Fragment_New);
    }
}
