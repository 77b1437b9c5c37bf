/*
 * Lets the user pick several direct-chat contacts and then either starts a new group audio or
 * video call with them or adds them to a running group call, depending on the mode extra. onCreate
 * reads the mode and the JIDs to exclude, and loadChats lists direct chats minus those exclusions.
 * Each menu click first snapshots the selected participants into items, which the call-start
 * methods and service connections read later, including after a permission round trip. Which
 * group-call service receives added participants is decided by the build's configured group call
 * type, through a short-lived service binding.
 */
package com.quarano.vega.roster.contacts;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.widget.Toast;

import com.quarano.vega.BuildConfig;
import com.quarano.vega.R;
import com.quarano.vega.calls.CallActivityUtils;
import com.quarano.vega.calls.CallTypeEnum;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.chat.OpenChatChattable;
import com.quarano.vega.groupcalls.janus.VideoRoomActivity;
import com.quarano.vega.groupcalls.janus.VideoRoomService;
import com.quarano.vega.groupcalls.p2p.P2PCallService;

import java.util.ArrayList;
import java.util.List;

public class GroupCallMemberSelectorActivity extends ContactsSelectionActivity {

    /**
     * Intent extras read in onCreate: PARAM_MODE carries PARAM_MODE_ADD or PARAM_MODE_START, and
     * PARAM_EXCLUDE carries a list of JIDs that must not be offered.
     */
    public static final String PARAM_MODE = "mode";
    public static final String PARAM_MODE_ADD = "modeAdd";
    public static final String PARAM_MODE_START = "modeStart";
    public static final String PARAM_EXCLUDE = "exclude";

    /**
     * Participant snapshot that is replaced on every menu click; startAudioCall, startVideoCall
     * and the service connections all read it, so it must be set before any of them runs.
     */
    private ArrayList<String> items;
    /**
     * Null when the extra is absent; any value other than PARAM_MODE_ADD gets the group-call menu.
     */
    private String mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mode = intent.getStringExtra(PARAM_MODE);
        ArrayList<String> exclude = intent.getStringArrayListExtra(PARAM_EXCLUDE);
        // A missing extra leaves excludeList as it was; the entries are matched against chat JIDs
        // in loadChats.
        if (exclude != null) {
            excludeList.addAll(exclude);
        }
    }

    @Override
    protected int getMenuResourceId() {
        // Calling equals on the constant keeps a null mode from throwing, so it falls through to
        // the group-call menu.
        if (PARAM_MODE_ADD.equals(mode)) {
            return R.menu.menu_create_muc_activity;
        } else {
            return R.menu.menu_create_group_call_activity;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Taken before the switch so every branch sees the current selection, including branches
        // that only request permissions and start the call later from onRequestPermissionsResult.
        items = new ArrayList<>(adapter.getParticipants());
        List<String> perms = new ArrayList<>();
        switch(item.getItemId()) {
            // An audio call needs only the microphone; request code 9000 routes the permission
            // result back to the audio path.
            case R.id.call:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    perms.add(Manifest.permission.RECORD_AUDIO);
                }
                if (!perms.isEmpty()) {
                    // The call is not started here; onRequestPermissionsResult starts it once the
                    // permission is granted.
                    ActivityCompat.requestPermissions(this, perms.toArray(new String[perms.size()]), 9000);
                } else {
                    startAudioCall();
                }
                return true;
            // A video call needs both camera and microphone, for example perms becomes [CAMERA]
            // when only the camera is missing; request code 9001 marks the video path.
            case R.id.video_call:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    perms.add(Manifest.permission.CAMERA);
                }
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    perms.add(Manifest.permission.RECORD_AUDIO);
                }
                if (!perms.isEmpty()) {
                    ActivityCompat.requestPermissions(this, perms.toArray(new String[perms.size()]), 9001);
                } else {
                    startVideoCall();
                }
                return true;
            case R.id.app_bar_save:
                // With nothing selected the screen just closes and no service is touched.
                if (items.isEmpty()) {
                    finish();
                }
                else {
                    // If the configured type is neither P2P_GROUP nor JANUS_GROUP, no binding is
                    // made, but VideoRoomActivity is still opened below.
                    if (CallTypeEnum.P2P_GROUP == BuildConfig.GROUP_CALLS_FACTORY.getGroupCallType()) {
                        // One-shot connection: it hands items to the service, closes this screen
                        // and unbinds itself, so the binding does not outlive the hand-over;
                        // BIND_AUTO_CREATE creates the service if it is not running.
                        ServiceConnection mConnection = new ServiceConnection() {
                            @Override
                            public void onServiceConnected(ComponentName name, IBinder service) {
                                P2PCallService.Binder binder = (P2PCallService.Binder) service;
                                P2PCallService mService = binder.getService();
                                mService.addParticipants(items);
                                finish();
                                unbindService(this);
                            }
                            @Override
                            public void onServiceDisconnected(ComponentName name) {
                            }
                        };
                        bindService(new Intent(getApplicationContext(), P2PCallService.class), mConnection, Context.BIND_AUTO_CREATE);
                    } else if (CallTypeEnum.JANUS_GROUP == BuildConfig.GROUP_CALLS_FACTORY.getGroupCallType()) {
                        ServiceConnection mConnection = new ServiceConnection() {
                            @Override
                            public void onServiceConnected(ComponentName name, IBinder service) {
                                VideoRoomService.Binder binder = (VideoRoomService.Binder) service;
                                VideoRoomService mService = binder.getService();
                                mService.addParticipants(items);
                                finish();
                                unbindService(this);
                            }
                            @Override
                            public void onServiceDisconnected(ComponentName name) {
                            }
                        };
                        bindService(new Intent(getApplicationContext(), VideoRoomService.class), mConnection, Context.BIND_AUTO_CREATE);
                    }
                    // Started right after bindService returns, without waiting for
                    // onServiceConnected, so addParticipants runs asynchronously after the video
                    // room screen is already showing.
                    Intent intent = new Intent(getApplicationContext(), VideoRoomActivity.class);
                    startActivity(intent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Re-checks the real permission state instead of reading grantResults; on denial a toast
        // is shown and no call starts.
        if(requestCode==9000) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(), R.string.record_audio_err, Toast.LENGTH_LONG).show();
                return;
            }
            startAudioCall();
        }
        if(requestCode==9001) {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(), R.string.record_audio_err, Toast.LENGTH_LONG).show();
                return;
            }
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(), R.string.record_audio_err, Toast.LENGTH_LONG).show();
                return;
            }
            startVideoCall();
        }
    }


    private void startVideoCall() {
        // Without an authenticated connection a snackbar is shown and the screen stays open, so
        // the user can retry with the same selection.
        if (vegaService.getConnectionFactory().isAuthenticatedConnectionOpen()) {
            // The boolean passed here marks the call as video (true) or audio-only (false, in
            // startAudioCall); the call itself is run by the started service, and this screen then
            // closes.
            Intent intent = CallActivityUtils.createGroupCallService(getApplicationContext(), items, true);
            startService(intent);
            finish();
        } else {
            showNoInternetWarning();
        }
    }

    private void showNoInternetWarning() {
        // Anchored to the contacts list view.
        Snackbar.make(contactsList, R.string.check_internet_warning, Snackbar.LENGTH_LONG).show();
    }

    private void startAudioCall() {
        if (vegaService.getConnectionFactory().isAuthenticatedConnectionOpen()) {
            Intent intent = CallActivityUtils.createGroupCallService(getApplicationContext(), items, false);
            startService(intent);
            finish();
        } else {
            showNoInternetWarning();
        }
    }

    @Override
    protected void loadChats() {
        // Only direct chats are listed, so group chats are never offered; each item is added
        // individually, then the list is sorted and refreshed once.
        for (ChatEntry chatEntry : getVegaService().getMessengerService().getChatsByType(ChatEntry.ChatTypeEnum.DIRECT)) {
            if (!excludeList.contains(chatEntry.getJid())) {
                OpenChatChattable chattableToDisplay = new OpenChatChattable(chatEntry);
                adapter.addItemToList(chattableToDisplay);
            }
        }
        adapter.sort();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_add_members;
    }

    @Override
    public boolean isMultiSelect() {
        // Multi-select lets several participants be chosen before a single menu action.
        return true;
    }

}
