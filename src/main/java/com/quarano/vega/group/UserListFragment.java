/*
 * Contact picker used while creating a group: it shows the roster as a selectable list, with a
 * horizontal strip of chosen contacts, and reports the chosen JIDs through getParticipants. The
 * list adapter owns the selection. Clicks in the list toggle selection there, and onChattableClick
 * mirrors the result into the strip, while clicks in the strip unselect the contact in the list.
 * Once a VegaService is available, either at onStart or through bindVegaService after the view
 * exists, bootstrap loads phone-contact chattables and subscribes to presence and roster
 * add/update streams, and onStop unsubscribes from them. Search input is debounced by 400 ms
 * before the adapter is filtered.
 */
package com.quarano.vega.group;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarano.vega.HasVegaService;
import com.quarano.vega.R;
import com.quarano.vega.VegaActivity;
import com.quarano.vega.VegaService;
import com.quarano.vega.adapter.ContactsListAdapter;
import com.quarano.vega.adapter.ContactsSelectionListAdapter;
import com.quarano.vega.db.model.PersistedRosterEntry;
import com.quarano.vega.db.model.chat.Chattable;
import com.quarano.vega.db.model.chat.ChattableHeaderItem;
import com.quarano.vega.db.model.chat.OpenChatChattable;
import com.quarano.vega.db.model.chat.PhoneContactChattable;
import com.quarano.vega.fragment.CommonFragment;
import com.quarano.vega.utils.logging.Log;
import com.l4digital.fastscroll.FastScroller;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.Presence;

import rx.Observer;
import rx.Subscription;

public class UserListFragment extends CommonFragment implements View.OnClickListener, TextView.OnEditorActionListener,
		ContactsListAdapter.OnContactListClick {

	protected RecyclerView contactsList;
	protected RecyclerView mSelectionList;
	protected ContactsSelectionListAdapter mSelectionAdapter;

	private ContactsListAdapter adapter;
	private FastScroller scrollBar;

	private Subscription presenceSubscription;
	private Subscription entriesAddedSubscription;
	private Subscription entriesUpdatedSubscription;
	/**
	 * Latest search text. filterList reads it only when the delayed runnable fires, so only the
	 * last value typed within the delay is applied.
	 */
	private String globalQuery = "";
	private Handler updateHandler;
	private Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			filterList();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Debounce: each call cancels the pending filter and schedules a new one 400 ms later. For
	 * example, typing "ab" and then "abc" within 400 ms filters only once, for "abc". The Handler
	 * is created on the calling thread, which is the UI thread for the SearchView callbacks.
	 */
	private void updateFilterListTask() {
		if (updateHandler != null) {
			updateHandler.removeCallbacks(updateRunnable);
		}
		updateHandler = new Handler();
		updateHandler.postDelayed(updateRunnable, 400);
	}

	private void filterList() {
		// The adapter is null until onSetupView has run, so an early search does nothing.
		if (adapter != null) {
			adapter.filterListByKey(globalQuery);
		}
	}

	@Override
	protected void onSetupView(View layout, Bundle savedInstanceState, Bundle savedArguments) {
		contactsList = (RecyclerView) layout.findViewById(R.id.contacts_list);
		mSelectionList = (RecyclerView) layout.findViewById(R.id.selection_list);

		// Stays null when no participant list was saved, and is passed to the adapter as is.
		ArrayList<String> participants = null;
		if (savedInstanceState != null){
			if (savedInstanceState.containsKey(CreateMultiUserChatActivity.PARTICIPANTS_KEY)) {
				participants = savedInstanceState.getStringArrayList(CreateMultiUserChatActivity.PARTICIPANTS_KEY);
			}
		}
		adapter = new ContactsListAdapter(this, (VegaActivity) getActivity(), false, false, true, true, false, participants);
		contactsList.setLayoutManager(new LinearLayoutManager(getContext()));
		contactsList.setAdapter(adapter);

		// Tapping a roster or open-chat entry in the strip also clears its selection in the main
		// list; a phone-contact entry is only removed from the strip.
		mSelectionAdapter = new ContactsSelectionListAdapter(new ContactsSelectionListAdapter.OnContactListClick() {
			@Override
			public void onVegaContactClick(PhoneContactChattable chattable) {
				adapter.unselect(chattable, chattable.getPersistedRosterEntry().getJid());
				// removeItem returns the position it removed, which gives the strip an exact
				// removal notification.
				mSelectionAdapter.notifyItemRemoved(mSelectionAdapter.removeItem(chattable));
			}

			@Override
			public void onOpenChatClick(OpenChatChattable chattable) {
				adapter.unselect(chattable, chattable.getChatEntry().getJid());
				mSelectionAdapter.notifyItemRemoved(mSelectionAdapter.removeItem(chattable));
			}

			@Override
			public void onPhoneContactClick(PhoneContactChattable chattable) {
				mSelectionAdapter.notifyItemRemoved(mSelectionAdapter.removeItem(chattable));
			}
		}, (VegaActivity) getActivity());
		mSelectionList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
		mSelectionList.setAdapter(mSelectionAdapter);
		mSelectionList.setVisibility(View.VISIBLE);

		scrollBar = (FastScroller) layout.findViewById(R.id.fastscroller);
		// The adapter provides the section index that the fast scroller shows while dragging.
		scrollBar.setSectionIndexer(adapter);
		scrollBar.attachRecyclerView(contactsList);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		scrollBar.detachRecyclerView();
	}

	/**
	 * Chattables are read off the UI thread. Adding, sorting and notifyDataSetChanged are posted to
	 * the UI thread, where RecyclerView expects adapter changes and notifications.
	 */
	private void loadRoster() {

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// The roster is copied into a local list on the worker thread, and the posted
				// runnable adds every item, sorts once and refreshes the whole list.
				final ArrayList<PhoneContactChattable> chattables = new ArrayList<PhoneContactChattable>();
				for (PhoneContactChattable chattable : ((HasVegaService) getActivity()).getVegaService().
						getRosterRepository().getPhoneContactChattables()) {
					chattables.add(chattable);
				}
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						for (PhoneContactChattable chattable : chattables) {
							adapter.addItemToList(chattable);
						}
						adapter.sort();
						adapter.notifyDataSetChanged();
					}
				});

				return null;
			}
		}.execute();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Bootstraps only if the service is already bound; otherwise bindVegaService starts the
		// loading when the binding arrives.
		if (((HasVegaService) getActivity()).getVegaService() != null) {
			bootstrap(((HasVegaService) getActivity()).getVegaService());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancels any pending search filter, then releases each subscription and nulls it so that
		// the next bootstrap creates fresh ones.
		if (updateHandler != null) {
			updateHandler.removeCallbacks(updateRunnable);
		}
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
	}

	private void bootstrap(VegaService service) {
		loadRoster();

		// Presence work runs on the computation scheduler, and results are delivered on the UI
		// scheduler before the adapter is touched.
		presenceSubscription = service.getRosterRepository().presenceObservable()
				.subscribeOn(service.getSchedulerProvider().computation())
				.observeOn(service.getSchedulerProvider().ui())
				.subscribe(new Observer<Presence>() {
					@Override
					public void onCompleted() {

					}

					@Override
					public void onError(Throwable e) {
						Log.e("UserListFragment", e.getMessage(), e);
					}

					@Override
					public void onNext(Presence presence) {
						adapter.updatePresence(presence);

					}
				});

		// Added and updated roster entries are observed on the computation scheduler, so
		// updateRosterItem is called off the main thread.
		entriesAddedSubscription = service.getRosterRepository().entriesAddedSubscription()
				.observeOn(service.getSchedulerProvider().computation())
				.subscribe(new Observer<PersistedRosterEntry>() {
					@Override
					public void onCompleted() {

					}

					@Override
					public void onError(Throwable e) {
						Log.e("UserListFragment", e.getMessage(), e);
					}

					@Override
					public void onNext(PersistedRosterEntry persistedRosterEntry) {
						adapter.updateRosterItem(persistedRosterEntry);
					}
				});


		entriesUpdatedSubscription = service.getRosterRepository().entriesUpdatedSubscription()
				.observeOn(service.getSchedulerProvider().computation())
				.subscribe(new Observer<PersistedRosterEntry>() {
					@Override
					public void onCompleted() {

					}

					@Override
					public void onError(Throwable e) {
						Log.e("UserListFragment", e.getMessage(), e);
					}

					@Override
					public void onNext(PersistedRosterEntry persistedRosterEntry) {
						Log.i(UserListFragment.class.getSimpleName(), "Entry updated: " + persistedRosterEntry.toString());
						adapter.updateRosterItem(persistedRosterEntry);
					}
				});
	}

	public void bindVegaService(VegaService service) {
		// A null service, sent on unbind, is ignored here; subscriptions are torn down in onStop
		// instead.
		if (service == null) {
			return;
		}

		// contactsList and the adapter are created in onSetupView, so bootstrapping waits until
		// the view exists; if the service binds before that, onStart picks it up.
		if (contactsList != null) {
			bootstrap(service);
		}
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		return false;
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.fragment_contact_list;
	}

	@Override
	public void onVegaContactClick(PhoneContactChattable chattable) {
		onChattableClick(chattable, chattable.getPersistedRosterEntry().getJid());
	}

	@Override
	public void onOpenChatClick(OpenChatChattable chattable) {
		onChattableClick(chattable, chattable.getChatEntry().getJid());
	}

	/**
	 * Selection state lives in the adapter. If the JID is now among its participants, the
	 * chattable is added to the strip and the strip scrolls to its start; otherwise it is removed
	 * from the strip.
	 */
	private void onChattableClick(Chattable chattable, String jid) {
		if (adapter.getParticipants().contains(jid)) {
			mSelectionAdapter.notifyItemInserted(mSelectionAdapter.addItemToList(chattable));
			mSelectionList.scrollToPosition(0);
		} else {
			mSelectionAdapter.notifyItemRemoved(mSelectionAdapter.removeItem(chattable));
		}
	}

	@Override
	public void onPhoneContactClick(PhoneContactChattable chattable) {

	}

	@Override
	public void onHeaderClick(ChattableHeaderItem chattable) {

	}

	/**
	 * Returns the adapter's selected JID strings, or null before onSetupView has created the
	 * adapter.
	 */
	public ArrayList<String> getParticipants() {
		if (adapter != null) {
			return adapter.getParticipants();
		}

		return null;
	}

	public void setSearchView(SearchView searchView) {
		// Both a submit and every text change store the query and restart the debounce, so the
		// list is filtered as the user types, without needing a submit.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				globalQuery = query;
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
	}
}
