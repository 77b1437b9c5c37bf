/*
 * Builds the intents that start one-to-one calls, group calls, an echo test and the group-call
 * member picker. Each group-call feature checks BuildConfig.GROUP_CALLS_FACTORY first, and the
 * builders return null when the feature is off, so callers must check for null. For group chats,
 * startChatCall binds to VegaService to read the room's members, then starts the group-call
 * service with their JIDs and unbinds.
 */
package com.quarano.vega.calls;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.quarano.vega.BuildConfig;
import com.quarano.vega.VegaService;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.MUCOccupantEntry;
import com.quarano.vega.groupcalls.janus.EchoTestActivity;
import com.quarano.vega.groupcalls.janus.VideoRoomService;
import com.quarano.vega.groupcalls.p2p.P2PCallService;
import com.quarano.vega.roster.contacts.GroupCallMemberSelectorActivity;
import com.quarano.vega.utils.logging.Log;

import java.util.ArrayList;
import java.util.List;

public class CallActivityUtils {
    /**
     * Extra keys shared with the call screens and services that read these intents.
     */
    public static final String MUC_JID = "muc";
    public static final String VIDEO = "video";
    public static final String PARTICIPANTS = "participants";
    public static final String INITIATE_CALL_ACTION = "callAction";

    public static void startDirectCall(Context context, boolean video, String remoteJid) {
        context.startActivity(createStartCallIntent(context, video, remoteJid));
    }

    /**
     * A null chat is ignored. DIRECT chats open CallActivity straight away, while MUC chats go
     * through the service binding below.
     */
    public static void startChatCall(final Context context, final boolean video, final ChatEntry chatEntry) {
        if(chatEntry == null)
            return;

        if(chatEntry.getType() == ChatEntry.ChatTypeEnum.DIRECT){
            context.startActivity(createStartCallIntent(context, video, chatEntry.getJid()));
        } else if (chatEntry.getType() == ChatEntry.ChatTypeEnum.MUC) {
            // Binding is asynchronous, so the member list is only read once the connection
            // callback runs, and the binding is released right after the service start.
            context.bindService(new Intent(context, VegaService.class), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    List<MUCOccupantEntry> members =  ((VegaService.Binder)service).getService().getMessengerService().getMucMembers(chatEntry);
                    ArrayList<String> jids = new ArrayList<>();
                    for(MUCOccupantEntry occupantEntry : members){
                        jids.add(occupantEntry.getJid());
                    }

                    // Every member's JID goes to the call service as the participant list, with no
                    // filtering.
                    context.startService(createGroupCallService(context, jids, video));
                    context.unbindService(this);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {

                }
            }, Context.BIND_AUTO_CREATE);
        } else {
            // A new exception is passed only so the log carries a stack trace; nothing is thrown.
            Log.e("CallActivityUtils", "Unknown chat type: "+ chatEntry, new IllegalArgumentException());
        }
    }

    public static Intent createStartCallIntent(Context context, boolean video, String remoteJid) {
        Intent i = new Intent(context,  CallActivity.class);
        // NEW_TASK lets any Context, such as a service, start the activity.
        i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        i.putExtra("isVideo", video);
        // INITIATE_CALL_ACTION set to true marks the call as outgoing, with the peer under
        // "chatJid".
        i.putExtra(INITIATE_CALL_ACTION, true);
        i.putExtra("chatJid", remoteJid);
        return i;
    }

    public static Intent createStartEchoTest(Context context) {
        if(BuildConfig.GROUP_CALLS_FACTORY.hasEchoTest()) {
            Intent i = new Intent(context, EchoTestActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            return i;
        }

        return null;
    }


    /**
     * VideoRoomService with type "startCallType" is the default. When the factory reports
     * P2P_GROUP, both change, for example to P2PCallService with type "startCall".
     */
    public static Intent createGroupCallService(Context context, ArrayList<String> participants, boolean video) {
        if(!BuildConfig.GROUP_CALLS_FACTORY.hasGroupCalls())
            return null;

        Class serviceClass = VideoRoomService.class;
        String actionTypeKey = "startCallType";
        if(CallTypeEnum.P2P_GROUP.equals(BuildConfig.GROUP_CALLS_FACTORY.getGroupCallType())){
            serviceClass = P2PCallService.class;
            actionTypeKey = "startCall";
        }

        Intent intent = new Intent(context, serviceClass);
        intent.putStringArrayListExtra(PARTICIPANTS, participants);
        intent.putExtra(VIDEO, video);
        intent.putExtra("type", actionTypeKey);

        return intent;
    }

    public static Intent createGroupCallStartSelectorActivity(Context context){
        // Passing null participants leaves the PARTICIPANTS extra off the intent.
        return createGroupCallStartSelectorActivity(context, null);
    }

    public static Intent createGroupCallStartSelectorActivity(Context context, ArrayList<String> participants){
        if(!BuildConfig.GROUP_CALLS_FACTORY.hasGroupCalls())
            return null;

        Intent intent =  new Intent(context, GroupCallMemberSelectorActivity.class);
        intent.putExtra("mode", "modeStart");
        if(participants!=null)
            intent.putStringArrayListExtra(PARTICIPANTS, participants);

        return intent;
    }

    public static Intent createGroupCallAddSelectorActivity(Context context, ArrayList<String> exclude){
        if(!BuildConfig.GROUP_CALLS_FACTORY.hasGroupCalls())
            return null;

        Intent intent =  new Intent(context, GroupCallMemberSelectorActivity.class);
        // The "modeAdd" picker gets the JIDs in exclude, while "modeStart" gets optional
        // preselected participants.
        intent.putExtra("mode", "modeAdd");
        intent.putStringArrayListExtra("exclude", exclude);
        return intent;
    }

    /**
     * Direct chats can always be called, and group chats only when group calls are enabled; any
     * other type gives false. chatEntry must be non-null.
     */
    public static boolean canCallChat(ChatEntry chatEntry) {
        return chatEntry.getType() == ChatEntry.ChatTypeEnum.DIRECT ||
                (chatEntry.getType() == ChatEntry.ChatTypeEnum.MUC && BuildConfig.GROUP_CALLS_FACTORY.hasGroupCalls());
    }

}
