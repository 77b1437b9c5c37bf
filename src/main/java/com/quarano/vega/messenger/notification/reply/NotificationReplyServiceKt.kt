/*
 * Key under which the inline reply text is read from RemoteInput results.
 */
package com.quarano.vega.messenger.notification.reply

const val PARAM_TEXT_KEY = "TEXT"
