/*
 * Normalises and formats phone numbers and maps them to country ISO codes and messenger JIDs.
 * Country data comes from a string-array resource whose entries hold pipe-separated fields in the
 * order of the field index constants: name, dial prefix, ISO2, ISO3.
 */
package com.quarano.vega.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneNumberUtils;

import com.quarano.vega.R;

import java.util.HashMap;
import java.util.Map;

import org.jxmpp.util.XmppStringUtils;

public class PhoneUtils {
// ------------------------------ FIELDS ------------------------------

    public static final int COUNTRY_NAME_FIELD     = 0;
    public static final int COUNTRY_PREFIX_FIELD   = 1;
    public static final int COUNTRY_ISO2_FIELD     = 2;
    public static final int COUNTRY_ISO3_FIELD     = 3;

// -------------------------- PUBLIC STATIC METHODS --------------------------

    public static String formatPhoneE164(String phoneNumber) {
        if(phoneNumber == null) {
            return null;
        }
        // Keeps only digits and adds a plus: "+32 (0) 123" becomes "+320123"; length and a
        // national leading zero are not checked.
        return "+" + phoneNumber.replaceAll("[^0-9]*", "");
    }

    public static String parseCountryISOCodeFromPrefix(String phoneNumberE164, Context context) {
        if(phoneNumberE164 == null) {
            return null;
        }
        phoneNumberE164 = PhoneNumberUtils.stripSeparators(phoneNumberE164);
        phoneNumberE164 = phoneNumberE164.replace("+", "");
        // The prefix table is re-read from resources on every call.
        HashMap<String, String> iso2Prefixes = parseCountryPrefixes(context, COUNTRY_PREFIX_FIELD, COUNTRY_ISO2_FIELD);
        for(Map.Entry<String, String> pair : iso2Prefixes.entrySet()) {
            // Prefixes are tried in the HashMap's unspecified iteration order, and the first one
            // the digits start with is returned.
            if(phoneNumberE164.startsWith(pair.getKey())) {
                return pair.getValue();
            }
        }
        return null;
    }

    public static HashMap<String, String> parseCountryPrefixes(Context context, int nameField, int valueField) {
        HashMap<String, String> result = new HashMap<>();
        String[] strPrefixList = context.getResources().getStringArray(R.array.country_phone_prefixes);
        for(String strPrefix : strPrefixList) {
            String[] fields = strPrefix.split("\\|");
            // An entry with the same key field replaces an earlier one; an entry with fewer fields
            // than the requested index throws ArrayIndexOutOfBoundsException.
            result.put(fields[nameField], fields[valueField]);
        }
        return result;
    }

    public static String jidFromPhoneNumber(String phoneNumber, String regionISO2) {
        if(phoneNumber == null)
            return null;
        phoneNumber = phoneNumber.replaceAll("[^0-9]*", "");
        String result = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // formatNumberToE164 returns null when it can't read the number for the region; the
            // bare digits are then used instead.
            result = PhoneNumberUtils.formatNumberToE164(phoneNumber, regionISO2);
            if(result != null)
                result = result.replace("+", "");
        }
        if(result == null)
            result = phoneNumber.replaceAll("[^0-9]*", "");
        return XmppStringUtils.completeJidFrom(result, "messenger.example");
    }

    public static String formatPhone(String phoneNumber, Context context) {
        String result = "";
        if(phoneNumber == null) {
            return result;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String countryIso = parseCountryISOCodeFromPrefix(phoneNumber, context);
            // Numbers without a recognised prefix are formatted as Belgian. formatNumber returns
            // null when it can't format, and then this method returns null rather than the empty
            // string used for null input.
            result = PhoneNumberUtils.formatNumber(phoneNumber, countryIso != null ? countryIso : "BE");
            result = addPlusIfNeeded(result);
        } else {
            result = "+" + PhoneNumberUtils.formatNumber(phoneNumber);
        }

        return result;
    }

// -------------------------- PRIVATE STATIC METHODS --------------------------

    private static String addPlusIfNeeded(String phoneNumber) {
        // Null or empty input gives null, which formatPhone passes through.
        if(phoneNumber == null || phoneNumber.isEmpty()) {
            return null;
        }
        if(!phoneNumber.startsWith("+")) {
            return "+" + phoneNumber;
        }
        return phoneNumber;
    }
}
