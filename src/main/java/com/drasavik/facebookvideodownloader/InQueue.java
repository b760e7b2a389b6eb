/*
 * Lists the downloads stored in PRDownloader's database and keeps the list current by polling a
 * change counter in Utils every 200 ms. onCreate loads the rows, records the counter, builds the
 * list and starts the poll. The poll rebuilds the list only when the counter has moved. The menu's
 * delete-all action cancels all downloads, clears the database and bumps the counter, so the next
 * poll shows the empty list. Banner and interstitial ads are loaded on open, and back shows the
 * interstitial when one is ready.
 */
package com.drasavik.facebookvideodownloader;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.downloader.PRDownloader;
import com.downloader.database.DownloadModel;
import com.downloader.internal.ComponentHolder;
import com.facebook.ads.InterstitialAd;
import com.geniusforapp.fancydialog.FancyAlertDialog;
import com.drasavik.facebookvideodownloader.Adpt.QueueAdapter;
import com.drasavik.facebookvideodownloader.Ads.AdManager;

import java.util.ArrayList;

public class InQueue extends AppCompatActivity {

    private Context inQContext;
    private ArrayList<DownloadModel> taskList = new ArrayList<>();
    private RecyclerView recyclerView;
    private Handler handler;
    private TextView empty;
    private QueueAdapter adapter;
    private AdManager adManager;
    private InterstitialAd IinterstitialAd;
    /**
     * Value of Utils.getChangedDownload at the last load, compared on each poll to detect changes.
     */
    private int downloadChange;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inqueue_layout);
        inQContext = this;
        handler = new Handler();
        taskList = (ArrayList<DownloadModel>) ComponentHolder.getInstance().getDbHelper().getAllModels();
        // Read together with the rows, so the first poll does not reload a list that is already
        // current.
        downloadChange = Utils.getChangedDownload();
        recyclerView = findViewById(R.id.inQueuerecyLayout);
        empty = findViewById(R.id.emptytext);

        RelativeLayout adSpace = findViewById(R.id.InQAdSpace);
        LinearLayout linearLayout = findViewById(R.id.QBanner);
        adManager = new AdManager();
        adManager.startBanner(linearLayout, adSpace, this);
        adManager.FullAdsLoad(this);
        // initComponents needs taskList and both views set first. Only then does updateData start
        // the poll.
        initComponents();
        updateData();
    }
    /**
     * Rebuilds the whole list from the database and saves the new counter value, so later polls
     * stop reloading until the next change.
     */
    private void InQueueUpdate() {
        taskList = (ArrayList<DownloadModel>) ComponentHolder.getInstance().getDbHelper().getAllModels();
        downloadChange = Utils.getChangedDownload();
        if (taskList.size() < 1) {
            empty.setVisibility(View.VISIBLE);
        } else {
            empty.setVisibility(View.GONE);
        }
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        // A new adapter is built on the freshly loaded list, since taskList now refers to a
        // different list than the old adapter holds.
        adapter = new QueueAdapter(this, taskList);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
    /**
     * First-time setup using the rows already loaded in onCreate. It shows the "empty" text when
     * there are no rows.
     */
    private void initComponents() {
        if (taskList.size() < 1) {
            empty.setVisibility(View.VISIBLE);
        } else {
            empty.setVisibility(View.GONE);
        }
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        adapter = new QueueAdapter(this, taskList);
        recyclerView.setAdapter(adapter);
    }

    private void updateData() {
        // Reschedules itself from the runnable, so polling repeats every 200 ms until the
        // callbacks are removed.
        handler.postDelayed(runnable, 200);
    }

    // Polls for download changes and reloads the list when something changed
    Runnable runnable = new Runnable() {

        @Override
        public void run() {

            // Example: downloadChange is 3 and Utils now returns 4, so the list reloads and
            // downloadChange becomes 4. Polls that still see 4 then do nothing.
            int downloadUpdate = Utils.getChangedDownload();
            if (downloadChange !=downloadUpdate){
                taskList.clear();
                InQueueUpdate();
            }
            // Reposted whether or not anything changed, which keeps the poll running.
            updateData();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.progress_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.proMenu) {
            // Uses the list from the last load, which can be up to one poll interval old.
            if (taskList.isEmpty()) {
                Toast.makeText(this, "No Downloading Files", Toast.LENGTH_SHORT).show();
            } else {
                new FancyAlertDialog.Builder(this)
                        .setTextTitle("DELETE ALL?")
                        .setBody("Are you sure you want to delete all download?")
                        .setNegativeColor(R.color.colorPrimaryDark)
                        .setNegativeButtonText("NO")
                        .setOnNegativeClicked(new FancyAlertDialog.OnNegativeClicked() {
                            @Override
                            public void OnClick(View view, Dialog dialog) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButtonText("Yes")
                        .setPositiveColor(R.color.red)
                        .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                            @Override
                            public void OnClick(View view, Dialog dialog) {
                                // Running downloads are cancelled before their rows are cleared.
                                // The counter is then bumped so the poll reloads and shows the
                                // empty text.
                                PRDownloader.cancelAll();
                                ComponentHolder.getInstance().getDbHelper().clear();
                                Utils.ChangedDownload();
                                dialog.dismiss();
                            }
                        })
                        .build().show();
            }
        }
        // Returned for every item, including the handled delete-all item.
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        // If an interstitial is loaded it is shown and the screen stays open, still polling.
        IinterstitialAd = adManager.getFullAd();
        if (IinterstitialAd !=null){
            IinterstitialAd.show();
        }else {
            handler.removeCallbacks(runnable);
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // However the screen ends, the poll stops with it.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }
}
