/*
 * Lists download tasks from DownloadModel records as pro_item rows, each with a title, progress
 * bar, status text, an audio marker, a play/pause button and a cancel button. Binding asks
 * PRDownloader for the task's status and sets the row from it; for a running task it also points
 * the live request's handler at the row so progress messages move the bar. The play/pause click
 * reads the status again: paused tasks resume, running ones pause, and UNKNOWN ones start over,
 * "merg" tasks through Utils helpers and others as a new PRDownloader request. Cancel confirms,
 * stops any live request, deletes the .temp file and the database record, and removes the row.
 * Nearly every action ends with Utils.ChangedDownload().
 */
package com.drasavik.facebookvideodownloader.Adpt;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.downloader.Status;
import com.downloader.WorkingCon;
import com.downloader.database.DownloadModel;
import com.downloader.internal.ComponentHolder;
import com.downloader.internal.DownloadRequestQueue;
import com.downloader.request.DownloadRequest;
import com.geniusforapp.fancydialog.FancyAlertDialog;
import com.drasavik.facebookvideodownloader.R;
import com.drasavik.facebookvideodownloader.Utils;

import java.io.File;
import java.util.ArrayList;

public class QueueAdapter extends RecyclerView.Adapter<QueueAdapter.ViewHolder> {
    private Context context;
    /**
     * Shared with the caller; cancel removes models from it by object, and the progress handler
     * looks models up in it by index.
     */
    private ArrayList<DownloadModel> taskList;

    public QueueAdapter(Context context, ArrayList<DownloadModel> taskList) {
        this.context = context;
        this.taskList = taskList;
    }


    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the row its layout params while leaving
        // attachment to RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pro_item, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final DownloadModel download = taskList.get(position);
        // A recycled holder starts from the layout's state, so nothing of its last row shows.
        holder.imageView.setImageResource(R.drawable.ic_notifications_black_24dp);
        holder.imageView.setEnabled(true);
        holder.progressBar.setProgress(0);
        holder.audioSign.setVisibility(View.GONE);
        // The status checks below are separate ifs, each asking PRDownloader again, so a row takes
        // the settings of the matching branch on top of the reset defaults.
        if (PRDownloader.getStatus(download.getId())==Status.RUNNING){
            holder.imageView.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
            DownloadRequest request = DownloadRequestQueue.getInstance().getDownloadRequestById(download.getId());
            // This replaces the request's handler so progress messages update this holder on the
            // main thread, while the holder still shows this download.
            request.setmHandler(new Handler(Looper.getMainLooper()) {
                public void handleMessage(Message message) {
                    if (holder.getAdapterPosition() != taskList.indexOf(download)) {
                        return;
                    }
                    Progress progress = (Progress) message.obj;
                    // Done in long arithmetic before the int cast: 250 of 1000 bytes gives 25000 /
                    // 1000 = 25 percent.
                    int progress2 = (int) ((progress.currentBytes * 100) / progress.totalBytes);
                    holder.progressBar.setProgress(progress2);
                    holder.proText.setText(Utils.getProgressDisplayLine(progress.currentBytes, progress.totalBytes));
                }
            });
        }
        // A paused task has no live Progress, so the bar is filled from the bytes stored in the
        // model.
        if (PRDownloader.getStatus(download.getId())==Status.PAUSED){
            holder.imageView.setImageResource(R.drawable.ic_notifications_black_24dp);
            // Same formula as the running branch: 600 of 2000 stored bytes gives 60000 / 2000 = 30
            // percent.
            int progress2 = (int) ((download.getDownloadedBytes() * 100) / download.getTotalBytes());
            holder.progressBar.setProgress(progress2);
            holder.proText.setText("Paused");
        }
        // Only the text changes; the icon and bar keep the reset defaults.
        if (PRDownloader.getStatus(download.getId())==Status.QUEUED){
            holder.proText.setText("In Queued");
        }
        if (PRDownloader.getStatus(download.getId())==Status.FAILED){
            holder.imageView.setImageResource(R.drawable.ic_notifications_black_24dp);
            holder.proText.setText("Failed");
        }
        if(PRDownloader.getStatus(download.getId()) == Status.COMPLETED){
            holder.proText.setText("completed");
        }
        // UNKNOWN is shown to the user as "paused", but the click handler treats it as a restart
        // rather than a resume.
        if (PRDownloader.getStatus(download.getId()) == Status.UNKNOWN) {
            holder.proText.setText("paused");
            holder.imageView.setImageResource(R.drawable.ic_notifications_black_24dp);
        }
        // The audio marker shows for an .m4a file; other rows keep it hidden from the reset above.
        if (download.getFileName().endsWith(".m4a")){
            holder.audioSign.setVisibility(View.VISIBLE);
        }
        // Checked last so it overrides whatever the status branches set: a fixed 70 on the bar,
        // "Building Video..." and a disabled button so no click reaches the handler below.
        if (download.getId() == WorkingCon.getInstance().getCurrentId()){
            holder.imageView.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
            holder.progressBar.setProgress(70);
            holder.proText.setText("Building Video...");
            holder.imageView.setEnabled(false);
        }
        // The status is read again at click time, so a task whose state changed since binding gets
        // the action for its current state.
        holder.imageView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (PRDownloader.getStatus(download.getId()) == Status.PAUSED) {
                    if (Utils.isNetworkAvailable(context)) {
                        // For "merg" tasks, a true Utils.isMergDownload() blocks the resume with a
                        // toast; otherwise the resume is followed by Utils.hasMergDownload(),
                        // which the pause and cancel paths pair with Utils.noMergDownload().
                        if (download.getDownloadType().equals("merg")) {
                            if (Utils.isMergDownload()) {
                                Toast.makeText(context, "Please wait ! One other quality download is running.", Toast.LENGTH_SHORT).show();
                            } else {
                                PRDownloader.resume(download.getId());
                                holder.imageView.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
                                Utils.hasMergDownload();
                                Utils.ChangedDownload();
                            }
                        } else {
                            holder.imageView.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
                            PRDownloader.resume(download.getId());
                            Utils.ChangedDownload();
                        }
                    }else{
                        Toast.makeText(context, "Please Connect To Internet !", Toast.LENGTH_SHORT).show();
                    }
                } else if (PRDownloader.getStatus(download.getId()) == Status.RUNNING) {
                    holder.imageView.setImageResource(R.drawable.ic_notifications_black_24dp);
                    PRDownloader.pause(download.getId());
                     Utils.ChangedDownload();
                    if (download.getDownloadType().equals("merg")) {
                        Utils.noMergDownload();
                    }
                } else if (PRDownloader.getStatus(download.getId()) == Status.UNKNOWN) {
                    if (Utils.isNetworkAvailable(context)) {
                        if (download.getDownloadType().equals("merg")) {
                            if (Utils.isMergDownload()) {
                                Toast.makeText(context, "Please wait ! One other quality download is running.", Toast.LENGTH_SHORT).show();
                            } else {
                                Utils.hasMergDownload();
                                // A name such as "clip.mp4" gives HDVideoDownload the base "clip"
                                // and the target "<external storage>/FB Downloaded
                                // Videos/clip.mp4".
                                if (download.getFileName().endsWith(".mp4")) {
                                    String newpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FB Downloaded Videos/" + download.getFileName();
                                                Utils.HDVideoDownload(download.getUrl(), download.getDirPath(),
                                                        download.getFileName().replace(".mp4", ""), newpath,
                                                        download.getSecLink(), context);
                                    Utils.ChangedDownload();
                                } else if (download.getFileName().endsWith(".m4a") && (Utils.isFileExist(download.getDirPath() + File.separator +download.getFileName()))){
                                    String newpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FB Downloaded Videos/" + download.getFileName().replace(".m4a", ".mp4");
                                        String audioPath = download.getDirPath() + File.separator + download.getFileName();
                                    Utils.ProcessVideo(download.getSecLink(),audioPath,newpath ,download.getFileName().replace(".m4a", ".mp4"),context,download.getId());

                                    holder.imageView.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
                                    holder.progressBar.setProgress(70);
                                    holder.proText.setText("Building Video");
                                    holder.imageView.setEnabled(false);
                                    Utils.ChangedDownload();
                                } else {
                                    // Here "clip.m4a" gives HDAudioDownload the base "clip" and
                                    // the target ".../FB Downloaded Videos/clip.mp4", with the
                                    // secondary link passed as well.
                                    String newpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FB Downloaded Videos/" + download.getFileName().replace(".m4a", ".mp4");
                                        Utils.HDAudioDownload(download.getUrl(), download.getDirPath(),
                                                download.getFileName().replace(".m4a", ""), download.getSecLink(),
                                                newpath, context);
                                    Utils.ChangedDownload();
                                    }
                            }
                        } else {
                            // Non-"merg" tasks are rebuilt as a plain PRDownloader request; each
                            // of its pause, resume, cancel, completion and error callbacks calls
                            // Utils.ChangedDownload().
                            final DownloadRequest OtherRequest = PRDownloader.download(download.getUrl(), download.getDirPath(), download.getFileName()).build();
                            OtherRequest.setOnPauseListener(new OnPauseListener() {
                                @Override
                                public void onPause() {
                                    Utils.ChangedDownload();
                                }
                            }).setOnStartOrResumeListener(new OnStartOrResumeListener() {
                                @Override
                                public void onStartOrResume() {
                                    Utils.ChangedDownload();
                                }
                            }).setOnCancelListener(new OnCancelListener() {
                                @Override
                                public void onCancel() {
                                    Utils.ChangedDownload();
                                }
                            }).start(new OnDownloadListener() {
                                @Override
                                public void onDownloadComplete() {
                                    // The file name is matched on "mp4"/"mp3" without the dot.
                                    // Only mp4 files are passed to addVideoToGallery.
                                    if (OtherRequest.getFileName().endsWith("mp4")) {
                                        Utils.ShowFinish(context,OtherRequest.getFileName());
                                        Utils.addVideoToGallery(new File(OtherRequest.getDirPath() + File.separator + OtherRequest.getFileName()), OtherRequest.getFileName(), context);

                                    } else if (OtherRequest.getFileName().endsWith("mp3")) {
                                        Utils.ShowFinish(context,OtherRequest.getFileName());
                                    }
                                    Utils.ChangedDownload();
                                }
                                @Override
                                public void onError(com.downloader.Error error) {
                                   Utils.ChangedDownload();
                                     }
                            });
                            // Called after start(), once the request has been handed its
                            // listeners.
                            Utils.CreateNotification(OtherRequest, context);

                           Utils.ChangedDownload();
                        }
                    }else{
                        Toast.makeText(context, "Please Connect To Internet !", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Set on every bind, after the status branches, so the title always matches this row's
        // model.
        holder.title.setText(download.getFileName());
        holder.cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new FancyAlertDialog.Builder(context)
                        .setTextTitle("DELETE FILE?")
                        .setBody("Are you sure you want to Cancel?")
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
                                // The lookup can come back null, for example when the queue holds
                                // no request for this id, so the cancel call is guarded while the
                                // file and database cleanup still run.
                                DownloadRequest request1 = DownloadRequestQueue.getInstance().getDownloadRequestById(download.getId());
                                if (request1 != null) {
                                    PRDownloader.cancel(request1.getDownloadId());
                                }
                                // Removes the partial download file named after the task with
                                // ".temp" appended; the boolean result is not checked.
                                new File(download.getDirPath() + File.separator + download.getFileName() + ".temp").delete();
                                // Drops the stored record for this id from the downloader's
                                // database.
                                ComponentHolder.getInstance().getDbHelper().remove(download.getId());
                                // The model is removed by object and its current index is notified,
                                // since the position captured at bind time may be stale.
                                int index = taskList.indexOf(download);
                                taskList.remove(download);
                                notifyItemRemoved(index);
                                notifyItemRangeChanged(index,taskList.size());
                                dialog.dismiss();
                                Utils.ChangedDownload();
                                // Pairs with the Utils.hasMergDownload() call made when a "merg"
                                // task was resumed or restarted.
                                if (download.getDownloadType().equals("merg")) {
                                    Utils.noMergDownload();
                                }
                            }
                        })
                        .build()
                        .show();


            }
        });
    }


    @Override
    public int getItemCount() {
        return taskList.size();
    }

    /**
     * Looks up the row's views once by id so each bind only sets their content.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title,proText,audioSign;
        ProgressBar progressBar;
        ImageView imageView,cancel;
        ViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.Qprogress);
            cancel = itemView.findViewById(R.id.cancel);
            imageView = itemView.findViewById(R.id.progressImg);
            title = itemView.findViewById(R.id.pro_title);
            proText = itemView.findViewById(R.id.displayline);
            audioSign = itemView.findViewById(R.id.audioNoti);
        }
    }

}
