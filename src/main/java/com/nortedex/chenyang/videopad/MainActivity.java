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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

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

    // great-circle (haversine) distance in km between two points given in degrees
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        final double earthRadius = 6371.0; // km
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * earthRadius * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    // WeChat Pay: the app's WeChat AppID, the "remove ads" price (in fen) and its product id
    public static String getAppId() {
        return "YOUR_WECHAT_APPID";
    }

    public static String getTotalFee() {
        return "600";
    }

    public static String getProductId() {
        return "videopad_remove_ads";
    }

    // Converts decoded PCM16 (srcRate, ch channels: len bytes of src from off, lasting ms) to dstRate stereo by linear
    // interpolation, written from dst's position, at most cap bytes, in native byte order. Returns the bytes written.
    public static int resample(ByteBuffer src, int off, int len, int srcRate, ByteBuffer dst, int cap, int dstRate, int ch, double ms) {
        if (ch <= 0 || srcRate <= 0 || len < 2 * ch) return 0;
        ByteBuffer in = src.duplicate().order(ByteOrder.nativeOrder());
        ByteBuffer out = dst.duplicate().order(ByteOrder.nativeOrder());
        int inFrames = len / (2 * ch);
        int outFrames = Math.min((int) Math.round(ms * dstRate / 1000.0), Math.min(cap, out.capacity() - out.position()) / 4);
        int base = out.position();
        for (int j = 0; j < outFrames; j++) {
            double pos = (double) j * srcRate / dstRate;
            int i0 = Math.min((int) pos, inFrames - 1);
            int i1 = Math.min(i0 + 1, inFrames - 1);
            double frac = pos - (int) pos;
            for (int c = 0; c < 2; c++) {
                int k = ch == 1 ? 0 : c;    // mono goes to both sides; more than 2 channels: the front pair
                short s0 = in.getShort(off + (i0 * ch + k) * 2);
                short s1 = in.getShort(off + (i1 * ch + k) * 2);
                out.putShort(base + j * 4 + c * 2, (short) Math.round(s0 + (s1 - s0) * frac));
            }
        }
        return outFrames * 4;
    }
}
