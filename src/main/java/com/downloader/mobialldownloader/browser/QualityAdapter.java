/*
 * Binds a list of VideoModel entries to item_quality rows, each showing the quality, name and
 * formatted size. A tap passes that row's url to the ClickListener given at construction.
 */
package com.downloader.mobialldownloader.browser;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.downloader.mobialldownloader.R;
import com.downloader.mobialldownloader.listener.ClickListener;

import java.util.ArrayList;

/**
 * One row a quality; tapping a row hands its url to the ClickListener.
 */
public class QualityAdapter extends RecyclerView.Adapter<QualityAdapter.ViewHolder> {

    Context context;
    /**
     * Held by reference; after it changes, the adapter must be notified for the rows to follow.
     */
    ArrayList<VideoModel> videoModels;
    ClickListener clickListener;

    public QualityAdapter(Context context, ArrayList<VideoModel> videoModels, ClickListener clickListener) {
        this.context = context;
        this.videoModels = videoModels;
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_quality, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final VideoModel model = videoModels.get(position);
        holder.tvQuality.setText(model.getQuality());
        holder.tvName.setText(model.getName());
        // size must hold a decimal byte count; Long.parseLong throws NumberFormatException on null
        // or any other text.
        holder.tvSize.setText(Formatter.formatFileSize(context, Long.parseLong(model.getSize())));
        // Captures this row's model, so a tap sends the url bound here instead of looking up a
        // position later.
        holder.itemView.setOnClickListener(view -> clickListener.OnClick(model.getUrl()));
    }

    @Override
    public int getItemCount() {
        return videoModels.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvQuality, tvName, tvSize;

        ViewHolder(View view) {
            super(view);
            tvQuality = view.findViewById(R.id.tvQuality);
            tvName = view.findViewById(R.id.tvName);
            tvSize = view.findViewById(R.id.tvSize);
        }
    }
}
