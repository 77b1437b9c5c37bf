/*
 * Runs a connectivity check on demand and prints each step into a text view that the user can copy
 * to the clipboard. A tap on Run starts runTest on an RxJava io thread, which calls socket, XMPP
 * and WebRTC probes one after another. Every probe reports only through echo, which posts each
 * line back to the UI thread. The activity binds to VegaService in onCreate so that the login
 * probe can reuse the service's database helper, and it unbinds in onStop. The calls probe keeps
 * two local peer connections in fields, wires their ICE candidates and SDP to each other, waits a
 * fixed time and then releases them.
 */
package com.quarano.vega.preferences;

import android.accounts.Account;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quarano.vega.BuildConfig;
import com.quarano.vega.R;
import com.quarano.vega.VegaService;
import com.quarano.vega.authentication.AccountAuthenticator;
import com.quarano.vega.calls.CallServiceImpl;
import com.quarano.vega.encryption.KeyProviderImpl;
import com.quarano.vega.encryption.PublicSecretMessageEncryptionProvider;
import com.quarano.vega.xmpp.ConnectionFactoryImpl;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Acts as its own click listener for the Copy and Run buttons; onClick picks the action by view
 * id.
 */
public class DiagnosticsActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "DiagnosticsActivity";
    private Toolbar toolbar;
    private TextView mOutput;
    private Button btnCopy, btnRun;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop; binding is
     * asynchronous, so it is still false for a moment after onCreate returns.
     */
    private boolean isServiceBounded = false;
    /**
     * Non-null only while bound; testXMPPLogin reads it from the worker thread and checks
     * isServiceBounded first.
     */
    private VegaService vegaService = null;

    /**
     * Receives the asynchronous result of bindService from onCreate; the binder is cast to
     * VegaService.Binder, so any other binder type would throw here.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            VegaService.Binder serviceBinder = (VegaService.Binder) service;
            vegaService = serviceBinder.getService();
            isServiceBounded = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the service's process goes away, not on unbindService;
            // clearing both fields stops testXMPPLogin from using a stale service.
            vegaService = null;
            isServiceBounded = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics);
        // setupUi must run first, because it looks up the toolbar field that setSupportActionBar
        // receives.
        setupUi();
        setupToolbar();
        Intent vegaService = new Intent(this, VegaService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running; the connection
        // arrives later through mConnection.
        bindService(vegaService, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    private void setupUi() {
        toolbar = findViewById(R.id.toolbar);
        mOutput = findViewById(R.id.output);
        btnCopy = findViewById(R.id.copy);
        btnRun = findViewById(R.id.run);
        btnCopy.setOnClickListener(this);
        btnRun.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home and is handled like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.copy:
                // Copies the whole accumulated log as plain text; the label is only a description
                // for the clipboard.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("simple text", mOutput.getText());
                clipboard.setPrimaryClip(clip);
                break;
            case R.id.run:
                // The probes block on network I/O and on a sleep, so they run on the io scheduler;
                // observeOn only moves where completion is delivered. Each tap starts an
                // independent run, and the output of overlapping runs interleaves in the view.
                runTest().subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.computation())
                        .subscribe();
                break;


            default:
                // Only the two buttons registered in setupUi use this listener, so this branch
                // just logs.
                Log.i(TAG, "onClick: unknown view action");
        }
    }

    /**
     * Runs the probes strictly one after another on the subscribing thread, and echo("") adds a
     * blank line between their outputs. Each probe catches its own exceptions and reports them as
     * text, so a failure in one does not stop the later ones.
     */
    private Completable runTest() {
        return Completable.fromRunnable(() -> {

            // The first target comes from the build configuration, the next four are fixed host
            // and port pairs, and each gets a 10 s connect timeout.
            testSocketConnection(BuildConfig.HOST_IP, 443);
            echo("");
            testSocketConnection("chat.service.example", 443);
            echo("");
            testSocketConnection("chat.service.example", 5282);
            echo("");
            testSocketConnection("chat.service.example", 3478);
            echo("");
            testSocketConnection("chat.service.example", 3479);
            echo("");
            // The XMPP probes go from a plain connect, to an anonymous connection, to a real
            // account login; the login needs a stored account and returns early without one.
            testXMPPConnection_noTLS();
            echo("");
            testXMPPConnection_anonymous();
            echo("");
            testXMPPLogin();
            echo("");
            // Runs last and takes at least 20 s because of its fixed wait.
            testWebRTC();

        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skipped when the connection never arrived or the service has already dropped, so
        // unbindService is never called without an active binding.
        if (isServiceBounded) {
            unbindService(mConnection);
            isServiceBounded = false;
        }
    }

    /**
     * Set from WebRTC callback threads once CONNECTED is seen and cleared only at the start of
     * each calls test, so a later drop in state does not turn them back to false.
     */
    private volatile boolean aIceConnected, bConnected;
    /**
     * Set by testWebRTC and cleared by releaseCallsTest; each side's candidate callback calls
     * addIceCandidate on the other side through these fields.
     */
    private PeerConnection peerConnectionA, peerConnectionB;
    /**
     * Shared by both connections and by their offer and answer; reassigned on every run.
     */
    private MediaConstraints audioConstraints;

    /**
     * synchronized on the activity, so repeated taps run the calls probe one at a time. It
     * simulates a call inside one process: A offers, B answers, ICE candidates are handed over
     * directly, and success is judged only from a counter and two flags after a fixed wait.
     */
    private synchronized void testWebRTC() {
        //check the webrtc interfaces of the device.
        echo("Testing Calls setup");
        aIceConnected = false;
        bConnected = false;
        // Declared outside the try so that the finally block can release whatever was created
        // before a failure; values still null are skipped there.
        PeerConnectionFactory peerConnectionFactoryA = null, peerConnectionFactoryB = null;
        AudioSource audioSourceA = null, audioSourceB = null;

        try {

            // builds a webrtc factory
            PeerConnectionFactory.InitializationOptions initializationOptions =
                    PeerConnectionFactory.InitializationOptions.builder(getApplicationContext()).createInitializationOptions();
            // Must run before any factory is built; each run calls it again.
            PeerConnectionFactory.initialize(initializationOptions);

            // Each side gets its own factory, and so its own audio source and track.
            peerConnectionFactoryA = PeerConnectionFactory.builder().createPeerConnectionFactory();
            peerConnectionFactoryB = PeerConnectionFactory.builder().createPeerConnectionFactory();

            // Uses the same server list, constraints and RTC configuration as the call code, so
            // the probe exercises that setup.
            ArrayList<PeerConnection.IceServer> iceServers = CallServiceImpl.getIceServersConfig();
            audioConstraints = CallServiceImpl.createMediaConstraints();

            // Counts candidates from both sides; it is atomic because the callbacks run on WebRTC
            // threads, not on the worker thread.
            AtomicInteger iceCounter = new AtomicInteger(0);
            PeerConnection.RTCConfiguration rtcConfig = CallServiceImpl.createRTCConfiguration(iceServers, true);
            // Create a new PeerConnection instance
            peerConnectionA = peerConnectionFactoryA.createPeerConnection(rtcConfig, audioConstraints, new PeerConnection.Observer() {

                @Override
                public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                    com.quarano.vega.utils.logging.Log.d(TAG, "A.onSignalingChange " + signalingState.name());
                    echo("A: State changed " + signalingState.name());
                }

                @Override
                public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                    com.quarano.vega.utils.logging.Log.d(TAG, "A.onIceConnectionChange " + iceConnectionState.name());
                    echo("A: State changed " + iceConnectionState.name());
                    aIceConnected |= iceConnectionState == PeerConnection.IceConnectionState.CONNECTED;
                }

                @Override
                public void onIceConnectionReceivingChange(boolean b) {
                    com.quarano.vega.utils.logging.Log.d(TAG, "A.onIceConnectionReceivingChange " + b);
                }

                @Override
                public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
                    echo("A: Ice state changed " + iceGatheringState.name());
                }

                @Override
                public void onIceCandidate(IceCandidate iceCandidate) {
                    com.quarano.vega.utils.logging.Log.d(TAG, "A.onIceCandidate" + iceCandidate.sdp);
                    // Counts this candidate toward the total checked after the wait, then hands it
                    // straight to B instead of sending it through signalling.
                    iceCounter.addAndGet(1);
                    echo("A: IceCandidate from " + iceCandidate.serverUrl);
                    peerConnectionB.addIceCandidate(iceCandidate);
                }

                @Override
                public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {

                }

                @Override
                public void onAddStream(MediaStream mediaStream) {

                }


                @Override
                public void onRemoveStream(MediaStream mediaStream) {

                }

                @Override
                public void onDataChannel(DataChannel dataChannel) {

                }

                @Override
                public void onRenegotiationNeeded() {
                    com.quarano.vega.utils.logging.Log.d(TAG, "A.onRenegotiationNeeded");
                }

                @Override
                public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

                }
            });

            // Create an audio track and add it to the local media stream
            audioSourceA = peerConnectionFactoryA.createAudioSource(audioConstraints);
            // Track and stream ids are the same literals on both sides; each object lives in its
            // own factory.
            final AudioTrack audioTrack = peerConnectionFactoryA.createAudioTrack("AUDIO_TRACK_ID", audioSourceA);
            final MediaStream localAudioStream = peerConnectionFactoryA.createLocalMediaStream("AUDIO_STREAM_ID");
            localAudioStream.addTrack(audioTrack);
            peerConnectionA.addStream(localAudioStream);


            // B is created before A's offer is made, and candidates are gathered only after a
            // local description is set, so peerConnectionB is assigned before A's onIceCandidate
            // can use it.
            peerConnectionB = peerConnectionFactoryB.createPeerConnection(rtcConfig, audioConstraints, new PeerConnection.Observer() {

                @Override
                public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                    com.quarano.vega.utils.logging.Log.d(TAG, "B.onSignalingChange " + signalingState.name());
                }

                @Override
                public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                    com.quarano.vega.utils.logging.Log.d(TAG, "B.onIceConnectionChange " + iceConnectionState.name());
                    echo("B: State changed " + iceConnectionState.name());
                    bConnected |= iceConnectionState == PeerConnection.IceConnectionState.CONNECTED;
                }

                @Override
                public void onIceConnectionReceivingChange(boolean b) {
                    com.quarano.vega.utils.logging.Log.d(TAG, "B.onIceConnectionReceivingChange " + b);
                }

                @Override
                public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
                    com.quarano.vega.utils.logging.Log.d(TAG, "B.onIceGatheringChange " + iceGatheringState.name());
                    echo("B: State changed " + iceGatheringState.name());
                }

                @Override
                public void onIceCandidate(IceCandidate iceCandidate) {
                    com.quarano.vega.utils.logging.Log.d(TAG, "B.onIceCandidate" + iceCandidate.sdp);
                    iceCounter.addAndGet(1);
                    echo("B: IceCandidate from " + iceCandidate.serverUrl);
                    // B's candidates reach A the same way and add to the same counter.
                    peerConnectionA.addIceCandidate(iceCandidate);
                }

                @Override
                public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {

                }

                @Override
                public void onAddStream(MediaStream mediaStream) {
                    com.quarano.vega.utils.logging.Log.d(TAG, "B.onAddStream");
                }

                @Override
                public void onRemoveStream(MediaStream mediaStream) {
                }

                @Override
                public void onDataChannel(DataChannel dataChannel) {

                }

                @Override
                public void onRenegotiationNeeded() {
                    com.quarano.vega.utils.logging.Log.d(TAG, "B.onRenegotiationNeeded");
                }

                @Override
                public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

                }
            });

            // Create an audio track and add it to the local media stream
            audioSourceB = peerConnectionFactoryB.createAudioSource(audioConstraints);
            final AudioTrack audioTrackB = peerConnectionFactoryB.createAudioTrack("AUDIO_TRACK_ID", audioSourceB);
            final MediaStream localAudioStreamB = peerConnectionFactoryB.createLocalMediaStream("AUDIO_STREAM_ID");
            localAudioStreamB.addTrack(audioTrackB);
            peerConnectionB.addStream(localAudioStreamB);


            // Create an offer and set it as the local description
            peerConnectionA.createOffer(new SdpObserver() {

                @Override
                public void onCreateSuccess(SessionDescription sessionDescription) {
                    echo("A Offer created");
                    // The SDP chain continues asynchronously from here: the offer is set as A's
                    // local description and then passed to sendOffer. The outer method waits for
                    // it only through its fixed sleep.
                    peerConnectionA.setLocalDescription(new SdpObserver() {

                        @Override
                        public void onCreateSuccess(SessionDescription sessionDescription) {
                        }

                        @Override
                        public void onSetSuccess() {
                            echo("A Offer setup");
                            // The offer is read back from A after it has been set, not taken from
                            // the object that was created.
                            sendOffer(peerConnectionA.getLocalDescription());
                        }

                        @Override
                        public void onCreateFailure(String s) {
                            echo("!!!RROR!!! Offer not created " + s);
                        }

                        @Override
                        public void onSetFailure(String s) {
                            echo("!!!RROR!!! Offer not created " + s);
                        }
                    }, sessionDescription);
                }

                @Override
                public void onSetSuccess() {

                }

                @Override
                public void onCreateFailure(String s) {
                    echo("!!!RROR!!! Offer not created " + s);
                }

                @Override
                public void onSetFailure(String s) {
                    echo("!!!RROR!!! Offer not created " + s);
                }
            }, audioConstraints);

            // A fixed wait for the asynchronous offer/answer exchange and ICE. The checks below
            // see only what happened within these 20 s; the connections are closed afterwards.
            Thread.sleep(20000);

            // Candidates from either side count; for example, 3 from A and 0 from B still prints
            // OK with 3.
            if (iceCounter.get() > 0) {
                echo("OK. Gathered ice candidates: " + iceCounter.get());
            } else {
                echo("!!!ERROR!!! Ice candidates not gathered");
            }
            // Both sides must have reported CONNECTED at some point during the wait.
            if (aIceConnected && bConnected) {
                echo("OK. CALLING IS READY");
            } else {
                echo("!!!ERROR!!! Failed to establish the connection");
            }
        } catch (Exception e) {
            // An interrupted sleep and failures while creating native objects end up here; the
            // finally block still releases what was made.
            echo("Failed to check calls: " + e.getMessage() + " " + e.getClass().getName());
        } finally {
            // Runs on every exit path, so the native WebRTC objects do not outlive the probe.
            releaseCallsTest(peerConnectionFactoryA, peerConnectionFactoryB, audioSourceA, audioSourceB);
        }
    }

    /**
     * The fields are cleared first so that onDestroy, which closes whatever the fields hold,
     * cannot touch connections disposed here. Connections are closed and disposed before their
     * audio sources, and the factories that created both go last.
     */
    private void releaseCallsTest(PeerConnectionFactory factoryA, PeerConnectionFactory factoryB,
                                  AudioSource sourceA, AudioSource sourceB) {
        PeerConnection a = peerConnectionA, b = peerConnectionB;
        peerConnectionA = null;
        peerConnectionB = null;
        if (a != null) a.close();
        if (b != null) b.close();
        // dispose also releases the local streams and their tracks.
        if (a != null) a.dispose();
        if (b != null) b.dispose();
        if (sourceA != null) sourceA.dispose();
        if (sourceB != null) sourceB.dispose();
        if (factoryA != null) factoryA.dispose();
        if (factoryB != null) factoryB.dispose();
    }

    /**
     * Stands in for a signalling server. It gives A's offer to B as B's remote description, has B
     * create and set an answer, and then sets that answer as A's remote description. Each step
     * starts only in the previous step's success callback, so any failure ends the chain with a
     * printed error, and the verdict still comes from the ICE flags.
     */
    private void sendOffer(SessionDescription sessionDescription) {

        peerConnectionB.setRemoteDescription(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
            }

            @Override
            public void onSetSuccess() {
                echo("B Offer accepted");
                peerConnectionB.createAnswer(new SdpObserver() {

                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {
                        echo("B Answer created");
                        peerConnectionB.setLocalDescription(new SdpObserver() {

                            @Override
                            public void onCreateSuccess(SessionDescription sessionDescription) {
                            }

                            @Override
                            public void onSetSuccess() {
                                // A receives B's answer as read back from B after it was set,
                                // rewrapped with type ANSWER.
                                peerConnectionA.setRemoteDescription(new SdpObserver() {
                                    @Override
                                    public void onCreateSuccess(SessionDescription sessionDescription) {
                                    }

                                    @Override
                                    public void onSetSuccess() {
                                        echo("OK. A Answer setup");
                                    }

                                    @Override
                                    public void onCreateFailure(String s) {
                                        echo("!!!RROR!!! Answer not set " + s);
                                    }

                                    @Override
                                    public void onSetFailure(String s) {
                                        echo("!!!RROR!!! Answer not set " + s);
                                    }
                                }, new SessionDescription(SessionDescription.Type.ANSWER, peerConnectionB.getLocalDescription().description));
                            }

                            @Override
                            public void onCreateFailure(String s) {
                                echo("!!!RROR!!! Answer not set " + s);
                            }

                            @Override
                            public void onSetFailure(String s) {
                                echo("!!!RROR!!! Answer not set " + s);
                            }
                        }, sessionDescription);
                    }

                    @Override
                    public void onSetSuccess() {

                    }

                    @Override
                    public void onCreateFailure(String s) {
                        echo("!!!RROR!!! Answer not set " + s);
                    }

                    @Override
                    public void onSetFailure(String s) {
                        echo("!!!RROR!!! Answer not set " + s);
                    }
                }, audioConstraints);
            }

            @Override
            public void onCreateFailure(String s) {
                echo("!!!RROR!!! Offer not accepted " + s);

            }

            @Override
            public void onSetFailure(String s) {
                echo("!!!RROR!!! Offer not accepted " + s);
            }
        }, new SessionDescription(SessionDescription.Type.OFFER, sessionDescription.description));
    }


    /**
     * Without a registered account it prints a note and returns without reporting an error. The
     * timing covers fetching the password and the full login, not the setup above it.
     */
    private void testXMPPLogin() {
        try {
            AccountAuthenticator authenticator = new AccountAuthenticator(this);
            Account vegaAccount = authenticator.getAccount();

            PublicSecretMessageEncryptionProvider encryptionProvider
                    = new PublicSecretMessageEncryptionProvider();
            KeyProviderImpl keyProvider = new KeyProviderImpl();
            encryptionProvider.setKeyProvider(keyProvider);

            if (vegaAccount == null) {
                echo("User not registered. Not testing the login!");
                return;
            } else {
                echo("Checking the XMPP login");
            }

            ConnectionFactoryImpl connectionFactory = new ConnectionFactoryImpl(getApplicationContext());
            // The database helper is handed over only when the service is bound; the login is
            // tried either way.
            if (isServiceBounded) {
                connectionFactory.setDBHelper(vegaService.getDbHelper());
            }
            long time = System.currentTimeMillis();
            String password = authenticator.getPassword(vegaAccount, encryptionProvider);
            // AccountManager.getUserData returns null when no value was stored under the
            // "resource" key.
            String resource = authenticator.getAccountManager().getUserData(vegaAccount, "resource");
            AbstractXMPPConnection conn = connectionFactory.login(vegaAccount.name, password, resource, getApplicationContext());
            echo("OK. Time: " + (System.currentTimeMillis() - time) + " ms");
            // Disconnects right after a successful login so the probe leaves no session open.
            conn.disconnect();
        } catch (Exception e) {
            echo("Failed to open and login XMPP connection: " + e.getMessage() + " " + e.getClass().getName());
        }
    }

    /**
     * Builds a configuration with the factory's builder and connects without logging in; only
     * connect() is timed.
     */
    private void testXMPPConnection_noTLS() {
        echo("Checking XMPP connection without TLS");
        try {
            ConnectionFactoryImpl connectionFactory = new ConnectionFactoryImpl(getApplicationContext());
            XMPPTCPConnectionConfiguration.Builder builder = connectionFactory.buildConnection("vega-android");
            long time = System.currentTimeMillis();
            XMPPTCPConnection conn = new XMPPTCPConnection(builder.build());
            conn.connect();
            echo("OK. Time: " + (System.currentTimeMillis() - time) + " ms");
            conn.disconnect();
        } catch (Exception e) {
            echo("Failed to connect to XMPP: " + e.getMessage() + " " + e.getClass().getName());
        }
    }


    /**
     * Unlike the previous probe, the factory does the whole connection setup here, and all of it
     * is included in the timing.
     */
    private void testXMPPConnection_anonymous() {
        echo("Checking XMPP connection with TLS");
        try {
            ConnectionFactoryImpl connectionFactory = new ConnectionFactoryImpl(getApplicationContext());
            long time = System.currentTimeMillis();
            AbstractXMPPConnection conn = connectionFactory.getAnonymousConnection();
            echo("OK. Time: " + (System.currentTimeMillis() - time) + " ms");
            conn.disconnect();
        } catch (Exception e) {
            echo("Failed to connect to XMPP: " + e.getMessage() + " " + e.getClass().getName());
        }
    }

    /**
     * Opens and immediately closes a plain TCP socket. InetSocketAddress resolves the name when it
     * is constructed, so the timing includes DNS lookup, and connect gives up after 10 000 ms.
     */
    private void testSocketConnection(String host, int port) {
        try {
            echo("Checking connection to " + host + ":" + port);
            long time = System.currentTimeMillis();
            Socket sock = new Socket();
            SocketAddress sockaddr = new InetSocketAddress(host, port);
            sock.connect(sockaddr, 10000);
            sock.close();
            echo("OK. Time: " + (System.currentTimeMillis() - time) + " ms");
        } catch (Exception e) {
            // Printing the exception class along with its message lets an unknown host, a timeout
            // and a refused connection be told apart.
            echo("!!!ERROR!!! Connecting to server " + e.getMessage() + " " + e.getClass().getName());
        }
    }

    /**
     * Can be called from any thread. The append is posted to the UI thread, each message becomes a
     * new line, and an empty message gives a blank separator line. The log only grows; nothing
     * clears it.
     */
    private void echo(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reading and writing the text on the UI thread keeps the posted appends in the
                // order they were made.
                mOutput.setText(mOutput.getText() + "\n" + message);
            }
        });
    }

    /**
     * Closes any connections that a calls probe still holds when the activity goes away; after a
     * finished probe the fields are already null. Each close has its own try, so a failure on A
     * still lets B close.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (peerConnectionA != null) {
                peerConnectionA.close();
                peerConnectionA = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (peerConnectionB != null) {
                peerConnectionB.close();
                peerConnectionB = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
