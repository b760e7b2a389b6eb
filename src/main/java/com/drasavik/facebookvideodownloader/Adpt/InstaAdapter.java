/*
 * Shows a list of SFile entries as insta_item rows, each with the file name, a Glide thumbnail
 * loaded from the file's Uri, and share and delete buttons. The adapter keeps the list reference
 * it was given, so rows removed on delete also leave the caller's list. Tapping the thumbnail of
 * an .mp4 item starts VideoPlayer with its path; other items ignore the tap. Delete asks first in
 * a FancyAlertDialog, then removes the file, its list entry and its row, and rescans only after a
 * real delete. Share sends .mp4 files as video/mp4 through the app's FileProvider.
 */
package com.drasavik.facebookvideodownloader.Adpt;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.geniusforapp.fancydialog.FancyAlertDialog;
import com.drasavik.facebookvideodownloader.R;
import com.drasavik.facebookvideodownloader.SFiles.SFile;
import com.drasavik.facebookvideodownloader.VideoPlayer;

import java.io.File;
import java.util.ArrayList;

public class InstaAdapter extends RecyclerView.Adapter<InstaAdapter.ViewHolder> {
    private Context context;
    /**
     * Shared with the caller; getItemCount and every bind read it, and the delete handler removes
     * from it directly.
     */
    private ArrayList<SFile> filesList;

    public InstaAdapter(Context context, ArrayList<SFile> filesList) {
        this.context = context;
        this.filesList = filesList;
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the row its layout params while leaving
        // attachment to RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.insta_item, parent, false);
        return new ViewHolder(view);
    }

   @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {

        // Captured as final so the thumbnail and share listeners keep this row's item even if the
        // holder is later reused.
        final SFile files = filesList.get(position);
        holder.userName.setText(files.getName());
        // Glide decodes the thumbnail from the item's Uri, so image and video files both show a
        // preview.
        Glide.with(context)
                .load(files.getUri())
                .into(holder.savedImage);
        holder.savedImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The extension test runs on the Uri's string form, e.g. a Uri ending
                        // "clip.mp4" passes and one ending "photo.jpg" does nothing.
                        String extension = files.getUri().toString();
                        if (extension.endsWith(".mp4")) {
                            String currentVideoPath = files.getPath();
                            Intent intent = new Intent(context, VideoPlayer.class);
                            intent.putExtra("videofilename", currentVideoPath);
                            context.startActivity(intent);
                        }
                    }
        });
        holder.deleteID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looked up by the position captured at bind; the rebinding after each removal
                // below refreshes that position for later rows.
                final String path = filesList.get(position).getPath();
                final File file = new File(path);
                new FancyAlertDialog.Builder(context)
                        .setTextTitle("DELETE VIDEO?")
                        .setBody("Are you sure you want to delete this video?")
                        .setNegativeColor(R.color.colorPrimaryDark)
                        .setNegativeButtonText("Cancel")
                        .setOnNegativeClicked(new FancyAlertDialog.OnNegativeClicked() {
                            @Override
                            public void OnClick(View view, Dialog dialog) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButtonText("Delete")
                        .setPositiveColor(R.color.red)
                        .setOnPositiveClicked(new FancyAlertDialog.OnPositiveClicked() {
                            @Override
                            public void OnClick(View view, Dialog dialog) {
                                try {
                                    // A file already gone leaves the list too; one that delete()
                                    // could not remove keeps its entry. Only a successful delete
                                    // triggers the media rescan.
                                    boolean deleted = file.delete();
                                    if (deleted || !file.exists()){
                                        // The list entry goes first so that the notifications and
                                        // getItemCount all see the shorter list.
                                        filesList.remove(position);
                                        notifyItemRemoved(position);
                                        // Rebinds the rows after the removed one so their
                                        // listeners capture their new, lower positions.
                                        notifyItemRangeChanged(position,filesList.size());
                                        notifyDataSetChanged();
                                        Toast.makeText(context, "File was Deleted", Toast.LENGTH_SHORT).show();
                                        if (deleted){
                                        // The same path is passed twice, paired once with each
                                        // MIME type, so the scanner is asked about it as an image
                                        // and as a video.
                                        MediaScannerConnection.scanFile(context,
                                                new String[] { path, path }, new String[] { "image/jpg", "video/mp4" },
                                                new MediaScannerConnection.MediaScannerConnectionClient() {
                                                    public void onScanCompleted(String path, Uri uri) {
                                                        Log.d("Video path: ", path); }
                                                    public void onMediaScannerConnected() { }
                                                });}
                                    }
                                    // Reached only if nothing above threw; after an exception the
                                    // stack trace is printed and the dialog stays open.
                                    dialog.dismiss();
                                }catch (Exception e) {

                                    e.printStackTrace(); }
                            }
                        })
                        .build()
                        .show();
            }
        });

        holder.shareID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The file goes out as a content Uri of the app's FileProvider, which the
                // receiving app may read.
                Uri shareBody = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(files.getPath()));
                String extension = files.getUri().toString();
                // Only .mp4 items are shared, under the fixed type video/mp4; for other items the
                // button does nothing.
                if (extension.endsWith(".mp4")) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("video/mp4");
                    intent.putExtra(Intent.EXTRA_STREAM, shareBody);
                    // Without this flag the receiving app could not open the content Uri.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        context.startActivity(Intent.createChooser(intent, "Share Video"));
                    }catch (ActivityNotFoundException e){
                        Toast.makeText(context, "No application found to open this file.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }


    @Override
    public int getItemCount() {
        return filesList.size();
    }

    /**
     * Looks up the row's views once by id so each bind only sets their content.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView savedImage, shareID, deleteID;
        TextView userName;

        ViewHolder(View itemView) {
            super(itemView);
            userName = itemView.findViewById(R.id.profileUserName);
            savedImage = itemView.findViewById(R.id.mainImageView);
            shareID = itemView.findViewById(R.id.shareID);
            deleteID = itemView.findViewById(R.id.deleteID);
        }
    }

}
