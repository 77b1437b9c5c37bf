/*
 * Shows the user's call history as a paged list that is newest first, keeps it current from a live
 * stream of call changes, and starts calls or chats from its rows. Loading begins in bootstrap,
 * which runs from onStart or vegaServiceBound once the service and the views are both present.
 * Pages are fetched off the UI thread through loadCallsHistory and handed to the adapter. Each
 * further page starts from the timestamp of the last row. Live changes go through addWithNotify,
 * which replaces an entry already in the adapter or inserts it at the top.
 * callsChangesSubscription is shared by these paths and keeps bootstrap from subscribing twice.
 */
package com.quarano.vega.fragment.calls;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.BindView;

import com.quarano.vega.BuildConfig;
import com.quarano.vega.HasVegaService;
import com.quarano.vega.R;
import com.quarano.vega.VegaService;
import com.quarano.vega.calls.CallActivityUtils;
import com.quarano.vega.calls.CallTypeEnum;
import com.quarano.vega.chat.ChatActivityUtils;
import com.quarano.vega.chat.EndlessRecyclerViewScrollListener;
import com.quarano.vega.db.HistoryDirectionEnum;
import com.quarano.vega.db.model.CallHistoryEntry;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.fragment.CommonFragment;
import com.quarano.vega.ui.SafeLinearLayoutManager;
import com.quarano.vega.utils.logging.Log;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import rx.Observer;
import rx.Subscription;

public class CallsHistoryFragment extends CommonFragment implements CallHistoryRecyclerViewAdapter.OnContextMenuListener {


    @BindView(R.id.calls_list)
    RecyclerView callsList;

    @BindView(R.id.empty_list_view)
    View mEmptyLitsView;

    /**
     * Adapter showing the call history entries
     */
    private CallHistoryRecyclerViewAdapter callsAdapter;
    /**
     * Pages are keyed by a Date: the timestamp of the last adapter row is used as the cursor for
     * the next fetch.
     */
    private EndlessRecyclerViewScrollListener<Date> endlessRecyclerViewScrollListener;

    /**
     * Subscription to calls changes from the service
     */
    private Subscription callsChangesSubscription;
    /**
     * Passed to every history query, so all pages use the same filter.
     */
    private CallsFilter filter = CallsFilter.ALL;

    public CallsHistoryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be called before the view is built so that onCreateOptionsMenu is invoked for this
        // fragment.
        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_calls, menu);
        // Each menu entry is shown only when the build-time group calls factory reports support
        // for that feature.
        menu.findItem(R.id.echo_test).setVisible(BuildConfig.GROUP_CALLS_FACTORY.hasEchoTest());
        menu.findItem(R.id.group_call).setVisible(BuildConfig.GROUP_CALLS_FACTORY.hasGroupCalls());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // Only the echo test and group call items are handled here. Any other id falls through to
        // the superclass.
        if (i != R.id.echo_test) {
            if (i != R.id.group_call) {
                return super.onOptionsItemSelected(item);
            }

            startActivity(CallActivityUtils.createGroupCallStartSelectorActivity(getContext()));

            return true;
        }

        startActivity(CallActivityUtils.createStartEchoTest(getContext()));

        return true;

    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a bound service nothing loads yet. vegaServiceBound calls bootstrap later, when
        // the service arrives.
        if(((HasVegaService)getActivity()).getVegaService() != null){
            bootstrap();
        }
    }

    @Override
    protected int getLayoutResourceId() { return R.layout.fragment_calls_history; }

    @Override
    protected void onSetupView(View view, Bundle savedInstanceState, Bundle args) {
        callsAdapter = new CallHistoryRecyclerViewAdapter(new CallHistoryRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int itemId) {
                // The listener gets an adapter position and redials with the same media type as
                // the recorded call.
                final CallHistoryEntry item = callsAdapter.getItem(itemId);
                prepareCall(item, item.getVideo());
            }
        }, this);
        callsList.setAdapter(callsAdapter);
        final LinearLayoutManager linearLayoutManager = new SafeLinearLayoutManager(getContext());
        linearLayoutManager.setStackFromEnd(false);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        callsList.setLayoutManager(linearLayoutManager);

        endlessRecyclerViewScrollListener = new EndlessRecyclerViewScrollListener<Date>(linearLayoutManager) {

            @Override
            protected Date findCurrentPage(HistoryDirectionEnum backwards) {
                // Returns null when the list is empty, so a load from that state has no cursor.
                if (callsAdapter.getItemCount() == 0) {
                    return null;
                }
                return callsAdapter.getItem(callsAdapter.getItemCount() - 1).getTimestamp();
            }

            @Override
            public void onLoadMore(Date nextPage, HistoryDirectionEnum backwards, int totalItemsCount, RecyclerView view) {
                // Only UP requests fetch anything. DOWN is switched off below, so paging grows in
                // one direction only.
                if (backwards == HistoryDirectionEnum.UP) {
                    runLoadCallsHistory(nextPage);
                }
            }
        };
        endlessRecyclerViewScrollListener.setHasMoreData(HistoryDirectionEnum.DOWN, false);


    }

    /**
     * The fetch runs on the io scheduler and the result is delivered on the computation scheduler.
     * The adapter is then updated through callsList.post.
     */
    private void runLoadCallsHistory(Date nextPage) {
        loadCallsHistory(filter, nextPage)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .subscribe(new SingleObserver<List<CallHistoryEntry>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(List<CallHistoryEntry> callHistoryEntries) {
                        // views may only be touched on the UI thread
                        callsList.post(() -> {
                            callsAdapter.update(callHistoryEntries);
                            switchEmptyView();
                        });
                        // An empty page marks the UP direction as exhausted, which stops further
                        // load-more requests. A page with any entries keeps paging on.
                        endlessRecyclerViewScrollListener.setHasMoreData(HistoryDirectionEnum.UP, callHistoryEntries.size() > 0);
                        endlessRecyclerViewScrollListener.setLoading(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        // The loading flag is cleared even on failure, so a later scroll can
                        // retry.
                        endlessRecyclerViewScrollListener.setLoading(false);
                    }
                });
    }

    @Override
    public boolean onContextMenuClick(final CallHistoryEntry callHistoryEntry, MenuItem item) {

        // Each branch compares the item id with one of the constants declared at the end of the
        // class. Every handled branch returns true.
        if (item.getItemId() == ITEM_INFO_ID) {
            Toast.makeText(getContext(), callHistoryEntry.toString(), Toast.LENGTH_LONG).show();
            return true;
        }
        if (item.getItemId() == DELETE_ITEM_ID) {

            // The index is taken before removal because notifyItemRemoved needs the old position.
            // An entry the adapter no longer holds is ignored.
            final int removedItemIndex = callsAdapter.indexOf(callHistoryEntry);
            if (removedItemIndex < 0) {
                return true;
            }
            callsAdapter.remove(callHistoryEntry);

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callsAdapter.notifyItemRemoved(removedItemIndex);
                    switchEmptyView();
                }
            });
            ((HasVegaService)getActivity()).getVegaService().getMessengerService().removeCallEntry(callHistoryEntry);
            return true;
        }
        if (item.getItemId() == CHAT_ITEM_ID) {
            startActivity(ChatActivityUtils.createChatIntent(getContext(), callHistoryEntry.getJid()));
            return true;
        }
        if (item.getItemId() == AUDIO_CALL_ITEM_ID) {
            prepareCall(callHistoryEntry, false);
            return true;
        }
        if (item.getItemId() == VIDEO_CALL_ITEM_ID) {
            prepareCall(callHistoryEntry, true);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void prepareCall(CallHistoryEntry callHistoryEntry, boolean videoCall) {
        // The snackbar is only a warning: the call attempt continues even without an open
        // authenticated connection.
        if(!((HasVegaService)getActivity()).getVegaService().getConnectionFactory().isAuthenticatedConnectionOpen()) {
            Snackbar.make(callsList, R.string.check_internet_warning, Snackbar.LENGTH_LONG).show();
        }
        if (callHistoryEntry.getType() == CallTypeEnum.DIRECT) {  // for direct calls
            // Looks up the chat for the entry's jid, or starts a direct one. The call is started
            // only if CallActivityUtils allows calling that chat.
            ChatEntry chat = ((HasVegaService)getActivity()).getVegaService().getMessengerService().getChatOrStartDirect(callHistoryEntry.getJid());
            if (CallActivityUtils.canCallChat(chat)) {
                CallActivityUtils.startChatCall(getContext(), videoCall, chat);
            }
        } else { // for group calls
            ArrayList<String> participants = callHistoryEntry.getParticipantsList();
            // With exactly two participants, the group call service is started at once, using the
            // entry's recorded video flag rather than videoCall. Any other count opens the
            // selector with the participants filled in.
            if (participants.size() == 2) {
                getContext().startService(CallActivityUtils.createGroupCallService(getContext(), participants, callHistoryEntry.getVideo()));
            } else {
                getContext().startActivity(CallActivityUtils.createGroupCallStartSelectorActivity(getContext(), participants));
            }
        }
    }

    private void switchEmptyView() {
        // Visibility changes only when the empty state flips, and the list and the placeholder are
        // always toggled together.
        if (callsAdapter.isEmpty()) {
            if (mEmptyLitsView.getVisibility() != View.VISIBLE) {
                mEmptyLitsView.setVisibility(View.VISIBLE);
                callsList.setVisibility(View.GONE);
            }
        } else if (mEmptyLitsView.getVisibility() != View.GONE) {
            mEmptyLitsView.setVisibility(View.GONE);
            callsList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called with a new service or with null. The old live subscription is always dropped first,
     * so a later bootstrap subscribes again to the new service.
     */
    public void vegaServiceBound(VegaService vegaService) {
        if(callsChangesSubscription != null) {
            callsChangesSubscription.unsubscribe();
            callsChangesSubscription = null;
        }
        if(callsAdapter != null) {
            callsAdapter.setVegaService(vegaService);
        }
        if(vegaService == null) {
            return;
        }
        // A non-null callsList shows the views are bound. Otherwise onStart runs bootstrap once
        // the view exists.
        if(callsList != null) {
            bootstrap();
        }
    }

    private void bootstrap() {
        // A live subscription means the fragment is already bootstrapped, which makes repeated
        // onStart and bind calls no-ops.
        if(callsChangesSubscription != null) {
            return;
        }
        if(((HasVegaService)getActivity()).getVegaService() == null) {
            return;
        }
        // The first page is requested with a null cursor, and after that the service's call
        // changes are subscribed to. Each change goes to addWithNotify on the service's UI
        // scheduler.
        runLoadCallsHistory(null);
        if(callsAdapter != null) {
            callsAdapter.setVegaService(((HasVegaService)getActivity()).getVegaService());
            callsAdapter.setCurrentUserJid(((HasVegaService)getActivity()).getVegaService().getCurrentUserJid());
        }
        callsChangesSubscription = ((HasVegaService)getActivity()).getVegaService().getMessengerService().getCallsSubscription()
                .subscribeOn(((HasVegaService)getActivity()).getVegaService().getSchedulerProvider().computation())
                .observeOn(((HasVegaService)getActivity()).getVegaService().getSchedulerProvider().ui())
                .subscribe(new Observer<CallHistoryEntry>() {

                    @Override
                    public void onError(Throwable e) {
                        Log.e("CallsHistoryFragment", e.getMessage(), e);
                    }

                    @Override
                    public void onNext(CallHistoryEntry changes) {
                        addWithNotify(changes);
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops live updates and detaches the service from the adapter so neither keeps working
        // after destruction.
        if (callsChangesSubscription != null && !callsChangesSubscription.isUnsubscribed()) {
            callsChangesSubscription.unsubscribe();
        }
        callsAdapter.setVegaService(null);
    }

    private Single<List<CallHistoryEntry>> loadCallsHistory(final CallsFilter filter, final Date nextPage){
        // Runs lazily on the subscribing thread. If there is no activity or no service, it returns
        // an empty list instead of failing.
        return Single.fromCallable(() -> {
            if (getActivity() == null) {
                return new ArrayList<>();
            }
            VegaService vegaService = ((HasVegaService)getActivity()).getVegaService();
            if (vegaService == null) {
                return new ArrayList<>();
            }
            final List<CallHistoryEntry> callHistoryEntries = vegaService.getMessengerService().loadCallsHistory(filter, nextPage);
            // Loads each entry's avatar into the cache here, off the UI thread, before the list
            // reaches the adapter.
            for (CallHistoryEntry callHistoryEntry : callHistoryEntries) {
                // performing synchronous load avatar request to the cache
                vegaService.getRosterRepository().getAvatarWithCache(callHistoryEntry.getJid());
            }
            // Sort calls by timestamp in descendant order
            Collections.sort(callHistoryEntries, (lhs, rhs) -> rhs.getTimestamp().compareTo(lhs.getTimestamp()));
            // The list comes back sorted newest first. For example, entries at 10:00 and 12:00
            // come out as 12:00 and then 10:00.
            return callHistoryEntries;

        });
    }

    private void addWithNotify(CallHistoryEntry callHistoryEntry) {
        // Uses the adapter's indexOf to tell a change to a shown entry from a new one. A match is
        // replaced in place; a new entry goes to position 0 at the top.
        final int callIndex = callsAdapter.indexOf(callHistoryEntry);
        if (callIndex >= 0) {
            callsAdapter.update(callIndex, callHistoryEntry);
            getActivity().runOnUiThread(() -> callsAdapter.notifyItemChanged(callIndex));
        } else {
            // The empty view is switched before the insert is announced, so the list is visible
            // when the row appears.
            callsAdapter.insert(callHistoryEntry, 0);
            getActivity().runOnUiThread(() -> {
                switchEmptyView();
                callsAdapter.notifyItemInserted(0);
            });
        }
    }

    /**
     * Id for context menu item
     */
    public static final int ITEM_INFO_ID = 70001;

    /**
     * Id for context menu item
     */
    public static final int DELETE_ITEM_ID = 70002;

    /**
     * Id for context menu item
     */
    public static final int CHAT_ITEM_ID = 70003;

    /**
     * Id for context menu item
     */
    public static final int AUDIO_CALL_ITEM_ID = 70004;

    /**
     * Id for context menu item
     */
    public static final int VIDEO_CALL_ITEM_ID = 70005;

}
