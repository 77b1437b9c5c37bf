/*
 * Screen for creating a group chat: the user types a group name, picks participants in an embedded
 * UserListFragment, and taps the save menu action, which validates the input and then creates the
 * group on a background task through the messenger service before opening the new chat. The
 * selected participant JIDs are written to the instance state and handed to a freshly created
 * fragment as arguments when the activity is recreated. Service bind and unbind events are
 * forwarded to the fragment so it can start loading contacts once the service exists.
 */
package com.quarano.vega.group;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.quarano.vega.R;
import com.quarano.vega.VegaActivity;
import com.quarano.vega.VegaService;
import com.quarano.vega.chat.ChatActivityUtils;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.utils.logging.Log;

import java.util.ArrayList;

import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;

public class CreateMultiUserChatActivity extends VegaActivity {

	/**
	 * Bundle key used both for the activity's saved state and for the fragment's arguments; the
	 * value is an ArrayList of JID strings.
	 */
	public static final String PARTICIPANTS_KEY = "participants";

	private EditText mGroupName;
	/**
	 * Non-null while a save is in progress, so repeated taps on save return early instead of
	 * starting a second group creation.
	 */
	private AsyncTask<Void, Void, Void> saveGroupTask;
	private UserListFragment userListFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_multi_user_chat);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		mGroupName = (EditText) findViewById(R.id.group_name);

		// A new fragment is built on every onCreate, including after recreation, and the replace
		// below puts it in the container in place of any fragment already there.
		userListFragment = new UserListFragment();

		// On recreation the participant list stored by onSaveInstanceState is passed on to the new
		// fragment as its arguments.
		if (savedInstanceState != null){
			if (savedInstanceState.containsKey(PARTICIPANTS_KEY)) {
				Bundle bundle = new Bundle();
				bundle.putStringArrayList(PARTICIPANTS_KEY, savedInstanceState.getStringArrayList(PARTICIPANTS_KEY));
				userListFragment.setArguments(bundle);
			}
		}
		getSupportFragmentManager().beginTransaction().replace(R.id.participants_list_container, userListFragment).commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_create_muc_activity, menu);

		MenuItem searchItem = menu.findItem(R.id.app_bar_search);
		SearchView searchView = (SearchView) searchItem.getActionView();
		// The fragment installs its own query listener on this view, so typing in the search field
		// filters the contact list.
		userListFragment.setSearchView(searchView);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.app_bar_save:

				saveGroup();

				return true;

			default:
				// If we got here, the user's action was not recognized.
				// Invoke the superclass to handle it.
				return super.onOptionsItemSelected(item);
		}
	}

	private void saveGroup() {
		if (saveGroupTask != null) {
			return;
		}
		final String groupName;

		// When validation fails nothing is started; validate has already shown the reason as a
		// toast.
		if (validate()) {
			// The name is read on the UI thread before the task starts, because Android views must
			// only be touched from the main thread.
			groupName = mGroupName.getText().toString();
			saveGroupTask = new AsyncTask<Void, Void, Void>() {
				// Holds any failure from doInBackground so that onPostExecute, which runs on the
				// UI thread, can show the connection error toast.
				Exception ex;
				@Override
				protected Void doInBackground(Void... params) {
					try {
						ArrayList<Jid> participants = new ArrayList<>();
						// Each selected JID string is parsed as an entity bare JID; a malformed
						// string throws and is handled by the catch below.
						for (String jid : userListFragment.getParticipants()) {
							participants.add(JidCreate.entityBareFrom(jid));
						}
						ChatEntry entry = vegaService.getMessengerService().createGroup(groupName, "", participants);
						// On success, opens the chat for the new group's JID and closes this
						// screen.
						startActivity(ChatActivityUtils.createChatIntent(getApplicationContext(), entry.getJid()));
						finish();
					} catch (Exception e) {
						Log.e("CreateMUCActivity", e.getMessage(), e);
						ex = e;
					} finally {
						// Clearing the guard in finally lets the user tap save again after a
						// failure.
						saveGroupTask = null;
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void aVoid) {
					super.onPostExecute(aVoid);
					if (ex != null) {
						Toast.makeText(CreateMultiUserChatActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
					}
				}
			};
			saveGroupTask.execute();
		}
	}

	private boolean validate() {
		// A group needs a non-empty name and at least one selected participant.
		if (mGroupName.getText().length() == 0) {
			Toast.makeText(getApplicationContext(), "Group name should not be empty", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (userListFragment == null || userListFragment.getParticipants().size() <= 0) {
			Toast.makeText(getApplicationContext(), "No participants selected", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	@Override
	protected void onVegaServiceBound(VegaService vegaService) {
		super.onVegaServiceBound(vegaService);
		// Lets the fragment load the roster and subscribe to its updates now that the service is
		// available.
		userListFragment.bindVegaService(vegaService);
	}

	@Override
	protected void onVegaServiceUnbound() {
		super.onVegaServiceUnbound();
		// bindVegaService ignores null, so unbinding does not stop the fragment's subscriptions;
		// the fragment releases those in its onStop.
		userListFragment.bindVegaService(null);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (userListFragment != null) {
			outState.putStringArrayList(PARTICIPANTS_KEY, userListFragment.getParticipants());
		}
	}

}
