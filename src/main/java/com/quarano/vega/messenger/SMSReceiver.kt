/*
 * Abstract broadcast receiver with no members of its own; subclasses supply onReceive.
 */
package com.quarano.vega.messenger

import android.content.BroadcastReceiver

abstract class SMSReceiver : BroadcastReceiver()
