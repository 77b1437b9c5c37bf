/*
 * Shows a call event in the chat history as one line of text with an icon, aligned to the side of
 * the message's sender.
 */
package com.quarano.vega.chat.history;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarano.vega.R;
import com.quarano.vega.db.model.MessageEntry;
import com.quarano.vega.messenger.payloads.CallPayload;
import com.quarano.vega.messenger.payloads.MessagePayload;
import com.quarano.vega.messenger.payloads.MissedCallPayload;
import com.quarano.vega.utils.DateUtils;

public class CallHistoryViewHolder extends RecyclerView.ViewHolder{

    private TextView mCallInfo;
    private LinearLayout mParentLayout;
    private String currentUserJid;

    public CallHistoryViewHolder(View view, String currentUserJid) {
        super(view);
        mCallInfo = view.findViewById(R.id.callInfo);
        mParentLayout = view.findViewById(R.id.message_parent);

        this.currentUserJid = currentUserJid;
    }

    /**
     * Missed calls show the time of the call, with a video or voice variant of the text and icon.
     * Other call payloads show a fixed call-ended text with an incoming or outgoing icon. Any
     * other payload leaves the text and icon from the previous binding of this reused view.
     */
    public void bind(Context context, MessageEntry messageEntry) {
        MessagePayload payload = messageEntry.getOrParseMessagePayload();
        if (payload instanceof MissedCallPayload){
            MissedCallPayload callStatusUpdate = (MissedCallPayload) payload;
            mCallInfo.setText(context.getResources().
                    getString(callStatusUpdate.getHadVideo() ? R.string.missed_video_call_at : R.string.missed_voice_call_at, DateUtils.formatUITime(context, messageEntry.getTimestamp())));
            mCallInfo.setCompoundDrawablesWithIntrinsicBounds( callStatusUpdate.getHadVideo() ? R.drawable.missed_videocall_icon : R.drawable.missed_call_icon, 0, 0, 0);
        } else if (payload instanceof CallPayload){
            CallPayload callPayload = (CallPayload) payload;
            mCallInfo.setText(context.getResources().getString(R.string.call_ended));
            mCallInfo.setCompoundDrawablesWithIntrinsicBounds(callPayload.getIncoming() ? R.drawable.incoming_icon : R.drawable.outgoing_icon, 0, 0, 0);
        }

        // Messages sent by the current user align to the end, all others to the start.
        if (messageEntry.isSentByUser(currentUserJid)){
            mParentLayout.setGravity(Gravity.END);
        } else{
            mParentLayout.setGravity(Gravity.START);
        }

    }
}
