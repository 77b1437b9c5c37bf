/*
 * Shows roster entries and phone contacts in a searchable, fast-scrolling list. On start, once the
 * service is available, bootstrap subscribes to the roster repository's streams, which feed the
 * shared adapter: sync progress, synced contact batches, presence, and added, updated and removed
 * entries. onStop releases those subscriptions. Search text is debounced by 400 ms before
 * filtering. Phone contacts can also be loaded through an RxJava 2 Single once contact permission
 * is granted. Item clicks open a chat, share an invite or start an SMS invite.
 */
package com.quarano.vega.fragment.roster;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarano.vega.HasVegaService;
import com.quarano.vega.R;
import com.quarano.vega.VegaActivity;
import com.quarano.vega.VegaService;
import com.quarano.vega.adapter.ContactsListAdapter;
import com.quarano.vega.chat.ChatActivityUtils;
import com.quarano.vega.db.model.ChattableEntryTypeEnum;
import com.quarano.vega.db.model.PersistedRosterEntry;
import com.quarano.vega.db.model.chat.ChattableHeaderItem;
import com.quarano.vega.db.model.chat.OpenChatChattable;
import com.quarano.vega.db.model.chat.PhoneContactChattable;
import com.quarano.vega.fragment.CommonFragment;
import com.quarano.vega.roster.SyncContactsProgress;
import com.quarano.vega.ui.SafeLinearLayoutManager;
import com.quarano.vega.ui.exceptions.ExceptionIntentConsumer;
import com.quarano.vega.utils.PhoneUtils;
import com.quarano.vega.utils.logging.Log;
import com.l4digital.fastscroll.FastScroller;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jxmpp.jid.impl.JidCreate;

import rx.Observer;
import rx.Subscription;

public class ContactListFragment extends CommonFragment implements
        View.OnClickListener,
        TextView.OnEditorActionListener, ContactsListAdapter.OnContactListClick {
    /**
     * Bound to the list in onSetupView and detached in onDestroy.
     */
    private FastScroller scrollBar;
    // UI references.
    private RecyclerView contactsList;
    /**
     * Current search text, reset to empty when the search view collapses. It is applied only
     * through filterList after the debounce delay.
     */
    private String globalQuery = "";
    private ContactsListAdapter adapter;
    private ViewGroup mContactSyncPanel;
    /**
     * The subscriptions are created in bootstrap, and each one is unsubscribed and nulled in
     * onStop, so the next onStart subscribes afresh.
     */
    private Subscription syncContactsSubscription;
    private Subscription syncContactsDataSubscription;
    private Subscription presenceSubscription;
    private Subscription entriesAddedSubscription;
    private Subscription entriesUpdatedSubscription;
    private Subscription entriesRemovedSubscription;
    private Subscription phoneContactsUpdatedSubscription;
    private Subscription phoneContactsRemovedSubscription;
    /**
     * Debounces filtering; updateFilterListTask cancels its pending runnable and then posts on a
     * fresh Handler.
     */
    private Handler updateHandler = new Handler();
    /**
     * Handle of the one-shot phone contact load, disposed in onDestroy.
     */
    private Disposable phoneLoadDisposable;

    public ContactListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_contacts, menu);
        final MenuItem search = menu.findItem(R.id.app_bar_search);
        SearchView searchView = (SearchView) search.getActionView();
        // Both submit and each keystroke go through the same debounce, so only the last text typed
        // within 400 ms is applied.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                globalQuery = newText;
                updateFilterListTask();

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                globalQuery = newText;
                updateFilterListTask();

                return true;
            }
        });
        search.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Collapsing the search clears the key, so the adapter is filtered again with an
                // empty string.
                globalQuery = "";
                updateFilterListTask();
                return true;
            }
        });
    }

    /**
     * Typing "a", "ab" and "abc" less than 400 ms apart cancels the first two posts, so filterList
     * runs once, with "abc", 400 ms after the last keystroke. The new Handler binds to the calling
     * thread's looper, which here is the UI thread of the menu callbacks.
     */
    private void updateFilterListTask() {
        if (updateHandler != null)
            updateHandler.removeCallbacks(updateRunnable);
        updateHandler = new Handler();
        updateHandler.postDelayed(updateRunnable, 400);
    }

    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            filterList();
        }
    };

    /**
     * adapter is null until onSetupView has run, and filtering is skipped before then.
     */
    private void filterList() {
        if (adapter != null)
            adapter.filterListByKey(globalQuery);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Consumed here so that the search item click does not reach the superclass.
            case R.id.app_bar_search:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSetupView(View view, Bundle savedState, Bundle arguments) {
        contactsList = view.findViewById(R.id.contacts_list);
        // This fragment is passed in as the adapter's click listener, receiving onHeaderClick,
        // onVegaContactClick, onPhoneContactClick and onOpenChatClick.
        adapter = new ContactsListAdapter(this, (VegaActivity) getActivity(), true, false, true, false, true, null);
        SafeLinearLayoutManager layoutManager = new SafeLinearLayoutManager(getContext());
        contactsList.setLayoutManager(layoutManager);
        contactsList.setAdapter(adapter);

        // bound the scrollbar with rv
        scrollBar = view.findViewById(R.id.fastscroller);
        // The adapter also acts as the section indexer that drives the fast scroller's labels.
        scrollBar.setSectionIndexer(adapter);
        // initialize the scroller by attaching the recyclerview
        scrollBar.attachRecyclerView(contactsList);

        mContactSyncPanel = view.findViewById(R.id.contact_sync_panel);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.scrollBar.detachRecyclerView();
        if (phoneLoadDisposable != null) {
            phoneLoadDisposable.dispose();
            phoneLoadDisposable = null;
        }
    }

    /**
     * The repository query runs on the io scheduler and the result is delivered on computation.
     * Adapter changes are then posted to the list's UI thread. On success the contacts are added,
     * sorted and refreshed. On failure the adapter is cleared entirely.
     */
    public void doLoadPhoneContact() {
        loadPhones()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .subscribe(new SingleObserver<List<PhoneContactChattable>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept so that onDestroy can dispose the load if it is still running.
                        phoneLoadDisposable = d;

                    }

                    @Override
                    public void onSuccess(List<PhoneContactChattable> phoneContactChattables) {
                        // the adapter and views may only be touched on the UI thread
                        contactsList.post(() -> {
                            for (PhoneContactChattable phoneContactChattable : phoneContactChattables) {
                                adapter.addItemToList(phoneContactChattable);
                            }
                            adapter.sort();
                            adapter.notifyDataSetChanged();
                        });
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        throwable.printStackTrace();
                        contactsList.post(() -> {
                            adapter.clear();
                            adapter.notifyDataSetChanged();
                        });
                    }
                });
    }

    private Single<List<PhoneContactChattable>> loadPhones() {
        // fromCallable defers the repository call until subscription, so it runs on the io thread
        // and reads getActivity() at that moment.
        return Single.fromCallable(() -> {
            return ((HasVegaService) getActivity()).getVegaService()
                    .getRosterRepository()
                    .getPhoneContactChattables();
        });
    }


    /**
     * Asks for both read and write contacts permission together. Only the first grant result, for
     * READ_CONTACTS, is checked afterwards.
     */
    final void requestContactsPermission(int requestCode){
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, requestCode);
    }

    /**
     * Starts a background contact sync; errors go to an ExceptionIntentConsumer built with the
     * given action string.
     */
    private void doSyncContacts() {
        ((HasVegaService) getActivity()).getVegaService().getRosterRepository()
                .syncContactsBackground(getContext(), new ExceptionIntentConsumer("vega.app.intents.exception", getContext()), true);
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 20000 loads phone contacts and code 47726 starts a sync. Other codes are ignored.
        // An empty grantResults, as when the request is cancelled, also does nothing.
        switch (requestCode) {
            case 20000:
                // Index 0 matches READ_CONTACTS, the first entry of the requested array.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    doLoadPhoneContact();
                }
                break;
            case 47726:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    doSyncContacts();
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The service can still be null at start; in that case bindVegaService runs bootstrap
        // later, once it is available.
        if (((HasVegaService) getActivity()).getVegaService() != null)
            bootstrap(((HasVegaService) getActivity()).getVegaService());

    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops any pending filter so that it does not run while the fragment is stopped.
        if (updateHandler != null) updateHandler.removeCallbacks(updateRunnable);

        if (presenceSubscription != null) {
            presenceSubscription.unsubscribe();
            presenceSubscription = null;
        }

        if (entriesAddedSubscription != null) {
            entriesAddedSubscription.unsubscribe();
            entriesAddedSubscription = null;
        }

        if (entriesUpdatedSubscription != null) {
            entriesUpdatedSubscription.unsubscribe();
            entriesUpdatedSubscription = null;
        }
        if (phoneContactsUpdatedSubscription != null) {
            phoneContactsUpdatedSubscription.unsubscribe();
            phoneContactsUpdatedSubscription = null;
        }
        if (phoneContactsRemovedSubscription != null) {
            phoneContactsRemovedSubscription.unsubscribe();
            phoneContactsRemovedSubscription = null;
        }
        if (entriesRemovedSubscription != null) {
            entriesRemovedSubscription.unsubscribe();
            entriesRemovedSubscription = null;
        }
        if (syncContactsSubscription != null) {
            syncContactsSubscription.unsubscribe();
            syncContactsSubscription = null;
        }

        if (syncContactsDataSubscription != null) {
            syncContactsDataSubscription.unsubscribe();
            syncContactsDataSubscription = null;
        }

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false leaves the editor action unconsumed, so default handling continues.
        return false;
    }

    /**
     * Sets the sync panel from the current sync state, then subscribes to every repository stream
     * the list depends on. Apart from the sync data subscription, the fields are assigned without
     * releasing an earlier value, so each subscription is released only by onStop.
     */
    private void bootstrap(final VegaService vegaService) {
        if ((vegaService.getRosterRepository()).isSyncProgress()) {
            mContactSyncPanel.setVisibility(View.VISIBLE);
        } else {
            mContactSyncPanel.setVisibility(View.GONE);
        }

        // Observed on the UI scheduler because every callback changes the panel's visibility.
        syncContactsSubscription = vegaService.getRosterRepository().syncContactsProgressSubscription()
                .subscribeOn(vegaService.getSchedulerProvider().computation())
                .observeOn(vegaService.getSchedulerProvider().ui())
                .subscribe(new Observer<SyncContactsProgress>() {
                    @Override
                    public void onCompleted() {
                        mContactSyncPanel.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Log.e("ContactListFragment", throwable.getMessage(), throwable);
                    }

                    @Override
                    public void onNext(SyncContactsProgress syncContactsProgress) {
                        // Hidden when the sync has finished or when the progress event asks not to
                        // be shown; visible otherwise.
                        if (syncContactsProgress.finished || !syncContactsProgress.shouldShowProgress) {
                            mContactSyncPanel.setVisibility(View.GONE);
                        } else {
                            mContactSyncPanel.setVisibility(View.VISIBLE);
                        }
                    }
                });

        bindSyncContactsDataSubscription(vegaService);


        // Presence changes are handed to the adapter on the UI scheduler.
        presenceSubscription =
                vegaService.getRosterRepository().presenceObservable()
                        .subscribeOn(vegaService.getSchedulerProvider().computation())
                        .observeOn(vegaService.getSchedulerProvider().ui())
                        .subscribe(new Observer<Presence>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable throwable) {
                                Log.e("ContactListFragment", throwable.getMessage(), throwable);
                            }

                            @Override
                            public void onNext(Presence presence) {
                                adapter.updatePresence(presence);
                            }
                        });


        // Phone contact removals are observed on the computation scheduler and passed straight to
        // the adapter.
        phoneContactsRemovedSubscription = vegaService.getRosterRepository()
                .phoneContactRemovedSubscription()
                .observeOn(vegaService.getSchedulerProvider().computation())
                .subscribe(new Observer<PhoneContactChattable>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Log.e("ContactListFragment", throwable.getMessage(), throwable);
                    }

                    @Override
                    public void onNext(PhoneContactChattable phoneContactChattable) {
                        adapter.removeItem(phoneContactChattable);
                    }
                });

        // Added roster entries are ignored while a sync is in progress; only when no sync is
        // running does the adapter receive them.
        entriesAddedSubscription = vegaService.getRosterRepository().entriesAddedSubscription()
                .observeOn(vegaService.getSchedulerProvider().computation())
                .subscribe(new Observer<PersistedRosterEntry>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Log.e("ContactListFragment", throwable.getMessage(), throwable);
                    }

                    @Override
                    public void onNext(PersistedRosterEntry persistedRosterEntry) {
                        if (!(vegaService.getRosterRepository()).isSyncProgress()) {
                            adapter.updateRosterItem(persistedRosterEntry);
                        }
                    }
                });

        entriesUpdatedSubscription = vegaService.getRosterRepository().entriesUpdatedSubscription()
                .observeOn(vegaService.getSchedulerProvider().computation())
                .subscribe(new Observer<PersistedRosterEntry>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Log.e("ContactListFragment", throwable.getMessage(), throwable);
                    }

                    @Override
                    public void onNext(PersistedRosterEntry persistedRosterEntry) {
                        // Null updates are skipped. During a sync only the avatar is refreshed;
                        // otherwise the whole item is updated.
                        if (persistedRosterEntry == null)
                            return;

                        if (!(vegaService.getRosterRepository()).isSyncProgress()) {
                            adapter.updateRosterItem(persistedRosterEntry);
                        } else {
                            adapter.updateRosterItemAvatar(persistedRosterEntry);
                        }
                    }
                });

        // Removals are observed on the UI scheduler, unlike additions and updates.
        entriesRemovedSubscription = vegaService.getRosterRepository().entriesRemovedSubscription()
                .observeOn(vegaService.getSchedulerProvider().ui())
                .subscribe(new Observer<PersistedRosterEntry>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Log.e("ContactListFragment", throwable.getMessage(), throwable);
                    }

                    @Override
                    public void onNext(PersistedRosterEntry persistedRosterEntry) {
                        adapter.removeRosterItem(persistedRosterEntry);
                    }
                });
    }

    /**
     * Any previous subscription is released first, so rebinding never leaves two observers adding
     * the same batches. onBackpressureBuffer(10) holds up to ten pending lists when the observer
     * falls behind; overflowing that buffer ends the stream through onError.
     */
    private void bindSyncContactsDataSubscription(final VegaService vegaService) {
        if (syncContactsDataSubscription != null) {
            syncContactsDataSubscription.unsubscribe();
            syncContactsDataSubscription = null;
        }

        syncContactsDataSubscription = vegaService.getRosterRepository().getSyncContactDataSubscription()
                .onBackpressureBuffer(10)
                .subscribeOn(vegaService.getSchedulerProvider().computation())
                .observeOn(vegaService.getSchedulerProvider().computation())
                .subscribe(new Observer<List<PhoneContactChattable>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Log.e("ContactListFragment", throwable.getMessage(), throwable);
                    }

                    @Override
                    public void onNext(List<PhoneContactChattable> phoneContacts) {
                        // Empty lists are skipped, which includes the empty list this observer
                        // itself pushes back into the source once a batch has been applied.
                        if (phoneContacts.isEmpty())
                            return;

                        // Any exception, for example a malformed jid in JidCreate.bareFrom, ends
                        // the batch. Items added before that stay in the adapter and are sorted
                        // and refreshed.
                        try {
                            // Presence is read only from a roster that exists and has finished
                            // loading; otherwise contacts are added without presence.
                            Roster roster = vegaService.getRosterRepository().getRoster();
                            // presence is only read from a fully loaded roster
                            if (roster != null && !roster.isLoaded()) {
                                roster =  null;
                            }
                            for (PhoneContactChattable phoneContactChattable : phoneContacts) {
                                if(roster != null) {
                                    // Each non-empty jid overwrites the presence set before it, so
                                    // the last one wins. With jids ["a@x", "b@x"], the contact
                                    // ends up with the presence of b@x.
                                    for (String jid : phoneContactChattable.getJids()) {
                                        if(jid == null || jid.isEmpty()){
                                            continue;
                                        }
                                        phoneContactChattable.setPresence(roster.getPresence(JidCreate.bareFrom(jid)));
                                    }
                                }
                                adapter.addItemToList(phoneContactChattable);
                            }
                            adapter.sort();
                            // If the fragment is detached, the method returns before refreshing
                            // and before the empty list is pushed back.
                            if(getActivity() == null){
                                return;
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                            ((VegaActivity) getActivity())
                                    .getVegaService()
                                    .getRosterRepository()
                                    .getSyncContactDataSubscription().onNext(new ArrayList<>());
                        } catch (Exception e) {
                            // Items added before the failure stay in the adapter and are still
                            // sorted, with the refresh posted to the UI thread.
                            Log.e("ContactListFragment", e.getMessage(), e);
                            adapter.sort();
                            contactsList.post(adapter::notifyDataSetChanged);
                        }
                    }
                });
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_contact_list;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Called once the service becomes available. bootstrap runs only if onSetupView has already
     * created the list; otherwise onStart handles it.
     */
    public void bindVegaService(VegaService vegaService) {
        if (vegaService == null) {
            return;
        }

        if (this.contactsList != null) {
            bootstrap(vegaService);
        }
    }

    /**
     * Opens a chooser that shares the invite text as plain text.
     */
    private void shareIntent() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.invite_text));
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_invite_to)));
    }

    @Override
    public void onHeaderClick(ChattableHeaderItem chattable) {
        // Only HEADER items start the invite share; other header types are ignored.
        if (chattable.getTypeEnum()== ChattableEntryTypeEnum.HEADER) {
            shareIntent();
        }
    }

    @Override
    public void onVegaContactClick(PhoneContactChattable item) {
        // Opens the chat for the jid of the contact's roster entry.
        final Intent intent = ChatActivityUtils.createChatIntent(getContext(), item.getPersistedRosterEntry().getJid());
        startActivity(intent);
    }

    @Override
    public void onPhoneContactClick(PhoneContactChattable item) {
        // No numbers means nothing happens, and a single number is texted directly. With several
        // numbers, a picker shows formatted versions whose positions match the raw list. For
        // numbers [n0, n1], tapping row 1 sends the invite to the unformatted n1.
        if (item.getNumbers().isEmpty()) {
            return;
        } else if (item.getNumbers().size() == 1) {
            sendSmsInvite(item.getNumbers().get(0));
        } else {
            List<String> prettyNumbers = new ArrayList<>();
            for (String number : item.getNumbers()) {
                prettyNumbers.add(PhoneUtils.formatPhone(number, getContext()));
            }
            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
            dialog.setTitle(getString(R.string.choosePhoneNumber));
            dialog.setItems(prettyNumbers.toArray(new String[prettyNumbers.size()]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    sendSmsInvite(item.getNumbers().get(i));
                }
            });
            dialog.show();
        }
    }

    private void sendSmsInvite(String number) {
        // An smsto: URI with ACTION_SENDTO targets messaging apps, and sms_body prefills the
        // invite text.
        Uri uri = Uri.parse("smsto:" + number);
        Intent i = new Intent(Intent.ACTION_SENDTO, uri);
        i.putExtra("sms_body", getResources().getString(R.string.invite_text));
        startActivity(i);
    }

    @Override
    public void onOpenChatClick(OpenChatChattable item) {

    }
}
