/*
 * Shows a message whose content cannot be read yet: encrypted or unparseable, waiting for a
 * scheduled appear time, or locked by a PIN. bind picks one of these states in that order and sets
 * the icon and text; a scheduled message shows a donut filled by a one-second CountDownTimer.
 * Tapping a PIN-locked message opens a dialog that passes the typed PIN to MessengerService, on
 * the OK button and also as the user types.
 */
package com.quarano.vega.chat.history;

import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarano.vega.R;
import com.quarano.vega.adapter.BaseCommonMessageAdapter;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.MessageDeliveryStatusEnum;
import com.quarano.vega.db.model.MessageEntry;
import com.quarano.vega.messenger.MessengerService;
import com.quarano.vega.utils.DateUtils;
import com.github.lzyzsd.circleprogress.DonutProgress;

import java.util.Date;

public class LockedMessageViewHolder extends CommonMessageViewHolder {
    private ImageView mLockedMessageIcon;
    private TextView mLockedMessageText;
    private DonutProgress donutProgress;

    private MessengerService messengerService;
    /**
     * Kept so a rebind can cancel the timer started for the message this holder showed before.
     */
    private CountDownTimer countDownTimer;

    public LockedMessageViewHolder(View itemView, String currentUserJid, ChatEntry chatEntry) {
        super(itemView, currentUserJid, chatEntry);
        mLockedMessageIcon = (ImageView) itemView.findViewById(R.id.lockedMessageIcon);
        mLockedMessageText = (TextView) itemView.findViewById(R.id.lockedMessageText);
        donutProgress = (DonutProgress) itemView.findViewById(R.id.donutProgress);
    }

    /**
     * A new click listener is made on each bind and captures that bind's entry; it only acts while
     * the message still awaits a PIN.
     */
    public void bind(BaseCommonMessageAdapter mMessageAdapter, final Context context, final MessageEntry messageEntry,
                     MessengerService messengerService, int position){
        this.messengerService = messengerService;
        super.bind(mMessageAdapter, context, messageEntry, position);

        View.OnClickListener lockedMessageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (messageEntry.isPinAwaitingMessage(currentUserJid)) {
                    showPinEntryDialog(context, messageEntry);
                }
            }
        };
        mLockedMessageText.setOnClickListener(lockedMessageClickListener);
        mLockedMessageIcon.setOnClickListener(lockedMessageClickListener);

        // The checks run in order, so an unparseable message never reaches the schedule or PIN
        // branches; if no branch matches, the views keep their previous state.
        if (!MessageDeliveryStatusEnum.canParsePayload(messageEntry.getDeliveryStatus())) {
            // the message can be PIN locked, schedule locked or encrypted; these cannot be told apart here
            donutProgress.setVisibility(View.GONE);
            mLockedMessageIcon.setVisibility(View.VISIBLE);
            showLockedMessage(R.drawable.ic_broken_image_black_24dp,
                    context.getResources().getString(R.string.messageEncryptedExplanation));
        } else if (messageEntry.isScheduleAwaitingMessage(new Date(), currentUserJid)) {
            Date appearDate = messageEntry.getOrParseMessagePayload().getAppearDate();

            donutProgress.setVisibility(View.VISIBLE);
            mLockedMessageIcon.setVisibility(View.GONE);

            // Both values are seconds since the message timestamp: sent 10:00:00 and due 10:05:00
            // gives a max of 300, and at 10:02:00 the progress is 120, the time already passed.
            int totalSec = (int) ((appearDate.getTime() - messageEntry.getTimestamp().getTime()) / 1000);
            int remainSec = (int) ((System.currentTimeMillis() - messageEntry.getTimestamp().getTime()) / 1000);

            donutProgress.setMax(totalSec);
            donutProgress.setProgress(remainSec);


            // Cancelling first stops an old timer from driving the shared donut for a message this
            // holder no longer shows.
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
            // The timer runs until the appear date and ticks each second; onFinish does nothing,
            // so nothing here redraws the row when the time is up.
            countDownTimer = new CountDownTimer(
                    appearDate.getTime() - System.currentTimeMillis(), 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    donutProgress.setProgress((int) ((System.currentTimeMillis() - messageEntry.getTimestamp().getTime()) / 1000));
                }

                @Override
                public void onFinish() {
                }
            }.start();

            showLockedMessage(
                    R.drawable.ic_date_range_black_24dp,
                    DateUtils.formatUIDateTime(context, appearDate)
            );
        } else if (messageEntry.isPinAwaitingMessage(currentUserJid)) {
            donutProgress.setVisibility(View.GONE);
            mLockedMessageIcon.setVisibility(View.VISIBLE);
            showLockedMessage(
                    R.drawable.ic_lock_black_24dp,
                    context.getResources().getString(R.string.messagePinLockedExplanation));
        }
    }

    private void showLockedMessage(int drawableId, String text) {
        mLockedMessageIcon.setImageResource(drawableId);
        mLockedMessageText.setText(text);
    }

    /**
     * The PIN can be tried two ways: with the OK button, and by the text watcher as soon as four
     * characters are typed.
     */
    private void showPinEntryDialog(final Context context,
                                    final MessageEntry messageEntry) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View pinEntryLayout = layoutInflater.inflate(R.layout.dialog_pin_unlock, null);
        builder.setView(pinEntryLayout);
        final EditText pin = (EditText) pinEntryLayout.findViewById(R.id.pincode);
        builder.setTitle(context.getString(R.string.enter_message_pin));
        builder.setCancelable(true);
        builder.setPositiveButton(
                R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // A wrong PIN only shows a toast; the dialog still closes because the
                        // positive button dismisses it.
                        if (!messengerService.decryptPinProtectedMessage(messageEntry.getId(), pin.getText().toString())) {
                            Toast.makeText(context, R.string.error_wrong_message_pincode, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
        );
        builder.setNegativeButton(
                R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }
        );
        final AlertDialog dialog = builder.create();
        dialog.show();
        // Focus is asked for after a short delay so it comes once the shown dialog has laid out
        // its views.
        pin.postDelayed(new Runnable() {
            @Override
            public void run() {
                pin.requestFocus();
            }
        }, 400);

        pin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every change at length 4 or more tries to decrypt. Typing a 6-digit PIN tries 4,
                // 5 and 6 digits and toasts for the first two. On success the dialog is dismissed.
                if (pin.getText().toString().length() >= 4) {
                    if (!messengerService.decryptPinProtectedMessage(messageEntry.getId(), pin.getText().toString())) {
                        Toast.makeText(context, R.string.error_wrong_message_pincode, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        dialog.dismiss();
                    }
                }
            }
        });
    }
}
