/*
 * A RecyclerView adapter that lists saved status entries, one title row each. Tapping a row runs
 * setStatus, which applies the status in the background and then stamps its last-used time, saves
 * it, re-sorts the list newest first, refreshes it and calls the onStatusChanged hook.
 * Long-pressing a row offers a one-item Delete menu that removes the entry from the repository and
 * from the list. setVegaService must be called before any row is tapped, and the service is held
 * only weakly.
 */
package com.quarano.vega.preferences.profile.status;

import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quarano.vega.R;
import com.quarano.vega.VegaService;
import com.quarano.vega.utils.logging.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class StatusesListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Wrapped so that single calls such as get, remove and size are synchronized.
     */
    private List<PersistedStatusEntry> list = Collections.synchronizedList(new ArrayList<PersistedStatusEntry>());

    private WeakReference<VegaService> vegaService = new WeakReference<>(null);

    public List<PersistedStatusEntry> getList() {
        return list;
    }

    /**
     * Wraps the caller's list in place of copying it, and does not notify observers; the caller
     * has to refresh the view.
     */
    public void setList(List<PersistedStatusEntry> list) {
        this.list = Collections.synchronizedList(list);
    }

    public void sort() {
        // Compares item2 to item1, so the most recently used entry comes first; for example, an
        // entry used Wednesday sorts above one used Monday.
        Collections.sort(list, new Comparator<PersistedStatusEntry>() {
            @Override
            public int compare(final PersistedStatusEntry item1, final PersistedStatusEntry item2) {
                return item2.getLastTimeUsed().compareTo(item1.getLastTimeUsed());
            }
        });
    }
    

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_simple_title_list, parent, false);

        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The entry is captured here, so a later click acts on the item that was bound at this
        // position.
        final PersistedStatusEntry item = list.get(position);

        final ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.mStatus.setText(item.getStatus());
        viewHolder.mRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setStatus(item);
            }
        });

        viewHolder.mRoot.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The menu has exactly one entry, so index 0 in the handler below means Delete.
                List<String> contextStr = Arrays.asList(v.getContext().getString(R.string.delete));

                ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(v.getContext(), android.R.layout.select_dialog_item, contextStr);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(v.getContext());
                dialogBuilder.setAdapter(listAdapter, (dialog, which) -> {
                    if (which == 0) {
                        delete(item);
                    }
                });
                AlertDialog dialog = dialogBuilder.create();

                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog.show();

                //Make focusable again after the popup appeared
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                return true;
            }
        });
    }

    protected void setStatus(PersistedStatusEntry item) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Runs on a worker thread and calls vegaService.get() without a null check, so the
                // service must be set and still alive.
                vegaService.get().getConnectionFactory().setStatus(vegaService.get().getApplicationContext(), item.getStatus());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Runs on the main thread after the status has been applied; the whole list is
                // refreshed because re-sorting can move any row.
                item.setLastTimeUsed(new Date());
                VegaService service = vegaService.get();
                if (service != null) {
                    service.getUserStatusRepository().saveOrUpdate(item);
                }
                sort();
                notifyDataSetChanged();

                onStatusChanged();
            }
        };

        task.execute();
    }

    /**
     * Empty hook for subclasses, called at the end of each setStatus after the list has been
     * refreshed.
     */
    protected void onStatusChanged() {

    }

    /**
     * Deletes from the repository first; if that throws, the list is left untouched and the error
     * is only logged.
     */
    final void delete(PersistedStatusEntry item) {
        try {
            vegaService.get().getUserStatusRepository().delete(item);

            // The index is taken before removal so notifyItemRemoved gets the old position; it is
            // -1 when the item is not in the list, and then no notification is sent.
            int index = list.indexOf(item);
            list.remove(item);
            if (index >= 0) {
                notifyItemRemoved(index);
            }
        } catch (Exception e) {
            Log.e("BlockedListAdapter", e.getMessage(), e);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void setVegaService(VegaService vegaService) {
        this.vegaService = new WeakReference<>(vegaService);
    }

    /**
     * Looks up the title and root ids in the item_simple_title_list layout inflated by
     * onCreateViewHolder.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mStatus;
        View mRoot;

        public ViewHolder(View itemView) {
            super(itemView);
            mStatus = (TextView) itemView.findViewById(R.id.title);
            mRoot = itemView.findViewById(R.id.root);
        }
    }
}
