package com.quarano.vega.preferences.fragments

import android.os.Bundle
import android.preference.PreferenceFragment

import com.quarano.vega.R

/**
 * Message and call notification settings and the in-app sounds. The preferences write the default
 * shared preferences that the messenger and call services read.
 */
class PreferencesNotificationsAndSound : PreferenceFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.notifications_preferences)
    }
}
