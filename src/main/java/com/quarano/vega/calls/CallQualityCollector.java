/*
 * Samples WebRTC statistics from a peer connection once a second and turns them into two on-screen
 * quality indicators, one for round-trip time and one for jitter. start schedules a Timer whose
 * task fetches the current PeerConnection from a supplier and requests a stats report. The report
 * arrives asynchronously and is handed to the UI thread. There doCollection updates short rolling
 * histories, computes averages and sets a status drawable on each view from five bands. cancel
 * stops the timer and drops the activity, so any report still in flight returns without touching
 * the views.
 */
package com.quarano.vega.calls;

import android.app.Activity;
import android.view.View;

import com.quarano.vega.R;
import com.quarano.vega.utils.logging.Log;
import com.quarano.vega.utils.rx.Supplier;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

public class CallQualityCollector {

    /**
     * Rolling history of the jitter read on each tick. It grows by one per report and is trimmed
     * once it exceeds five entries. Its size also drives the trimming of the other two queues,
     * which always grow together with it.
     */
    private Queue<Double> jitterCollector = new LinkedList<>();

    private Queue<Double> roundTripCollector = new LinkedList<>();

    /**
     * Holds per-tick increments of packets lost plus discarded, not running totals. Each entry is
     * the difference from the totals stored in the two fields below.
     */
    private Queue<Long> packetLostAndDiscardedCollector = new LinkedList<>();

    /**
     * Cumulative totals from the previous report, reset to 0 by start. doCollection subtracts them
     * from the new totals and then overwrites them, so the first report's increment equals its
     * full total.
     */
    private long previousPacketsLostValue = 0;

    private long previousPacketsDiscardedValue = 0;

    private Timer statisticsTimer;

    /**
     * Nulled by cancel. The stats callback reads it into a local and gives up when it is null, so
     * reports arriving after cancel are dropped.
     */
    private Activity activity;

    /**
     * Last byte counters per stats object, keyed by the stats id plus ".bytesSent" or
     * ".bytesReceived". They turn cumulative counts into per-tick deltas. start does not clear
     * this map.
     */
    private Map<String, Long> previousBytesValues = new HashMap<>();

    private View mRoundTripCallStatus;

    private View mJitterCallStatus;

    public CallQualityCollector(Activity activity, View mRoundTripCallStatus, View mJitterCallStatus) {
        this.activity = activity;
        this.mRoundTripCallStatus = mRoundTripCallStatus;
        this.mJitterCallStatus = mJitterCallStatus;
    }

    /**
     * Clears the histories before scheduling, so a restarted collector averages only new samples.
     * The supplier is asked for the connection on every tick, so the connection may change between
     * ticks. A null result skips that tick.
     */
    public void start(final Supplier<PeerConnection> peerConnectionSuppplier) {
        previousPacketsLostValue = 0;
        previousPacketsDiscardedValue = 0;
        jitterCollector.clear();
        packetLostAndDiscardedCollector.clear();
        roundTripCollector.clear();
        statisticsTimer = new Timer();
        // The first run comes 2000 ms after start and then every 1000 ms, which is why byte deltas
        // are labelled bytes per second.
        statisticsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    PeerConnection peerConnection = peerConnectionSuppplier.get();
                    if (peerConnection == null) {
                        return;
                    }
                    // getStats delivers the report asynchronously, so the views are only changed
                    // after posting to the UI thread below.
                    peerConnection.getStats(new RTCStatsCollectorCallback() {
                        @Override
                        public void onStatsDelivered(final RTCStatsReport rtcStatsReport) {
                            final Activity currentActivity = activity;
                            if (currentActivity == null) {
                                return;
                            }
                            currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // An exception from parsing or casting a stats member is
                                        // logged here. It skips the rest of that tick, including
                                        // the update of the previous packet totals.
                                        doCollection(rtcStatsReport);
                                    } catch (Exception e) {
                                        Log.e("CallQualityCollector", e.getMessage(), e);
                                    }
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    Log.e("CallQualityCollector", e.getMessage(), e);
                }
            }
        }, 2000, 1000);
    }

    /**
     * Reads one stats report, updates the histories and sets the status views. It must run on the
     * UI thread because it calls setBackground. For each metric, if several stats objects carry
     * the key, the one iterated last wins; if none does, the value stays 0.
     */
    private void doCollection(RTCStatsReport rtcStatsReport) {
        StringBuilder textBuilder = new StringBuilder();
        double roundTripTime = 0;
        double jitter = 0;
        long packetsLostValue = 0;
        long packetsDiscardedValue = 0;
        for (Map.Entry<String, RTCStats> stats : rtcStatsReport.getStatsMap().entrySet()) {
            if (stats.getValue().getMembers().containsKey("bytesSent")) {
                String bytesSentString = stats.getValue().getMembers().get("bytesSent").toString();
                // Stats objects that have sent nothing are skipped entirely, so their counters are
                // neither shown nor remembered.
                if (!bytesSentString.equals("0")) {
                    textBuilder.append("ID: ").append(stats.getValue().getId()).append("; BytesSent: ").append(bytesSentString);
                    long bytesSent = Long.parseLong(bytesSentString);
                    Long previousBytesSent = previousBytesValues.get(stats.getValue().getId() +".bytesSent");
                    if (previousBytesSent != null) {
                        // Difference from the previous tick. For example, 15000 then 17500 gives
                        // 2500. The first tick for an id has no stored value and prints no speed.
                        long sendSpeed = bytesSent - previousBytesSent;
                        textBuilder.append("; SendSpeed: ").append(sendSpeed).append(" bytes/sec");
                    }
                    previousBytesValues.put(stats.getValue().getId() +".bytesSent", bytesSent);

                    // Received bytes are only read on objects that also reported a non-zero
                    // bytesSent.
                    if (stats.getValue().getMembers().containsKey("bytesReceived")) {
                        textBuilder.append("; BytesReceived: ").append(stats.getValue().getMembers().get("bytesReceived").toString());
                        long bytesReceived = Long.parseLong(stats.getValue().getMembers().get("bytesReceived").toString());
                        Long previousBytesReceived = previousBytesValues.get(stats.getValue().getId() +".bytesReceived");
                        if (previousBytesReceived != null) {
                            long receiveSpeed = bytesReceived - previousBytesReceived;
                            textBuilder.append("; ReceiveSpeed: ").append(receiveSpeed).append(" bytes/sec");
                        }
                        previousBytesValues.put(stats.getValue().getId() +".bytesReceived", bytesReceived);
                    }
                    textBuilder.append("\n");
                }
            }
            if (stats.getValue().getMembers().containsKey("currentRoundTripTime")) {
                roundTripTime = (double) stats.getValue().getMembers().get("currentRoundTripTime");
            }

            if (stats.getValue().getMembers().containsKey("packetsLost")) {
                // packetsLost is unboxed through an int cast, while packetsDiscarded is read
                // through Number, which accepts any boxed numeric type.
                packetsLostValue = ((int)stats.getValue().getMembers().get("packetsLost"));
            }
            if (stats.getValue().getMembers().containsKey("packetsDiscarded")) {
                packetsDiscardedValue = ((Number)stats.getValue().getMembers().get("packetsDiscarded")).longValue();
            }

            if (stats.getValue().getMembers().containsKey("jitter")) {
                jitter = (double) stats.getValue().getMembers().get("jitter");
            }
        }

        jitterCollector.add(jitter);
        roundTripCollector.add(roundTripTime);
        // Increment since the last report. Previous totals of 10 lost and 2 discarded, followed by
        // new totals of 13 and 2, add 3.
        packetLostAndDiscardedCollector.add(packetsLostValue+packetsDiscardedValue - previousPacketsDiscardedValue - previousPacketsLostValue);

        // averages are truncated to three decimal places
        double roundTripAverageTime = 0;
        if (!roundTripCollector.isEmpty()) {
            double total = 0;
            for (double item : roundTripCollector) {
                total += item;
            }
            // Scaling by 1000, truncating to int and dividing back keeps three decimals without
            // rounding. A total of 1.2345 over one sample gives 1234.5, then 1234, then 1.234.
            roundTripAverageTime = (double)(int)(total*1000 / roundTripCollector.size()) / 1000;
        }
        textBuilder.append("currentRoundTripTime: ").append(roundTripTime).append(", ");
        // The instantaneous value is only rated into the text. The views are driven by the average
        // below.
        if (roundTripTime < 0.4) {
            textBuilder.append("Excellent");
        } else if (roundTripTime < 0.6) {
            textBuilder.append("Good");
        } else if (roundTripTime < 0.8) {
            textBuilder.append("Average");
        } else if (roundTripTime < 1.0) {
            textBuilder.append("Acceptable");
        } else if (roundTripTime >= 1.0) {
            textBuilder.append("Bad");
        }
        textBuilder.append("; averageRoundTripTime: ").append(roundTripAverageTime).append(", ");
        // An average below 0.4 uses status_1, below 0.6 status_2, below 0.8 status_3 and below 1.0
        // status_4; 1.0 or more uses status_5. For example, an average of 0.55 picks status_2.
        if (roundTripAverageTime < 0.4) {
            mRoundTripCallStatus.setBackground(activity.getResources().getDrawable(R.drawable.call_quality_status_1));
            textBuilder.append("Excellent");
        } else if (roundTripAverageTime < 0.6) {
            textBuilder.append("Good");
            mRoundTripCallStatus.setBackground(activity.getResources().getDrawable(R.drawable.call_quality_status_2));
        } else if (roundTripAverageTime < 0.8) {
            textBuilder.append("Average");
            mRoundTripCallStatus.setBackground(activity.getResources().getDrawable(R.drawable.call_quality_status_3));
        } else if (roundTripAverageTime < 1.0) {
            textBuilder.append("Acceptable");
            mRoundTripCallStatus.setBackground(activity.getResources().getDrawable(R.drawable.call_quality_status_4));
        } else if (roundTripAverageTime >= 1.0) {
            mRoundTripCallStatus.setBackground(activity.getResources().getDrawable(R.drawable.call_quality_status_5));
            textBuilder.append("Bad");
        }
        textBuilder.append("\n");

        double jitterAverage = 0;
        if (!jitterCollector.isEmpty()) {
            double total = 0;
            for (double item : jitterCollector) {
                total += item;
            }
            jitterAverage = (double)(int)(total*1000 / jitterCollector.size()) / 1000;
        }
        textBuilder.append("Jitter: ").append(jitter).append(", ");
        if (jitter < 0.4) {
            textBuilder.append("Excellent");
        } else if (jitter < 0.6) {
            textBuilder.append("Good");
        } else if (jitter < 0.8) {
            textBuilder.append("Average");
        } else if (jitter < 1.0) {
            textBuilder.append("Acceptable");
        } else if (jitter >= 1.0) {
            textBuilder.append("Bad");
        }
        textBuilder.append("; JitterAverage: ").append(jitterAverage).append(", ");
        // Jitter uses the same five bands and drawables as round-trip time.
        if (jitterAverage < 0.4) {
            textBuilder.append("Excellent");
            mJitterCallStatus.setBackground(activity.getResources().getDrawable(R.drawable.call_quality_status_1));
        } else if (jitterAverage < 0.6) {
            textBuilder.append("Good");
            mJitterCallStatus.setBackground(activity.getResources().getDrawable(R.drawable.call_quality_status_2));
        } else if (jitterAverage < 0.8) {
            textBuilder.append("Average");
            mJitterCallStatus.setBackground(activity.getResources().getDrawable(R.drawable.call_quality_status_3));
        } else if (jitterAverage < 1.0) {
            textBuilder.append("Acceptable");
            mJitterCallStatus.setBackground(activity.getResources().getDrawable(R.drawable.call_quality_status_4));
        } else if (jitterAverage >= 1.0) {
            textBuilder.append("Bad");
            mJitterCallStatus.setBackground(activity.getResources().getDrawable(R.drawable.call_quality_status_5));
        }
        textBuilder.append("\n");

        long packedLostAndDiscardedAverage = 0;
        if (!packetLostAndDiscardedCollector.isEmpty()) {
            long total = 0;
            for (long item : packetLostAndDiscardedCollector) {
                total += item;
            }
            // Integer division truncates toward zero, so increments of 3, 0 and 2 average to 1.
            packedLostAndDiscardedAverage = (long) (total / packetLostAndDiscardedCollector.size());
        }
        long currentPackedLostValue = packetsLostValue - previousPacketsLostValue;
        textBuilder.append("packetsLost.total: ").append(packetsLostValue).append(", ")
                .append("packetsLost.current: ").append(currentPackedLostValue).append("\n")
                .append("packetsDiscarded.total: ").append(packetsDiscardedValue).append(", ")
                .append("packetsDiscarded.current: ").append(packetsDiscardedValue - previousPacketsDiscardedValue).append(", ")
                .append("packetsLost+discardedAverage: ").append(packedLostAndDiscardedAverage).append("\n");

        // keep a sliding window of the most recent samples
        if (jitterCollector.size() > 5) {
            // Trimming comes after the averages are taken. Each average therefore covers up to six
            // samples, while the queues hold five between ticks.
            jitterCollector.poll();
            roundTripCollector.poll();
            packetLostAndDiscardedCollector.poll();
        }

        // Stored last, so this tick's increment was computed against the previous report's totals.
        previousPacketsLostValue = packetsLostValue;
        previousPacketsDiscardedValue = packetsDiscardedValue;
    }

    /**
     * A null timer is tolerated, so this can be called before start or twice. Clearing activity
     * makes pending stats callbacks return early.
     */
    public void cancel() {
        if (statisticsTimer != null) {
            statisticsTimer.cancel();
        }
        statisticsTimer = null;
        activity = null;
    }
}
