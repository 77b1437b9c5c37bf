/*
 * Banner that is visible while a call is in progress and, when tapped, opens the screen for that
 * call. bind registers a local broadcast receiver for call status and sets the banner's initial
 * state from the application's call state lock; unbind removes the receiver. Both paths end in
 * updateState, which stores the call type at once and posts the visibility change to the banner's
 * handler.
 */
package com.quarano.vega.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.quarano.vega.R;
import com.quarano.vega.VegaApplication;
import com.quarano.vega.calls.CallActivity;
import com.quarano.vega.calls.CallStateEnum;
import com.quarano.vega.calls.CallTypeEnum;
import com.quarano.vega.groupcalls.janus.VideoRoomActivity;
import com.quarano.vega.utils.logging.Log;

public class CallIndicatorBanner extends LinearLayout implements  View.OnClickListener{

    private Handler handler;
    private CallTypeEnum callType;

    public CallIndicatorBanner(Context context) {
        super(context);
        init();
    }

    public CallIndicatorBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CallIndicatorBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init(){
        inflate(getContext(), R.layout.call_indicator_banner, this);
        setOnClickListener(this);
        // The handler uses the looper of the thread that builds the view, and every visibility
        // change from updateState runs there.
        handler = new Handler();
    }

    @Override
    public void onClick(View v) {
        // With no known call type, a tap only hides the banner.
        if(callType==null){
            setVisibility(GONE);
            return;
        }
        Class clazz = null;
        // Direct calls open CallActivity and both group types open VideoRoomActivity; any other
        // type is logged and nothing is started.
        if (callType.equals(CallTypeEnum.DIRECT)) {
            clazz = CallActivity.class;
        } else if (callType.equals(CallTypeEnum.JANUS_GROUP)) {
            clazz = VideoRoomActivity.class;
        } else if (callType.equals(CallTypeEnum.P2P_GROUP)) {
            clazz = VideoRoomActivity.class;
        } else {
            Log.e("CallIndicator", "Unknown call type "+callType+" . Doing nothing");
        }
        if(clazz!=null) {
            // The Intent carries no extras, so the target activity gets no call details from it.
            Intent i = new Intent(getContext(), clazz);
            getContext().startActivity(i);
        }
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateState(intent);
        }
    };

    public void unbind(){
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
    }

    public void bind(VegaApplication application){

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                mMessageReceiver,
                new IntentFilter("CALL_STATUS_BROADCAST")
        );

        updateState(
                application.getCallStateLock().getType(),
                application.getCallStateLock().getCallState()
        );
    }


    private void updateState(Intent intent) {
        // The state extra must be the name of a CallStateEnum constant, because valueOf throws
        // IllegalArgumentException for any other text. A missing extra becomes null, which hides
        // the banner.
        final CallStateEnum cse = (intent.getStringExtra("state") != null) ? CallStateEnum.valueOf(intent.getStringExtra("state")) : null;
        // A missing type extra yields a null type, so a later tap hides the banner instead of
        // opening a screen.
        updateState((CallTypeEnum) intent.getSerializableExtra("type"), cse);
    }


    private void updateState(final CallTypeEnum callType, final CallStateEnum callState) {
        this.callType = callType;
        handler.post(new Runnable() {
            @Override public void run() {
                if (callState == null) {
                    setVisibility(GONE);
                    return;
                }
                // Only states whose isInCall returns true show the banner; all other states, and a
                // null state, hide it.
                if (callState.isInCall()) {
                    setVisibility(VISIBLE);
                } else {
                    setVisibility(GONE);
                }
            }
        });
    }



}
