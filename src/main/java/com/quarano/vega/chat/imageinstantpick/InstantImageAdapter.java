package com.quarano.vega.chat.imageinstantpick;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quarano.vega.R;
import com.quarano.vega.utils.logging.Log;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The most recent images and videos on the device, newest first, for the picker strip. Nothing is
 * listed until loadMedia runs, which needs the storage permission. Taps and long presses go to the
 * selection listener.
 */
public class InstantImageAdapter extends RecyclerView.Adapter<InstantImageAdapter.ViewHolder> {
    /**
     * How many items of each kind are read; the merged list keeps this many in all.
     */
    private static final int MAX_ITEMS = 50;

    private final Context context;
    private final List<MediaItem> items = new ArrayList<>();
    private OnSelectionListener onSelectionListener;

    public InstantImageAdapter(Context context) {
        this.context = context;
    }

    public void setOnSelectionListener(OnSelectionListener onSelectionListener) {
        this.onSelectionListener = onSelectionListener;
    }

    /**
     * Reads the newest images and videos and replaces the list. A failed query, such as one
     * without the storage permission, leaves the list empty.
     */
    public void loadMedia() {
        items.clear();
        try {
            readMedia(Constants.IMAGE_URI, Constants.IMAGE_PROJECTION, Constants.IMAGE_ORDERBY, false);
            readMedia(Constants.VIDEO_URI, Constants.VIDEO_PROJECTION, Constants.VIDEO_ORDERBY, true);
        } catch (Exception e) {
            Log.e("InstantImageAdapter", e.getMessage(), e);
        }
        Collections.sort(items, new Comparator<MediaItem>() {
            @Override
            public int compare(MediaItem o1, MediaItem o2) {
                return Long.compare(o2.getDateTaken(), o1.getDateTaken());
            }
        });
        if (items.size() > MAX_ITEMS) {
            items.subList(MAX_ITEMS, items.size()).clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Both projections start with DATA, _ID, and have DATE_TAKEN at index 4.
     */
    private void readMedia(Uri contentUri, String[] projection, String orderBy, boolean video) {
        Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null, orderBy);
        if (cursor == null) {
            return;
        }
        try {
            int count = 0;
            while (count < MAX_ITEMS && cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows whose file is gone are skipped.
                if (path == null || !new File(path).exists()) {
                    continue;
                }
                items.add(new MediaItem(path, ContentUris.withAppendedId(contentUri, cursor.getLong(1)),
                        cursor.getLong(4), video));
                count++;
            }
        } finally {
            cursor.close();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_instant_image, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final MediaItem item = items.get(position);
        Glide.with(context).load(new File(item.getPath())).into(holder.image);
        holder.videoIcon.setVisibility(item.isVideo() ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onSelectionListener != null) {
                    onSelectionListener.onClick(item, v, holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onSelectionListener != null) {
                    onSelectionListener.onLongClick(item, v, holder.getAdapterPosition());
                }
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final View videoIcon;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.imagePreview);
            videoIcon = itemView.findViewById(R.id.play_media);
        }
    }
}
