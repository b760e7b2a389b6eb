/*
 * Shows a download screen for one video whose links arrive as string extras on the launching
 * intent. It previews the base link in a VideoView and turns each non-empty link into a visible
 * download button. A tap checks the storage permission, asks for a file name in a dialog, then
 * hands the link to DV, DA or DHD. DV and DA queue one PRDownloader request into a public folder
 * on external storage, while DHD passes a quality link plus the base link to Utils.HDVideoDownload
 * with a hidden working folder. Quality taps are gated by Utils.isMergDownload(), and a loading
 * dialog covers the screen for its first four seconds.
 */
package com.drasavik.facebookvideodownloader;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.internal.ComponentHolder;
import com.downloader.request.DownloadRequest;
import com.facebook.ads.InterstitialAd;
import com.geniusforapp.fancydialog.FancyAlertDialog;
import com.drasavik.facebookvideodownloader.Ads.AdManager;

import java.io.File;

public class MoreDownloadActivity extends AppCompatActivity {
    private VideoView MvideoView;
    private ImageView plyic;
    private Button BtnSd, Btn14, Btn24, Btn27, Btn36, Btn48, Btn54, Btn64, Btn72, Btn108, BtnAudio;
    /**
     * Links read from the intent extras of the same names: strW is the base video link used for
     * the preview and the SD button, strA the audio link, and each numbered one feeds the quality
     * button with the same number.
     */
    private String str14, str24, str27, str36, str48, str54, str64, str72, str108, strW, strA;
    private LinearLayout noti;
    private InterstitialAd OInterstitialAd;
    private AdManager adManager;
    private Button WebUpdate;
    /**
     * Used by every name dialog to hide the soft keyboard before the download call is made.
     */
    private InputMethodManager immg;
    /**
     * Holds the delayed dismissal of WDialog; onDestroy clears its pending callbacks.
     */
    private Handler handler;
    private Dialog WDialog;
    /**
     * Activity context for the download callbacks, which run inside anonymous listener classes
     * where this refers to the listener, not the activity.
     */
    private Context moreDownloadContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_download_layout);

        moreDownloadContext = this;

        // Loading dialog shown over the layout at once; the handler posted at the end of onCreate
        // dismisses it after 4000 ms, and onDestroy dismisses it too.
        WDialog = new Dialog(this);
        WDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WDialog.setContentView(R.layout.progress_layout);
        WDialog.show();

        adManager = new AdManager();
        // Preloads the full-screen ad that onBackPressed later asks for through getFullAd().
        adManager.FullAdsLoad(this);

        RelativeLayout mdbanner = findViewById(R.id.MDBannerAdSpace);
        LinearLayout Banner = findViewById(R.id.MoreBanner);
        adManager.startBanner(Banner, mdbanner, this);

        // Every extra is tested with isEmpty() below, so each must be present and non-null; an
        // empty value means that variant is not offered and its button keeps its layout
        // visibility.
        strW = getIntent().getStringExtra("strW");
        strA = getIntent().getStringExtra("strA");
        str14 = getIntent().getStringExtra("str14");
        str24 = getIntent().getStringExtra("str24");
        str27 = getIntent().getStringExtra("str27");
        str36 = getIntent().getStringExtra("str36");
        str48 = getIntent().getStringExtra("str48");
        str54 = getIntent().getStringExtra("str54");
        str64 = getIntent().getStringExtra("str64");
        str72 = getIntent().getStringExtra("str72");
        str108 = getIntent().getStringExtra("str108");

        MvideoView = findViewById(R.id.mainVideo);
        plyic = findViewById(R.id.playIc);
        noti = findViewById(R.id.noticeShow);
        WebUpdate = findViewById(R.id.WebUpdate);
        WebUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the store page of the system WebView package in whatever app handles the
                // view intent.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview")));
            }
        });
        BtnSd = findViewById(R.id.sdDown);
        BtnAudio = findViewById(R.id.ADown);
        Btn14 = findViewById(R.id.Down14);
        Btn24 = findViewById(R.id.Down24);
        Btn27 = findViewById(R.id.Down27);
        Btn36 = findViewById(R.id.Down36);
        Btn48 = findViewById(R.id.Down48);
        Btn54 = findViewById(R.id.Down54);
        Btn64 = findViewById(R.id.Down64);
        Btn72 = findViewById(R.id.Down72);
        Btn108 = findViewById(R.id.Down108);

        // The preview, its play controls and the SD button are only wired when a base link exists.
        if (!strW.isEmpty()) {
            Uri videoUri = Uri.parse(strW);

            MvideoView.setVideoURI(videoUri);
            MvideoView.requestFocus();
            // Playback is positioned at 3000 ms, so the first tap on the play icon starts three
            // seconds in.
            MvideoView.seekTo(3000);

            // The play icon hides itself once playback starts; the completion listener below shows
            // it again.
            plyic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MvideoView.start();
                    plyic.setVisibility(View.GONE);
                }
            });

            MvideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    plyic.setVisibility(View.VISIBLE);
                }
            });

            // A tap on the video toggles between pause and play and keeps the play icon in step:
            // shown while paused, hidden while playing.
            MvideoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (MvideoView.isPlaying()) {
                        MvideoView.pause();
                        plyic.setVisibility(View.VISIBLE);
                    } else {
                        MvideoView.start();
                        plyic.setVisibility(View.GONE);
                    }
                }
            });

            BtnSd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Default name is the prefix plus the current epoch milliseconds, e.g.
                    // FastVideo_SD plus 123 gives FastVideo_SD123, which DV saves as
                    // FastVideo_SD123.mp4; the user may edit it in the dialog.
                    String defaultFileName = "FastVideo_SD" + System.currentTimeMillis();
                    getVideoFileName(strW, defaultFileName);
                    // The preview is paused and the play icon shown again, the same as a tap on a
                    // playing video.
                    if (MvideoView.isPlaying()) {
                        MvideoView.pause();
                        plyic.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        // The audio button and every quality button are only set up when an audio link exists;
        // with no audio link the notice layout is shown instead and no quality button is wired,
        // whatever strW holds.
        if (!strA.isEmpty()) {
            BtnAudio.setVisibility(View.VISIBLE);
            BtnAudio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String defaultFileName = "FastVideo_Audio" + System.currentTimeMillis();
                    getAudioFileName(strA, defaultFileName);

                    if (MvideoView.isPlaying()) {
                        MvideoView.pause();
                        plyic.setVisibility(View.VISIBLE);
                    }

                }
            });


            // Each quality button passes its own link together with strW to getMutiFileName; the
            // blocks below differ only in link, button and name prefix.
            if (!str14.isEmpty()) {
                Btn14.setVisibility(View.VISIBLE);
                Btn14.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String defaultFileName = "FastVideo_144p" + System.currentTimeMillis();
                        getMutiFileName(str14, strW, defaultFileName);
                        if (MvideoView.isPlaying()) {
                            MvideoView.pause();
                            plyic.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            if (!str24.isEmpty()) {
                Btn24.setVisibility(View.VISIBLE);
                Btn24.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String defaultFileName = "FastVideo_240p" + System.currentTimeMillis();
                        getMutiFileName(str24, strW, defaultFileName);
                        if (MvideoView.isPlaying()) {
                            MvideoView.pause();
                            plyic.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            if (!str27.isEmpty()) {
                Btn27.setVisibility(View.VISIBLE);
                Btn27.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String defaultFileName = "FastVideo_270p" + System.currentTimeMillis();
                        getMutiFileName(str27, strW, defaultFileName);
                        if (MvideoView.isPlaying()) {
                            MvideoView.pause();
                            plyic.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            if (!str36.isEmpty()) {
                Btn36.setVisibility(View.VISIBLE);
                Btn36.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String defaultFileName = "FastVideo_360p" + System.currentTimeMillis();
                        getMutiFileName(str36, strW, defaultFileName);
                        if (MvideoView.isPlaying()) {
                            MvideoView.pause();
                            plyic.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            if (!str48.isEmpty()) {
                Btn48.setVisibility(View.VISIBLE);
                Btn48.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String defaultFileName = "FastVideo_480p" + System.currentTimeMillis();
                        getMutiFileName(str48, strW, defaultFileName);
                        if (MvideoView.isPlaying()) {
                            MvideoView.pause();
                            plyic.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            if (!str54.isEmpty()) {
                Btn54.setVisibility(View.VISIBLE);
                Btn54.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String defaultFileName = "FastVideo_540p" + System.currentTimeMillis();
                        getMutiFileName(str54, strW, defaultFileName);
                        if (MvideoView.isPlaying()) {
                            MvideoView.pause();
                            plyic.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            if (!str64.isEmpty()) {
                Btn64.setVisibility(View.VISIBLE);
                Btn64.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String defaultFileName = "FastVideo_640p" + System.currentTimeMillis();
                        getMutiFileName(str64, strW, defaultFileName);
                        if (MvideoView.isPlaying()) {
                            MvideoView.pause();
                            plyic.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            if (!str72.isEmpty()) {
                Btn72.setVisibility(View.VISIBLE);
                Btn72.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String defaultFileName = "FastVideo_720p" + System.currentTimeMillis();
                        getMutiFileName(str72, strW, defaultFileName);
                        if (MvideoView.isPlaying()) {
                            MvideoView.pause();
                            plyic.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            if (!str108.isEmpty()) {
                Btn108.setVisibility(View.VISIBLE);
                Btn108.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String defaultFileName = "FastVideo_1080p" + System.currentTimeMillis();
                        getMutiFileName(str108, strW, defaultFileName);
                        if (MvideoView.isPlaying()) {
                            MvideoView.pause();
                            plyic.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        } else {
            // Reached only when strA is empty.
            noti.setVisibility(View.VISIBLE);
        }

        // An empty model list in the downloader's database means nothing is queued, and then
        // Utils.noMergDownload() is called, the counterpart of the Utils.hasMergDownload() call
        // made when a quality download starts.
        if (ComponentHolder.getInstance().getDbHelper().getAllModels().isEmpty()) {
            Utils.noMergDownload();
        }

        immg = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        handler = new Handler();
        // Dismisses the loading dialog after 4000 ms, independent of whether the preview or the
        // ads have loaded.
        handler.postDelayed(new Runnable() {
            public void run() {
                WDialog.dismiss();
            }
        }, 4000);

    }

    /**
     * Downloads one link straight to FileName.mp4 under 'FB Downloaded Videos' on external
     * storage, creating the folder first when absent. Cancel, start or resume, pause, completion
     * and error all call Utils.ChangedDownload(); completion also reports the name and adds the
     * file to the gallery. The request is passed to Utils.CreateNotification only after start()
     * has been called on it.
     */
    public void DV(String FBlink, final String FileName) {

        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "FB Downloaded Videos");
        if (!file.exists()) {
            file.mkdirs();
        }

        final DownloadRequest request = PRDownloader.download(FBlink, Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "FB Downloaded Videos", FileName + ".mp4")
                .build();
        // Both merge fields get the string 'no', the same values DA sets.
        request.setMerg("no");
        request.setMergUrl("no");

        request.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel() {
                Utils.ChangedDownload();
            }
        }).setOnStartOrResumeListener(new OnStartOrResumeListener() {
            @Override
            public void onStartOrResume() {
                Utils.ChangedDownload();
            }
        }).setOnPauseListener(new OnPauseListener() {
            @Override
            public void onPause() {
                Utils.ChangedDownload();
            }
        }).start(new OnDownloadListener() {
            @Override
            public void onDownloadComplete() {
                // Reports the finished file by the request's file name, e.g. FastVideo_SD123.mp4.
                Utils.ShowFinish(moreDownloadContext, request.getFileName());
                // The finished file is added by path, built from the request's own directory and
                // file name rather than from the arguments.
                File file = new File(request.getDirPath() + "/" + request.getFileName());
                Utils.addVideoToGallery(file, request.getFileName(), moreDownloadContext);
                Utils.ChangedDownload();
            }

            @Override
            public void onError(com.downloader.Error error) {

                Utils.ChangedDownload();
            }
        });
        // Runs after start(), so the notification is created for a request that PRDownloader
        // already holds.
        Utils.CreateNotification(request, this);
        Toast.makeText(this, "Starting SD Download...", Toast.LENGTH_SHORT).show();
    }

    /**
     * Same flow as DV, but writes FileName.mp3 to the audio folder and does not add it to the
     * gallery on completion.
     */
    public void DA(String Flink, final String FileName) {

        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "FB Downloaded Audios");
        if (!file.exists()) {
            file.mkdirs();
        }

        // Example: FileName FastVideo_Audio123 becomes FastVideo_Audio123.mp3 in 'FB Downloaded
        // Audios'.
        final DownloadRequest request = PRDownloader.download(Flink, Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "FB Downloaded Audios", FileName + ".mp3")
                .build();

        request.setMerg("no");
        request.setMergUrl("no");
        request.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel() {
                Utils.ChangedDownload();
            }
        }).setOnStartOrResumeListener(new OnStartOrResumeListener() {
            @Override
            public void onStartOrResume() {
                Utils.ChangedDownload();
            }
        }).setOnPauseListener(new OnPauseListener() {
            @Override
            public void onPause() {
                Utils.ChangedDownload();
            }
        }).start(new OnDownloadListener() {
            @Override
            public void onDownloadComplete() {
                Utils.ShowFinish(moreDownloadContext, request.getFileName());
                Utils.ChangedDownload();
            }

            @Override
            public void onError(com.downloader.Error error) {

                Utils.ChangedDownload();
            }
        });
        Utils.CreateNotification(request, this);
        Toast.makeText(this, "Starting Audio Download...", Toast.LENGTH_SHORT).show();
    }

    /**
     * Prepares two folders and hands a quality download to Utils.HDVideoDownload: link is the
     * quality link, Flink the base link from strW, the hidden '.fastvideo' folder the working
     * folder, and the target path FileName.mp4 under 'FB Downloaded Videos'. Example: FileName
     * FastVideo_720p123 gives .../FB Downloaded Videos/FastVideo_720p123.mp4.
     */
    public void DHD(String link, String Flink, final String FileName) {

        // The leading dot keeps the working folder out of file listings that skip dot names.
        File seg = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ".fastvideo");
        if (!seg.exists()) {
            seg.mkdirs();
        }

        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "FB Downloaded Videos");
        if (!file.exists()) {
            file.mkdirs();
        }

        // No download is queued, so leftover segments can be cleared
        if (ComponentHolder.getInstance().getDbHelper().getAllModels().isEmpty()) {
            Utils.ClearFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ".fastvideo"));
        }
        Utils.HDVideoDownload(link, Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ".fastvideo", FileName, Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "FB Downloaded Videos" + File.separator + FileName + ".mp4", Flink, this);
    }

    /**
     * Without write permission this tap only requests it, with request code 1 on API M and above,
     * and returns with no dialog, so the user has to tap again once it is granted. With
     * permission, the edited text goes to DV unchanged, so an empty field yields a file named
     * '.mp4'.
     */
    private void getVideoFileName(String Vlink, String defaultFileName) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
            return;
        }
        final EditText editText = new EditText(this);
        editText.setText(defaultFileName);
        new AlertDialog.Builder(this).setTitle("Enter File Name").setView(editText).setPositiveButton("Download", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                immg.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                String filename = editText.getText().toString();
                DV(Vlink, filename);
                dialog.dismiss();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Same flow as getVideoFileName, ending in DA, which adds '.mp3' to the entered name.
     */
    private void getAudioFileName(String Alink, String defaultFileName) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
            return;
        }
        final EditText editText = new EditText(this);
        editText.setText(defaultFileName);
        new AlertDialog.Builder(this).setTitle("Enter File Name").setView(editText).setPositiveButton("Download", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                immg.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                String filename = editText.getText().toString();
                DA(Alink, filename);
                dialog.dismiss();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }


    /**
     * VL is the quality link and AL the base link, both passed on to DHD. After the permission
     * check, Utils.isMergDownload() decides the path: true shows a wait notice and starts nothing,
     * false shows the name dialog.
     */
    private void getMutiFileName(final String VL, final String AL, String defaultFileName) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
            return;
        }

        if (Utils.isMergDownload()) {
            new FancyAlertDialog.Builder(MoreDownloadActivity.this)
                    .setTextTitle("Please Wait")
                    .setBody("One Other Quality Download is running. Please wait until Complete to avoid data lose and hard work for device. Only SD and Audio can be download at the same time.")
                    .setPositiveButtonText("OK")
                    .setPositiveColor(R.color.red)
                    .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                        @Override
                        public void OnClick(View view, Dialog dialog) {
                            dialog.dismiss();
                        }
                    })
                    .build()
                    .show();
        } else {
            final EditText editText = new EditText(this);
            editText.setText(defaultFileName);
            new AlertDialog.Builder(this).setTitle("Enter File Name").setView(editText).setPositiveButton("Download", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    immg.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    String filename = editText.getText().toString();
                    DHD(VL, AL, filename);
                    // Called only after DHD has been started, and never on Cancel or when the wait
                    // notice is shown.
                    Utils.hasMergDownload();
                    dialog.dismiss();
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                }
            }).create().show();
        }
    }

    /**
     * Pauses the preview first, then shows the preloaded full-screen ad if AdManager has one; only
     * when getFullAd() returns null does the default back action close the screen.
     */
    @Override
    public void onBackPressed() {
        if (MvideoView.isPlaying()) {
            MvideoView.pause();
            plyic.setVisibility(View.VISIBLE);
        }
        OInterstitialAd = adManager.getFullAd();
        if (OInterstitialAd != null) {
            OInterstitialAd.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Leaving within the four seconds closes the loading dialog with the screen.
        handler.removeCallbacksAndMessages(null);
        WDialog.dismiss();
        super.onDestroy();
    }
}
