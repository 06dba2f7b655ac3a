/*
 * A RecyclerView adapter lists downloaded videos and lets the user play, delete, share or rename
 * each one. The list given to the constructor is held by reference, so removals and renames made
 * here change the caller's list too. Each bind attaches click listeners that look up the row's
 * VideoDetail by the position captured at bind time, and every list change is followed by
 * notifyDataSetChanged so all rows are rebound. Playing and sharing pass the file as a
 * FileProvider content URI.
 */
package com.downloader.mobialldownloader.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.downloader.mobialldownloader.R;
import com.downloader.mobialldownloader.VidPlay;
import com.downloader.mobialldownloader.VideoDetail;

import java.io.File;
import java.util.ArrayList;

public class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

    ArrayList<VideoDetail> mArrayList;
    /**
     * An Activity is needed because it hosts the dialogs and starts the player and the share
     * chooser.
     */
    Activity mContext;

    public MyAdapter(Activity applicationContext, ArrayList<VideoDetail> arrayList) {
        mArrayList = arrayList;
        mContext = applicationContext;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_activity_main, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {

        holder.mTextView.setText(mArrayList.get(position).getFile_name());
        holder.mImageView.setImageBitmap(mArrayList.get(position).getmBtimap());
        // Listeners capture position at bind time and read the list at click time, so they rely on
        // rows being rebound after each list change.
        holder.mEdit.setOnClickListener(view -> {
            editDialog(mContext, mArrayList.get(position).getFile_name(), position);
        });

        holder.itemView.setOnClickListener(view -> {
            File file = new File(mArrayList.get(position).getFile_path());
            // The player gets a content URI from FileProvider, and VidPlay reads it back from the
            // "url" extra rather than from the intent data.
            Uri fileUri = FileProvider.getUriForFile(mContext, "com.fastdownloader.allvideodownloader.hdvideodownloader.fileprovider", file);
            Intent v_intent = new Intent(mContext, VidPlay.class);
            v_intent.setDataAndType(fileUri, "video/mp4");
            v_intent.putExtra("url", fileUri.toString());
            v_intent.putExtra("ad_value", true);
            mContext.startActivity(v_intent);
        });

        holder.mDel.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage("Are You Sure?")
                    .setTitle("Delete");

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    File file = new File(mArrayList.get(position).getFile_path());

                    // The row is removed only when the file is actually deleted; otherwise the
                    // dialog closes with no message and the list is unchanged.
                    if (file.delete()) {
                        Toast.makeText(mContext, "Deleted Successfully", Toast.LENGTH_LONG).show();
                        mArrayList.remove(position);
                        // Rebinds every row so later clicks use the shifted positions; for
                        // example, deleting row 1 of 3 makes the old row 2 bind as row 1.
                        notifyDataSetChanged();
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.create();
            builder.show();
        });

        holder.mShare.setOnClickListener(view -> {
            File file = new File(mArrayList.get(position).getFile_path());
            // The authority is built from the package name, and the app chosen by the user reads
            // the video through EXTRA_STREAM.
            Uri fileUri = FileProvider.getUriForFile(mContext,
                    mContext.getPackageName() + ".fileprovider", file);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            shareIntent.setType("video/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            mContext.startActivity(Intent.createChooser(shareIntent, "Share Video Using"));
        });
    }

    @Override
    public int getItemCount() {
        // Reads the shared list directly, so the count follows deletions once the adapter is
        // notified.
        return mArrayList.size();
    }

    /**
     * Looks up a row's child views once, when the row view is created, so binding only sets
     * content and listeners.
     */
    static class MyViewHolder extends RecyclerView.ViewHolder {

        TextView mTextView;
        ImageView mImageView, mDel, mShare, mEdit;

        MyViewHolder(View v) {
            super(v);
            mTextView = v.findViewById(R.id.file_name);
            mImageView = v.findViewById(R.id.thumbnail);
            mDel = v.findViewById(R.id.del_vid);
            mShare = v.findViewById(R.id.share_vid);
            mEdit = v.findViewById(R.id.edit_vid);
        }
    }

    /**
     * Shows a rename dialog prefilled with the current name; Save moves the file into the app's
     * folder under public Downloads and updates the list entry. Only the new-name field determines
     * the target path.
     */
    public void editDialog(Context context, String filename, int position) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.rename_dialog);

        EditText etOldName = dialog.findViewById(R.id.idEtOldName);
        EditText etNewName = dialog.findViewById(R.id.idEtRename);
        ImageView btn_cancel = dialog.findViewById(R.id.btn_cancel);
        Button idSaveBtn = dialog.findViewById(R.id.idSaveBtn);
        dialog.setCancelable(true);
        dialog.show();
        etOldName.setText(filename);

        idSaveBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // An empty field shows an error and returns before dismiss, so the dialog stays
                // open for correction.
                if (etOldName.getText().toString().isEmpty()) {
                    etOldName.setError("Empty");
                    return;
                } else if (etNewName.getText().toString().isEmpty()) {
                    etNewName.setError("Empty");
                    return;
                }
                try {
                    File from = new File(mArrayList.get(position).getFile_path());
                    // For example, the new name clip1 gives Downloads/<app_name>/clip1.mp4, and
                    // the list entry becomes clip1.mp4 with that absolute path.
                    File to = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/" + mContext.getResources().getString(R.string.app_name) + "/" + etNewName.getText().toString() + ".mp4");
                    // Only downloads below Android R create the Downloads/<app_name> folder.
                    to.getParentFile().mkdirs();
                    // An existing target is never overwritten; the user is told, and the file
                    // keeps its old name.
                    if (!to.exists()) {
                        if (from.renameTo(to)) {
                            mArrayList.get(position).setFile_name(to.getName());
                            mArrayList.get(position).setFile_path(to.getAbsolutePath());
                            notifyDataSetChanged();
                            Toast.makeText(context, "File Renamed", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "Try again! something wrong", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, "File Already exists!", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Exceptions are only logged, and the dialog is still dismissed below.
                    Log.e("TAG", "onClick: " + e.getLocalizedMessage());
                }
                dialog.dismiss();


            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
    }
}
