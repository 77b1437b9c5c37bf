/*
 * Banner reporting the state of the XMPP connection held by a ConnectionFactory. bind registers
 * the banner as connection and reconnection listener and schedules a check after 8 seconds.
 * Listener callbacks update two atomic flags and post text, colour and visibility changes to the
 * handler. A successful connection turns the banner green and hides it 2 seconds later if it is
 * shown, while a close or failure shows a black offline status. Tapping the status text or retry
 * button runs one authenticated connection attempt on the io scheduler and reports the result on
 * the ui scheduler. unbind removes the listeners and clears the factory, which turns the pending
 * check into a no-op.
 */
package com.quarano.vega.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarano.vega.R;
import com.quarano.vega.utils.logging.Log;
import com.quarano.vega.utils.rx.SchedulerProvider;
import com.quarano.vega.xmpp.ConnectionFactory;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLHandshakeException;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionListener;
import org.jivesoftware.smack.XMPPConnection;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;

/**
 * Shows connection status to the xmppConnection server
 */
public class ConnectionIndicatorBanner extends LinearLayout implements View.OnClickListener, ConnectionListener, ReconnectionListener {

    /**
     * The flag is static, so every banner in the process shares it. Nothing here resets it, so the
     * SSL dialog appears at most once per process.
     */
    private static boolean sslErrorShown;
    /**
     * Null before bind and after unbind; the delayed check in bind reads it to detect unbinding.
     */
    private ConnectionFactory connectionFactory;
    private Handler handler = new Handler();
    private TextView mStatus;
    private ImageButton mRetry;
    /**
     * Kept as one instance so that show can cancel a pending hide with removeCallbacks.
     */
    private Runnable delayedHide = new Runnable() {
        @Override
        public void run() {
            setVisibility(GONE);
        }
    };
    /**
     * Set while a manual retry runs; it blocks further taps and suppresses reconnect countdown
     * messages. The attempt's finally block and reconnectionFailed clear it.
     */
    private AtomicBoolean reconnectionInProgress = new AtomicBoolean(false);
    /**
     * Set by connected and cleared on close or failure; delayed offline messages check it before
     * showing.
     */
    private AtomicBoolean connected = new AtomicBoolean(false);

    public ConnectionIndicatorBanner(Context context) {
        super(context);
        init();
    }

    public ConnectionIndicatorBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ConnectionIndicatorBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        inflate(getContext(), R.layout.connection_indicator_banner, this);
        mStatus = (TextView) findViewById(R.id.connection_indicator);
        mStatus.setOnClickListener(this);
        mRetry = (ImageButton) findViewById(R.id.retry);
        mRetry.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v==mStatus || v==mRetry){
            retry();
        }
    }

    private void retry(){
        if(reconnectionInProgress.get()){
            return;
        }
        reconnectionInProgress.set(true);
        mStatus.setText(getResources().getString(R.string.connecting));
        // The attempt blocks, so it runs on the io scheduler, while onError and onNext run on the
        // ui scheduler.
        Observable
                .create(new Observable.OnSubscribe<Boolean>() {
                    @Override
                    public void call(Subscriber<? super Boolean> subscriber) {
                        try {
                            connectionFactory.getOrOpenAuthenticatedConnection();
                            subscriber.onNext(true);
                            subscriber.onCompleted();
                        } catch (Exception e) {
                            Log.d("ConnectionIndicator", e.getMessage(), e);
                            subscriber.onError(e);
                        } finally{
                            // Because the flag is cleared in finally, it is already false when the
                            // result reaches the observer, whether the attempt succeeded or threw.
                            reconnectionInProgress.set(false);
                        }
                    }
                })
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("ConnectionIndicator", e.getMessage(), e);
                        // A failed manual attempt follows the same path as a failed automatic
                        // reconnection: the flags are cleared and offline is shown.
                        reconnectionFailed((Exception)e);
                    }

                    @Override
                    public void onNext(Boolean authenticated) {
                        if(authenticated){
                            connected();
                        }
                    }
                });
    }

    public void unbind(){
        if (connectionFactory != null) {
            connectionFactory.removeConnectionListener(ConnectionIndicatorBanner.this);
            connectionFactory.removeReconnectionListener(ConnectionIndicatorBanner.this);
            connectionFactory = null;
        }
    }

    public void bind(final ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
        connectionFactory.addConnectionListener(ConnectionIndicatorBanner.this);
        connectionFactory.addReconnectionListener(ConnectionIndicatorBanner.this);
        setVisibility(GONE);

        // if connection status hasn't change, and no notification events received
        // then we've no indication of connection status until an attempt to send a message
        // so schedule a task to display an offline state if still not connected
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(ConnectionIndicatorBanner.this.connectionFactory==null){
                    // xmppConnection service been unbound
                    return;
                }
                // After 8000 ms, offline is shown if no authenticated connection is open;
                // otherwise the banner is hidden.
                if (!ConnectionIndicatorBanner.this.connectionFactory.isAuthenticatedConnectionOpen()) {
                    show(getResources().getString(com.quarano.vega.R.string.offline));
                } else {
                    setVisibility(GONE);
                }
            }
        }, 8000L);
    }

    @Override
    public void connected(XMPPConnection connection) {
        connected();
    }

    private void connected(){
        // The flag is set at once on the calling thread, so a delayed offline message is dropped
        // even if it runs before this posted update.
        connected.set(true);
        handler.post(new Runnable() {
            @Override
            public void run() {
                setBackgroundColor(getResources().getColor(R.color.greenConnection));
                mStatus.setText(getResources().getString(R.string.connected));
                // The hide is queued only when the banner is visible, so a hidden banner stays
                // hidden and only takes on the green text.
                if(getVisibility() == VISIBLE){
                    handler.postDelayed(delayedHide, 2000L);
                }
            }
        });
    }

    private void show(final String status, final int delay) {
        try {
            // Removing a queued hide stops an earlier connected message from hiding this new
            // status.
            handler.removeCallbacks(delayedHide);
        } catch (Exception e) {
            Log.d("ConnectionIndicator", e.getMessage(), e);
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // A delayed status is dropped if a connection came up while it waited.
                if (delay > 0 && connected.get()) {
                    return;
                }
                mStatus.setText(status);
                setBackgroundColor(getResources().getColor(R.color.black));
                setVisibility(VISIBLE);
            }
        };

        // A positive delay posts the update for later and lets the connected flag cancel it; a
        // zero delay shows the status on the next handler pass.
        if(delay>0){
            handler.postDelayed(r, delay);
        }else{
            handler.post(r);
        }
    }

    private void show(final String status) {
        show(status, 0);
    }

    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
        connected();
    }

    @Override
    public void connectionClosed() {
        // A normal close waits 4000 ms before showing offline. For example, if the connection
        // closes at 0 ms and reconnects at 1000 ms, the connected flag is true again, so the
        // offline runnable returns at 4000 ms without showing anything.
        show(getResources().getString(R.string.offline), 4000);
        connected.set(false);
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        connected.set(false);
        if (e instanceof SSLHandshakeException) {
            if (!sslErrorShown) {
                sslErrorShown = true;
                // View.post runs the dialog on the UI thread, and its OK button only dismisses it.
                post(new Runnable() {
                    public void run() {
                        new AlertDialog.Builder(getContext())
                                .setTitle(getContext().getString(R.string.ssl_certificate_error))
                                .setMessage(getContext().getString(R.string.ssl_certificate_error_message))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                });
            }
        }
        // Offline is shown at once for every error; for SSL failures this happens after the dialog
        // has been queued.
        show(getResources().getString(R.string.offline));
    }

    @Override
    public void reconnectingIn(int seconds) {
        // Countdown messages are skipped while a manual retry runs or while the connection is up.
        if(reconnectionInProgress.get() || connected.get()){
            return;
        }
        show(getResources().getString(R.string.reconnecting_in, seconds));
    }

    @Override
    public void reconnectionFailed(Exception e) {
        // Called both by the factory and by a failed manual retry; it resets both flags before
        // showing offline.
        connected.set(false);
        reconnectionInProgress.set(false);
        show(getResources().getString(R.string.offline));
    }

    @Override
    protected void onDetachedFromWindow(){
        super.onDetachedFromWindow();
        // Drops every runnable queued on this handler, including delayed hides, delayed offline
        // messages and the 8-second check, so none of them touch the view after it is detached.
        handler.removeCallbacksAndMessages(null);
    }
}
