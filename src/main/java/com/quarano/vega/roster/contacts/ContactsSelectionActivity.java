/*
 * Base screen for picking contacts from a searchable list, with a horizontal strip of chosen items
 * when multi-select is on. Subclasses supply the layout and menu, and may override the show and
 * multi-select flags and fill excludeList. bootstrap, reached from onStart or onVegaServiceBound,
 * loads open chats and roster contacts once, then subscribes to presence and roster-entry streams;
 * onStop drops those subscriptions, so the next start resubscribes. Selected JIDs live in the list
 * adapter, are restored from saved state or the intent, and are mirrored into the strip by
 * selectParticipants. Search input is debounced by 400 ms before filtering.
 */
package com.quarano.vega.roster.contacts;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.quarano.vega.R;
import com.quarano.vega.VegaActivity;
import com.quarano.vega.VegaService;
import com.quarano.vega.adapter.ContactsListAdapter;
import com.quarano.vega.adapter.ContactsSelectionListAdapter;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.PersistedRosterEntry;
import com.quarano.vega.db.model.chat.Chattable;
import com.quarano.vega.db.model.chat.ChattableHeaderItem;
import com.quarano.vega.db.model.chat.OpenChatChattable;
import com.quarano.vega.db.model.chat.PhoneContactChattable;
import com.quarano.vega.utils.logging.Log;
import com.l4digital.fastscroll.FastScroller;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;

import rx.Observer;
import rx.Subscription;

public abstract class ContactsSelectionActivity extends VegaActivity implements
        View.OnClickListener, TextView.OnEditorActionListener,
        ContactsListAdapter.OnContactListClick {

    /**
     * Used both as the intent extra name and as the saved-state key for the selected JID list.
     */
    public static final String PARTICIPANTS_KEY = "participants";
    protected RecyclerView contactsList;
    private FastScroller scrollBar;
    protected RecyclerView mSelectionList;
    protected ContactsListAdapter adapter;
    protected ContactsSelectionListAdapter mSelectionAdapter;
    /**
     * Latest search text; it is read only when the debounced filter finally runs.
     */
    protected String globalQuery = "";
    private Handler updateHandler;
    /**
     * Makes bootstrap load chats and roster only once per activity instance, even though it runs
     * again on every restart after onStop.
     */
    private boolean loaded;
    /**
     * Set after loadChats mirrors preselected open chats, so the later selectParticipants call
     * from loadRoster adds only phone contacts and no open chat twice.
     */
    private boolean openChatsSelected;
    /**
     * JIDs hidden from every source: loaded chats, loaded roster contacts and live added or
     * updated entries; subclasses fill it before bootstrap loads.
     */
    protected List<String> excludeList = new ArrayList<>();
    /**
     * A single shared instance, so removeCallbacks can cancel a pending filter run.
     */
    private Runnable updateRunnable = new Runnable() {

        @Override
        public void run() {
            filterList();
        }
    };
    /**
     * A non-null value also marks the listeners as active, which bootstrap uses to avoid
     * subscribing twice.
     */
    protected Subscription presenceSubscription;
    protected Subscription entriesAddedSubscription;
    protected Subscription entriesRemovedSubscription;
    protected Subscription entriesUpdatedSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getContentViewId());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        contactsList = findViewById(R.id.contacts_list);
        mSelectionList = findViewById(R.id.selection_list);

        // Saved state wins over the intent, so selections changed by the user survive recreation
        // instead of reverting to the initial extras.
        ArrayList<String> selectedParticipants = null;
        if (savedInstanceState != null) {
            selectedParticipants = savedInstanceState.getStringArrayList(PARTICIPANTS_KEY);
        } else if (getIntent() != null) {
            selectedParticipants = getIntent().getStringArrayListExtra(PARTICIPANTS_KEY);
        }
        // The flags come from overridable methods; subclasses call super.onCreate first, so their
        // overrides must not depend on fields they set afterwards.
        adapter = new ContactsListAdapter(this, this,
                isShowPhoneContacts(), isShowOpenChats(), isShowHeaders(), isMultiSelect(), false, selectedParticipants);
        contactsList.setLayoutManager(new LinearLayoutManager(this));
        contactsList.setAdapter(adapter);

        scrollBar = findViewById(R.id.fastscroller);
        scrollBar.setSectionIndexer(adapter);
        scrollBar.attachRecyclerView(contactsList);

        // The strip and its adapter exist only in multi-select mode; otherwise mSelectionAdapter
        // stays null.
        if (isMultiSelect()) {
            mSelectionAdapter = new ContactsSelectionListAdapter(new ContactsSelectionListAdapter.OnContactListClick() {

                @Override
                public void onOpenChatClick(OpenChatChattable openChatchattable) {
                    // Tapping an item in the strip deselects it in the main list, then removes it
                    // from the strip at the position removeItem returns.
                    adapter.unselect(openChatchattable, openChatchattable.getChatEntry().getJid());
                    mSelectionAdapter.notifyItemRemoved(mSelectionAdapter.removeItem(openChatchattable));
                }

                @Override
                public void onPhoneContactClick(PhoneContactChattable chattable) {
                    mSelectionAdapter.notifyItemRemoved(mSelectionAdapter.removeItem(chattable));
                }

                @Override
                public void onVegaContactClick(PhoneContactChattable vegaContactChattable) {
                    adapter.unselect(vegaContactChattable, vegaContactChattable.getPersistedRosterEntry().getJid());
                    mSelectionAdapter.notifyItemRemoved(mSelectionAdapter.removeItem(vegaContactChattable));
                }
            }, this);
            mSelectionList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            mSelectionList.setAdapter(mSelectionAdapter);
            mSelectionList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(getMenuResourceId(), menu);

        // The menu resource must contain app_bar_search with a SearchView action view, or the cast
        // and listener setup fail.
        MenuItem searchItem = menu.findItem(R.id.app_bar_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView
                .setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String newText) {

                        globalQuery = newText;
                        updateFilterListTask();

                        return true;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        globalQuery = query;
                        updateFilterListTask();

                        return true;
                    }

                });
        return true;
    }

    abstract protected int getContentViewId();

    abstract protected int getMenuResourceId();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the attachRecyclerView made in onCreate.
        scrollBar.detachRecyclerView();
    }

    /**
     * Debounce: typing "a", "ab", "abc" within 400 ms cancels the first two posts, so the list
     * filters once with "abc" 400 ms after the last key. The no-argument Handler binds to the
     * calling thread's looper, which here is the UI thread of the search listener.
     */
    protected void updateFilterListTask() {
        if (updateHandler != null) {
            updateHandler.removeCallbacks(updateRunnable);
        }
        updateHandler = new Handler();
        updateHandler.postDelayed(updateRunnable, 400);
    }

    private void filterList() {
        if (adapter != null) {
            adapter.filterListByKey(globalQuery);
        }
    }

    public boolean isMultiSelect() {
        return true;
    }

    /**
     * Runs synchronously from bootstrap on the UI thread, so the service must already be bound;
     * the list is sorted before the single notify, and preselected open chats are mirrored
     * afterwards.
     */
    protected void loadChats() {
        List<ChatEntry> chats = getVegaService().getMessengerService().getChats();
        for (ChatEntry entry : chats) {
            if (!excludeList.contains(entry.getJid())) {
                OpenChatChattable openChatchattable = new OpenChatChattable(entry);
                adapter.addItemToList(openChatchattable);
            }
        }
        adapter.sort();
        adapter.notifyDataSetChanged();
        selectParticipants();
        openChatsSelected = true;
    }

    /**
     * Copies already selected items into the strip. This runs on the UI thread. A phone contact is
     * added once if any of its JIDs is selected.
     */
    private void selectParticipants() {
        // An empty selection returns before any strip update.
        if (adapter.getParticipants().isEmpty()) return;

        for (Chattable chattable : adapter.getItems()) {
            if (chattable instanceof OpenChatChattable) {
                // Open chats are mirrored only on the first pass, before loadChats sets
                // openChatsSelected.
                if (!openChatsSelected && adapter.getParticipants().contains(((OpenChatChattable) chattable).getChatEntry().getJid())) {
                    mSelectionAdapter.addItemToList(chattable);
                }
            } else if (chattable instanceof PhoneContactChattable) {
                // The break stops after the first matching JID, so a contact with several selected
                // JIDs enters the strip once.
                for (String jid : ((PhoneContactChattable) chattable).getJids()) {
                    if (adapter.getParticipants().contains(jid)) {
                        mSelectionAdapter.addItemToList(chattable);
                        break;
                    }
                }
            }
        }
        // runOnUiThread runs the action immediately when it is already on the UI thread, as in
        // both callers here.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSelectionAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Waits for the service, then loads roster contacts off the UI thread. Only chattables with a
     * persisted roster entry and a JID not in excludeList are listed. The adapter is filled on the
     * UI thread once loading completes.
     */
    private void loadRoster() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                waitForVegaService();
                final List<PhoneContactChattable> chattables =
                        getVegaService().getRosterRepository().getPhoneContactChattables();

                // The adapter is touched only on the UI thread; the background thread only fetches
                // the list.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (PhoneContactChattable chattable : chattables) {
                            if (chattable.getPersistedRosterEntry() != null) {
                                if (!excludeList.contains(chattable.getPersistedRosterEntry().getJid())) {
                                    adapter.addItemToList(chattable);
                                }
                            }
                        }
                        adapter.sort();
                        adapter.notifyDataSetChanged();

                        // Called after the roster items are added, so preselected phone contacts
                        // can be found among the adapter's items.
                        selectParticipants();
                    }
                });

                return null;
            }
        };
        task.execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the adapter's current selection under the key read back in onCreate.
        outState.putStringArrayList(
                PARTICIPANTS_KEY, adapter.getParticipants()
        );
    }

    @Override
    public void onStart() {
        super.onStart();

        // At the first start the service may not be bound yet; onVegaServiceBound then calls
        // bootstrap instead.
        if (getVegaService() != null) {
            bootstrap(getVegaService());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancels a pending filter so it does not run while the screen is stopped.
        if (updateHandler != null) {
            updateHandler.removeCallbacks(updateRunnable);
        }

        if (presenceSubscription != null) {
            presenceSubscription.unsubscribe();
            // Nulling the field reopens bootstrap's guard, so listeners are subscribed again on
            // the next start.
            presenceSubscription = null;
        }

        if (entriesAddedSubscription != null) {
            entriesAddedSubscription.unsubscribe();
            entriesAddedSubscription = null;
        }

        if (entriesRemovedSubscription != null) {
            entriesRemovedSubscription.unsubscribe();
            entriesRemovedSubscription = null;
        }

        if (entriesUpdatedSubscription != null) {
            entriesUpdatedSubscription.unsubscribe();
            entriesUpdatedSubscription = null;
        }
    }

    protected void bootstrap(VegaService xmppService) {
        // Both onStart and onVegaServiceBound may call this; when onStart has already subscribed,
        // a later service-bound call returns here.
        if (presenceSubscription != null) {
            return;
        }

        if (!loaded) {
            loaded = true;
            loadChats();
            loadRoster();
        }

        initRosterListeners(xmppService);
    }

    private void initRosterListeners(VegaService xmppService) {
        // Presence work is subscribed on the computation scheduler but observed on the UI
        // scheduler, because the adapter is updated in onNext.
        presenceSubscription = xmppService.getRosterRepository().presenceObservable()
                .subscribeOn(xmppService.getSchedulerProvider().computation())
                .observeOn(xmppService.getSchedulerProvider().ui())
                .subscribe(new Observer<Presence>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("ContactsSelection", e.getMessage(), e);
                    }

                    @Override
                    public void onNext(Presence presence) {
                        adapter.updatePresence(presence);
                    }
                });

        // Added and updated entries both go to updateRosterItem on the UI thread, skipping
        // excluded JIDs.
        entriesAddedSubscription = xmppService.getRosterRepository().entriesAddedSubscription()
                .observeOn(xmppService.getSchedulerProvider().ui())
                .subscribe(new Observer<PersistedRosterEntry>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("ContactsSelection", e.getMessage(), e);
                    }

                    @Override
                    public void onNext(PersistedRosterEntry entry) {
                        if (!excludeList.contains(entry.getJid())) {
                            adapter.updateRosterItem(entry);
                        }
                    }
                });

        entriesUpdatedSubscription = xmppService.getRosterRepository().entriesUpdatedSubscription()
                .observeOn(xmppService.getSchedulerProvider().ui())
                .subscribe(new Observer<PersistedRosterEntry>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("ContactsSelection", e.getMessage(), e);
                    }

                    @Override
                    public void onNext(PersistedRosterEntry persistedRosterEntry) {
                        Log.i(ContactsSelectionActivity.class.getSimpleName(), "Entry updated: " + persistedRosterEntry.toString());

                        if (!excludeList.contains(persistedRosterEntry.getJid())) {
                            adapter.updateRosterItem(persistedRosterEntry);
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return false;
    }

    @Override
    public void onPhoneContactClick(PhoneContactChattable phoneContactChattable) {
    }

    @Override
    public void onOpenChatClick(OpenChatChattable openChatchattable) {
        onChattableClick(openChatchattable, openChatchattable.getChatEntry().getJid());
    }

    /**
     * Single-select screens have no strip, so they return here. Otherwise the adapter's
     * participants decide the direction: if the JID is present the item is inserted into the strip
     * and the strip scrolls to its start, else it is removed.
     */
    private void onChattableClick(Chattable chattable, String jid) {
        if (!isMultiSelect()) {
            return;
        }

        int position;
        if (adapter.getParticipants().contains(jid)) {
            position = mSelectionAdapter.addItemToList(chattable);
            mSelectionAdapter.notifyItemInserted(position);
            mSelectionList.scrollToPosition(0);
        } else {
            position = mSelectionAdapter.removeItem(chattable);
            mSelectionAdapter.notifyItemRemoved(position);
        }
    }

    @Override
    public void onVegaContactClick(PhoneContactChattable phoneContactChattable) {
        // getPersistedRosterEntry is non-null here because loadRoster lists only contacts that
        // have one.
        onChattableClick(phoneContactChattable, phoneContactChattable.getPersistedRosterEntry().getJid());
    }

    @Override
    public void onHeaderClick(ChattableHeaderItem headerItem) {
    }

    public boolean isShowPhoneContacts() {
        return false;
    }

    public boolean isShowOpenChats() {
        return true;
    }

    public boolean isShowHeaders() {
        return false;
    }

    @Override
    protected void onVegaServiceBound(VegaService xmppService) {
        super.onVegaServiceBound(xmppService);

        // bootstrap needs the views from onCreate, so it is skipped when the service binds before
        // they exist.
        if (contactsList != null) {
            bootstrap(xmppService);
        }

        ensureLoggedIn();
    }
}
