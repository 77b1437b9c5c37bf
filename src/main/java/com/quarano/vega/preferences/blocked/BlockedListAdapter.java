/*
 * Shows blocked contacts and group chats in a RecyclerView and lets the user unblock an entry or
 * open its chat or chat info. The owner supplies the data through setList, sort, setVegaService
 * and feedAvatars; feedAvatars reads the service, so setVegaService has to come first.
 * onBindViewHolder then renders each row's name and avatar from the list and from the avatar map.
 * Unblocking runs the repository call in an AsyncTask and, on success, removes the entry and
 * notifies the RecyclerView on the main thread. The service is held only weakly, so it is read
 * again at each use.
 */
package com.quarano.vega.preferences.blocked;

import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarano.vega.R;
import com.quarano.vega.VegaService;
import com.quarano.vega.chat.ChatActivityUtils;
import com.quarano.vega.db.model.BlockedEntry;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.RosterAvatarEntry;
import com.quarano.vega.roster.RosterRepositoryImpl;
import com.quarano.vega.utils.ImageUtils;
import com.quarano.vega.utils.logging.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlockedListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Synchronized wrappers lock on each single call such as get, remove or put.
     */
    private List<BlockedEntry> list = Collections.synchronizedList(new ArrayList<BlockedEntry>());
    private Map<String, RosterAvatarEntry> avatarsMap = Collections.synchronizedMap(new HashMap<String, RosterAvatarEntry>());

    /**
     * Starts empty, so get() returns null until setVegaService is called; the weak reference does
     * not keep the service alive.
     */
    WeakReference<VegaService> vegaService = new WeakReference<VegaService>(null);

    public List<BlockedEntry> getList() {
        return list;
    }

    public void setList(List<BlockedEntry> list) {
        // The given list is wrapped, not copied, so later changes through either reference show up
        // in the other.
        this.list = Collections.synchronizedList(list);
    }

    public void sort() {
        // Orders entries by the weight of their type first, lower weight earlier, and within one
        // type by rendered name ignoring case; for two entries of one type rendered as "bob" and
        // "Alice", Alice comes first.
        Collections.sort(list, new Comparator<BlockedEntry>() {
            @Override
            public int compare(BlockedEntry entry1, BlockedEntry entry2) {
                if (entry1.getType() != entry2.getType()) {
                    return Integer.compare(entry1.getType().getWeight(), entry2.getType().getWeight());
                } else {
                    return RosterRepositoryImpl.renderJidName(entry1.getJid()).compareToIgnoreCase(RosterRepositoryImpl.renderJidName(entry2.getJid()));
                }
            }
        });

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_blocked_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final BlockedEntry item = list.get(position);

        ViewHolder myHolder = (ViewHolder) holder;
        final String renderedName = RosterRepositoryImpl.renderJidName(item.getJid(), myHolder.mName.getContext());
        myHolder.mName.setText(renderedName);

        // Listeners are set again on every bind because holders are recycled; each one captures
        // this row's item and replaces the listener left from the previous row.
        myHolder.mUnblockIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unblock(item);
            }
        });
        myHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.select_dialog_item, Arrays.asList(
                        view.getContext().getString(R.string.unblock),
                        view.getContext().getString(R.string.open_chat),
                        view.getContext().getString(R.string.open_chat_info)));
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

                // The index i is the position in the ArrayAdapter list above, so the cases must
                // keep the order of its three strings: 0 unblock, 1 open chat, 2 chat info.
                builder.setAdapter(adapter, (di, i)-> {
                    switch (i) {
                        case 0:
                            unblock(item);
                            break;
                        case 1:
                            view.getContext().startActivity(ChatActivityUtils.createChatIntent(view.getContext(), item.getJid()));
                            break;
                        case 2:
                            if (vegaService.get() != null) {
                                // Chat info needs a ChatEntry obtained through the messenger
                                // service, so only this case depends on the service being present.
                                ChatEntry chatOrStartDirect = vegaService.get().getMessengerService().getChatOrStartDirect(item.getJid());
                                view.getContext().startActivity(ChatActivityUtils.createChatInfoIntent(view.getContext(), chatOrStartDirect));
                            }
                            break;
                        default:
                            break;
                    }
                });

                AlertDialog dialog = builder.create();
                // The window is non-focusable only while show runs and becomes focusable again
                // right after.
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog.show();
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            }
        });

        ImageUtils.setAvatarImage(myHolder.mAvatar, myHolder.mInitials, avatarsMap.get(item.getJid()),
                item.getJid(), renderedName);
    }

    final void unblock(final BlockedEntry item) {
        // If the service is gone, nothing happens and the row stays in the list.
        if (vegaService.get() != null) {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    // Any exception from the repository is logged and turns into false, which
                    // leaves the list untouched in onPostExecute.
                    try {
                        if (item.getType() == BlockedEntry.BlockingType.MUC) {
                            vegaService.get().getRosterRepository().unBlockMUC(item.getEntityBareJid());
                        } else if (item.getType() == BlockedEntry.BlockingType.CONTACT) {
                            vegaService.get().getRosterRepository().unBlockContact(item.getEntityBareJid());
                        } else {
                            Log.e(BlockedListAdapter.class.getSimpleName(), "Unknown type", new Exception());
                        }
                        return true;
                    } catch (Exception e) {
                        Log.e(BlockedListAdapter.class.getSimpleName(), e.getMessage(), e);
                        return false;
                    }
                }

                // Runs on the main thread. The entry is found again by indexOf because its
                // position may have shifted while the background call ran; if it is already gone,
                // only a warning is logged.
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    if (result) {
                        int idx = list.indexOf(item);
                        if (idx >= 0) {
                            list.remove(idx);
                            notifyItemRemoved(idx);
                        } else {
                            Log.w(BlockedListAdapter.class.getSimpleName(), "Item is not present anymore");
                        }

                    }
                }
            }.execute();
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void feedAvatars() {
        // Fetches each entry's avatar from the roster repository and stores only non-null results,
        // so rows without an avatar get null from the map in onBindViewHolder.
        for (BlockedEntry item : list) {
            RosterAvatarEntry avatarEntry = vegaService.get().getRosterRepository().getAvatar(item.getJid());
            if (avatarEntry != null) {
                avatarsMap.put(item.getJid(), avatarEntry);
            }
        }
    }

    public void setVegaService(VegaService vegaService) {
        this.vegaService = new WeakReference<VegaService>(vegaService);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mUnblockIcon;
        TextView mName;
        ImageView mAvatar;
        TextView mInitials;

        public ViewHolder(View itemView) {
            super(itemView);
            mName = (TextView) itemView.findViewById(R.id.contact_name);
            mUnblockIcon = (ImageView) itemView.findViewById(R.id.unblock);
            mAvatar = (ImageView) itemView.findViewById(R.id.contact_avatar);
            mInitials = (TextView) itemView.findViewById(R.id.contact_avatar_initials);
        }
    }
}
