/*
 * Runs a library splash screen with a circular reveal, a fading logo, a drawn and filled path and
 * a sliding title, then routes on once the animations end. It opens a permission screen when
 * storage write access is missing on API M and above, or the main screen when it is granted.
 */
package com.drasavik.facebookvideodownloader;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.daimajia.androidanimations.library.Techniques;
import com.viksaa.sssplash.lib.activity.AwesomeSplash;
import com.viksaa.sssplash.lib.model.ConfigSplash;

public class SplashActivity extends AwesomeSplash {

    @Override
    public void initSplash(ConfigSplash configSplash) {

        // Fullscreen without title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //Customize Circular Reveal
        configSplash.setBackgroundColor(R.color.background);
        // All durations given to the config are in milliseconds.
        configSplash.setAnimCircularRevealDuration(1200); //int ms
        configSplash.setRevealFlagX(4);
        configSplash.setRevealFlagY(2);

        //Customize Logo
        configSplash.setLogoSplash(R.mipmap.ic_launcher);

        configSplash.setAnimLogoSplashDuration(700); //int ms
        configSplash.setAnimLogoSplashTechnique(Techniques.FadeIn);

        configSplash.setOriginalHeight(70);
        configSplash.setOriginalWidth(70);

        configSplash.setAnimPathStrokeDrawingDuration(1400);
        configSplash.setPathSplashStrokeSize(3);
        configSplash.setPathSplashStrokeColor(R.color.background);
        configSplash.setAnimPathFillingDuration(1800);
        configSplash.setPathSplashFillColor(R.color.colorAccent); //path object filling color


        //Customize Title
        configSplash.setTitleSplash("FastVideo Downloader");
        // Colors are passed as resource ids, not resolved color values.
        configSplash.setTitleTextColor(R.color.white);
        configSplash.setTitleTextSize(18f);
        configSplash.setAnimTitleDuration(1200);
        configSplash.setAnimTitleTechnique(Techniques.FadeInLeft);
    }

    /**
     * finish() comes first, so Back from the next screen does not return to the splash. When the
     * permission is missing on an API level below M, neither screen is started.
     */
    @Override
    public void animationsFinished() {
        finish();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                startActivity(new Intent(this, GrantActivity.class));
            }
        } else {
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
        }
    }
}
