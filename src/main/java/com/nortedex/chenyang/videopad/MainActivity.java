package com.nortedex.chenyang.videopad;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.nortedex.chenyang.videopad.UILevel.HomeActivity;

import java.io.File;

/**
 * The launcher: opens HomeActivity and leaves when Home goes back. Also holds the app's static helpers.
 */
public class MainActivity extends AppCompatActivity {
    private static MainActivity instance;

    private final ActivityResultLauncher<Intent> homeLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult r) {
                    if (r.getResultCode() == RESULT_OK) finish();
                }
            });

    public static Activity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        if (savedInstanceState == null) homeLauncher.launch(new Intent(this, HomeActivity.class));
    }

    public static String getUmengAppKey() {
        return "YOUR_UMENG_APPKEY";
    }

    // the file that keeps the "remove ads" order state
    public static String getStoragePath() {
        return new File(MyApplication.instance.getFilesDir(), "order.ini").getAbsolutePath();
    }

    // the part of a (dstW x dstH) view that a (srcW x srcH) picture fills when it fits inside: right/bottom are fractions
    public static RectF getFitRect(int srcW, int srcH, int dstW, int dstH) {
        float scale = Math.min((float) dstW / srcW, (float) dstH / srcH);
        return new RectF(0, 0, srcW * scale / dstW, srcH * scale / dstH);
    }

    // the part of a (srcW x srcH) picture that fills a (dstW x dstH) view when it is cropped: right/bottom are fractions
    public static RectF getCropRect(int srcW, int srcH, int dstW, int dstH) {
        float scale = Math.max((float) dstW / srcW, (float) dstH / srcH);
        return new RectF(0, 0, dstW / (srcW * scale), dstH / (srcH * scale));
    }
}
