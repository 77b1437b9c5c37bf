// Stand-in for the patternlockview library (com.andrognito.patternlockview:patternlockview, not on
// Maven Central): turns a drawn pattern into a storable string.
package com.andrognito.patternlockview.utils;

import com.andrognito.patternlockview.PatternLockView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class PatternLockUtils {

    private PatternLockUtils() {
    }

    /**
     * SHA-1, in lower-case hex, of the pattern's dot ids written one after another (e.g. "0125").
     */
    public static String patternToSha1(PatternLockView patternLockView, List<PatternLockView.Dot> pattern) {
        StringBuilder ids = new StringBuilder();
        for (PatternLockView.Dot dot : pattern) {
            ids.append(dot.getId());
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(ids.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }
}
