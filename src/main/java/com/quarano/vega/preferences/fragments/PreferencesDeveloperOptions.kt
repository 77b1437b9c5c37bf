package com.quarano.vega.preferences.fragments

import android.os.Bundle
import android.preference.PreferenceFragment

import com.quarano.vega.R

/**
 * Settings shown once developer options are turned on from the settings screen: call quality,
 * relay-only calls, call statistics, stream management, screenshot protection and link previews.
 */
class PreferencesDeveloperOptions : PreferenceFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.developer_preferences)
    }
}
