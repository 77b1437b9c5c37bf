package com.quarano.vega.chat.info

/**
 * Contents of the chat key QR code, written and read as JSON. Version "1" carries a key id and the
 * hex hash of the shared secret; version "2" carries a jid and a Base64 Signal fingerprint.
 */
data class ChatKeyQRPayload(
    val version: String,
    val id: String?,
    val value: String
)
