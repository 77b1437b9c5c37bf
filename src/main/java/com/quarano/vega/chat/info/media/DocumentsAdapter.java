/*
 * Shows file messages as rows of a RecyclerView. MediaAdapter holds the message list and the
 * selected positions, and this subclass only inflates item_document rows and fills them. Each bind
 * parses the message's payload, then sets the name, size, date and selection mark.
 */
package com.quarano.vega.chat.info.media;

import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarano.vega.R;
import com.quarano.vega.db.model.MessageEntry;
import com.quarano.vega.messenger.payloads.FilePayload;
import com.quarano.vega.utils.DateUtils;
import com.quarano.vega.utils.logging.Log;

/**
 * List of file messages. The item list and the position-keyed selection come from MediaAdapter;
 * only the row differs: file name, size and send date.
 */
public class DocumentsAdapter extends MediaAdapter {

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_document, parent, false);
        return new DocumentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MessageEntry item = getItem(position);
        DocumentViewHolder dHolder = (DocumentViewHolder) holder;

        // A payload that fails to parse leaves the name and size empty; the date still shows.
        try {
            // A payload that is not a FilePayload also ends in the catch below, because the cast
            // fails.
            FilePayload payload = (FilePayload) item.getOrParseMessagePayload();
            dHolder.name.setText(payload.getName());
            if (payload.getSize() != null && payload.getSize() > 0) {
                dHolder.size.setText(Formatter.formatFileSize(dHolder.itemView.getContext(), payload.getSize()));
            } else {
                // Holders are recycled and would otherwise keep the size of an earlier row, so a
                // null or zero size shows nothing.
                dHolder.size.setText("");
            }
        } catch (Exception e) {
            Log.e("DocumentsAdapter", e.getMessage(), e);
            dHolder.name.setText("");
            dHolder.size.setText("");
        }
        dHolder.date.setText(DateUtils.formatUIDateTime(dHolder.itemView.getContext(), item.getTimestamp()));

        // Selection is keyed by adapter position, so the mark belongs to the row position shown,
        // not to the message itself.
        dHolder.selectionToggle.setVisibility(getSelectedItems().contains(position) ? View.VISIBLE : View.GONE);
    }

    public static class DocumentViewHolder extends RecyclerView.ViewHolder {

        private final TextView name;
        private final TextView size;
        private final TextView date;
        private final View selectionToggle;

        public DocumentViewHolder(View view) {
            super(view);
            // The views are looked up once per holder, so binding does not search the layout
            // again.
            name = (TextView) view.findViewById(R.id.file_name);
            size = (TextView) view.findViewById(R.id.file_size);
            date = (TextView) view.findViewById(R.id.date);
            selectionToggle = view.findViewById(R.id.selected);
        }
    }
}
