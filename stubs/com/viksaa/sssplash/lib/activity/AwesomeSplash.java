// Stand-in for the outside splash library com.viksaa.sssplash: a splash activity that reveals its
// background, then animates the logo, then the title, and then calls animationsFinished().
package com.viksaa.sssplash.lib.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.daimajia.androidanimations.library.YoYo;
import com.viksaa.sssplash.lib.model.ConfigSplash;

/**
 * This stub extends Activity, while the library's AwesomeSplash extends AppCompatActivity, so
 * AppCompat calls such as getSupportActionBar() are not available to subclasses here.
 */
public abstract class AwesomeSplash extends Activity {

    public abstract void initSplash(ConfigSplash configSplash);

    public abstract void animationsFinished();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ConfigSplash config = new ConfigSplash();
        // Before any content is set, so initSplash can request window features.
        initSplash(config);

        float density = getResources().getDisplayMetrics().density;
        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(ContextCompat.getColor(this, config.getBackgroundColor()));

        final ImageView logo = new ImageView(this);
        logo.setImageResource(config.getLogoSplash());
        logo.setVisibility(View.INVISIBLE);
        root.addView(logo, new LinearLayout.LayoutParams((int) (config.getOriginalWidth() * density),
                (int) (config.getOriginalHeight() * density)));

        final TextView title = new TextView(this);
        title.setText(config.getTitleSplash());
        title.setTextColor(ContextCompat.getColor(this, config.getTitleTextColor()));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getTitleTextSize());
        title.setVisibility(View.INVISIBLE);
        root.addView(title);

        setContentView(root);

        // The reveal needs the laid-out view; post() runs it once the view is attached.
        root.post(new Runnable() {
            @Override
            public void run() {
                int x = root.getWidth() * config.getRevealFlagX() / 4;
                int y = root.getHeight() * config.getRevealFlagY() / 4;
                float radius = (float) Math.hypot(root.getWidth(), root.getHeight());
                ViewAnimationUtils.createCircularReveal(root, x, y, 0, radius)
                        .setDuration(config.getAnimCircularRevealDuration())
                        .start();
            }
        });

        // The steps follow each other on the main looper, so animationsFinished() is called when
        // the durations have passed, whether or not the animators run.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                logo.setVisibility(View.VISIBLE);
                YoYo.with(config.getAnimLogoSplashTechnique())
                        .duration(config.getAnimLogoSplashDuration())
                        .playOn(logo);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        title.setVisibility(View.VISIBLE);
                        YoYo.with(config.getAnimTitleTechnique())
                                .duration(config.getAnimTitleDuration())
                                .playOn(title);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                animationsFinished();
                            }
                        }, config.getAnimTitleDuration());
                    }
                }, config.getAnimLogoSplashDuration());
            }
        }, config.getAnimCircularRevealDuration());
    }
}
