/*
 * Shows a screen whose button asks for the storage write permission, or opens MainActivity once
 * that permission is held. Each tap checks the permission again, so after the user grants it, a
 * later tap takes the branch that opens MainActivity.
 */
package com.drasavik.facebookvideodownloader;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.core.app.ActivityCompat;

public class GrantActivity extends Activity {
    private Button grantBtn;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grant_layout);
        context = this;
        grantBtn = findViewById(R.id.permission);
        grantBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int permission = ActivityCompat.checkSelfPermission(context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Below Android M, declared permissions are granted at install time, so this check
                // passes and the app goes straight to MainActivity.
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Request code 1 is not handled in this class, so granting does not open
                        // MainActivity by itself.
                        ActivityCompat.requestPermissions((Activity) context,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }
                }else {
                    Intent intent = new Intent(context, MainActivity.class);
                    startActivity(intent);
                }
            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
