/*
 * Backs a RecyclerView of media messages: each MessageEntry is bound to an image preview, video
 * entries also show their duration, and a selection overlay is drawn for chosen positions. Entries
 * live in a synchronized list that callers fill with addAll and change with remove or clear, and
 * none of these notify the RecyclerView. Selection is a SparseBooleanArray keyed by position and
 * kept apart from the entries, so changing the list neither moves nor drops selected positions.
 */
package com.quarano.vega.chat.info.media;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarano.vega.R;
import com.quarano.vega.db.model.MessageEntry;
import com.quarano.vega.messenger.payloads.MessagePayloadTypeEnum;
import com.quarano.vega.messenger.payloads.VideoPayload;
import com.quarano.vega.utils.DateUtils;
import com.quarano.vega.utils.ImageUtils;
import com.quarano.vega.utils.logging.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    
    private SparseBooleanArray selectedItems = new SparseBooleanArray();
    private List<MessageEntry> items          = Collections.synchronizedList(new ArrayList<MessageEntry>());
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        
        
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media, parent, false);
        
        // There is only one view type, so onBindViewHolder casts every holder to ImageViewHolder.
        return new ImageViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        
        MessageEntry item = items.get(position);
        
        ImageViewHolder iHolder = (ImageViewHolder) holder;
        ImageUtils.showImageRes(item, iHolder.imageView, true);
        
        // The duration is read from the parsed VideoPayload and formatted by DateUtils. A parse or
        // cast failure is logged, and the row keeps its image.
        if (item.getMessageType() == MessagePayloadTypeEnum.VIDEO) {
            
            try {
    
                ((ImageViewHolder) holder).videoLength.setText(DateUtils.formatTime(((VideoPayload) item.getOrParseMessagePayload()).getDuration()));
                ((ImageViewHolder) holder).videoLength.setVisibility(View.VISIBLE);
                
            } catch (Exception e) {
                Log.e("MediaAdapter", e.getMessage(), e);
            }
            
        } else {
            
            // Holders are recycled, so a label shown for a video row must be hidden again for
            // other types.
            iHolder.videoLength.setVisibility(View.GONE);
            
        }
        
        // The default false covers positions never selected. A position stored as false by
        // setSelected also draws no overlay.
        if (selectedItems.get(position, false)) {
            
            iHolder.selectionToggle.setVisibility(View.VISIBLE);
            
        } else {
            
            iHolder.selectionToggle.setVisibility(View.GONE);
            
        }
        
        
    }
    
    @Override
    public int getItemCount() {
        return items.size();
    }
    
    public MessageEntry getItem(int position) {
        
        // Out-of-range positions return null instead of throwing; for example, both -1 and size()
        // give null.
        if (position < 0) {
            return null;
        }
        
        if (position >= items.size()) {
            return null;
        }
        
        return items.get(position);
    }
    
    public void addAll(List<? extends MessageEntry> messageEntries) {
        // Appends without notifying; the caller must refresh the view.
        this.items.addAll(messageEntries);
    }
    
    public void clear() {
        this.items.clear();
    }
    
    
    /**
     * Deletes the key rather than storing false, so a deselected position drops out of
     * getSelectedItemCount. Only this method and clearSelections notify the view.
     */
    public void toggleSelection(int position) {
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        notifyItemChanged(position);
    }
    
    public void clearSelections() {
        selectedItems.clear();
        notifyDataSetChanged();
    }
    
    /**
     * Counts stored keys, including any set to false through setSelected.
     */
    public int getSelectedItemCount() {
        return selectedItems.size();
    }
    
    /**
     * Returns positions in ascending order, since SparseBooleanArray keeps its keys sorted:
     * toggling 5 and then 2 gives [2, 5].
     */
    public List<Integer> getSelectedItems() {
        List<Integer> items = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }
    
    /**
     * Removes by equals and leaves selection keys at their old positions.
     */
    public void remove(MessageEntry entry) {
        
        this.items.remove(entry);
        
    }
    
    /**
     * Stores the flag as given, so false is kept as a key, and does not notify.
     */
    public void setSelected(int position, boolean checked) {
        
        selectedItems.put(position, checked);
        
    }
    
    /**
     * Marks positions 0 to size()-1 without notifying, so the caller refreshes the view.
     */
    public void selectAll() {
        
        for (int i = 0; i < items.size(); i++) {
            
            selectedItems.put(i, true);
            
        }
        
    }
    
    public boolean contains(MessageEntry item) {
        return items.contains(item);
    }
    
    public static class ImageViewHolder extends RecyclerView.ViewHolder {
    
        private final ImageView imageView;
        private final TextView videoLength;
        private final View      selectionToggle;
        
        public ImageViewHolder(View view) {
        
            super(view);
            
            imageView = (ImageView) view.findViewById(R.id.imagePreview);
            videoLength = (TextView) view.findViewById(R.id.video_length);
            selectionToggle = (View) view.findViewById(R.id.selected);
            
        }
        
    }
    
}
