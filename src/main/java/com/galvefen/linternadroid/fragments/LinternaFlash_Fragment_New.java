/*
 * A flashlight screen that drives the camera torch through CameraManager.setTorchMode on the first
 * camera id, in three modes: plain on and off from the big switch image, a countdown that keeps
 * the torch lit until a MyCountDownTimer finishes, and a strobe thread that toggles the torch at a
 * delay chosen on a seek bar. The flags isFlashOn, isTempOn and isStrobeOn record the mode, and
 * most entry points clear the other modes before starting their own. onCreateView runs its setup
 * in a fixed order, because later steps use the preferences, views, camera manager and
 * notification objects that earlier steps fill in. When the screen is left with the torch on, the
 * lifecycle hooks acquire a partial wake lock and post a notification; they release both on return
 * or destroy.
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
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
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
import com.galvefen.linternadroid.ui.FloatingActionButton;
import com.galvefen.linternadroid.ui.FloatingActionMenu;
import com.galvefen.linternadroid.ui.MyCountDownTimer;

import java.util.concurrent.TimeUnit;

public class LinternaFlash_Fragment_New extends Fragment implements View.OnClickListener {

    private static final String TAG_CLASS = LinternaFlash_Fragment_New.class.getSimpleName();
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA = 0;
    /**
     * Id of the notification that onPause and onStop post; it is removed through cancelAll rather
     * than by this id.
     */
    private static final int NOTIF_ALERTA_ID = 231088;
    /**
     * Default shared preferences, read for the colours and for the autoencender, swipe,
     * notificaciones, strobe and mintemp options.
     */
    private SharedPreferences pref;
    private ImageView btnSwitch;
    private RelativeLayout rlFlash, rlTemporizador, rlRafagas;
    private LinearLayout llSecciones;
    private PowerManager pm;
    /**
     * Partial wake lock built in startWakeLock, acquired in onPause or onStop when the screen is
     * left with the torch on, and released in onStart, onResume or onDestroy.
     */
    private PowerManager.WakeLock wl;
    /**
     * isFlashOn mirrors the last torch state set through turnOnFlash or turnOffFlash. isTempOn and
     * isStrobeOn are true while the countdown or strobe panel is shown. swipePrefbloqueo records
     * that onPause switched the torch off so that onResume can switch it back on.
     */
    private boolean hasFlash, isFlashOn, isTempOn, isStrobeOn, swipePrefbloqueo;
    /**
     * Set on the UI thread and read by the strobe thread on every cycle, so it is volatile.
     */
    private volatile boolean stopStrobe;
    /**
     * Latest strobe thread. It is kept after it ends, and joining a finished thread returns at
     * once.
     */
    private Thread strobeThread;
    /**
     * Length in milliseconds of each on half and each off half of a strobe cycle. The default 2000
     * matches seek bar position 0, and the strobe thread reads it again before every sleep.
     */
    private int delayStrobe = 2000;
    //Flash options
    private String mCameraId;
    /**
     * mCameraId is the first entry of getCameraIdList and is used by every torch call in this
     * class.
     */
    private CameraDevice mCameraDevice;
    private CameraManager mCameraManager;
    //-----------
    private TextView tvCountdown;

    //NOTIFICACION
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;
    //TEMPORIZADOR
    private MyCountDownTimer mycounter;
    /**
     * Created on the thread that builds the fragment and used only for the countdown polling
     * runnable, which RefreshTimer and onDestroy clear with removeCallbacksAndMessages(null).
     */
    private final Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_linternaflash, container, false);
        // initializeUI must run first, because it loads pref, which initializeFlash and later
        // steps read. crearNotificaciones builds mBuilder and mNotificationManager for the
        // lifecycle hooks. getCamera must come before initializeFlash, since turnOnFlash needs
        // mCameraManager and mCameraId.
        initializeUI(rootView);
        crearNotificaciones();
        startWakeLock();
        // Only asks for the permission; the answer arrives later in onRequestPermissionsResult,
        // and the remaining setup continues either way.
        checkPermissions();
        // The missing-flash dialog is shown without halting the steps that follow.
        checkFlash();
        getCamera();
        initializeFlash();
        setButtonSwitchListener();
        return rootView;
    }


    private void initializeUI(View rootView){
        btnSwitch = (ImageView) rootView.findViewById(R.id.ivSwitch);
        rlFlash = (RelativeLayout) rootView.findViewById(R.id.rlFlash);
        llSecciones = (LinearLayout) rootView.findViewById(R.id.Llsecciones);
        rlTemporizador = (RelativeLayout) rootView.findViewById(R.id.Rltemporizador);
        rlRafagas = (RelativeLayout) rootView.findViewById(R.id.Rlrafagas);
        tvCountdown = (TextView) rootView.findViewById(R.id.tvCountdown);
        isStrobeOn = false; //Strobe siempre empieza apagado
        swipePrefbloqueo = false;
        //SharedPreferences para notificaciones, autoapagado y autoencendido
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }
    /******************************************************************************************************************/
    private void startWakeLock(){
        //WAKELOCK para autoapagado al apagar pantalla
        try {
            // Only creates the lock; it is not held until onPause or onStop acquires it. A failure
            // here is logged and nothing more.
            pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Wl Flash");
        }catch (Exception ex){
            Log.e(TAG_CLASS,"startWakeLock --> Error: " + ex);
        }
    }

    private void checkPermissions(){
        // Runtime permissions exist only from API 23, so the check is skipped below that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                //La app no tiene acceso a la cámara
                requestCameraPermission(); //Pedir permiso al usuario
            }
        }
    }

    private void checkFlash(){
        // Decides from the FEATURE_CAMERA_FLASH system feature. Without it, a dialog whose single
        // OK button replaces this fragment in main_content with LinternaLed_Fragment is shown, and
        // the replacement goes on the back stack so that Back returns.
        hasFlash = getActivity().getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        if (!hasFlash) {
            AlertDialog alert;
            // The Material dialog theme is only available from API 21, so older versions use the
            // default theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                alert = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert).create();
            } else {
                alert = new AlertDialog.Builder(getActivity()).create();
            }
            alert.setTitle("ERROR");
            alert.setMessage(getResources().getString(R.string.lf_no_flash));
            alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    FragmentTransaction trans = getFragmentManager().beginTransaction();
                    trans.replace(R.id.main_content, new LinternaLed_Fragment());
                    trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    trans.addToBackStack(null);
                    trans.commit();
                }
            });
            alert.show();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void getCamera(){
        // Called from onCreateView and again from each onStart, so the manager and id are fetched
        // anew whenever the fragment becomes visible. On CameraAccessException mCameraId keeps its
        // earlier value.
        mCameraManager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
        try {
            mCameraId = mCameraManager.getCameraIdList()[0];
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void setButtonSwitchListener(){
        btnSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a countdown runs, turning the torch off also stops the timer and hides the
                // countdown panel.
                if (isFlashOn == true) {
                    if (isTempOn == true) {
                        llSecciones.setVisibility(View.GONE);
                        rlTemporizador.setVisibility(View.GONE);
                        StopTimer(getView());
                        isTempOn = false;
                        turnOffFlash();
                    } else {
                        turnOffFlash();
                    }
                } else {
                    turnOnFlash();
                }
                // During a strobe the first branch toggles the torch, and this block then forces
                // it off before joining the thread. Trace: isFlashOn is false, so turnOnFlash
                // lights the torch, turnOffFlash switches it off, and the thread's exit path
                // switches it off again. The net result is that the torch is off.
                if (isStrobeOn == true) {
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

    private void initializeFlash(){
        // On a fresh instance isFlashOn is false, so the torch lights at creation unless
        // autoencender is false. In that case only the off colour is painted, since
        // toggleButtonImage paints the on colour when the torch lights.
        if (isFlashOn == false && pref.getBoolean("autoencender", true)) {
            turnOnFlash();
        } else {
            rlFlash.setBackgroundColor(Color.parseColor(pref.getString("colorListOff_color_id", "#cc5560")));
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void turnOnFlash(){
        // Both torch methods are guarded by isFlashOn, so repeated calls do nothing. If
        // setTorchMode throws, the flag and the image stay off.
        if (!isFlashOn) {
            try {
                mCameraManager.setTorchMode(mCameraId, true);
                isFlashOn = true;
                toggleButtonImage();
            } catch (CameraAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                // A camera without a flash unit
                e.printStackTrace();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void turnOffFlash(){
        // Unlike turnOnFlash, the flag and the image are set off even when setTorchMode throws
        // CameraAccessException.
        if (isFlashOn) {
            try {
                mCameraManager.setTorchMode(mCameraId,false);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
            isFlashOn = false;
            toggleButtonImage();
        }
    }

    private void toggleButtonImage(){
        // The switch image and the background colour follow isFlashOn, with colours taken from
        // preferences. Turning on also hides the section and countdown panels, so callers that
        // need a panel visible must show it after turning the torch on.
        if(isFlashOn == true){
            btnSwitch.setImageResource(R.drawable.android_on2);
            rlFlash.setBackgroundColor(Color.parseColor(pref.getString("colorListOn_color_id", "#86cc55")));
            llSecciones.setVisibility(View.GONE);
            rlTemporizador.setVisibility(View.GONE);
        }
        else {
            btnSwitch.setImageResource(R.drawable.android_off2);
            rlFlash.setBackgroundColor(Color.parseColor(pref.getString("colorListOff_color_id", "#cc5560")));
        }
    }

    // LIFECYCLE
    @Override
    public void onStart() {
        super.onStart();
        // The lock is held only when the screen was left with the torch on, so returning releases
        // it and clears the notification.
        if(wl.isHeld()){
            try{
                Log.v(TAG_CLASS,"OnStart --->> WakeLock release!");
                wl.release();
                mNotificationManager.cancelAll();
            }catch(Exception ex){
                Log.e(TAG_CLASS,"OnStart - Exception: " + ex);
            }
        }
        // Fetches the camera id again each time the fragment starts.
        getCamera();
    }


    @Override
    public void onResume() {
        super.onResume();
        //Swipe
        if (swipePrefbloqueo == true) {
            turnOnFlash();
            swipePrefbloqueo = false;
        }
        // onStart and onResume both try to release; the isHeld guard means only the first of them
        // releases.
        if(wl.isHeld()){
            try{
                Log.v(TAG_CLASS,"OnResume --->> WakeLock release!");
                wl.release();
                mNotificationManager.cancelAll();
            }catch(Exception ex){
                Log.e(TAG_CLASS,"onResume - Exception: " + ex);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // With swipe true, which is the default, the torch stays on: the lock is acquired and the
        // notification is posted unless the activity is finishing. With swipe false the else
        // branch switches the torch off and records this in swipePrefbloqueo.
        if (isFlashOn == true && wl.isHeld() == false && pref.getBoolean("swipe", true)) {
            try{
                Log.v(TAG_CLASS,"OnPause --->> WakeLock acquire!");
                wl.acquire();
                if(pref.getBoolean("notificaciones", true) && !getActivity().isFinishing()){
                    Log.v(TAG_CLASS, "OnPause --->> Finishing!");
                    mNotificationManager.notify(NOTIF_ALERTA_ID, mBuilder.build());
                }
            }catch(Exception ex){
                Log.e(TAG_CLASS,"onPause - Exception: " + ex);
            }
        }
        //Swipe off
        else if(isFlashOn == true && pref.getBoolean("swipe", true) == false){
            Log.v(TAG_CLASS, "OnPause --->> Swipe off!");
            turnOffFlash();
            swipePrefbloqueo = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        //AUTOAPAGADO
        if(isFlashOn == true && wl.isHeld() == false){
            try{
                Log.v(TAG_CLASS,"OnStop --->> WakeLock acquire!");
                wl.acquire();
                if(pref.getBoolean("notificaciones", true)){
                    mNotificationManager.notify(NOTIF_ALERTA_ID, mBuilder.build());
                }
            }catch(Exception ex){
                Log.e(TAG_CLASS,"onStop - Exception: " + ex);
            }
        }
        // After onPause has handled swipe false, the torch is already off, so the guard in
        // turnOffFlash makes this a no-op.
        if(isFlashOn == true && pref.getBoolean("swipe", true) == false){
            turnOffFlash();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the lock and removes the notification whatever state the screen was in.
        if(wl.isHeld()){
            try{
                Log.v(TAG_CLASS,"OnDestroy --->> WakeLock release!");
                wl.release();
            }catch(Exception ex){
                Log.e(TAG_CLASS,"onDestroy - Exception: " + ex);
            }
        }
        mNotificationManager.cancelAll();
        // The countdown's polling ends with the screen.
        handler.removeCallbacksAndMessages(null);
        // Only sets the flag without interrupting or joining, so a running strobe thread stops
        // after its current sleep and then switches the torch off.
        stopStrobe = true;
        //Si la cuenta atrás sigue activa, apagar el flash
        if (mycounter != null) {
            // When a countdown is still running, the torch is switched off directly through the
            // manager, so isFlashOn and the image are not updated. setTorchMode requires API 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    if (!mycounter.finish()) {
                        mCameraManager.setTorchMode(mCameraId, false);
                    }
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }
            StopTimer(getView());
        }
    }

    // -------------
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        // One toolbar colour, by default #455a64, is used for the menu and for every button.
        int color_floating = Color.parseColor(pref.getString("colorListToolbar_color_id", "#455a64")); //Color FAB

        // Buttons are added in the order timer, camera, strobe, and the strobe button is added
        // only when its preference allows it.
        FloatingActionMenu floatingActionMenu = createFABMenu(view, color_floating);
        createFABTemp(floatingActionMenu, color_floating);
        createFABCamera(floatingActionMenu, color_floating);
        createFABStrobe(floatingActionMenu, color_floating);
    }

    private FloatingActionMenu createFABMenu(View view, int color_floating){
        final FloatingActionMenu floatingActionMenu = (FloatingActionMenu)view.findViewById(R.id.floatingActionMenu);
        // The menu listener's expand and collapse callbacks are empty, so only the buttons react.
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

    private void createFABTemp(final FloatingActionMenu floatingActionMenu, int color_floating){
        //FAB TEMPORIZADOR
        FloatingActionButton fabTemp = new FloatingActionButton(getActivity());
        fabTemp.setColors(color_floating, color_floating);
        fabTemp.setIcon(R.drawable.ic_temp);
        fabTemp.setSize(1);
        fabTemp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears any strobe or lit torch and then opens the timer dialog; the torch stays
                // off until the dialog's start button is pressed.
                floatingActionMenu.collapse();
                // stopStrobeThread waits for the thread, which switches the torch off and clears
                // isFlashOn itself. Because toggleButtonImage is not called, the off colour is
                // painted here instead.
                if (isStrobeOn == true) {
                    stopStrobeThread();
                    llSecciones.setVisibility(View.GONE);
                    rlRafagas.setVisibility(View.GONE);
                    rlFlash.setBackgroundColor(Color.parseColor(pref.getString("colorListOff_color_id", "#cc5560")));
                    isStrobeOn = false;
                } else if (isFlashOn == true) {
                    turnOffFlash();
                }
                showTimerDialog();
            }
        });
        floatingActionMenu.addButton(fabTemp);
    }

    private void createFABCamera(final FloatingActionMenu floatingActionMenu, int color_floating){
        //FAB CAMERA (FLASHCAM)
        FloatingActionButton fabCamera = new FloatingActionButton(getActivity());
        fabCamera.setColors(color_floating, color_floating);
        fabCamera.setIcon(R.drawable.ic_flashcam3);
        fabCamera.setSize(1);
        fabCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                floatingActionMenu.collapse();
                // Once the countdown branch has run, isFlashOn is false, so the next check does
                // nothing.
                if (isTempOn == true) { //Si el temp está encendido lo apago
                    llSecciones.setVisibility(View.GONE);
                    rlTemporizador.setVisibility(View.GONE);
                    StopTimer(getView());
                    isTempOn = false;
                    turnOffFlash();
                }
                if (isFlashOn == true) { //Si el led está encendido lo apago
                    turnOffFlash();
                }
                if (isStrobeOn == true) { //Si el strobe está encendido lo detengo
                    stopStrobeThread();
                }
                //Comprobar si existe permiso de cámara
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    // If permission is missing, the request is made and nothing is launched;
                    // because onRequestPermissionsResult acts only on a denial, the button must be
                    // tapped again after a grant.
                    if(ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                        //La app no tiene acceso a la cámara
                        requestCameraPermission(); //Pedir permiso al usuario
                    }
                    else {
                        //Permiso concedido
                        Intent myIntent = new Intent(getActivity(), PreviewCamera2Activity.class);
                        // Starts the camera preview screen after the torch has been switched off,
                        // then finishes the host activity.
                        startActivity(myIntent);
                        getActivity().finish();
                    }
                }
                else{
                    //API < 23 --> Continuar sin preguntar
                    Intent myIntent = new Intent(getActivity(), PreviewCamera2Activity.class);
                    startActivity(myIntent);
                    getActivity().finish();
                }
            }
        });
        floatingActionMenu.addButton(fabCamera);
    }

    private void createFABStrobe(final FloatingActionMenu floatingActionMenu, int color_floating){
        //FAB STROBE
        FloatingActionButton fabStrobe = new FloatingActionButton(getActivity());
        fabStrobe.setColors(color_floating, color_floating);
        fabStrobe.setIcon(R.drawable.ic_strobe);
        fabStrobe.setSize(1);
        fabStrobe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                floatingActionMenu.collapse();
                // A plain lit torch is not switched off here; the new strobe thread takes over the
                // torch either way.
                if (isTempOn == true) {
                    llSecciones.setVisibility(View.GONE);
                    rlTemporizador.setVisibility(View.GONE);
                    StopTimer(getView());
                    isTempOn = false;
                    turnOffFlash();
                }
                llSecciones.setVisibility(View.VISIBLE);
                rlRafagas.setVisibility(View.VISIBLE);
                rlFlash.setBackgroundColor(Color.parseColor(pref.getString("colorListStrobe_color_id", "#00bcd4")));
                isStrobeOn = true;
                // The thread starts before the seek bar is rewired, so it begins with whatever
                // delay was last set.
                createStrobeThread();
                setSeekBar();
            }
        });
        // The strobe button is added only when the strobe preference is true, which is the
        // default.
        if (pref.getBoolean("strobe", true)) {
            floatingActionMenu.addButton(fabStrobe);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void createStrobeThread(){
        // The strobe runs on its own thread, so the main thread is never blocked by the sleeps. A
        // strobe still running or winding down is ended first, so only one thread drives the
        // torch, and the flag is cleared before the new one starts, so no stop is lost.
        stopStrobeThread();
        stopStrobe = false;
        // Each cycle is delayStrobe ms on and then delayStrobe ms off. Position 0 gives 2000 +
        // 2000, one flash every 4 s; position 10 gives 50 + 50, ten flashes a second. Because the
        // delay is read before each sleep, a change on the seek bar applies from the next half
        // cycle.
        strobeThread = new Thread() {
            @TargetApi(Build.VERSION_CODES.M)
            public void run() {
                while (!stopStrobe) { // Alterna el flash hasta que se pida detener el strobe
                    try {
                        mCameraManager.setTorchMode(mCameraId,true);
                        Thread.sleep(delayStrobe);
                        mCameraManager.setTorchMode(mCameraId,false);
                        Thread.sleep(delayStrobe);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    } catch (IllegalArgumentException ex) {
                        // A camera without a flash unit
                        ex.printStackTrace();
                        stopStrobe = true;
                    }
                }
                // stopStrobeThread can end the loop while the torch is on, so it is switched off
                // here and the flag is made to match.
                try {
                    mCameraManager.setTorchMode(mCameraId,false);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                // Runs on the strobe thread, so no view is touched here; the flag alone is
                // updated.
                isFlashOn = false;
            }
        };
        strobeThread.start();
    }

    private void stopStrobeThread(){
        // The thread is woken from its sleep and waited for, so it has switched the torch off
        // before anything else drives it.
        stopStrobe = true;
        // With no thread yet created, only the flag is set. join blocks the calling thread until
        // the strobe thread has finished its current torch call and exit path.
        if (strobeThread != null) {
            strobeThread.interrupt();
            try {
                strobeThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void setSeekBar(){
        // Rewires the frequency bar each time strobe starts and moves it back to position 0, the
        // 2000 ms step.
        SeekBar sb = (SeekBar)getView().findViewById(R.id.sbFrecuencia);
        sb.setProgress(0); //2 seg al iniciar
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Maps the eleven positions 0 to 10 to half-period lengths that fall from 2000 ms
                // to 50 ms; for example, position 6 sets 500 ms. Any other value leaves
                // delayStrobe unchanged.
                switch(progress){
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
    /******************************************************************************************************************/
    public void crearNotificaciones(){
        // Creamos un NotificationCompat.Builder con un titulo y texto.
        mBuilder = new NotificationCompat.Builder(getActivity())
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setLargeIcon(((BitmapDrawable) getResources().getDrawable(R.drawable.ic_launcher)).getBitmap())
                .setAutoCancel(true)
                .setContentTitle(getResources().getString(R.string.lf_notification_title))
                .setContentText(getResources().getString(R.string.lf_notification_text));

        // Avisar una sola vez (cancelar al pulsar ya lo hace setAutoCancel)
        mBuilder.setOnlyAlertOnce(true);

        // Creamos un Intent para abrir MainActivity
        Intent notIntent = new Intent(getActivity(), MainActivity.class);

        // Creamos un TaskStackBuilder a partir del Activity a ejecutar
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getActivity());
        // Añadimos el intent que inicia la Activity padre de stackBuilder
        stackBuilder.addParentStack(MainActivity.class);
        // Referenciamos el Intent a stackBuilder
        stackBuilder.addNextIntent(notIntent);
        // The pending intent opens MainActivity above its declared parent stack. With request code
        // 0 and FLAG_UPDATE_CURRENT, an existing matching intent is updated rather than
        // duplicated.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears any notification left by an earlier instance when the screen is created.
        mNotificationManager.cancelAll();
    }
    /******************************************************************************************************************/
    //AlertDialog Buscar Tiempo
    public void showTimerDialog(){
        // Dialog with a minutes picker running from 0 to mintemp minus 1 and a seconds picker
        // running from 1 to 59. With the default mintemp of "20", the range is 0:01 to 19:59.
        final Dialog d;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            d = new Dialog(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            d = new Dialog(getActivity());
        }
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog);

        Button b1 = (Button) d.findViewById(R.id.button1);
        Button b2 = (Button) d.findViewById(R.id.button2);

        final NumberPicker np = (NumberPicker) d.findViewById(R.id.numberPicker1);
        // mintemp is stored as a string and parsed here. Subtracting 1 makes the largest minute
        // value one below the preference.
        int valortemp = Integer.parseInt(pref.getString("mintemp", "20"))-1; //mintemp
        np.setMaxValue(valortemp); // max value mintemp - 1
        np.setMinValue(0);   // min value 0
        // Wrapping lets the wheel run from the maximum straight back to the minimum.
        np.setWrapSelectorWheel(true);

        final NumberPicker np2 = (NumberPicker) d.findViewById(R.id.numberPicker2);
        np2.setMaxValue(59); // max value 59
        np2.setMinValue(1);   // min value 1
        np2.setWrapSelectorWheel(true);

        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Minutes and seconds converted to milliseconds; for example, 2 min and 30 s give
                // 2 × 60000 + 30 × 1000 = 150000. The counter ticks every 1000 ms.
                int tiempo = np.getValue() * 60000 + np2.getValue() * 1000;
                mycounter = new MyCountDownTimer(tiempo, 1000);
                // The counter is created before polling and starting begin, because both read
                // mycounter. The panels are shown after turnOnFlash, since toggleButtonImage hides
                // them when the torch turns on.
                RefreshTimer();
                StartTimer(getView());
                turnOnFlash();
                llSecciones.setVisibility(View.VISIBLE);
                rlTemporizador.setVisibility(View.VISIBLE);
                isTempOn = true;
                d.dismiss();
            }
        });

        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog. The torch stays off, because the timer button
                // already switched it off.
                d.dismiss();
            }
        });
        d.show();
    }

    /******************************************************************************************************************/
    public void StartTimer(View view){
        Log.v(TAG_CLASS, "Start Timer");
        // Requires mycounter to have been created, which only the start button in showTimerDialog
        // does.
        mycounter.Start();
    }

    public void StopTimer(View view){
        Log.v(TAG_CLASS, "Stop Timer");
        // Callers reach this only when isTempOn is true or from onDestroy after a null check, so a
        // counter exists.
        mycounter.Stop();
    }

    public void RefreshTimer(){
        // The polling of an earlier countdown ends, so only one loop reads mycounter.
        handler.removeCallbacksAndMessages(null);
        // Reposts itself every 100 ms until the counter reports that it has finished, updating the
        // label each time.
        final Runnable counter = new Runnable() {

            public void run() {

                long millis = mycounter.getCurrentTime();
                // Formats minutes and seconds with hours removed. For example, 125000 ms gives 2
                // minutes and 125 − 120 = 5 seconds, so "02:05"; 3725000 ms also shows "02:05",
                // since the hour is dropped.
                String restante = String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                        TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));

                if (!mycounter.finish()) {
                    tvCountdown.setText(restante);
                    handler.postDelayed(this, 100);
                } else {
                    // On finishing the runnable is not reposted, so polling ends; the torch goes
                    // off, the panels hide, a toast appears and any notification is cleared.
                    turnOffFlash();
                    llSecciones.setVisibility(View.GONE);
                    rlTemporizador.setVisibility(View.GONE);
                    isTempOn = false;
                    //Toast
                    Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.lf_finished_countdown_toast), Toast.LENGTH_SHORT);
                    toast.show();
                    mNotificationManager.cancelAll();
                }
            }
        };
        // The first check runs 100 ms after the start.
        handler.postDelayed(counter, 100);
    }

    /******************************************************************************************************************/
    //Pedir permiso de acceso a la cámara
    private void requestCameraPermission(){
        // When the system reports that a rationale should be shown, which happens after an earlier
        // denial, an explaining dialog comes first. Its OK button asks for the permission, and its
        // cancel button just closes it; otherwise the request is made directly.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
            final AlertDialog alert = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert).create();
            alert.setTitle(getResources().getString(R.string.lf_permission_camera_title));
            alert.setMessage(getResources().getString(R.string.lf_permission_camera_text));
            alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                }
            });
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.lf_permission_cancel), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    alert.dismiss();
                }
            });
            alert.show();
        }
        else{
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Acts only on a denied answer to this one-permission request and swaps in
        // LinternaLed_Fragment, just as the missing-flash dialog does. A grant or any other
        // request code is ignored.
        if (requestCode == REQUEST_CAMERA && grantResults.length == 1 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            //El usuario ha denegado el acceso a la cámara
            FragmentTransaction trans = getFragmentManager().beginTransaction();
            trans.replace(R.id.main_content, new LinternaLed_Fragment());
            trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            trans.addToBackStack(null);
            trans.commit();
        }
    }

    /**
     * The View.OnClickListener callback for this class has an empty body; the switch and the menu
     * buttons use their own listeners.
     */
    @Override
    public void onClick(View v) {
    }
}
