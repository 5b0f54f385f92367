/*
 * Robolectric tests that force SDK_INT to 22 so MainActivity shows the old-camera flash fragment,
 * then drive its switch, strobe, timer and camera buttons and check the torch through that
 * fragment's private camera field. Each test calls launch() first, which builds the activity and
 * reads the fragment's camera. Any helper that reads the torch needs that field.
 * returnToTheScreen() reads the field again after a restart, so later checks use whatever camera
 * the fragment holds then.
 */
package com.galvefen.linternadroid;

import android.hardware.Camera;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;

import com.galvefen.linternadroid.activities.MainActivity;
import com.galvefen.linternadroid.activities.PreviewCameraActivity;
import com.galvefen.linternadroid.fragments.LinternaFlash_Fragment_Old;
import com.galvefen.linternadroid.ui.FloatingActionMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LinternaFlash_Fragment_Old, as MainActivity shows it below API 23. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OldFlashScreenTest.CopyingCamera.class)
public class OldFlashScreenTest {

    /** Robolectric's camera, handing out a copy of its parameters as a device's camera does. */
    @Implements(Camera.class)
    public static class CopyingCamera extends ShadowCamera {
        @RealObject
        private Camera realCamera;

        /**
         * Builds a new Parameters through the constructor Camera keeps non-public and fills it
         * from the shadow's stored values. Edits made on the returned object therefore show in
         * torchOn() only after the fragment calls setParameters.
         */
        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class,
                    ReflectionHelpers.ClassParameter.from(Camera.class, realCamera));
            // The flatten/unflatten round trip copies every key=value pair, flash mode included.
            copy.unflatten(super.getParameters().flatten());
            return copy;
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The fragment's own private camera, not one the test opens. A stale reference would point at
     * a released camera after returnToTheScreen().
     */
    private Camera camera;

    @Before
    public void setUp() {
        Device.setUp(true, true);
        // 22 is below 23, which selects the old fragment. Every test starts from this value, and
        // tearDown leaves SDK_INT at 35.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    private void launch() {
        controller = Device.launch();
        activity = controller.get();
        camera = ReflectionHelpers.getField(fragment(), "camera");
    }

    private LinternaFlash_Fragment_Old fragment() {
        // Throws ClassCastException if main_content holds another fragment, for example when the
        // SDK_INT override did not take effect.
        return (LinternaFlash_Fragment_Old) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    private boolean torchOn() {
        return Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
    }

    private FloatingActionMenu menu() {
        return (FloatingActionMenu) activity.findViewById(R.id.floatingActionMenu);
    }

    private void startTimer() {
        // The tests use child 0 as the timer, child 1 as the camera and child 2 as the strobe.
        // button1 on the latest dialog confirms the timer.
        menu().getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
    }

    private void returnToTheScreen() {
        // Leaves and comes back through the full lifecycle, so any camera the fragment released on
        // stop gets reopened.
        controller.pause().stop().restart().resume();
        camera = ReflectionHelpers.getField(fragment(), "camera");
    }

    @Test
    public void startsWithTheTorchOn() {
        launch();
        assertTrue(torchOn());
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void switchTogglesTheTorch() {
        launch();
        // Each tap flips the torch, so two taps must bring it back on.
        activity.findViewById(R.id.ivSwitch).performClick();
        assertFalse(torchOn());
        activity.findViewById(R.id.ivSwitch).performClick();
        assertTrue(torchOn());
    }

    @Test
    public void strobeBlinksUntilTheSwitchIsTapped() throws Exception {
        launch();
        menu().getChildAt(2).performClick();
        ((SeekBar) activity.findViewById(R.id.sbFrecuencia)).setProgress(10);
        // The first half cycle still runs at the start delay of 2000 ms.
        assertTrue("the torch blinks", Device.blinks(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return torchOn();
            }
        }));
        activity.findViewById(R.id.ivSwitch).performClick();
        // The strobe runs on real time, so the test waits with Thread.sleep instead of idling the
        // looper.
        Thread.sleep(300);
        assertFalse(torchOn());
        assertEquals(View.GONE, activity.findViewById(R.id.Rlrafagas).getVisibility());
    }

    @Test
    public void strobeTappedAgainRunsOneStrobe() throws Exception {
        launch();
        menu().getChildAt(2).performClick();
        // Worked timing: the first strobe starts at 0 ms and the second at 1000 ms. At 2500 ms the
        // first would be past its 2000 ms start delay, while the second is 1500 ms into its on
        // phase. A lit torch therefore shows that only the second drives it.
        Thread.sleep(1000);
        menu().getChildAt(2).performClick();
        Thread.sleep(1500);
        // Only the second strobe drives the torch: on for its first 2000 ms.
        assertTrue(torchOn());
        // Stops the strobe so it does not keep switching the torch after the test.
        activity.findViewById(R.id.ivSwitch).performClick();
    }

    @Test
    public void timerStartedRightAfterTheStrobeKeepsTheTorchOnUntilItEnds() throws Exception {
        launch();
        menu().getChildAt(2).performClick();
        startTimer();
        // 2500 ms is past the strobe's 2000 ms start delay, so only the timer keeps the torch on
        // here.
        Thread.sleep(2500);
        assertTrue(torchOn());
        // The timer is driven by the main looper clock, so it ends only when that clock is
        // advanced.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertFalse(torchOn());
    }

    @Test
    public void closingTheScreenWithTheTimerRunningReleasesTheCamera() {
        launch();
        startTimer();
        controller.pause().stop().destroy();
        // Lets the work posted on the main looper during destroy run before the release is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void swipeOffTurnsTheTorchOffWhileAway() {
        // commit() writes synchronously, so the value is in place before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(Device.context()).edit().putBoolean("swipe", false).commit();
        launch();
        returnToTheScreen();
        assertTrue(torchOn());
        activity.findViewById(R.id.ivSwitch).performClick();
        returnToTheScreen();
        // A torch the user turned off stays off on the next return.
        assertFalse(torchOn());
    }

    @Test
    public void stopReleasesTheCameraWhileTheTorchIsOff() {
        launch();
        activity.findViewById(R.id.ivSwitch).performClick();
        // With the torch off, stop alone is enough to release the camera.
        controller.pause().stop();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void cameraButtonBelowLollipopStartsTheOldPreview() {
        // 20 is below 21, overriding setUp's 22 for this test only.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 20);
        launch();
        menu().getChildAt(1).performClick();
        assertEquals(PreviewCameraActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The fragment must free the camera before the preview activity can open it.
        assertTrue(shadowOf(camera).isReleased());
    }
}
