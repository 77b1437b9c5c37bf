/*
 * Keeps the in-memory list of VCards for the discover screen and binds each one to a
 * VCardViewHolder, passing the activity given to init. add and insert change the list without
 * notifying the RecyclerView, so callers must call notifyDataSetChanged themselves. clear and
 * remove notify on their own.
 */
package com.quarano.vega.fragment.discover;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.quarano.vega.R;
import com.quarano.vega.VegaActivity;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class VCardListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Every position reports this single type, so all rows share one layout and one holder class.
     */
    public static final int VIEW_TYPE = 0;

    private VegaActivity parentActivity;

    private List<VCard> items;

    public VCardListAdapter() {
        super();
        items = new ArrayList<VCard>();
    }

    /**
     * Must be called before rows are bound, because the stored activity is passed to each holder
     * in onBindViewHolder.
     */
    public void init(final VegaActivity vegaActivity) {
        parentActivity = vegaActivity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View vCardView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vcard_list, parent, false);

        return new VCardViewHolder(vCardView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        VCard vCard = getItem(position);
        // The cast holds because onCreateViewHolder creates only VCardViewHolder.
        final VCardViewHolder vCardViewHolder = (VCardViewHolder) holder;
        vCardViewHolder.bind(parentActivity, vCard);
    }

    public VCard getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public int getPosition(final VCard vCard) {
        // Uses VCard equality and returns -1 when the card is absent.
        return items.indexOf(vCard);
    }

    public void insert(final VCard vCard, final int position) {
        // Throws IndexOutOfBoundsException when position is negative or greater than the current
        // size.
        items.add(position, vCard);
    }

    public void add(final VCard vCard) {
        items.add(vCard);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public int getItemViewType(final int position) {
        return VIEW_TYPE;
    }

    public void remove(final VCard vCard) {
        // Notifies only when a matching card was actually removed.
        if (items.remove(vCard)) {
            notifyDataSetChanged();
        }
    }

    public interface OnContextMenuListener {

        boolean onContextMenuClick(Object tag, MenuItem menuItem);
    }
}
