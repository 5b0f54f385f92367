/*
 * Runs the flash screen in Robolectric on a device with a flash and the camera permission granted,
 * starting MainActivity as the launcher would. Each test acts on the views of
 * LinternaFlash_Fragment_New and checks the simulated torch together with what the screen shows.
 * Countdown tests move the paused main looper forward with idle, while strobe tests wait in real
 * time with Thread.sleep and Device.blinks. Preferences are written before launch so the screen
 * starts with them.
 */
package com.galvefen.linternadroid;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galvefen.linternadroid.activities.MainActivity;
import com.galvefen.linternadroid.activities.PreviewCamera2Activity;
import com.galvefen.linternadroid.fragments.LinternaFlash_Fragment_New;
import com.galvefen.linternadroid.ui.FloatingActionMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of LinternaFlash_Fragment_New, as MainActivity shows it. */
@RunWith(RobolectricTestRunner.class)
public class FlashScreenTest {

    /**
     * The background colours of rlFlash for the lit and unlit states.
     */
    private static final int ON = Color.parseColor("#86cc55");
    private static final int OFF = Color.parseColor("#cc5560");

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Runs before each test: one camera with a flash, and the permission granted.
     */
    @Before
    public void setUp() {
        Device.setUp(true, true);
    }

    private void launch() {
        controller = Device.launch();
        activity = controller.get();
    }

    /**
     * Checks that the three signs of the light agree: the torch, rlFlash's colour, and the switch
     * image, compared by the resource it was created from.
     */
    private void assertLight(boolean on) {
        assertEquals(on, Device.torchOn());
        assertEquals(on ? ON : OFF, ((ColorDrawable) activity.findViewById(R.id.rlFlash).getBackground()).getColor());
        ImageView ivSwitch = (ImageView) activity.findViewById(R.id.ivSwitch);
        assertEquals(on ? R.drawable.android_on2 : R.drawable.android_off2, shadowOf(ivSwitch.getDrawable()).getCreatedFromResId());
    }

    private FloatingActionMenu menu() {
        return (FloatingActionMenu) activity.findViewById(R.id.floatingActionMenu);
    }

    /**
     * Moves the main looper's clock forward by millis and runs whatever falls due, which includes
     * the countdown's timer callbacks.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * The menu's first child opens the timer dialog, and ShadowDialog returns the latest dialog
     * shown.
     */
    private Dialog openTimer() {
        menu().getChildAt(0).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void launcherStartsTheFlashScreenWithTheTorchOn() {
        launch();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof LinternaFlash_Fragment_New);
        assertLight(true);
    }

    @Test
    public void autoencenderOffStartsInTheOffColour() {
        // With autoencender false the screen opens unlit.
        PreferenceManager.getDefaultSharedPreferences(Device.context()).edit().putBoolean("autoencender", false).commit();
        launch();
        assertFalse(Device.torchOn());
        assertEquals(OFF, ((ColorDrawable) activity.findViewById(R.id.rlFlash).getBackground()).getColor());
    }

    @Test
    public void switchTogglesTheTorch() {
        launch();
        activity.findViewById(R.id.ivSwitch).performClick();
        assertLight(false);
        activity.findViewById(R.id.ivSwitch).performClick();
        assertLight(true);
    }

    @Test
    public void timerCountsDownThenTurnsTheTorchOff() {
        launch();
        Dialog dialog = openTimer();
        NumberPicker minutes = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
        NumberPicker seconds = (NumberPicker) dialog.findViewById(R.id.numberPicker2);
        // The pickers allow 0 to 19 minutes and 1 to 59 seconds, so a zero-length countdown cannot
        // be picked.
        assertEquals(19, minutes.getMaxValue());
        assertEquals(1, seconds.getMinValue());
        assertEquals(59, seconds.getMaxValue());
        // button2 closes the dialog, and the light is off afterwards.
        dialog.findViewById(R.id.button2).performClick();
        assertFalse(dialog.isShowing());
        assertLight(false);

        dialog = openTimer();
        ((NumberPicker) dialog.findViewById(R.id.numberPicker1)).setValue(0);
        ((NumberPicker) dialog.findViewById(R.id.numberPicker2)).setValue(3);
        // The picks of 0 minutes and 3 seconds start a 3000 ms countdown. 200 ms in, the torch is
        // lit, both timer panels show and the display reads 00:02.
        dialog.findViewById(R.id.button1).performClick();
        idle(200);
        assertTrue(Device.torchOn());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Rltemporizador).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Llsecciones).getVisibility());
        assertEquals("00:02", ((TextView) activity.findViewById(R.id.tvCountdown)).getText().toString());

        // A further 3000 ms carries the clock past the end of the countdown: the light goes off,
        // Llsecciones hides and the end toast is shown.
        idle(3000);
        assertLight(false);
        assertEquals(View.GONE, activity.findViewById(R.id.Llsecciones).getVisibility());
        assertEquals(activity.getString(R.string.lf_finished_countdown_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchStopsARunningTimer() {
        launch();
        Dialog dialog = openTimer();
        ((NumberPicker) dialog.findViewById(R.id.numberPicker2)).setValue(3);
        dialog.findViewById(R.id.button1).performClick();
        // Two taps on the switch while the countdown runs. The countdown must not later turn off
        // the torch that the second tap lit.
        activity.findViewById(R.id.ivSwitch).performClick();
        idle(200);
        activity.findViewById(R.id.ivSwitch).performClick();
        idle(5000);
        // The stopped countdown turns nothing off afterwards.
        assertLight(true);
    }

    @Test
    public void closingTheScreenWithTheTimerRunningTurnsTheTorchOff() {
        launch();
        Dialog dialog = openTimer();
        dialog.findViewById(R.id.button1).performClick();
        // Pause, stop and destroy take the screen down while the countdown is still running.
        controller.pause().stop().destroy();
        assertFalse(Device.torchOn());
        // The countdown's polling ends with the screen.
        idle(200);
    }

    @Test
    public void menuButtonShowsAndHidesTheButtons() {
        launch();
        FloatingActionMenu menu = menu();
        // Four children: the timer at 0, the camera at 1, the strobe at 2, and the toggle last at
        // 3.
        assertEquals(4, menu.getChildCount());
        menu.getChildAt(3).performClick();
        for (int i = 0; i < 3; i++) {
            assertEquals(View.VISIBLE, menu.getChildAt(i).getVisibility());
        }
        // collapse is public, so the test closes the menu without going through the toggle.
        menu.collapse();
        for (int i = 0; i < 3; i++) {
            assertEquals(View.GONE, menu.getChildAt(i).getVisibility());
        }
    }

    @Test
    public void strobePreferenceOffLeavesOutItsButton() {
        PreferenceManager.getDefaultSharedPreferences(Device.context()).edit().putBoolean("strobe", false).commit();
        launch();
        // With strobe off, only the timer, camera and toggle children are left.
        assertEquals(3, menu().getChildCount());
    }

    @Test
    public void strobeBlinksUntilTheSwitchIsTapped() throws Exception {
        launch();
        // Child 2 starts the strobe and shows the Rlrafagas panel.
        menu().getChildAt(2).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Rlrafagas).getVisibility());
        ((SeekBar) activity.findViewById(R.id.sbFrecuencia)).setProgress(10);
        // The first half cycle still runs at the start delay of 2000 ms.
        assertTrue("the torch blinks", Device.blinks(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Device.torchOn();
            }
        }));
        activity.findViewById(R.id.ivSwitch).performClick();
        // Waits 300 ms of real time after the tap before checking that the torch is off and the
        // panel has gone.
        Thread.sleep(300);
        assertFalse(Device.torchOn());
        assertEquals(View.GONE, activity.findViewById(R.id.Rlrafagas).getVisibility());
    }

    @Test
    public void strobeTappedAgainRunsOneStrobe() throws Exception {
        launch();
        menu().getChildAt(2).performClick();
        // 1000 ms into the first strobe, which is still in its first 2000 ms, the strobe button is
        // tapped again.
        Thread.sleep(1000);
        menu().getChildAt(2).performClick();
        Thread.sleep(1500);
        // Only the second strobe drives the torch: on for its first 2000 ms.
        assertTrue(Device.torchOn());
        // The switch tap ends the strobe before the test returns.
        activity.findViewById(R.id.ivSwitch).performClick();
    }

    @Test
    public void cameraButtonStartsThePreviewAndFinishes() {
        launch();
        menu().getChildAt(1).performClick();
        // Child 1 hands over to the camera2 preview. The flash screen lets the torch go and
        // finishes, which is why the preview's Back starts MainActivity again.
        assertEquals(PreviewCamera2Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertFalse(Device.torchOn());
    }

    @Test
    public void leavingWithTheTorchOnKeepsAWakeLockAndANotification() {
        launch();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Leaving with the torch on and default preferences: a wake lock stays held, one
        // notification is posted and the torch stays lit.
        controller.pause().stop();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        List<Notification> notifications = shadowOf(nm).getAllNotifications();
        assertEquals(1, notifications.size());
        // The content intent can hold several intents; the last one is the activity shown on top.
        android.content.Intent[] intents = shadowOf(notifications.get(0).contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), intents[intents.length - 1].getComponent().getClassName());
        assertTrue(Device.torchOn());

        // Coming back releases the wake lock and removes the notification.
        controller.restart().resume();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void swipeOffTurnsTheTorchOffWhileAway() {
        // With swipe false, leaving the screen turns the torch off and returning turns it back on.
        PreferenceManager.getDefaultSharedPreferences(Device.context()).edit().putBoolean("swipe", false).commit();
        launch();
        controller.pause().stop();
        assertFalse(Device.torchOn());
        controller.restart().resume();
        assertTrue(Device.torchOn());
        // This tap turns the torch off by hand before the next leave and return.
        activity.findViewById(R.id.ivSwitch).performClick();
        controller.pause().stop().restart().resume();
        // A torch the user turned off stays off on the next return.
        assertFalse(Device.torchOn());
    }
}
