/*
 * Drives the camera flash as a torch through the legacy android.hardware.Camera API, with an
 * on/off switch, a countdown timer mode and a strobe mode, and can keep the torch lit in the
 * background. onCreateView wires the views, builds the notification, creates the wake lock, checks
 * for a flash, opens the camera and may light the torch at once. turnOnFlash and turnOffFlash
 * change the torch for the switch, the timer and the lifecycle; they flip isFlashOn and redraw
 * through toggleButtonImage. Strobe mode runs its own thread that toggles flash parameters, while
 * timer mode polls a MyCountDownTimer through a UI-thread Handler. The lifecycle callbacks take
 * the wake lock and post a notification when the fragment leaves the screen with the torch lit,
 * drop them when it returns, and release the camera once the torch is off.
 */
package com.galvefen.linternadroid.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galvefen.linternadroid.R;
import com.galvefen.linternadroid.activities.MainActivity;
import com.galvefen.linternadroid.activities.PreviewCamera2Activity;
import com.galvefen.linternadroid.activities.PreviewCameraActivity;
import com.galvefen.linternadroid.ui.FloatingActionButton;
import com.galvefen.linternadroid.ui.FloatingActionMenu;
import com.galvefen.linternadroid.ui.MyCountDownTimer;

import java.util.concurrent.TimeUnit;

/**
 * Registered as a View.OnClickListener, but each button gets its own anonymous listener instead of
 * the empty onClick at the end.
 */
public class LinternaFlash_Fragment_Old extends Fragment implements View.OnClickListener {

    private static final String TAG_CLASS = LinternaFlash_Fragment_Old.class.getSimpleName();

    //camera
    private static final int REQUEST_CAMERA = 0;
    /**
     * Open camera handle, or null when Camera.open failed or after onStop, onDestroy or the camera
     * button released it; every method that drives the flash checks it first.
     */
    private Camera camera;
    /**
     * Last parameters read from the camera. turnOnFlash and turnOffFlash check it is non-null as a
     * sign that getCamera succeeded, then read fresh parameters before each change.
     */
    Camera.Parameters params;
    /**
     * Torch state as tracked here: flipped by turnOnFlash and turnOffFlash, and set false by the
     * strobe thread as it ends. onPause and onStop decide on the wake lock and on releasing the
     * camera from it.
     */
    private boolean isFlashOn;
    private boolean hasFlash;
    private ImageView btnSwitch;

    /**
     * Half-period of the strobe in milliseconds: the thread sleeps this long lit and the same
     * again dark, so 2000 gives one flash every 4 seconds. Written by the seek bar, read by the
     * strobe thread at each sleep.
     */
    private int delayStrobe = 2000;
    private boolean isStrobeOn;
    // Set on the UI thread and read by the strobe thread on every cycle.
    private volatile boolean stopStrobe;
    /**
     * Most recent strobe thread, kept so stopStrobeThread can interrupt and join it.
     */
    private Thread strobeThread;
    /**
     * True while a countdown started from the timer dialog runs; the switch and the camera and
     * strobe buttons stop the countdown when it is set.
     */
    private boolean isTempOn;
    /**
     * Countdown built on each confirmation of the timer dialog; null until then, which is why
     * onDestroy checks it before calling StopTimer.
     */
    private MyCountDownTimer mycounter;
    /**
     * Created with the fragment on the UI thread; runs the countdown polling posted by
     * RefreshTimer.
     */
    private final Handler handler = new Handler();
    private RelativeLayout rlFlash;
    /**
     * Holds the timer and strobe panels; it is shown together with one of them and hidden with
     * both.
     */
    private LinearLayout llSecciones;
    private RelativeLayout rlTemporizador;
    private RelativeLayout rlRafagas;
    private TextView tvCountdown;

    private PowerManager pm;
    /**
     * Partial wake lock that keeps the CPU running while the torch stays lit off screen; acquired
     * in onPause or onStop and released in onStart, onResume and onDestroy.
     */
    private PowerManager.WakeLock wl;
    private boolean swipePrefbloqueo;

    /**
     * Default shared preferences, read for the colours, auto-on, swipe, notifications, strobe and
     * timer-limit settings.
     */
    private SharedPreferences pref;

    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;
    /**
     * Fixed id, so each notify replaces the one posted earlier rather than adding another.
     */
    private static final int NOTIF_ALERTA_ID = 231088;

    /**
     * The order matters: initializeFlash needs the views and preferences from initializeUI, and
     * the notification objects and wake lock must exist before any lifecycle callback uses them.
     * getCamera runs before initializeFlash because turnOnFlash does nothing while camera or
     * params is null.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_linternaflash, container, false);
        initializeUI(rootView);
        crearNotificaciones();
        startWakeLock();
        checkFlash();
        getCamera();
        initializeFlash();
        setButtonSwitchListener();
        return rootView;
    }

    /**
     * Besides looking up the views, resets the strobe and swipe flags and loads the preferences
     * that every later method reads.
     */
    private void initializeUI(final View rootView) {
        btnSwitch = (ImageView) rootView.findViewById(R.id.ivSwitch);
        rlFlash = (RelativeLayout) rootView.findViewById(R.id.rlFlash);
        llSecciones = (LinearLayout) rootView.findViewById(R.id.Llsecciones);
        rlTemporizador = (RelativeLayout) rootView.findViewById(R.id.Rltemporizador);
        rlRafagas = (RelativeLayout) rootView.findViewById(R.id.Rlrafagas);
        tvCountdown = (TextView) rootView.findViewById(R.id.tvCountdown);
        isStrobeOn = false;
        swipePrefbloqueo = false;
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    /**
     * Only creates the lock; onPause or onStop acquire it later. A failure is logged and leaves wl
     * null.
     */
    private void startWakeLock() {
        try {
            pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            // PARTIAL_WAKE_LOCK keeps the CPU on but lets the screen turn off.
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Wl Flash");
        } catch (Exception ex) {
            Log.e(TAG_CLASS, "startWakeLock --> Error: " + ex);
        }
    }

    /**
     * When the device reports no camera flash, shows an alert whose OK button swaps this fragment
     * for LinternaLed_Fragment. Setup carries on either way; the flash calls return early if the
     * camera did not open.
     */
    private void checkFlash() {
        //si no tiene flash
        hasFlash = getActivity().getApplicationContext().getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        if (!hasFlash) {
            AlertDialog alert;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                alert = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert).create();
            else
                alert = new AlertDialog.Builder(getActivity()).create();
            alert.setTitle("ERROR");
            alert.setMessage(getResources().getString(R.string.lf_no_flash));
            alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    FragmentTransaction trans = getFragmentManager().beginTransaction();
                    trans.replace(R.id.main_content, new LinternaLed_Fragment());
                    trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    // Put on the back stack, so Back returns to this fragment.
                    trans.addToBackStack(null);
                    trans.commit();
                }
            });
            alert.show();
        }
    }

    /**
     * Opens the default camera only when none is held, so the calls from onCreateView and onStart
     * don't open it twice. Camera.open throws a RuntimeException when the camera is busy or
     * missing; the error is logged and camera or params stays null, which makes the flash methods
     * return without effect.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void getCamera() {
        if (camera == null) {
            try {
                camera = Camera.open();
                params = camera.getParameters();
            } catch (RuntimeException e) {
                // Uses a fixed text when the exception carries no message.
                String errorMessage = e.getMessage() == null ? "LinternaFlash_Fragment_Old: Camera error" : e.getMessage();
                // The log tag here comes from a string resource.
                Log.e(getResources().getString(R.string.lf_camera_error), errorMessage);
            }
        }
    }

    /**
     * Toggles the torch; when a countdown runs, turning off first hides the timer panel and stops
     * the countdown.
     */
    private void setButtonSwitchListener() {
        btnSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFlashOn) {
                    if (isTempOn) {
                        llSecciones.setVisibility(View.GONE);
                        rlTemporizador.setVisibility(View.GONE);
                        StopTimer(getView());
                        isTempOn = false;
                        turnOffFlash();
                    } else {
                        turnOffFlash();
                    }
                } else
                    turnOnFlash();

                // If strobe mode was active, this click ends it. The flash is forced off whatever
                // the toggle above did, and the strobe thread has ended before the click returns.
                if (isStrobeOn) {
                    // Set before the join, so the loop condition is already false when the
                    // interrupt wakes the thread.
                    stopStrobe = true;
                    llSecciones.setVisibility(View.GONE);
                    rlRafagas.setVisibility(View.GONE);
                    turnOffFlash();
                    isStrobeOn = false;
                    stopStrobeThread();
                }
            }
        });
    }

    /**
     * Auto-on defaults to true, so a missing "autoencender" preference lights the torch at start.
     * When the torch stays off, the off colour is painted here, because toggleButtonImage runs
     * only on a change of state.
     */
    private void initializeFlash() {
        if (!isFlashOn && pref.getBoolean("autoencender", true)) {
            turnOnFlash();
        } else {
            //change layout background and button image
            rlFlash.setBackgroundColor(Color.parseColor(pref.getString("colorListOff_color_id", "#cc5560")));
        }
    }

    /**
     * Does nothing when already on, so repeat calls are harmless, and returns without change when
     * the camera or its parameters could not be got. Parameters are read again from the camera so
     * the change starts from its current settings. Torch mode is set before startPreview.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void turnOnFlash() {
        if (!isFlashOn) {
            if (camera == null || params == null) {
                return;
            }
            params = camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(params);
            camera.startPreview();
            isFlashOn = true;
            toggleButtonImage();
        }
    }

    /**
     * Mirror of turnOnFlash: no effect when already off or without a camera, otherwise sets
     * FLASH_MODE_OFF, stops the preview and redraws. Because it checks isFlashOn, it leaves the
     * camera alone after the strobe thread reset the flag.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void turnOffFlash() {
        if (isFlashOn) {
            if (camera == null || params == null) {
                return;
            }
            params = camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(params);
            camera.stopPreview();
            isFlashOn = false;
            toggleButtonImage();
        }
    }

    /**
     * Redraws from the current isFlashOn rather than flipping it. The on branch also hides the
     * timer panel and its container, while the off branch leaves the panels as they are. Colours
     * are stored as hex strings, default on "#86cc55" and off "#cc5560"; a malformed stored value
     * makes Color.parseColor throw.
     */
    private void toggleButtonImage() {
        if (isFlashOn) {
            btnSwitch.setImageResource(R.drawable.android_on2);
            //change layout background and button image
            rlFlash.setBackgroundColor(Color.parseColor(pref.getString("colorListOn_color_id", "#86cc55")));
            llSecciones.setVisibility(View.GONE);
            rlTemporizador.setVisibility(View.GONE);
        } else {
            btnSwitch.setImageResource(R.drawable.android_off2);
            //change layout background and button image
            rlFlash.setBackgroundColor(Color.parseColor(pref.getString("colorListOff_color_id", "#cc5560")));
        }
    }

    /**
     * Coming back into view ends background mode: releases the wake lock taken in onPause or
     * onStop, clears the notification, and reopens the camera if it was released.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (wl.isHeld()) {
            try {
                Log.v(TAG_CLASS, "OnStart --->> WakeLock release!");
                //liberamos el wakelock
                wl.release();
                mNotificationManager.cancelAll();
            } catch (Exception ex) {
                Log.e(TAG_CLASS, "OnStart - Exception: " + ex);
            }
        }

        // Opens the camera again only when onStop or the camera button set camera to null.
        getCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // swipePrefbloqueo is set in onPause when the "swipe" preference made the torch switch off
        // on leaving. Here it switches back on, once.
        if (swipePrefbloqueo) {
            turnOnFlash();
            swipePrefbloqueo = false;
        }
        // onStart has usually released the lock already; this check covers a pause that took the
        // lock and returned without a stop, when onStart does not run.
        if (wl.isHeld()) {
            try {
                Log.v(TAG_CLASS, "OnResume --->> WakeLock release!");
                //liberamos el wakelock
                wl.release();
                mNotificationManager.cancelAll();
            } catch (Exception ex) {
                Log.e(TAG_CLASS, "onResume - Exception: " + ex);
            }
        }
    }

    /**
     * With the torch lit and the "swipe" preference true, its default, acquires the wake lock so
     * the torch stays on in the background, and posts the notification when "notificaciones" is
     * true and the activity is not finishing. With "swipe" false, switches the torch off and flags
     * onResume to light it again. Example: swipe false, torch on, so turnOffFlash runs and
     * swipePrefbloqueo becomes true; onResume then calls turnOnFlash and clears the flag.
     */
    @Override
    public void onPause() {
        super.onPause();
        //si tiene forzado el bloqueo nativo
        if (isFlashOn && !wl.isHeld() && pref.getBoolean("swipe", true)) {
            //cuando pulsamos la tecla de home para que no se cierre
            try {
                Log.v(TAG_CLASS, "OnPause --->> WakeLock acquire!");
                //wakelock para que quede en background
                wl.acquire();
                //Notificacion
                if (pref.getBoolean("notificaciones", true) && !getActivity().isFinishing()) {
                    Log.v(TAG_CLASS, "OnPause --->> Finishing!");
                    mNotificationManager.notify(NOTIF_ALERTA_ID, mBuilder.build());
                }
            } catch (Exception ex) {
                Log.e(TAG_CLASS, "onPause - Exception: " + ex);
            }
        } else if (isFlashOn && !pref.getBoolean("swipe", true)) {
            //apagamos temporalmente
            Log.v(TAG_CLASS, "OnPause --->> Swipe off!");
            turnOffFlash();
            swipePrefbloqueo = true;
        }
    }

    /**
     * Runs after onPause: with "swipe" true onPause already holds the lock, so the first block is
     * skipped and the lit torch keeps the camera open. With "swipe" false onPause already switched
     * the torch off, so isFlashOn is false and only the camera release below runs.
     */
    @Override
    public void onStop() {
        super.onStop();
        //si tiene forzado el bloqueo nativo
        if (isFlashOn && !wl.isHeld()) {
            //cuando pulsamos el boton power para que no se cierre
            try {
                Log.v(TAG_CLASS, "OnStop --->> WakeLock acquire!");
                //wakelock para que quede en background
                wl.acquire();
                //Notificacion
                if (pref.getBoolean("notificaciones", true))
                    mNotificationManager.notify(NOTIF_ALERTA_ID, mBuilder.build());
            } catch (Exception ex) {
                Log.e(TAG_CLASS, "onStop - Exception: " + ex);
            }
        }

        // Same "swipe" rule as onPause, but swipePrefbloqueo is not set here.
        if (isFlashOn && !pref.getBoolean("swipe", true)) {
            //apagamos temporalmente
            turnOffFlash();
        }

        // The camera is released only when the torch is off, so other apps can use it; it is
        // nulled so getCamera in onStart opens it again.
        if (!isFlashOn && camera != null) {
            //cerramos la camara
            camera.release();
            camera = null;
        }
    }

    /**
     * Lets go of everything the fragment holds: the wake lock, the notifications, the countdown
     * polling, the camera, the strobe loop and the countdown.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (wl.isHeld()) {
            try {
                Log.v(TAG_CLASS, "OnDestroy --->> WakeLock release!");
                //liberamos el wakelock
                wl.release();
            } catch (Exception ex) {
                Log.e(TAG_CLASS, "onDestroy - Exception: " + ex);
            }
        }
        mNotificationManager.cancelAll();
        // The countdown's polling ends with the screen.
        handler.removeCallbacksAndMessages(null);

        if (camera != null) {
            //cerramos la camara
            camera.release();
            camera = null;
        }
        // Only the flag is set; the thread is not joined here and leaves its loop when it next
        // checks the flag.
        stopStrobe = true;
        // mycounter is null when the timer dialog was never confirmed.
        if (mycounter != null)
            StopTimer(getView());
    }

    /**
     * Builds the floating action menu once the view exists, since the menu is looked up in it; its
     * colour follows the toolbar preference, default "#455a64".
     */
    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //seteamos el color del menu FAB igual al toolbar
        int color_floating = Color.parseColor(pref.getString("colorListToolbar_color_id", "#455a64"));
        //menu fab principal
        FloatingActionMenu fabMenu = createFABMenu(view, color_floating);
        //opcion temporizador
        createFABTemp(fabMenu, color_floating);
        //opcion camera
        createFABCamera(fabMenu, color_floating);
        //opcion strobe
        createFABStrobe(fabMenu, color_floating);
    }

    /**
     * The expand and collapse callbacks are empty; the options are added by the three methods
     * below.
     */
    private FloatingActionMenu createFABMenu(final View view, final int color_floating) {
        //menu fab principal
        FloatingActionMenu floatingActionMenu = (FloatingActionMenu) view.findViewById(R.id.floatingActionMenu);
        floatingActionMenu.setSize(0);
        floatingActionMenu.setButtonColor(color_floating);
        floatingActionMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionMenu.OnFloatingActionMenuListener() {
            @Override
            public void onMenuExpanded() {
            }

            @Override
            public void onMenuCollapsed() {
            }
        });
        return floatingActionMenu;
    }

    /**
     * Clears whatever mode is active, then opens the timer dialog; the torch comes back on only
     * when the dialog is confirmed.
     */
    private void createFABTemp(final FloatingActionMenu floatingActionMenu, final int color_floating) {
        FloatingActionButton fabTemp = new FloatingActionButton(getActivity());
        fabTemp.setColors(color_floating, color_floating);
        fabTemp.setIcon(R.drawable.ic_temp);
        fabTemp.setSize(1);
        fabTemp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                floatingActionMenu.collapse();
                // Leaving strobe mode here only resets the panel and background. The strobe thread
                // turns the flash off on its own as it ends, before the timer can turn it on.
                if (isStrobeOn) {
                    stopStrobeThread();
                    llSecciones.setVisibility(View.GONE);
                    rlRafagas.setVisibility(View.GONE);
                    rlFlash.setBackgroundColor(Color.parseColor(pref.getString("colorListOff_color_id", "#cc5560")));
                    isStrobeOn = false;
                } else if (isFlashOn) {
                    turnOffFlash();
                }
                showTimerDialog();
            }
        });
        floatingActionMenu.addButton(fabTemp);
    }

    /**
     * Ends the countdown, the torch and the strobe before opening the camera preview, then
     * finishes the host activity, which ends this fragment too.
     */
    private void createFABCamera(final FloatingActionMenu floatingActionMenu, final int color_floating) {
        FloatingActionButton fabCamera = new FloatingActionButton(getActivity());
        fabCamera.setColors(color_floating, color_floating);
        fabCamera.setIcon(R.drawable.ic_flashcam3);
        fabCamera.setSize(1);
        fabCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                floatingActionMenu.collapse();
                if (isTempOn) {
                    llSecciones.setVisibility(View.GONE);
                    rlTemporizador.setVisibility(View.GONE);
                    StopTimer(getView());
                    isTempOn = false;
                    turnOffFlash();
                }
                if (isFlashOn)
                    turnOffFlash();
                if (isStrobeOn) {
                    // The join makes sure the strobe thread no longer touches the camera before it
                    // is released below.
                    stopStrobeThread();
                }

                //antes de ir al preview hay que cerrar la camara
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    // From Marshmallow on the camera is not released here; onStop and onDestroy
                    // release it as the activity finishes.
                    if (camera != null)
                        camera.release();
                    camera = null;
                }

                //Iniciar activity
                Log.v(TAG_CLASS, "Iniciar PreviewCameraActivity");
                Intent myIntent;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    myIntent = new Intent(getActivity(), PreviewCameraActivity.class);
                } else {
                    myIntent = new Intent(getActivity(), PreviewCamera2Activity.class);
                }

                startActivity(myIntent);
                // Finishing the host activity runs onStop and onDestroy here, which release the
                // wake lock state and the camera.
                getActivity().finish();
            }
        });
        floatingActionMenu.addButton(fabCamera);
    }

    /**
     * The strobe option is added only when the "strobe" preference is true, its default. Pressing
     * it ends a running countdown, shows the strobe panel with its frequency bar and starts a new
     * strobe thread.
     */
    private void createFABStrobe(final FloatingActionMenu floatingActionMenu, final int color_floating) {
        FloatingActionButton fabStrobe = new FloatingActionButton(getActivity());
        fabStrobe.setColors(color_floating, color_floating);
        fabStrobe.setIcon(R.drawable.ic_strobe);
        fabStrobe.setSize(1);
        fabStrobe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                floatingActionMenu.collapse();
                if (isTempOn) {
                    llSecciones.setVisibility(View.GONE);
                    rlTemporizador.setVisibility(View.GONE);
                    StopTimer(getView());
                    isTempOn = false;
                    turnOffFlash();
                }
                llSecciones.setVisibility(View.VISIBLE);
                rlRafagas.setVisibility(View.VISIBLE);
                rlFlash.setBackgroundColor(Color.parseColor(pref.getString("colorListStrobe_color_id", "#00bcd4")));
                // Set before the thread starts, so the switch listener treats the next click as
                // ending strobe mode.
                isStrobeOn = true;
                createStrobeThread();
                setSeekBar();
            }
        });
        //Si esta activado el modo estrobo mostramos el boton
        if (pref.getBoolean("strobe", true))
            floatingActionMenu.addButton(fabStrobe);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void createStrobeThread() {
        // One thread is started per strobe-button press. A thread still running or winding down is
        // ended first, so only one thread toggles the camera.
        stopStrobeThread();
        stopStrobe = false;
        // Each cycle reads two parameter sets, lights with torch mode and startPreview, sleeps
        // delayStrobe, then sets flash off and sleeps again; at 500 the flash is lit for half of
        // every second.
        strobeThread = new Thread() {
            @Override
            public void run() {
                while (!stopStrobe) {
                    if (camera != null && !stopStrobe) {
                        try {
                            //obtemos parametros y apagamos/encendemos
                            Camera.Parameters pon = camera.getParameters();
                            Camera.Parameters poff = camera.getParameters();
                            pon.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            poff.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            camera.setParameters(pon);
                            camera.startPreview();
                            Thread.sleep(delayStrobe);
                            camera.setParameters(poff);
                            Thread.sleep(delayStrobe);
                        } catch (InterruptedException e) {
                            Log.e(TAG_CLASS, "InterruptedException: " + e);
                        } catch (RuntimeException ex) {
                            Log.e(TAG_CLASS, "RuntimeException: " + ex);
                            stopStrobe = true;
                        }
                    }
                }
                // stopStrobeThread can end the loop while the flash is in FLASH_MODE_TORCH, so it
                // is set off here and the torch state is reset to match.
                try {
                    Camera.Parameters poff = camera.getParameters();
                    poff.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(poff);
                } catch (RuntimeException ex) {
                    Log.e(TAG_CLASS, "RuntimeException: " + ex);
                }
                isFlashOn = false;
            }
        };
        strobeThread.start();
    }

    /**
     * Wakes the strobe thread from its sleep and waits for it, so it has set the flash off before
     * anything else drives the camera.
     */
    private void stopStrobeThread() {
        stopStrobe = true;
        // With no thread yet it only sets the flag; join on a thread that has already ended
        // returns at once.
        if (strobeThread != null) {
            strobeThread.interrupt();
            try {
                // Blocks the UI thread only for the rest of the current camera call, not a full
                // delay, because the interrupt cuts the sleep short.
                strobeThread.join();
            } catch (InterruptedException e) {
                Log.e(TAG_CLASS, "InterruptedException: " + e);
            }
        }
    }

    /**
     * Maps bar positions 0 to 10 to a half-period that shortens to the right: position 0 gives
     * 2000 ms lit and 2000 ms dark, position 10 gives 50 ms each, about ten flashes a second. Any
     * other position leaves delayStrobe as it was.
     */
    private void setSeekBar() {
        SeekBar seekBar = (SeekBar) getView().findViewById(R.id.sbFrecuencia);
        seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A new value takes effect at the thread's next sleep, since the thread reads
                // delayStrobe there.
                switch (progress) {
                    case 0:
                        delayStrobe = 2000;
                        break;
                    case 1:
                        delayStrobe = 1500;
                        break;
                    case 2:
                        delayStrobe = 1300;
                        break;
                    case 3:
                        delayStrobe = 1100;
                        break;
                    case 4:
                        delayStrobe = 900;
                        break;
                    case 5:
                        delayStrobe = 700;
                        break;
                    case 6:
                        delayStrobe = 500;
                        break;
                    case 7:
                        delayStrobe = 350;
                        break;
                    case 8:
                        delayStrobe = 200;
                        break;
                    case 9:
                        delayStrobe = 100;
                        break;
                    case 10:
                        delayStrobe = 50;
                        break;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Builds the notification that onPause and onStop post while the torch is lit off screen;
     * tapping it opens MainActivity through a back stack built by TaskStackBuilder.
     */
    public void crearNotificaciones() {
        mBuilder = new NotificationCompat.Builder(getActivity())
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setLargeIcon(((BitmapDrawable) getResources().getDrawable(R.drawable.ic_launcher)).getBitmap())
                .setAutoCancel(true)
                .setContentTitle(getResources().getString(R.string.lf_notification_title))
                .setContentText(getResources().getString(R.string.lf_notification_text));
        // The notification alerts only once; setAutoCancel above already cancels it on a tap.
        mBuilder.setOnlyAlertOnce(true);

        Intent notIntent = new Intent(getActivity(), MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getActivity());
        // Adds the parent activities declared for MainActivity, so Back from the opened screen
        // follows that hierarchy.
        stackBuilder.addParentStack(MainActivity.class);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(notIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent and updates its
        // extras.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, not only NOTIF_ALERTA_ID.
        mNotificationManager.cancelAll();
    }

    /**
     * Lets the user pick minutes and seconds; confirming builds a new MyCountDownTimer, starts its
     * polling and the countdown, and lights the torch with the timer panel shown.
     */
    public void showTimerDialog() {
        final Dialog dialog;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            dialog = new Dialog(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
        else
            dialog = new Dialog(getActivity());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog);

        Button b1 = (Button) dialog.findViewById(R.id.button1);
        Button b2 = (Button) dialog.findViewById(R.id.button2);
        final NumberPicker np = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
        //cambiar valor (20 min max)
        int valortemp = Integer.parseInt(pref.getString("mintemp", "20"))-1;
        np.setMaxValue(valortemp);
        np.setMinValue(0);
        np.setWrapSelectorWheel(true);
        final NumberPicker np2 = (NumberPicker) dialog.findViewById(R.id.numberPicker2);
        np2.setMaxValue(59);
        // Seconds start at 1, so the shortest countdown is 0 minutes and 1 second.
        np2.setMinValue(1);
        np2.setWrapSelectorWheel(true);

        b1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Example: 2 minutes and 30 seconds gives 2 * 60000 + 30 * 1000 = 150000 ms.
                int tiempo = (np.getValue() * 60000) + (np2.getValue() * 1000);
                mycounter = new MyCountDownTimer(tiempo, 1000L);
                // The polling is set up before the countdown starts; its first read comes 100 ms
                // later.
                RefreshTimer();
                StartTimer(getView());
                // The torch is lit before the panels are shown, because redrawing the on state in
                // toggleButtonImage hides llSecciones and rlTemporizador.
                turnOnFlash();
                llSecciones.setVisibility(View.VISIBLE);
                rlTemporizador.setVisibility(View.VISIBLE);
                isTempOn = true;
                dialog.dismiss();
            }
        });

        // Cancel leaves the torch off and starts no countdown.
        b2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Requires mycounter, which only the timer dialog's confirm button sets.
     */
    public void StartTimer(final View v) {
        Log.v(TAG_CLASS, "Start Timer");
        mycounter.Start();
    }

    /**
     * Its callers check isTempOn or mycounter first, since mycounter is null before the first
     * countdown.
     */
    public void StopTimer(final View v) {
        Log.v(TAG_CLASS, "Stop Timer");
        mycounter.Stop();
    }

    public void RefreshTimer() {
        // The handler is created with the fragment on the UI thread, so the runnable can update
        // views directly. The polling of an earlier countdown ends, so only one loop reads mycounter.
        handler.removeCallbacksAndMessages(null);
        // Each run reads the remaining time and reposts itself every 100 ms until the countdown
        // reports finished; then it switches the torch off, hides the timer panel, shows a toast
        // and clears notifications.
        final Runnable counter = new Runnable() {
            public void run() {
                long millis = mycounter.getCurrentTime();
                // Shows minutes within the hour and seconds within the minute: 150000 ms gives 2
                // minutes and 150 - 120 = 30 seconds, shown as "02:30".
                String restante = String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millis)
                                - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)), TimeUnit.MILLISECONDS.toSeconds(millis)
                                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
                if (!mycounter.finish()) {
                    tvCountdown.setText(restante);
                    handler.postDelayed(this, 100);
                } else {
                    //describir el lo que ocurre una vez finalizado el contador.
                    turnOffFlash();
                    llSecciones.setVisibility(View.GONE);
                    rlTemporizador.setVisibility(View.GONE);
                    isTempOn = false;
                    Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.lf_finished_countdown_toast), Toast.LENGTH_SHORT);
                    toast.show();
                    // Also removes the background notification posted while the torch was lit.
                    mNotificationManager.cancelAll();
                }
            }
        };
        handler.postDelayed(counter, 100);
    }

    /**
     * Provide instructions to ask for the permission.
     */
    private void requestCameraPermission() {
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.CAMERA);

        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        if (shouldProvideRationale) {
            final AlertDialog alert = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert).create();
            alert.setTitle(getResources().getString(R.string.lf_permission_camera_title));
            alert.setMessage(getResources().getString(R.string.lf_permission_camera_text));
            alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.CAMERA},
                            REQUEST_CAMERA);
                }
            });
            alert.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.lf_permission_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The negative button only closes the dialog; no permission request is made.
                    alert.dismiss();
                }
            });
            alert.show();

        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    /**
     * On a denied camera request, replaces this fragment with LinternaLed_Fragment, as checkFlash
     * does on a device without a flash. A granted result, or one with other than one entry,
     * changes nothing.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        if (requestCode == REQUEST_CAMERA) {
            if (grantResults.length == 1 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                FragmentTransaction trans = getFragmentManager().beginTransaction();
                trans.replace(R.id.main_content, new LinternaLed_Fragment());
                trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                trans.addToBackStack(null);
                trans.commit();
            }
        }
    }

    /**
     * Required by View.OnClickListener; every button here uses its own listener instead.
     */
    @Override
    public void onClick(final View v) {

    }
}
