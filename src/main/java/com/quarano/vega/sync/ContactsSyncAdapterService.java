/*
 * Exposes a sync adapter that mirrors roster members into the contacts provider as raw contacts
 * under the sync account. Each sync binds VegaService and polls until the connection callback sets
 * the volatile reference. It then deletes this account's raw contacts whose SYNC1 jid has no
 * persisted roster entry. Next it walks every phone row on the device and turns each number into a
 * jid. For each roster member it updates the matching raw contact, or inserts one holding a name
 * row, a message row and a call row. The adapter sits in a static field that onDestroy clears.
 */
package com.quarano.vega.sync;

import android.Manifest;
import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.content.ContextCompat;

import com.quarano.vega.R;
import com.quarano.vega.VegaService;
import com.quarano.vega.roster.RosterRepositoryImpl;
import com.quarano.vega.utils.PhoneUtils;
import com.quarano.vega.utils.logging.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Service whose binder, handed out in onBind, is the sync adapter's binder rather than a local
 * binder.
 */
public class ContactsSyncAdapterService extends Service {
    /**
     * These two MIME strings are written by addRawContact and matched again by updateRawContact
     * and removeRawContact. Changing either leaves data rows already stored under the old string
     * unmatched, so later syncs neither update nor delete them.
     */
    public static final String CONTACT_MESSAGE_MIME_TYPE = "vnd.android.cursor.item/vnd.com.quarano.vega.message";
    public static final String CONTACT_CALL_MIME_TYPE = "vnd.android.cursor.item/vnd.com.quarano.vega.call";
    /**
     * Created lazily by getSyncAdapter on the first bind and set back to null in onDestroy.
     */
    private static SyncAdapterImpl sSyncAdapter = null;

    /**
     * Written by the connection callback on the main thread and read by the sync thread's polling
     * loop, so volatile is needed for the sync thread to see the change.
     */
    private volatile VegaService vegaService;

    private ServiceConnection mConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Because we have bound to an explicit
            // service that is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            if(service instanceof VegaService.Binder) {
                // Only a VegaService.Binder sets the reference. For any other binder it stays
                // null, so the sync polls for about 5 s and then aborts.
                VegaService.Binder binder = (VegaService.Binder) service;
                vegaService = binder.getService();
                Log.e("ContactsSyncAdapter", "VegaService was bound");
            } else {
                Log.e("ContactsSyncAdapter", "Unknown service type bound: " + service);
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes the polling loop and the null check after it treat the
            // service as absent.
            vegaService = null;
        }
    };

    /**
     * An inner, non-static class, so onPerformSync can call bindService, unbindService and the
     * raw-contact helpers of the enclosing Service.
     */
    private class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
        public SyncAdapterImpl(Context context) {
            // The second argument is autoInitialize, so the framework handles the adapter's
            // initialization request itself instead of calling onPerformSync for it.
            super(context, true);
        }
        @Override
        public void onPerformSync(Account account, Bundle extras,
                                  String authority, ContentProviderClient provider, SyncResult syncResult) {

            // Both permissions are required. If either is missing, or the account is null, the
            // method returns before binding, and nothing is recorded in syncResult.
            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            if (account == null) {
                return;
            }

            try {
                Intent in = new Intent(getApplicationContext(), VegaService.class);
                // Binding is asynchronous, and onServiceConnected runs later on the main thread.
                // That is why the loop below polls vegaService instead of reading it right away.
                bindService(in, mConnection, Context.BIND_AUTO_CREATE);

                Log.d("ContactsSyncAdapter", "Starting contacts synchronization");

                // Wait up to 5 seconds for the service connection
                int numAttepmts = 100;
                // 100 attempts x 50 ms gives at most about 5000 ms. An interrupt restores the
                // thread's interrupt flag and ends the sync.
                while (vegaService == null && numAttepmts > 0) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        Log.e("ContactsSyncAdapter", e.getMessage(), e);
                        Thread.currentThread().interrupt();
                        return;
                    }
                    numAttepmts--;
                }
                if (vegaService == null) {
                    Log.e("ContactsSyncAdapter", "VegaService is not bound, aborting");
                    return;
                }

                // The account name is used as the user's own jid. It gives the country code for
                // normalizing numbers, and it is compared against each number's jid so the user is
                // never added as a contact.
                String accountJid = account.name;
                String countryIso = PhoneUtils.parseCountryISOCodeFromPrefix(accountJid, getContext());

                // The account name and type query parameters limit the query to raw contacts that
                // belong to this sync account.
                Uri rawContactUri = RawContacts.CONTENT_URI.buildUpon()
                        .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                        .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
                        .build();

                ContentResolver contentResolver = getContext().getContentResolver();

                // existingContacts maps a SYNC1 jid to its raw contact id for the update branch.
                // addedContacts records jids inserted during this pass, so duplicates are not
                // inserted twice.
                Map<String, Long> existingContacts = new HashMap<>();
                Set<String> addedContacts = new HashSet<>();
                // First pass: index this account's raw contacts by SYNC1, and remove those whose
                // jid is no longer a persisted roster entry.
                Cursor c1 = contentResolver.query(rawContactUri,
                        new String[] {
                                RawContacts._ID,
                                RawContacts.SYNC1
                        },
                        null,
                        null,
                        null
                );
                try {
                    while (c1.moveToNext()) {
                        String accountName = c1.getString(c1.getColumnIndex(RawContacts.SYNC1));
                        Long id = c1.getLong(c1.getColumnIndex(RawContacts._ID));
                        // The entry goes into the map before the roster check below, so it is
                        // present whether or not that raw contact is removed.
                        existingContacts.put(accountName, id);
                        if (vegaService.getRosterRepository().getPersistedEntryByJid(accountName) == null) {
                            removeRawContact(id, contentResolver);
                        }
                    }
                } finally {
                    c1.close();
                }


                // Second pass, over phone data rows from all accounts. Data rows written by this
                // class use the custom MIME types, not the phone type, so they do not appear here.
                Cursor c = contentResolver.query(CommonDataKinds.Phone.CONTENT_URI, new String[] {
                        Phone.CONTACT_ID,
                        Phone.DISPLAY_NAME,
                        Phone.NUMBER,
                        Phone._ID,
                        RawContacts.VERSION,
                        }, null, null, null);
                try {
                    while (c.moveToNext()) {
                        // This is the aggregate contact id. addRawContact stores it as the new raw
                        // contact's CONTACT_ID.
                        long id = c.getLong(c.getColumnIndex(Phone.CONTACT_ID));
                        String name = c.getString(c
                                .getColumnIndex(Phone.DISPLAY_NAME));
                        // Despite its name, this variable holds the phone number from the NUMBER
                        // column. Rows with no number are skipped before conversion.
                        String rawContactId = c.getString(c
                                .getColumnIndex(Phone.NUMBER));
                        if(rawContactId == null) {
                            continue;
                        }
                        String accountName = PhoneUtils.jidFromPhoneNumber(rawContactId, countryIso);
                        if (accountName.equals(accountJid)) {
                            continue;
                        }
                        // Only numbers whose jid has a persisted roster entry get a raw contact.
                        // Other numbers are ignored.
                        if (vegaService.getRosterRepository().getPersistedEntryByJid(accountName) != null) {
                            if (existingContacts.containsKey(accountName)) {
                                //The contact already exists, we have to update it
                                Long existingId = existingContacts.get(accountName);
                                // If a jid comes from several phone rows, the update runs once per
                                // row. The display name of the last row the cursor visits is the
                                // one that stays.
                                updateRawContact(getContext(), getContext().getContentResolver(), existingId, name, accountName);
                            } else if (addedContacts.add(accountName)) {
                                //The contact is new, we have to create it
                                addRawContact(getContext(), getContext().getContentResolver(), account, name, accountName, id);
                            }
                        }
                    }
                } finally {
                    c.close();
                }
            } catch (Exception ex) {
                // Any failure ends the whole sync after being logged. The finally block below
                // still runs.
                Log.e("ContactsSyncAdapter", ex.getMessage(), ex);
            } finally {
                // Release the service.
                vegaService = null;
                try {
                    // unbindService throws if the connection is not registered, for example when
                    // binding failed. Here that is only logged as a warning.
                    unbindService(mConnection);
                } catch (Exception ex) {
                    Log.w("ContactsSyncAdapter", ex.getMessage(), ex);
                }
            }

        }
    }

    /**
     * Builds one batch with four inserts: the raw contact, then a name row, a message row and a
     * call row. Each data row takes its RAW_CONTACT_ID from result 0 by back reference. The phone
     * parameter receives the jid from onPerformSync.
     */
    private void addRawContact(Context context, ContentResolver contentResolver, Account account,
                               String name, String phone, long id) {
        //Create our RawContact

        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
        // CALLER_IS_SYNCADAPTER tells the contacts provider that the write comes from the
        // account's sync adapter, so the row is not flagged as dirty for re-sync.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                RawContacts.CONTENT_URI.buildUpon()
                        .appendQueryParameter(android.provider.ContactsContract.CALLER_IS_SYNCADAPTER,"true")
                        .build()
        );
        builder.withValue(RawContacts.ACCOUNT_NAME, account.name);
        builder.withValue(RawContacts.ACCOUNT_TYPE, account.type);
        // SYNC1 holds the jid. The first pass of onPerformSync reads this column to find existing
        // raw contacts and to detect stale ones.
        builder.withValue(RawContacts.SYNC1, phone);
        builder.withValue(RawContacts.CONTACT_ID, id);
        operationList.add(builder.build());

        //Create a Data record of common type 'StructuredName' for our RawContact
        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        // Back reference 0 is the first operation in this batch, the raw contact insert, so its
        // new row id becomes this row's raw contact id.
        builder.withValueBackReference(CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0);
        builder.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        builder.withValue(CommonDataKinds.StructuredName.DISPLAY_NAME, name);
        operationList.add(builder.build());

        //Data record for send message
        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0);
        builder.withValue(ContactsContract.Data.MIMETYPE, CONTACT_MESSAGE_MIME_TYPE);
        // For the custom MIME rows, NUMBER, TYPE and LABEL are simply named columns of the data
        // row. Both rows store the jid, and updateRawContact rewrites the same three columns.
        builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
        builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phone);
        builder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, context.getResources().getString(R.string.send_vega_message));
        operationList.add(builder.build());

        //Data record for call
        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0);
        builder.withValue(ContactsContract.Data.MIMETYPE, CONTACT_CALL_MIME_TYPE);
        builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
        builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phone);
        builder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, context.getResources().getString(R.string.make_vega_call));
        operationList.add(builder.build());

        try {
            // A failed batch is only logged. The caller goes on to the next phone row, and that
            // jid can be tried again on the next sync.
            ContentProviderResult[] results = contentResolver.applyBatch(ContactsContract.AUTHORITY, operationList);
            for(ContentProviderResult result : results) {
                Log.d("ContactsSyncAdapter", result.uri + " " + result.count);
            }
        }catch(Exception e){
            Log.e(RosterRepositoryImpl.class.getSimpleName(), "Something went wrong during creation! " + e.getMessage(), e);
        }
    }

    /**
     * Reads the raw contact's entity rows and adds one update per data row whose MIME type is the
     * name, message or call type. It then applies them all in one batch. Rows of any other type
     * are left unchanged.
     */
    private void updateRawContact(Context context, ContentResolver contentResolver, long id,
                               String name, String phone) {
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();


        Uri uri = ContentUris.withAppendedId(RawContacts.CONTENT_URI.buildUpon().
                appendQueryParameter(android.provider.ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(), id);
        // The entity directory returns one row per data row of the raw contact. A raw contact with
        // no data rows yields a single row whose DATA_ID is null.
        Cursor c1 = contentResolver.query(Uri.withAppendedPath(uri, RawContacts.Entity.CONTENT_DIRECTORY), new String[] {
                RawContacts.SOURCE_ID,
                RawContacts.Entity.DATA_ID,
                RawContacts.Entity.MIMETYPE,
                RawContacts.Entity.DATA1,
        }, null, null, null);
        try {
            while(c1.moveToNext()) {


                // Column 1 of the projection is DATA_ID. A null there means the row is the raw
                // contact alone, with nothing to update.
                if(c1.isNull(1)) {
                    continue;
                } else {
                    String type = c1.getString(c1.getColumnIndex(ContactsContract.Data.MIMETYPE));

                    if(type.equals(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
                        // Each update targets exactly one data row, selected by the DATA_ID from
                        // the entity cursor.
                        builder.withSelection(ContactsContract.Data._ID + " =? ",
                                new String[] {String.valueOf(c1.getLong(c1.getColumnIndex(RawContacts.Entity.DATA_ID)))});
                        builder.withValue(CommonDataKinds.StructuredName.DISPLAY_NAME, name);
                        operationList.add(builder.build());
                    } else if(type.equals(CONTACT_MESSAGE_MIME_TYPE)) {
                        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
                        builder.withSelection(ContactsContract.Data._ID + " =? ",
                                new String[] {String.valueOf(c1.getLong(c1.getColumnIndex(RawContacts.Entity.DATA_ID)))});
                        builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
                        builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phone);
                        builder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, context.getResources().getString(R.string.send_vega_message));
                        operationList.add(builder.build());
                    } else if(type.equals(CONTACT_CALL_MIME_TYPE)) {
                        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
                        builder.withSelection(ContactsContract.Data._ID + " =? ",
                                new String[] {String.valueOf(c1.getLong(c1.getColumnIndex(RawContacts.Entity.DATA_ID)))});
                        builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
                        builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phone);
                        builder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, context.getResources().getString(R.string.make_vega_call));
                        operationList.add(builder.build());
                    }
                }
            }
        } finally {
            c1.close();
        }


        try {
            // If no matching data rows were found, the list is empty and the batch changes
            // nothing.
            contentResolver.applyBatch(ContactsContract.AUTHORITY, operationList);
        }catch(Exception e){
            Log.e(RosterRepositoryImpl.class.getSimpleName(), "Something went wrong during creation! " + e.getMessage(), e);
        }
    }

    /**
     * Deletes the raw contact's name, message and call data rows, then the raw contact itself, all
     * in one batch. The final delete is queued after the data-row deletes.
     */
    private void removeRawContact(long rowContactId, ContentResolver contentResolverTemp) {

        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();

        // This URI has no sync-adapter parameter. It is only used to read the entity rows below.
        Uri selectedRawContactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rowContactId);
        Cursor c1 = contentResolverTemp.query(Uri.withAppendedPath(selectedRawContactUri, RawContacts.Entity.CONTENT_DIRECTORY), new String[] {
                RawContacts.SOURCE_ID,
                RawContacts.Entity.DATA_ID,
                RawContacts.Entity.MIMETYPE,
                RawContacts.Entity._ID,
        }, null, null, null);
        try {
            while(c1.moveToNext()) {

                // Unlike updateRawContact, this looks up the DATA_ID column by name instead of by
                // index. Rows with a null DATA_ID are skipped in the same way.
                if (c1.isNull(c1.getColumnIndex(RawContacts.Entity.DATA_ID))) {
                    continue;
                } else {
                    String type = c1.getString(c1.getColumnIndex(ContactsContract.Data.MIMETYPE));

                    if (type.equals(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI);
                        builder.withSelection(ContactsContract.Data._ID + " =?",
                                new String[]{String.valueOf(c1.getLong(c1.getColumnIndex(RawContacts.Entity.DATA_ID)))});
                        operationList.add(builder.build());
                    } else if (type.equals(CONTACT_MESSAGE_MIME_TYPE)) {
                        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI);
                        builder.withSelection(ContactsContract.Data._ID + " =? ",
                                new String[]{String.valueOf(c1.getLong(c1.getColumnIndex(RawContacts.Entity.DATA_ID)))});
                        operationList.add(builder.build());
                    } else if (type.equals(CONTACT_CALL_MIME_TYPE)) {
                        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI);
                        builder.withSelection(ContactsContract.Data._ID + " =? ",
                                new String[]{String.valueOf(c1.getLong(c1.getColumnIndex(RawContacts.Entity.DATA_ID)))});
                        operationList.add(builder.build());
                    }
                }
            }
        } finally {
            c1.close();
        }

        // The raw contact delete carries CALLER_IS_SYNCADAPTER. The contacts provider then removes
        // the row outright, instead of only marking it deleted for the sync adapter to confirm
        // later.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(RawContacts.CONTENT_URI.buildUpon().
                appendQueryParameter(android.provider.ContactsContract.CALLER_IS_SYNCADAPTER, "true").build());
        builder.withSelection(BaseColumns._ID + " =? ", new String[] {String.valueOf(rowContactId)});
        operationList.add(builder.build());

        try {
            // Each result's count is the number of rows that operation deleted, so a 0 shows a
            // data row or raw contact that was already gone.
            ContentProviderResult[] results = contentResolverTemp.applyBatch(ContactsContract.AUTHORITY, operationList);
            for(ContentProviderResult result : results) {
               Log.d("ContactsSyncAdapter", "Query result: " + result.count);
            }
        }catch(Exception e){
            Log.e(RosterRepositoryImpl.class.getSimpleName(), "Something went wrong during creation! " + e.getMessage(), e);
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // The sync framework binds here to get the adapter's binder. The first bind creates the
        // shared adapter.
        IBinder ret = getSyncAdapter().getSyncAdapterBinder();
        return ret;
    }
    private SyncAdapterImpl getSyncAdapter() {
        // The adapter holds this Service instance; onDestroy clears it so a later instance
        // builds its own.
        if (sSyncAdapter == null)
            sSyncAdapter = new SyncAdapterImpl(getApplicationContext());

        return sSyncAdapter;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Clearing the static field lets the next instance of this service build an adapter around
        // itself, instead of reusing one tied to a destroyed service.
        sSyncAdapter = null;
        super.onDestroy();
    }
}
