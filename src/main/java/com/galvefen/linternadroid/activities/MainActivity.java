package com.galvefen.linternadroid.activities;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.galvefen.linternadroid.R;
import com.galvefen.linternadroid.fragments.LinternaFlash_Fragment_New;
import com.galvefen.linternadroid.fragments.LinternaFlash_Fragment_Old;

public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Only on the first create: after a restart the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            Fragment fragment;
            // The torch of LinternaFlash_Fragment_New is CameraManager.setTorchMode, API 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                fragment = new LinternaFlash_Fragment_New();
            } else {
                fragment = new LinternaFlash_Fragment_Old();
            }
            getSupportFragmentManager().beginTransaction().add(R.id.main_content, fragment).commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The fragments ask through ActivityCompat on this activity, so FragmentActivity never hands
        // the answer on: it goes to the fragment shown in main_content.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_content);
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
