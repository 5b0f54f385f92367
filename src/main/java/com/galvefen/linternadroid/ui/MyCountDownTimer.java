package com.galvefen.linternadroid.ui;

import android.os.CountDownTimer;

/**
 * A countdown on Android's own timer, polled by the flash screens: getCurrentTime gives the
 * milliseconds still to go and finish tells whether the countdown has ended or been stopped.
 */
public class MyCountDownTimer {

    private final long millisInFuture;
    private final long countDownInterval;
    private CountDownTimer timer;
    private long currentTime;
    private boolean finished;

    public MyCountDownTimer(long millisInFuture, long countDownInterval) {
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
        currentTime = millisInFuture;
    }

    public void Start() {
        finished = false;
        timer = new CountDownTimer(millisInFuture, countDownInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
                currentTime = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                currentTime = 0;
                finished = true;
            }
        };
        timer.start();
    }

    public void Stop() {
        if (timer != null) {
            timer.cancel();
        }
        // A stopped countdown counts as ended, so a later poll turns nothing on again.
        finished = true;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public boolean finish() {
        return finished;
    }
}
