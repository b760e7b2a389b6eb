/*
 * Switches the main screen between three views: a dashboard that holds a DashboardFragment, a
 * RecyclerView of saved videos or audios, and a ListView of saved photo names. Only one of them is
 * visible at a time. Menu items either start another screen or fill a list from folders under
 * external storage and then switch to that list. Back returns to the dashboard before it leaves
 * the activity. The menu and back handlers use the views that onCreate looks up, so onCreate must
 * run first.
 */
package com.drasavik.facebookvideodownloader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drasavik.facebookvideodownloader.Adpt.FBAAdapter;
import com.drasavik.facebookvideodownloader.Adpt.InstaAdapter;
import com.drasavik.facebookvideodownloader.SFiles.SFile;
import com.drasavik.facebookvideodownloader.SFiles.TFile;
import com.drasavik.facebookvideodownloader.ui.dashboard.DashboardFragment;

import java.io.File;
import java.util.ArrayList;

/**
 * Main screen: hosts the link entry and, from its menu, the saved files, the download queue, the
 * help screen and the app's pages.
 */
public class MainActivity extends AppCompatActivity {
    private View dashboard;
    private RecyclerView savedList;
    private ListView photoList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        dashboard = findViewById(R.id.dashboard);
        savedList = findViewById(R.id.savedList);
        // A RecyclerView draws nothing without a layout manager. It is set once here and kept for
        // every adapter the menu later puts on the list.
        savedList.setLayoutManager(new LinearLayoutManager(this));
        photoList = findViewById(R.id.photoList);
        // The fragment is placed only on first creation. On a recreation the fragment manager
        // restores the one already committed, and replacing it here would throw that restored
        // instance away.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.dashboard, new DashboardFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.howUse) {
            startActivity(new Intent(this, HowUse1.class));
        } else if (itemId == R.id.savedVideos) {
            // The list holds the first folder's files before the second folder's. Within a folder
            // the order is whatever listFiles gives, which is not sorted.
            ArrayList<SFile> videos = new ArrayList<>();
            for (File file : savedFiles("FB Downloaded Videos")) {
                videos.add(new SFile(file));
            }
            for (File file : savedFiles("FastVideo Instagram Videos")) {
                videos.add(new SFile(file));
            }
            // A new adapter is built on each selection, so the list shows the folders as they are
            // at the moment of the tap.
            savedList.setAdapter(new InstaAdapter(this, videos));
            show(savedList);
        } else if (itemId == R.id.savedAudios) {
            ArrayList<TFile> audios = new ArrayList<>();
            for (File file : savedFiles("FB Downloaded Audios")) {
                audios.add(new TFile(file));
            }
            savedList.setAdapter(new FBAAdapter(this, audios));
            show(savedList);
        } else if (itemId == R.id.savedPhotos) {
            showPhotos();
        } else if (itemId == R.id.queue) {
            startActivity(new Intent(this, InQueue.class));
        } else if (itemId == R.id.privacy) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constant.P_L)));
        } else if (itemId == R.id.more) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constant.M_set)));
        } else {
            // Unknown ids get the superclass's answer. Every handled id falls through to return
            // true, which marks the selection as consumed.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // Lists the saved photos by name; a tap opens the photo in GalleryView.
    private void showPhotos() {
        // Both lists are filled in one loop, so the name shown at position i belongs to the path
        // at index i. The click handler depends on this to find the file for a tapped row.
        final ArrayList<String> paths = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        for (File file : savedFiles("FastVideo Instagram Photos")) {
            paths.add(file.getAbsolutePath());
            names.add(file.getName());
        }
        photoList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        // Each call replaces the previous listener, so a tap always reads the paths list of the
        // latest call.
        photoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MainActivity.this, GalleryView.class);
                intent.putExtra("path", paths.get(position));
                startActivity(intent);
            }
        });
        show(photoList);
    }

    private File[] savedFiles(String folder) {
        // listFiles returns null when the folder does not exist, is not a directory or cannot be
        // read. This happens, for example, before the first download creates the folder. An empty
        // array lets the callers' loops simply run zero times.
        File[] files = new File(Environment.getExternalStorageDirectory(), folder).listFiles();
        return files == null ? new File[0] : files;
    }

    // Shows one of the dashboard, the saved files list and the photo list.
    private void show(View view) {
        // Views are compared by identity, so a view other than these three hides all of them.
        dashboard.setVisibility(view == dashboard ? View.VISIBLE : View.GONE);
        savedList.setVisibility(view == savedList ? View.VISIBLE : View.GONE);
        photoList.setVisibility(view == photoList ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back from either list first shows the dashboard again. The default handling runs only
        // when the dashboard is already visible.
        if (dashboard.getVisibility() != View.VISIBLE) {
            show(dashboard);
        } else {
            super.onBackPressed();
        }
    }
}
