/*
 * Shows a four-option mute dialog for one chat. When an option is tapped, it turns that option
 * into an end time counted from now and asks the messenger service to mute the chat until then.
 * The returned entry goes to an optional callback, and any exception from the service is only
 * logged.
 */
package com.quarano.vega.chat.info;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.quarano.vega.R;
import com.quarano.vega.VegaService;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.utils.logging.Log;

import java.util.Calendar;

import rx.functions.Action1;

public class ChatInfoUtils {
    
    /**
     * consumer may be null; it is called only after muteChat returns without throwing.
     */
    public static void showMuteDialog(ChatEntry chat, Context context, VegaService vegaService, Action1<ChatEntry> consumer) {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.mute));
        builder.setItems(new String[]{
                context.getString(R.string.for1Hour),
                context.getString(R.string.for8Hours),
                context.getString(R.string.for1Day),
                context.getString(R.string.forever_till_i_unmute)
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                
                // The dialog closes before the mute call, so it is gone even if muting fails.
                dialog.dismiss();
                Calendar calendar = Calendar.getInstance();
                
                // which is the index into the labels array above, so the cases must stay in the
                // same order as the labels. For example, tapping the second label at 10:00 gives
                // an end time of 18:00 the same day.
                switch (which) {
                    case 0:
                        calendar.add(Calendar.HOUR, 1);
                        break;
                    case 1:
                        calendar.add(Calendar.HOUR, 8);
                        break;
                    case 2:
                        calendar.add(Calendar.DAY_OF_YEAR, 1);
                        break;
                    case 3:
                        // The open-ended option is stored as an end time 100 years ahead, not as a
                        // special value.
                        calendar.add(Calendar.YEAR, 100);
                        break;
                    default:
                        // Any other index ends the click without muting.
                        return;
                }
    
                try {
                    
                    ChatEntry mutedChat = vegaService.getMessengerService().muteChat(chat.getId(), calendar.getTime());
                    if (consumer != null) {
                        consumer.call(mutedChat);
                    }
                    
                } catch (Exception e) {
                    // On failure the callback is not called, so the caller sees no change.
                    Log.e("ChatInfoUtils", e.getMessage(), e);
                }
            }
        });
        builder.show();
    }
}
