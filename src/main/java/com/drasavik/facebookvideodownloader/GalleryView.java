/*
 * Shows one image file full screen, with its file name as a caption. The caller passes the image's
 * filesystem path in the "path" extra.
 */
package com.drasavik.facebookvideodownloader;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;

public class GalleryView extends Activity {
    private String path;
    private ImageView photo;
    private TextView PhotoName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_view_layout);
        // The same path feeds both Glide and the caption.
        path = getIntent().getStringExtra("path");
        photo = findViewById(R.id.galleryView);
        Glide.with(this).load(path).into(photo);
        // The File object only takes the last path segment for the caption and does not touch the
        // disk.
        File fileName = new File(path);
        PhotoName = findViewById(R.id.photoname);
        PhotoName.setText(fileName.getName());
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
