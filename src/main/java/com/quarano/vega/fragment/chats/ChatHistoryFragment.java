/*
 * Shows the user's chats in a RecyclerView, filtered by a search query and sorted with pinned
 * chats first, and handles the options menu and the per-row context menu. Once a VegaService is
 * available, through onStart or vegaServiceBound, bootstrap subscribes to the messenger's live
 * list of all chat entries. Each emission goes through sortChats, which filters by globalQuery,
 * orders the entries and hands the result to the adapter on the UI thread. Search text changes are
 * debounced through updateHandler before filter asks the messenger service for a chat history
 * search. Row actions delegate to the messenger service, the roster repository or the call and
 * chat helpers, and run network or database work in AsyncTasks.
 */
package com.quarano.vega.fragment.chats;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;

import com.quarano.vega.HasVegaService;
import com.quarano.vega.R;
import com.quarano.vega.VegaActivity;
import com.quarano.vega.VegaService;
import com.quarano.vega.adapter.ChatHistoryRecyclerViewAdapter;
import com.quarano.vega.calls.CallActivityUtils;
import com.quarano.vega.chat.ChatActivityUtils;
import com.quarano.vega.chat.info.ChatInfoUtils;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.encryption.libsignal.SignalProtocolStoreImpl;
import com.quarano.vega.fragment.CommonFragment;
import com.quarano.vega.group.CreateMultiUserChatActivity;
import com.quarano.vega.ui.SafeLinearLayoutManager;
import com.quarano.vega.utils.ImageUtils;
import com.quarano.vega.utils.logging.Log;
import com.quarano.vega.xmpp.dhkeys.X3DHKeyExchangeExtension;
import com.quarano.vega.xmpp.dhkeys.X3DHStanza;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.whispersystems.libsignal.IdentityKeyPair;
import org.whispersystems.libsignal.state.SignedPreKeyRecord;
import org.whispersystems.libsignal.util.KeyHelper;

/**
 * Public chats fragment which displays list of chats. Allow to search.
 *
 * @see CommonFragment
 */
public class ChatHistoryFragment extends CommonFragment implements ChatHistoryRecyclerViewAdapter.OnContextMenuListener {

    /**
     * Context menu item ids matched in onContextMenuClick; an id not listed here falls through to
     * the default branch there.
     */
    public static final int ITEM_INFO_ID = 1000;
    public static final int ITEM_DELETE_ID = 1001;
    public static final int ITEM_BLOCK_ID = 1002;
    public static final int ITEM_UNBLOCK_ID = 1003;
    public static final int ITEM_CALL_ID = 1004;
    public static final int ITEM_VIDEO_CALL_ID = 1005;
    public static final int ITEM_UNMUTE_ID = 1006;
    public static final int ITEM_MUTE_ID = 1007;
    public static final int ITEM_UNPIN_ID = 1008;
    public static final int ITEM_PIN_ID = 1009;

    /**
     * Assigned directly by the ButterKnife binding class, so these fields cannot be private.
     */
    @BindView(R.id.chats_list)
    RecyclerView mRecyclerView;

    @BindView(R.id.empty_list_view)
    View mEmptyListView;

    /**
     * Created in onSetupView; vegaServiceBound checks it for null because the service can bind
     * before the view exists.
     */
    private ChatHistoryRecyclerViewAdapter mChatHistoryRecyclerViewAdapter;
    /**
     * Replaced on every query change; only the latest handler is kept, which is why the pending
     * runnable is removed from the old one first.
     */
    private Handler updateHandler;
    /**
     * Starts empty, which sortChats treats as no name filter.
     */
    private String globalQuery = "";
    private SafeLinearLayoutManager mLinearLayoutManager;
    /**
     * One shared Runnable instance, so removeCallbacks can find and cancel a filter call that is
     * still pending.
     */
    private Runnable updateRunnable = this::filter;

    /**
     * Enable the options menu and create the view.
     *
     * @param inflater LayoutInflater.
     * @param container ViewGroup.
     * @param savedInstanceState Bundle.
     * @return View.
     * @see CommonFragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be set before the menu is built, otherwise onCreateOptionsMenu is not called for
        // this fragment.
        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Inflate options menu.
     *
     * @param menu Menu.
     * @param inflater MenuInflater.
     * @see Fragment.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_chats, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.app_bar_search);
        SearchView searchView = (SearchView)searchMenuItem.getActionView();
        // Both a submit and every keystroke store the text and restart the debounce; returning
        // true marks the event as handled, so SearchView takes no default action.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                globalQuery = query;
                updateRequestTask();
                return true;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                globalQuery = newText;
                updateRequestTask();
                return true;
            }
        });

        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(final MenuItem item) {
                // Collapsing the search view clears the filter, so the next run shows the full
                // list again.
                globalQuery = "";
                updateRequestTask();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(final MenuItem item) {
                // Returning true lets the search view expand.
                return true;
            }
        });

        // The key setup and key reset items are shown only when the developerOptions preference is
        // true; a missing preference counts as false.
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        menu.findItem(R.id.setup_key).setVisible(sharedPreferences.getBoolean("developerOptions", false));
        menu.findItem(R.id.reset_keys).setVisible(sharedPreferences.getBoolean("developerOptions", false));
    }

    /**
     * Skip all operations from queue in order to perform query filter.
     */
    private void updateRequestTask() {
        // Debounce: any filter still pending from an earlier keystroke is cancelled and a new one
        // is scheduled 500 ms ahead. Typing "abc" quickly posts three times, but only the last
        // post runs, with globalQuery "abc".
        if (updateHandler != null) {
            updateHandler.removeCallbacks(updateRunnable);
        }

        // new Handler() binds to the calling thread's looper; the menu callbacks run on the main
        // thread, so filter runs there too.
        updateHandler = new Handler();
        updateHandler.postDelayed(updateRunnable, 500);
    }

    /**
     * Call appropriate operation by clicking on action bar item.
     * Start chat, create group, search, set up or reset keys.
     *
     * @param menuItem MenuItem.
     * @return true if the item was handled.
     * @see Fragment
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.chat_by_phone: {
                // Assumes the host activity is a VegaActivity; any other host makes this cast
                // throw ClassCastException.
                VegaActivity activity = (VegaActivity)getActivity();
                ChatByPhoneAsyncTask.Companion.showDialog(activity.getVegaService(), getActivity());
                return true;
            }
            case R.id.app_bar_create_group: {
                createGroup();
                return true;
            }
            case R.id.app_bar_search: {
                // The search action view expands by itself; returning true only consumes the
                // click.
                return true;
            }
            case R.id.setup_key: {
                // Generates a fresh identity key pair and a signed prekey, uploads their public
                // parts and the signature in one IQ of type set, and stores them locally only
                // after the reply arrives. nextResultOrThrow throws on an error reply or a
                // timeout, which skips the local store and ends in the log, so the local keys stay
                // unchanged when the upload fails.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(final Void... voids) {
                        try {
                            final VegaActivity activity = (VegaActivity)getActivity();
                            final VegaService vegaService = activity.getVegaService();
                            final SignalProtocolStoreImpl signalProtocolStore = vegaService.getMessengerService().getSignalProtocolStore();
                            final IdentityKeyPair identityKeyPair = KeyHelper.generateIdentityKeyPair(signalProtocolStore.getCurveProvider());
                            // The prekey id 1 used here is the same id passed to storeSignedPreKey
                            // below; change both together.
                            final SignedPreKeyRecord signedPreKeyRecord = KeyHelper.generateSignedPreKey(signalProtocolStore.getCurveProvider(), identityKeyPair, 1);
                            final X3DHStanza x3DHStanza = new X3DHStanza();
                            x3DHStanza.setType(IQ.Type.set);
                            x3DHStanza.addExtension(X3DHKeyExchangeExtension.identityUpload(identityKeyPair.getPublicKey()));
                            x3DHStanza.addExtension(X3DHKeyExchangeExtension.presignedUpload(signedPreKeyRecord.getKeyPair().getPublicKey()));
                            x3DHStanza.addExtension(X3DHKeyExchangeExtension.signatureUpload(signedPreKeyRecord.getSignature()));

                            // The reply is not inspected; the call only blocks until success or
                            // throws.
                            final X3DHStanza reply = vegaService.getConnectionFactory().getOrOpenAuthenticatedConnection().createStanzaCollectorAndSend(x3DHStanza).nextResultOrThrow();

                            signalProtocolStore.setLocalIdentityKeyPair(identityKeyPair);
                            signalProtocolStore.storeSignedPreKey(1, signedPreKeyRecord);
                        } catch (Exception e) {
                            Log.e("ChatHistoryFragment", e.getMessage(), e);
                        }
                        return null;
                    }
                }.execute();

                return true;
            }
            case R.id.reset_keys: {
                VegaActivity activity = (VegaActivity)getActivity();
                // Resets the local Signal protocol store straight from the menu click, with no
                // confirmation.
                activity.getVegaService().getMessengerService().getSignalProtocolStore().reset();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(menuItem);
            }
        }
    }

    /**
     * Call CreateMultiUserChatActivity.
     */
    private void createGroup() {
        // Started from the context rather than the fragment, so no result comes back here.
        Intent intent = new Intent(getContext(), CreateMultiUserChatActivity.class);
        getContext().startActivity(intent);
    }

    /**
     * Bootstrap view if VegaService is loaded.
     *
     * @see CommonFragment
     */
    @Override
    public void onStart() {
        super.onStart();

        // When the service is not bound yet, bootstrap waits for vegaServiceBound instead.
        HasVegaService hasVegaService = (HasVegaService)getActivity();
        if (hasVegaService.getVegaService() != null) {
            bootstrap();
        }
    }

    /**
     * Release update Runnable instance which used for filtering.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Drops a pending debounced filter so it cannot run after the fragment has stopped.
        if (updateHandler != null) {
            updateHandler.removeCallbacks(updateRunnable);
        }
    }

    /**
     * Initialize RecyclerView.
     *
     * @param view View.
     * @param arguments Bundle.
     * @param savedInstanceState Bundle.
     * @see CommonFragment
     */
    @Override
    protected void onSetupView(View view, Bundle arguments, Bundle savedInstanceState) {
        // The click handler gets an adapter position; a negative one, such as
        // RecyclerView.NO_POSITION, is ignored, while a position with no entry is treated as an
        // illegal state.
        mChatHistoryRecyclerViewAdapter = new ChatHistoryRecyclerViewAdapter(position -> {
            if (position < 0) {
                return;
            }
            ChatEntry chatEntry = mChatHistoryRecyclerViewAdapter.getItem(position);
            if (chatEntry == null) {
                throw new IllegalStateException("Unknown JID to start a chat");
            }

            startActivity(ChatActivityUtils.createChatIntent(getContext(), chatEntry.getJid()));
        }, this);

        mRecyclerView.setAdapter(mChatHistoryRecyclerViewAdapter);
        // Kept in a field because sortChats reads the first visible position from it.
        mLinearLayoutManager = new SafeLinearLayoutManager(getContext());
        mLinearLayoutManager.setOrientation(SafeLinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
    }

    /**
     * @return layour id.
     * @see CommonFragment
     */
    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_chat_history;
    }

    /**
     * Set up list item context menu.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    public boolean onContextMenuClick(final ChatEntry finalChatEntry1, MenuItem item) {
        // Every listed case returns false for a null entry so the menu can be handled elsewhere;
        // once an entry exists, the case returns true even when the action fails, since errors are
        // only logged.
        switch (item.getItemId()) {
            case ITEM_INFO_ID: {
                if (finalChatEntry1 == null) return false;
                startActivity(ChatActivityUtils.createChatInfoIntent(getActivity(), finalChatEntry1));

                return true;
            }
            case ITEM_MUTE_ID: {
                if (finalChatEntry1 == null) return false;

                ChatInfoUtils.showMuteDialog(finalChatEntry1, getContext(), ((VegaActivity)getActivity()).getVegaService(), null);

                return true;
            }
            case ITEM_UNMUTE_ID: {
                if (finalChatEntry1 == null) return false;
                try {
                    VegaActivity activity = (VegaActivity)getActivity();
                    activity.getVegaService().getMessengerService().unmuteChat(finalChatEntry1.getId());
                } catch (Exception e) {
                    Log.e("ChatHistoryFragment", e.getMessage(), e);
                }

                return true;
            }
            case ITEM_PIN_ID: {
                if (finalChatEntry1 == null) return false;
                try {
                    VegaActivity activity = (VegaActivity)getActivity();
                    activity.getVegaService().getMessengerService().pinChat(finalChatEntry1.getId());
                    // Scrolls to the top because sortChats puts pinned chats first.
                    mRecyclerView.scrollToPosition(0);
                } catch (Exception e) {
                    Log.e("ChatHistoryFragment", e.getMessage(), e);
                }

                return true;
            }
            case ITEM_UNPIN_ID: {
                if (finalChatEntry1 == null) return false;
                try {
                    VegaActivity activity = (VegaActivity)getActivity();
                    activity.getVegaService().getMessengerService().unpinChat(finalChatEntry1.getId());
                } catch (Exception e) {
                    Log.e("ChatHistoryFragment", e.getMessage(), e);
                }

                return true;
            }
            case ITEM_CALL_ID: {
                if (finalChatEntry1 == null) return false;
                CallActivityUtils.startChatCall(getActivity(), false, finalChatEntry1);

                return true;
            }
            case ITEM_VIDEO_CALL_ID: {
                if (finalChatEntry1 == null) return false;
                CallActivityUtils.startChatCall(getActivity(), true, finalChatEntry1);

                return true;
            }
            case ITEM_DELETE_ID: {
                if (finalChatEntry1 == null) return false;
                // Captured because inside the anonymous AsyncTask below, this refers to the task.
                final ChatHistoryFragment fragment = this;
                // After the user confirms, the delete runs in the background while the row is
                // removed at once from a copy of the adapter list, so the list changes without
                // waiting for the next live emission.
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.delete_chat))
                        .setMessage(getString(R.string.delete_chat_message))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, (dialog, whichButton) -> {
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(final Void... voids) {
                                    VegaActivity activity = (VegaActivity)fragment.getActivity();
                                    activity.getVegaService().getMessengerService().deleteChat(finalChatEntry1);
                                    return null;
                                }
                            }.execute();
                            int entryIndex = fragment.mChatHistoryRecyclerViewAdapter.indexOf(finalChatEntry1);
                            // A copy, so the adapter's own list is not changed in place;
                            // dispatchUpdates receives the new list.
                            List<ChatEntry> entries = new ArrayList<>(fragment.mChatHistoryRecyclerViewAdapter.getList());
                            entries.remove(entryIndex);

                            // The dialog callback already runs on the UI thread, so runOnUiThread
                            // runs this update immediately.
                            fragment.getActivity().runOnUiThread(() -> fragment.mChatHistoryRecyclerViewAdapter.dispatchUpdates(entries));
                        })
                        .setNegativeButton(android.R.string.no, null).show();
                return true;
            }
            case ITEM_BLOCK_ID: {
                if (finalChatEntry1 == null) return false;
                // Blocking and unblocking go through the roster repository off the UI thread;
                // failures are only logged.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(final Void... voids) {
                        try {
                            VegaActivity vegaActivity = (VegaActivity)getActivity();
                            vegaActivity.getVegaService().getRosterRepository().blockChat(finalChatEntry1);
                        } catch (Exception e) {
                            Log.e("ChatHistoryFragment", e.getMessage(), e);
                        }
                        return null;
                    }
                }.execute();

                return true;
            }
            case ITEM_UNBLOCK_ID: {
                if (finalChatEntry1 == null) return false;
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(final Void... voids) {
                        try {
                            VegaActivity vegaActivity = (VegaActivity)getActivity();
                            vegaActivity.getVegaService().getRosterRepository().unblockChat(finalChatEntry1);
                        } catch (Exception e) {
                            Log.e("ChatHistoryFragment", e.getMessage(), e);
                        }
                        return null;
                    }
                }.execute();

                return true;
            }
            default: {
                // Ids not listed above go to the fragment's standard context item handling.
                return super.onContextItemSelected(item);
            }
        }
    }

    /**
     * Bootstrap view.
     *
     * @param vegaService VegaService.
     */
    public void vegaServiceBound(final VegaService vegaService) {
        // The adapter gets the service even when it is null, so it drops one that has gone away.
        if (mChatHistoryRecyclerViewAdapter != null) {
            mChatHistoryRecyclerViewAdapter.setVegaService(vegaService);
        }

        if (vegaService == null) {
            return;
        }

        // The list is built only when the view exists; otherwise onStart does it once the view is
        // ready.
        if (mRecyclerView != null) {
            bootstrap();
        }
    }

    /**
     * Run a chat history search for the current query.
     */
    protected void filter() {
        // Runs from the debounce handler and needs a bound service, since getVegaService() is used
        // without a null check.
        HasVegaService hasVegaService = (HasVegaService)getActivity();
        hasVegaService.getVegaService().getMessengerService().findChatHistory(globalQuery);
    }

    /**
     * Release used resources.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Assumes onSetupView has run, since the adapter is not checked for null.
        mChatHistoryRecyclerViewAdapter.setVegaService(null);
    }

    /**
     * Set up RecyclerView for displaying chats.
     * Set up app shortcuts if API >= 25.
     */
    private void bootstrap() {
        final ChatHistoryFragment fragment = this;
        HasVegaService hasVegaService = (HasVegaService)getActivity();
        // a service bound before the view was made never reached the adapter, whose row menus need it
        mChatHistoryRecyclerViewAdapter.setVegaService(hasVegaService.getVegaService());
        // Removing this fragment's earlier observers first stops repeated bootstraps, from onStart
        // and vegaServiceBound or from each restart, from stacking duplicate observers.
        hasVegaService.getVegaService().getRosterRepository().entriesUpdatedSubscriptionLive().removeObservers(this);
        // For each roster entry change, the matching chat is looked up by JID and passed to
        // postRosterUpdates.
        hasVegaService.getVegaService().getRosterRepository().entriesUpdatedSubscriptionLive().observe(this, entry -> {
            if (entry == null) return;
            // The service is fetched again at delivery time because it may have been unbound since
            // bootstrap.
            VegaService vegaService = ((HasVegaService)fragment.getActivity()).getVegaService();

            if (vegaService == null) {
                return;
            }
            vegaService.getMessengerService().postRosterUpdates(vegaService.getMessengerService().getChatByJid(entry.getJid()));
        });

        hasVegaService.getVegaService().getMessengerService().getAllChatEntriesLive().removeObservers(this);
        // Every emission of all chat entries is filtered and sorted in sortChats before it reaches
        // the adapter.
        hasVegaService.getVegaService().getMessengerService().getAllChatEntriesLive().observe(this, chats -> {
            if (chats == null) return;
            fragment.sortChats(chats);
        });

        // ShortcutManager dynamic shortcuts exist only from API 25 (N_MR1).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            setupShortcuts();
        }
    }

    /**
     * Set up dynamic shortcuts for the four most recent chats, at most once a day.
     */
    @SuppressLint("StaticFieldLeak")
    private void setupShortcuts() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... voids) {
                try {
                    // Shortcuts are rebuilt at most once per 24 hours, tracked by the
                    // lastShortcutUpdate timestamp; the default of 0 means the first check always
                    // passes.
                    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

                    long lastShortcutUpdate = sharedPreferences.getLong("lastShortcutUpdate", 0);
                    // 1000 * 60 * 60 * 24 is 86,400,000 ms, one day.
                    if (System.currentTimeMillis() - lastShortcutUpdate > 1000L * 60L * 60L * 24L) {
                        ShortcutManager shortcutManager = getContext().getSystemService(ShortcutManager.class);
                        // Reads what the adapter currently holds, so during a search the shortcuts
                        // come from the filtered list; it is copied so sorting does not reorder
                        // the adapter's list.
                        List<ChatEntry> chatEntries = new ArrayList<>(mChatHistoryRecyclerViewAdapter.getList());
                        // Same order as in sortChats: pinned chats first, newest pin first; then
                        // unpinned chats by latest action, newest first; chats with no latest
                        // action come last.
                        chatEntries.sort((entry1, entry2) -> {
                            if (entry1.getPinnedOn() != null && entry2.getPinnedOn() != null) {
                                return entry2.getPinnedOn().compareTo(entry1.getPinnedOn());
                            }

                            if (entry1.getPinnedOn() != null) {
                                return -1;
                            }

                            if (entry2.getPinnedOn() != null) {
                                return 1;
                            }

                            if (entry1.getLatestAction() == null && entry2.getLatestAction() == null) {
                                return 0;
                            }

                            if (entry1.getLatestAction() == null) {
                                return 1;
                            }

                            if (entry2.getLatestAction() == null) {
                                return -1;
                            }

                            return entry2.getLatestAction().compareTo(entry1.getLatestAction());
                        });

                        // With fewer than four chats nothing is saved, including the timestamp, so
                        // the next bootstrap checks again.
                        if (chatEntries.size() < 4) {
                            return null;
                        }

                        // A view of the first four entries of the sorted copy.
                        List<ChatEntry> recentChats = chatEntries.subList(0, 4);
                        List<ShortcutInfo> shortcutInfoList = new ArrayList<>();
                        for (ChatEntry chatEntry : recentChats) {
                            Intent vegaIntent = ChatActivityUtils.createChatIntent(getContext(), chatEntry.getJid());
                            // Shortcut intents must carry an action, otherwise building the
                            // shortcut fails.
                            vegaIntent.setAction("SHORTCUT");
                            String avatar = null;
                            if (chatEntry.getAvatar() != null) {
                                avatar = chatEntry.getAvatar().getUrl();
                            }
                            IconCompat icon = ImageUtils.createAvatarIcon(getContext(), avatar);
                            // The id is the CHAT: prefix plus the JID, so a chat keeps the same
                            // shortcut id across rebuilds; the name serves as both labels.
                            ShortcutInfo shortcutInfo = new ShortcutInfoCompat.Builder(getContext(), "CHAT:" + chatEntry.getJid())
                                    .setShortLabel(chatEntry.getName())
                                    .setLongLabel(chatEntry.getName())
                                    .setIcon(icon)
                                    .setIntent(vegaIntent)
                                    .build()
                                    .toShortcutInfo();
                            shortcutInfoList.add(shortcutInfo);
                        }

                        // setDynamicShortcuts replaces the whole previous set of dynamic
                        // shortcuts.
                        shortcutManager.setDynamicShortcuts(shortcutInfoList);
                        // The timestamp is saved only after the shortcuts are set; any exception
                        // skips it, so a later bootstrap tries again.
                        sharedPreferences.edit().putLong("lastShortcutUpdate", System.currentTimeMillis()).apply();
                    }
                } catch (Exception e) {
                    Log.e("ChatHistoryFragment", e.getMessage(), e);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Sort chats by pinned state and latest action value.
     *
     * @param fullList list of chats.
     */
    private void sortChats(List<ChatEntry> fullList) {
        // Works on a copy so the observed list is not changed. The filter is a case-insensitive
        // substring match on the name, and entries with a null name are always kept; for example,
        // the query "Ann" keeps "Joanna" and drops "Bob".
        List<ChatEntry> newList = new ArrayList<>(fullList);
        if (!StringUtils.isNullOrEmpty(globalQuery)) {
            for(ChatEntry entry : fullList) {
                if (entry.getName() != null) {
                    if (!entry.getName().toLowerCase().contains(globalQuery.toLowerCase())) {
                        newList.remove(entry);
                    }
                }
            }
        }

        // Example: A pinned at 10, B pinned at 20, C unpinned with a latest action at 30, and D
        // unpinned with no latest action sort as B, A, C, D.
        Collections.sort(newList, (entry1, entry2) -> {
            if (entry1.getPinnedOn() != null && entry2.getPinnedOn() != null) {
                return entry2.getPinnedOn().compareTo(entry1.getPinnedOn());
            }

            if (entry1.getPinnedOn() != null) {
                return -1;
            }

            if (entry2.getPinnedOn() != null) {
                return 1;
            }

            if (entry1.getLatestAction() == null && entry2.getLatestAction() == null) {
                return 0;
            }

            if (entry1.getLatestAction() == null) {
                return 1;
            }

            if (entry2.getLatestAction() == null) {
                return -1;
            }

            return entry2.getLatestAction().compareTo(entry1.getLatestAction());
        });

        final ChatHistoryFragment fragment = this;
        getActivity().runOnUiThread(() -> {
            // The first visible position is read before the update and scrolled back to
            // afterwards, so the list tries to stay where the user was.
            int pos = fragment.mLinearLayoutManager.findFirstVisibleItemPosition();
            fragment.mChatHistoryRecyclerViewAdapter.dispatchUpdates(newList);
            fragment.switchEmptyView();

            // findFirstVisibleItemPosition returns -1 when no row is shown, and then no scroll
            // happens.
            if (pos >= 0) {
                fragment.mRecyclerView.smoothScrollToPosition(pos);
            }
        });
    }

    /**
     * Switch empty view if list is empty.
     */
    private void switchEmptyView() {
        // Visibility changes only when the state flips, so the views are left untouched when it
        // stays the same.
        if (mChatHistoryRecyclerViewAdapter.isEmpty()) {
            if (mEmptyListView.getVisibility() != View.VISIBLE) {
                mEmptyListView.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
            }
        }
        else {
            if (mEmptyListView.getVisibility() != View.GONE) {
                mEmptyListView.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }
        }
    }
}
