/*
 * Rewrites SDP text for WebRTC calls. It splits an SDP on line breaks, finds lines by prefix and
 * substring, and edits codec fmtp parameters, audio payload order, b= bitrate lines and ICE
 * candidate lines before joining the lines again with newLine. Most array methods edit the passed
 * array and return it, while filterIceCandidatesRelay, and setSDPBitrate when it inserts a line,
 * return a new array. Callers can therefore split once, apply several edits and finish with
 * combineSdp. When both the SDP and the application give a value for the same parameter, a Func2
 * strategy chosen per parameter decides which value wins.
 */
package com.quarano.vega.utils;

import android.text.TextUtils;

import com.quarano.vega.utils.logging.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.EglBase;
import org.webrtc.voiceengine.WebRtcAudioUtils;

import rx.functions.Func2;

public class WebrtcUtils {
    /**
     * newLine is used for every join, and newLinePattern only for the split in setVideoBitrates;
     * because the pattern collapses runs of CR and LF, blank lines vanish after a split and
     * rejoin.
     */
    public String newLine = "\r\n";
    public String newLinePattern = "[\r\n]+";


    /**
     * Captures the payload number, so "a=rtpmap:96 VP8/90000" yields "96".
     */
    private Pattern codecPattern = Pattern.compile("a=rtpmap:(\\d+) \\w+\\/\\d+");
    /**
     * MULTILINE lets ^ and $ match at each line, so the o= line is found anywhere in the SDP;
     * group 2 is its second field.
     */
    private Pattern sessionPattern = Pattern.compile("^\\s*o=([^\\s]+) ([^\\s]+) ([^\\s]+) (.+)$", Pattern.MULTILINE);
    /**
     * Named groups still count by position, so group 2 is params; for example, "a=fmtp:111
     * minptime=10;useinbandfec=1" gives fmtpId "a=fmtp:111 " and params
     * "minptime=10;useinbandfec=1".
     */
    public static final String FMTP_LINE_PATTERN = "(?<fmtpId>a=fmtp:[0-9]+\\s+)(?<params>([0-9a-zA-Z-]+=[0-9a-zA-Z-]+;*\\s*)+)";

    public static Pattern iceCandidatePattern = Pattern.compile("^([a-zA-Z]+):([0-9]+):(.+)$");

    public WebrtcUtils() {
    }


    public int findLine(String[] sdpLines, String prefix, String substr) {
        return findLineInRange(sdpLines, 0, -1, prefix, substr);
    }

    /**
     * The prefix may occur anywhere in the line and is case-sensitive, while substr is matched
     * case-insensitively, and a null substr accepts any line containing the prefix. An endLine of
     * -1 means the end of the array; the result is the first matching index, or -1 if no line
     * matches.
     */
    public int findLineInRange(String[] sdpLines, int startLine, int endLine, String prefix, String substr) {
        int realEndLine = endLine == -1 ? sdpLines.length : endLine;
        for(int i = startLine; i < realEndLine; ++i) {
            if (sdpLines[i].indexOf(prefix) >= 0) {
                if (substr == null) {
                    return i;
                }

                if (sdpLines[i].toLowerCase().indexOf(substr.toLowerCase()) >= 0) {
                    return i;
                }
            }
        }

        return -1;
    }

    public String getCodecPayloadType(String sdpLine) {
        Matcher codecMatcher = codecPattern.matcher(sdpLine);
        // Uses find, so the first rtpmap anywhere in the line counts; a line with no rtpmap yields
        // null.
        return !codecMatcher.find() ? null : codecMatcher.group(1);
    }

    /**
     * Returns sdp unchanged unless a VP8 rtpmap, an rtx rtpmap and an fmtp line for that rtx
     * payload all exist; a missing "min" or "max" entry defaults to "228".
     */
    public String setVideoBitrates(String sdp, Map<String, String> bitratesInKbps) {
        String bitrateMin = bitratesInKbps.get("min");
        String bitrateMax = bitratesInKbps.get("max");

        String[] sdpLines = sdp.split(newLinePattern);
        int vp8Index = findLine(sdpLines, "a=rtpmap", "VP8/90000");
        String vp8Payload = vp8Index >= 0 ? getCodecPayloadType(sdpLines[vp8Index]) : null;
        if (vp8Payload == null) return sdp;

        String bitratesLine = "";

        int videoRtxLineIndex = this.findLine(sdpLines, "a=rtpmap", "rtx/90000");
        if (videoRtxLineIndex < 0) {
            return sdp;
        }
        // The rtx payload comes from the first rtx rtpmap line, whichever codec it belongs to.
        String videoRtxPayloadType = this.getCodecPayloadType(sdpLines[videoRtxLineIndex]).toString();
        int rtxLineIndex = this.findLine(sdpLines, "a=fmtp:" + videoRtxPayloadType, (String) null);
        if (rtxLineIndex >= 0) {
            // VP8 bitrate limits are appended as a new fmtp line after the RTX fmtp line
            bitratesLine = newLine + "a=fmtp:" + vp8Payload + " x-google-min-bitrate=" + (bitrateMin == null ? "228" : bitrateMin) + "; x-google-max-bitrate=" + (bitrateMax == null ? "228" : bitrateMax);

            // Joining onto the rtx line puts the new line directly after it; with VP8 on 96 and
            // rtx on 97, "a=fmtp:96 x-google-min-bitrate=..." follows "a=fmtp:97 apt=96".
            sdpLines[rtxLineIndex] = sdpLines[rtxLineIndex].concat(bitratesLine);

            // Only an edited SDP is rejoined, gaining a trailing newLine; otherwise the original
            // string, with its original line endings, is returned.
            sdp = TextUtils.join(newLine, sdpLines) + newLine;
        }

        return sdp;
    }

    /**
     * matches needs the whole line to fit, so a line with leading spaces or odd parameter
     * characters gives an empty map; if a key repeats, its last value wins.
     */
    public Map<String, String> parseFMTPString(String fmtpLine) {
        Pattern fmtpPattern = Pattern.compile(FMTP_LINE_PATTERN);
        Pattern paramsPattern = Pattern.compile("([0-9a-zA-Z-]+)=([0-9a-zA-Z-]+)");
        Matcher fmtpLineMatcher = fmtpPattern.matcher(fmtpLine);


        HashMap<String, String> params = new HashMap<String, String>();
        if (!fmtpLineMatcher.matches()) {
            return new HashMap<String, String>();
        }

        String fmtpParamsString = fmtpLineMatcher.group(2);
        Matcher fmtpParamsMatcher = paramsPattern.matcher(fmtpParamsString);
        while (fmtpParamsMatcher.find()) {
            String key = fmtpParamsMatcher.group(1);
            String value = fmtpParamsMatcher.group(2);
            params.put(key, value);
        }

        return params;
    }

    /**
     * Rebuilds the line from its "a=fmtp:N " prefix and the map alone, joined by ";" without
     * spaces; parameters missing from the map are dropped, order follows HashMap iteration, and an
     * empty map leaves only the prefix.
     */
    public String replaceFMTPLineParameters(String fmtpLine, Map<String, String> params) {
        Pattern fmtpPattern = Pattern.compile(FMTP_LINE_PATTERN);
        Matcher fmtpLineMatcher = fmtpPattern.matcher(fmtpLine);
        if (!fmtpLineMatcher.matches()) {
            return fmtpLine;
        }

        boolean fmtpEmpty = true;
        StringBuilder newFmtpLine = new StringBuilder(fmtpLineMatcher.group(1));
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (!fmtpEmpty) {
                newFmtpLine.append(";");
            }
            fmtpEmpty = false;
            newFmtpLine.append(param.getKey()).append("=").append(param.getValue());
        }

        fmtpLine = newFmtpLine.toString();
        return fmtpLine;
    }


    public String[] preferIsacOverOpus(String[] sdpLines) {
        String sdp = TextUtils.join(newLine, sdpLines);
        Matcher opusMatcher = Pattern.compile("a=rtpmap:([0-9]+) opus/").matcher(sdp);
        // Empty strings stand for an absent codec, so payload comparisons below simply fail to
        // match real tokens.
        String opusPayload = "";
        if (opusMatcher.find()) {
            opusPayload = opusMatcher.group(1);
        }

        Matcher isacMatcher = Pattern.compile("a=rtpmap:([0-9]+) ISAC/").matcher(sdp);
        String isacPayload = "";
        if (isacMatcher.find()) {
            isacPayload = isacMatcher.group(1);
        }

        int mLineIndex = this.findLine(sdpLines, "m=audio ", (String) null);
        if (mLineIndex < 0) {
            return sdpLines;
        }

        // For "m=audio 9 UDP/TLS/RTP/SAVPF 111 103 9", group 1 is everything up to "SAVPF" and
        // group 2 is " 111 103 9"; the leading space makes the first split token empty.
        Matcher mLineMatcher = Pattern.compile("(m=[\\d\\w\\s]+[\\w/]+)([\\d\\s]+)").matcher(sdpLines[mLineIndex]);
        mLineMatcher.find();
        String[] mPayloads = mLineMatcher.group(2).split("\\s");

        int preferedPayloadIndex = -1;
        int secondPayloadIndex = -1;
        for (int i = 0; i < mPayloads.length; ++i) {
            if (mPayloads[i].equals(opusPayload)) {
                preferedPayloadIndex = i;
            }
            if (mPayloads[i].equals(isacPayload)) {
                secondPayloadIndex = i;
            }
        }

        // Swaps only when Opus is listed before ISAC; with 111 at index 1 and 103 at index 2, the
        // line becomes "... 103 111 9".
        if (preferedPayloadIndex < secondPayloadIndex && preferedPayloadIndex > -1) {
            mPayloads[preferedPayloadIndex] = isacPayload;
            mPayloads[secondPayloadIndex] = opusPayload;
        }

        StringBuilder newAudioLine = new StringBuilder(mLineMatcher.group(1));
        for (int j = 0; j < mPayloads.length; ++j) {
            // Skips the empty token made by the leading space, so the rebuilt line has single
            // spaces.
            if (!mPayloads[j].isEmpty()) {
                newAudioLine.append(" ").append(mPayloads[j]);
            }
        }

        sdpLines[mLineIndex] = newAudioLine.toString();
        return sdpLines;
    }

    /**
     * Every non-candidate line is kept, and a candidate line is kept only if "relay" appears
     * anywhere in it; the result is a new array.
     */
    public String[] filterIceCandidatesRelay(String[] sdpLines) {
        ArrayList<String> filteredSdpLinesList = new ArrayList<String>();
        for (String sdpLine : sdpLines) {
            if (!sdpLine.startsWith("a=candidate") || sdpLine.contains("relay")) {
                filteredSdpLinesList.add(sdpLine);
            } else {
                com.quarano.vega.utils.logging.Log.d("CallService", "Removing not relay(TURN) ice candidate " + sdpLine);
            }
        }

        String[] filteredSdpLines = filteredSdpLinesList.toArray(new String[filteredSdpLinesList.size()]);
        return filteredSdpLines;
    }


    public String[] setIsacAttributes(String[] sdpLines, final int sdpBitRate, final Map<String, String> isacAttributes) {
        int isacRtpMapIndex = findLine(sdpLines, "a=rtpmap", "ISAC/");
        String isacPayload = isacRtpMapIndex >= 0 ?
                getCodecPayloadType(sdpLines[isacRtpMapIndex]) :
                null;

        if (isacPayload == null) return sdpLines;

        int isacFmtpLineIndex = findLine(sdpLines, "a=fmtp:" + isacPayload.toString(), null);
        if (isacFmtpLineIndex < 0) return sdpLines;

        String isacFmtpLine = sdpLines[isacFmtpLineIndex].trim();
        // The whole rtpmap line must match, so "a=rtpmap:103 ISAC/16000" passes, while a line with
        // a channel suffix such as "/1" leaves the lines unchanged.
        Matcher fmtpLineMatcher = Pattern.compile("a=rtpmap:[0-9]+\\s+ISAC/([0-9]+)").matcher(sdpLines[isacRtpMapIndex].trim());
        if (!fmtpLineMatcher.matches()) return sdpLines;

        int isacRtpRate = Integer.parseInt(fmtpLineMatcher.group(1));
        Map<String, String> isacFmtpParams = parseFMTPString(isacFmtpLine);

        Map<String, String> setUpParams = new HashMap<String, String>();
        // The rewritten ISAC fmtp line keeps only ibitrate and maxbitrate, each at the smaller
        // numeric value; any other parameter on that line is removed.
        processFmtpParam("ibitrate", isacFmtpParams, isacAttributes, setUpParams, new TakeSmallestFunction());
        processFmtpParam("maxbitrate", isacFmtpParams, isacAttributes, setUpParams, new TakeSmallestFunction());

        String replacedIsacFmtpLine = replaceFMTPLineParameters(isacFmtpLine, setUpParams);
        sdpLines[isacFmtpLineIndex] = replacedIsacFmtpLine;

        return sdpLines;
    }


    public String[] setOpusAttributes(String[] sdpLines, final Map<String, String> opusAttributes) {
        int opusRtpMapIndex = findLine(sdpLines, "a=rtpmap", "opus/48000");
        String opusPayload = opusRtpMapIndex >= 0 ?
                getCodecPayloadType(sdpLines[opusRtpMapIndex]) :
                null;

        if (opusPayload == null) return sdpLines;

        // Only the first "opus/48000" rtpmap and the first matching fmtp line are used. The fmtp
        // line is rewritten to hold just the ten parameters below that appear in either map, so a
        // parameter such as minptime disappears.
        int fmtpLineIndex = findLine(sdpLines, "a=fmtp:" + opusPayload.toString(), null);
        if (fmtpLineIndex < 0) return sdpLines;

        String fmtpLine = sdpLines[fmtpLineIndex];
        Map<String, String> fmtpAttributes = parseFMTPString(fmtpLine);

        Map<String, String> setUpParams = new HashMap<String, String>();
        // Parameters, use the smallest
        processFmtpParam("stereo", fmtpAttributes, opusAttributes, setUpParams, new TakeSmallestFunction());
        processFmtpParam("sprop-stereo", fmtpAttributes, opusAttributes, setUpParams, new TakeSmallestFunction());
        processFmtpParam("maxaveragebitrate", fmtpAttributes, opusAttributes, setUpParams, new TakeSmallestFunction());
        processFmtpParam("maxplaybackrate", fmtpAttributes, opusAttributes, setUpParams, new TakeSmallestFunction());
        processFmtpParam("sprop-maxcapturerate", fmtpAttributes, opusAttributes, setUpParams, new TakeSmallestFunction());

        // Parameters, use the value from the SDP
        processFmtpParam("cbr", fmtpAttributes, opusAttributes, setUpParams, new TakeSDPFunction());
        processFmtpParam("useinbandfec", fmtpAttributes, opusAttributes, setUpParams, new TakeSDPFunction());
        processFmtpParam("maxptime", fmtpAttributes, opusAttributes, setUpParams, new TakeSDPFunction());
        processFmtpParam("ptime", fmtpAttributes, opusAttributes, setUpParams, new TakeSDPFunction());
        processFmtpParam("usedtx", fmtpAttributes, opusAttributes, setUpParams, new TakeSDPFunction());


        String replacedFmtpLine = replaceFMTPLineParameters(fmtpLine, setUpParams);
        sdpLines[fmtpLineIndex] = replacedFmtpLine;

        return sdpLines;
    }

    /**
     * The strategy always receives the SDP value first. A parameter found in only one map is
     * copied as is, and one found in neither is left out of setUpParams and so out of the
     * rewritten line; for example, stereo "1" in the SDP and "0" from the app gives "0" with
     * TakeSmallestFunction.
     */
    private void processFmtpParam(String param,
                                  Map<String, String> fmtpAttributes,
                                  Map<String, String> opusAttributes,
                                  Map<String, String> setUpParams,
                                  Func2<String, String, String> choosePreferredParamValue) {

        if (!fmtpAttributes.containsKey(param) && !opusAttributes.containsKey(param)) return;

        if (fmtpAttributes.containsKey(param) && opusAttributes.containsKey(param)) {
            String preferredValue = fmtpAttributes.get(param);
            String applicationValue = opusAttributes.get(param);
            String finalValue = choosePreferredParamValue.call(preferredValue, applicationValue);
            setUpParams.put(param, finalValue);
        } else if (fmtpAttributes.containsKey(param)) {
            setUpParams.put(param, fmtpAttributes.get(param));
        } else if (opusAttributes.containsKey(param)) {
            setUpParams.put(param, opusAttributes.get(param));
        }
    }

    /**
     * Looks only at the first m= line with the given name and returns -1 if it is missing.
     */
    public int getSdpBitRate(String[] sdpLines, String name) {
        int mediaDescription = -1;
        String mediaDescriptionLinePrefix = "m=" + name;

        for (int i = 0; i < sdpLines.length; ++i) {
            if (sdpLines[i].startsWith(mediaDescriptionLinePrefix)) {
                mediaDescription = i;
                break;
            }
        }

        if (mediaDescription == -1) {
            Log.d("CallService", "Could not find the channel description for name " + name);
            return -1;
        }


        int sdpBitrateLine = mediaDescription + 1;
        // Skips i= and c= lines to reach the expected b= position; there must be another line
        // after them, or the index runs past the array and throws.
        while (sdpLines[sdpBitrateLine].startsWith("i=")
                || sdpLines[sdpBitrateLine].startsWith("c=")) {
            sdpBitrateLine += 1;
        }


        // Any line starting with "b" passes this check, but only b=AS yields a number, so
        // "b=AS:30" gives 30 and "b=TIAS:30000" gives -1.
        if (!sdpLines[sdpBitrateLine].startsWith("b")) {
            return -1;
        }

        Pattern sdpBitratePattern = Pattern.compile("b=AS:(\\d+)");
        Matcher sdpBitrateMatcher = sdpBitratePattern.matcher(sdpLines[sdpBitrateLine]);
        if (!sdpBitrateMatcher.find()) return -1;

        int sdpBitrate = Integer.parseInt(sdpBitrateMatcher.group(1));
        return sdpBitrate;
    }

    public String[] setSDPBitrate(String[] sdpLines, String name, int newSdpBitRate) {
        int mediaDescription = -1;
        String mediaDescriptionLinePrefix = "m=" + name;

        for (int i = 0; i < sdpLines.length; ++i) {
            if (sdpLines[i].startsWith(mediaDescriptionLinePrefix)) {
                mediaDescription = i;
                break;
            }
        }

        if (mediaDescription == -1) {
            Log.d("CallService", "Could not find the channel description for name " + name);
            return sdpLines;
        }


        int sdpBitrateLine = mediaDescription + 1;
        while (sdpLines[sdpBitrateLine].startsWith("i=")
                || sdpLines[sdpBitrateLine].startsWith("c=")) {
            sdpBitrateLine += 1;
        }


        if (sdpLines[sdpBitrateLine].startsWith("b")) {
            Log.d("CallService", "Replacing the bitrate line " + sdpLines[sdpBitrateLine]);
            // Whatever b line sits at this position, b=TIAS included, is replaced by b=AS with the
            // new value.
            sdpLines[sdpBitrateLine] = "b=AS:" + newSdpBitRate;
            return sdpLines;
        }
        List<String> result;

        // If there is no b line, the new one is inserted before the first line that is not i= or
        // c=. With m=audio at 5, c= at 6 and a= at 7, it lands at index 7 and the returned array
        // is one longer.
        Log.d("CallService", "Adding new b line before line " + sdpBitrateLine);
        result = new ArrayList<>(sdpLines.length);
        for (int i = 0; i < sdpBitrateLine; ++i) {
            result.add(sdpLines[i]);
        }
        result.add("b=AS:" + newSdpBitRate);
        for (int i = sdpBitrateLine; i < sdpLines.length; ++i) {
            result.add(sdpLines[i]);
        }

        return result.toArray(new String[result.size()]);

    }

    public String combineSdp(String[] sdpLines) {
        // Always ends with newLine, so the last line is terminated.
        return TextUtils.join(newLine, sdpLines) + newLine;

    }

    public static EglBase createEglBase() {
        // Creates a new EGL context wrapper on each call.
        return EglBase.create();
    }

    public String parseConnectionId(String sdp) {
        Matcher sessionMatcher = sessionPattern.matcher(sdp);
        return !sessionMatcher.find() ? null : sessionMatcher.group(2);
    }


    public String getNewLine() {
        return newLine;
    }

    public void setNewLine(String newLine) {
        this.newLine = newLine;
    }

    public String getNewLinePattern() {
        return newLinePattern;
    }

    public void setNewLinePattern(String newLinePattern) {
        this.newLinePattern = newLinePattern;
    }

    /**
     * Passing false does nothing, so it never turns these features off.
     */
    public static void enableEchoCancellation(boolean echoCancel) {
        if (echoCancel) {
            WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true);
            WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true);
        }
    }


    /**
     * These strategies are inner, non-static classes, so they need an enclosing WebrtcUtils
     * instance. TakeSmallestFunction compares the values as doubles; if either fails to parse,
     * null included, the SDP value is kept. Ties go to the app value, so "1" against "1.0" returns
     * "1.0", and "32000" against "20000" returns "20000".
     */
    public class TakeSmallestFunction implements Func2<String, String, String> {

        @Override
        public String call(String sdpValue, String appValue) {
            Double sdpDoubleValue, appDoubleValue;
            try {
                sdpDoubleValue = Double.parseDouble(sdpValue);
                appDoubleValue = Double.parseDouble(appValue);
            } catch (Exception exception) {
                return sdpValue;
            }

            return sdpDoubleValue < appDoubleValue ? sdpValue : appValue;
        }
    }

    /**
     * Always chooses the application value; no method shown here passes it to processFmtpParam.
     */
    public class TakeApplicationFunction implements Func2<String, String, String> {

        @Override
        public String call(String sdpValue, String appValue) {
            return appValue;
        }
    }

    /**
     * Always chooses the SDP value, so the application value is used only when the SDP lacks the
     * parameter.
     */
    public class TakeSDPFunction implements Func2<String, String, String> {

        @Override
        public String call(String sdpValue, String appValue) {
            return sdpValue;
        }

    }


}
