/*
 * Shows a list of chat members, each with a timestamp, in a RecyclerView. setData copies a map's
 * entries into a list, and each row's holder renders the key's display name, avatar or initials,
 * and the value as a formatted date. The service is held through a weak reference, and each bind
 * checks it before looking up the avatar. The caller must notify the adapter after setData,
 * because the adapter does not do so itself.
 */
package com.quarano.vega.chat.settings;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quarano.vega.R;
import com.quarano.vega.VegaService;
import com.quarano.vega.db.model.RosterAvatarEntry;
import com.quarano.vega.roster.RosterRepositoryImpl;
import com.quarano.vega.utils.DateUtils;
import com.quarano.vega.utils.ImageUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MessageMUCStatusListAdapter extends RecyclerView.Adapter<MessageMUCStatusListAdapter.ViewHolder> {

    /**
     * A WeakReference does not keep the service from being collected while this adapter lives, so
     * bind must treat a null get() as "no service".
     */
    private final WeakReference<VegaService> vegaServiceWeakReference;

    /**
     * Rows follow the iteration order of the map given to setData. The synchronized wrapper guards
     * each single call, not the clear-then-addAll pair as a unit.
     */
    private List<Map.Entry<String, Long>> data = Collections.synchronizedList(new ArrayList());

    public MessageMUCStatusListAdapter(VegaService vegaService) {
        this.vegaServiceWeakReference = new WeakReference(vegaService);
    }

    /**
     * Replaces the entries already held, so passing the same map twice lists each member once.
     * No change notification is sent here; the caller must refresh the
     * view.
     */
    public void setData(Map<String, Long> data) {
        this.data.clear();
        this.data.addAll(data.entrySet());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_muc_message_status, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The position is used directly as the list index, so it must stay below getItemCount for
        // the current data.
        holder.bind(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.contact_avatar)
        ImageView mAvatar;

        @BindView(R.id.contact_name)
        TextView mContactName;

        @BindView(R.id.contact_status)
        TextView mTimestamp;

        @BindView(R.id.contact_avatar_initials)
        TextView mInitials;

        private View itemView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            ButterKnife.bind(this, itemView);
        }

        public void bind(Map.Entry<String, Long> item) {
            // The key is treated as a JID. Its rendered name is shown and also passed on, so the
            // initials can be built when there is no avatar image.
            String contactName = RosterRepositoryImpl.renderJidName(item.getKey(), itemView.getContext());
            mContactName.setText(contactName);

            // With no service left there is no roster to look up the avatar in, so only the image
            // is cleared.
            if (vegaServiceWeakReference.get() != null) {
                RosterAvatarEntry avatarEntry = vegaServiceWeakReference.get()
                        .getRosterRepository().getAvatarWithCache(item.getKey());

                ImageUtils.setAvatarImage(mAvatar, mInitials, avatarEntry, item.getKey(), contactName);
            } else {
                mAvatar.setImageDrawable(null);
            }

            // The Long value is read as milliseconds since the epoch. A null value would fail when
            // it is unboxed.
            mTimestamp.setText(DateUtils.formatUIDateTime(itemView.getContext(), new Date(item.getValue())));
        }
    }
}
