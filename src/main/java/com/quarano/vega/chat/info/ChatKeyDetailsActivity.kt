/*
 * Shows the shared-key details of one chat and lets the user confirm the peer's key by scanning a
 * QR code, or change the chat's keys from the menu. onCreate reads the chat JID and puts a details
 * fragment on screen, and onVegaServiceBound then loads the chat and its active shared key into
 * the chat and keyId fields. bindData pushes those fields into whichever details fragment is
 * current, so every action that changes keys ends by calling it again. A scan swaps the details
 * fragment for a scanner fragment on the back stack, and onScanResult checks the decoded payload
 * before popping back. Slow key operations run in AsyncTasks, and each rebinds from onPostExecute
 * on the UI thread.
 */
package com.quarano.vega.chat.info

import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import android.view.View

import com.quarano.vega.R
import com.quarano.vega.VegaActivity
import com.quarano.vega.VegaService
import com.quarano.vega.db.model.ChatEntry
import com.quarano.vega.db.model.KeyDetailsEntry
import com.quarano.vega.encryption.ChatEncryptionStateEnum
import com.quarano.vega.encryption.libsignal.SignalProtocolStoreImpl
import com.quarano.vega.preferences.profile.MainSettingsActivity
import com.quarano.vega.utils.NumberUtils
import com.quarano.vega.utils.json.JsonUtils
import com.quarano.vega.utils.logging.Log
import com.google.zxing.BarcodeFormat

import org.whispersystems.libsignal.SignalProtocolAddress
import org.whispersystems.libsignal.fingerprint.NumericFingerprintGenerator

/**
 * Acts as the callback for the details fragment (reset, rebind, scan requests) and for the scanner
 * fragment (scan results).
 */
class ChatKeyDetailsActivity : VegaActivity(),
    View.OnClickListener, ChatKeyDetailsActivityFragment.Callback,
    ZXingBarcodeScannerFragment.ScanBarcodeFragmentListener {

    private val TAG = "ChatKeyDetailsActivity"

    /**
     * Comes from the "chatJid" intent extra and is later used both to look up the chat and as the
     * Signal address name in resetKeys.
     */
    private var chatJid: String? = null
    /**
     * Stays null until onVegaServiceBound fills it, so anything read through it before the service
     * is bound sees null.
     */
    var chat: ChatEntry? = null
    /**
     * Holds the active shared key entry for the chat, not a bare id; its keyId property is the
     * value compared against scanned codes and passed to the key manager.
     */
    var keyId: KeyDetailsEntry? = null
    private var chatKeyFragment: ChatKeyDetailsActivityFragment? = null
    private var barcodeScannerFragment: ZXingBarcodeScannerFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_key_details)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        chatJid = intent.getStringExtra("chatJid")
        if (chatJid == null) {
            Log.e("DirectChatInfoActivity", "Chat JID is not provided")
            finish()
        }

        // A new details fragment is created each time, and it only gets data here if the service
        // is already bound; otherwise onVegaServiceBound supplies it later.
        chatKeyFragment = ChatKeyDetailsActivityFragment()
        if (vegaService != null) {
            bindData()
        }

        supportFragmentManager.beginTransaction()
            .replace(R.id.chatKeyFragmentContainer, chatKeyFragment!!)
            .commit()
    }

    override fun onResetKeys() {
        resetKeys()
    }

    /**
     * Lets a fragment instance register itself as the current one and receive the data at once, so
     * bindData never targets a stale fragment.
     */
    override fun rebind(fragment: ChatKeyDetailsActivityFragment) {
        chatKeyFragment = fragment
        bindData()
    }

    override fun onClick(v: View?) {

    }

    /**
     * The fragment receives the chat, the key entry, the service and this activity as its
     * callback; nothing is passed while the service is unbound.
     */
    fun bindData() {
        supportActionBar?.setTitle(chat?.name)
        if (vegaService != null) {
            chatKeyFragment?.bindData(chat, keyId, vegaService, this)
        }
    }

    override fun onScanCode() {
        // The scanner is created once and reused, so the listener is set only on the first scan.
        if (barcodeScannerFragment == null) {
            barcodeScannerFragment = ZXingBarcodeScannerFragment.newInstance(BarcodeFormat.QR_CODE)
            barcodeScannerFragment?.setListener(this)
        }

        // Adding to the back stack lets either the back button or popBackStack after a good scan
        // bring the details fragment back.
        supportFragmentManager.beginTransaction()
            .replace(R.id.chatKeyFragmentContainer, barcodeScannerFragment!!)
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            .addToBackStack("ScanCodeFragment")
            .commit()
    }

    /**
     * Every failure path shows a snackbar on the scanner's view and restarts the scanner, so the
     * user can scan again without leaving the screen.
     */
    override fun onScanResult(rawValue: String?, bytes:ByteArray?) {
        try {
            val payload = JsonUtils.gson.fromJson(rawValue, ChatKeyQRPayload::class.java)
            // Gson returns null for empty input, which is treated the same as a code with the
            // wrong content.
            if (payload == null) {
                Snackbar
                    .make(barcodeScannerFragment?.view!!, R.string.wrong_code, Snackbar.LENGTH_INDEFINITE)
                    .show()
                barcodeScannerFragment?.restart()
                return
            }

            // Version 1 codes carry a hash of the shared secret, version 2 codes a Signal fingerprint
            if ("1" == payload.version) {
                // The code's id must match the active shared key; if keyId is null the `!!`
                // throws, and the catch below reports a wrong code.
                if (keyId?.keyId?.equals(payload.id)!!) {
                    val secret = vegaService.keyManager.getSharedSecret(chat?.jid, keyId?.keyId)
                    val hash = ChatKeyDetailsActivityFragment.calculateQRCodeHash(secret, keyId)
                    // The hash is compared as a hex string with exact equality, so the payload
                    // value must match the bytesToHex output character for character; unlike
                    // version 2, a match here does not change the chat's encryption state.
                    if (NumberUtils.bytesToHex(hash) == payload.value) {
                        supportFragmentManager.popBackStack()
                        Snackbar
                            .make(barcodeScannerFragment?.view!!, R.string.chat_key_verified_success, Snackbar.LENGTH_INDEFINITE)
                            .show()
                    } else {
                        Snackbar
                            .make(barcodeScannerFragment?.view!!, R.string.qr_code_verification_failed_important, Snackbar.LENGTH_INDEFINITE)
                            .show()
                        barcodeScannerFragment?.restart()
                    }
                } else {
                    Log.w(TAG, "Wrong id of the code")
                    Snackbar
                        .make(barcodeScannerFragment?.view!!, R.string.wrong_code, Snackbar.LENGTH_INDEFINITE)
                        .show()
                    barcodeScannerFragment?.restart()
                }
            } else if ("2" == payload.version) {
                // A version 2 code must name the scanning user's own JID as its id; any other id
                // is reported as a wrong code.
                if (vegaService.currentUserJid.equals(payload.id)) {
                    val fingerPrintGenerator = NumericFingerprintGenerator(100)
                    val signalStore = vegaService.messengerService.signalProtocolStore
                    // The fingerprint pairs the local JID and public identity key with the chat's
                    // JID and the identity stored for it at device id 1.
                    val fingerprint = fingerPrintGenerator.createFor(signalStore.hashProvider,
                        signalStore.currentUserJid.asEntityBareJidString(),
                        signalStore.identityKeyPair!!.publicKey,
                        chat?.getJid(),
                        signalStore.getIdentity(SignalProtocolAddress(chat?.getJid(), 1))
                    )

                    // Invalid Base64 throws here and ends in the catch block as a wrong code.
                    val payloadKey = Base64.decode(payload.value, Base64.NO_WRAP)
                    // Exceptions from comparing the scanned bytes with the local fingerprint also
                    // land in the catch block below.
                    if (fingerprint.scannableFingerprint.compareTo(payloadKey)) {
                        // The chat is saved only when its state actually changes to confirmed, so
                        // a repeated scan writes nothing.
                        if (chat?.chatEncryptionState != ChatEncryptionStateEnum.CORRECT_CONFIRMED) {
                            chat?.chatEncryptionState = ChatEncryptionStateEnum.CORRECT_CONFIRMED
                            vegaService.messengerService.saveChat(chat)
                        }
                        supportFragmentManager.popBackStack()
                        Snackbar
                            .make(barcodeScannerFragment?.view!!, R.string.chat_key_verified_success, Snackbar.LENGTH_INDEFINITE)
                            .show()
                    } else {
                        Snackbar
                            .make(barcodeScannerFragment?.view!!, R.string.qr_code_verification_failed_important, Snackbar.LENGTH_INDEFINITE)
                            .show()
                        barcodeScannerFragment?.restart()
                    }
                } else {
                    Log.w(TAG, "Wrong id of the code")
                    Snackbar
                        .make(barcodeScannerFragment?.view!!, R.string.wrong_code, Snackbar.LENGTH_INDEFINITE)
                        .show()
                    barcodeScannerFragment?.restart()
                }

            } else {
                Log.w(TAG, "Wrong id of the code")
                Snackbar
                    .make(barcodeScannerFragment?.view!!, R.string.wrong_code, Snackbar.LENGTH_INDEFINITE)
                    .show()
                barcodeScannerFragment?.restart()
            }
        } catch (e: Exception) {
            Log.w(TAG, e.message, e)
            Snackbar
                .make(barcodeScannerFragment?.view!!, R.string.wrong_code, Snackbar.LENGTH_INDEFINITE)
                .show()
            barcodeScannerFragment?.restart()
        }
    }

    override fun onScanTimeout() {

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(R.menu.menu_chat_key_details, menu)

        // The three developer items are only made visible when the developerOptions preference is
        // true; otherwise they keep whatever visibility the menu resource gives them.
        if (sharedPrefenreces.getBoolean("developerOptions", false)) {
            menu?.findItem(R.id.action_deactivate)?.isVisible = true
            menu?.findItem(R.id.action_negotiate)?.isVisible = true
            menu?.findItem(R.id.action_force_dh)?.isVisible = true
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            R.id.action_deactivate -> {
                // Deactivation runs synchronously on the UI thread, so the rebind that follows
                // already sees the result.
                vegaService.keyManager.deactivateKey(chat?.jid, keyId?.keyId)
                bindData()
                return true
            }
            R.id.action_force_dh -> {
                // The key exchange runs off the UI thread; a failure is only logged, and the
                // fragment is rebound either way.
                object : AsyncTask<Void, Void, Void>() {
                    override fun doInBackground(vararg params: Void?): Void? {
                        try {
                            vegaService.keyManager.startDHKeyExchange(chat?.bareJid, true)
                        } catch (e: Exception) {
                            Log.e(TAG, e.message, e)
                        }
                        return null
                    }

                    override fun onPostExecute(result: Void?) {
                        super.onPostExecute(result)
                        bindData()
                    }
                }.execute()
            }

            R.id.action_invalidate_key -> {
                // Without an active key there is nothing to invalidate, so the item is consumed
                // without showing the dialog.
                keyId ?: return true
                // The invalidation only runs from the positive button; the negative button has no
                // listener and just closes the dialog.
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.invalidateKey))
                    .setMessage(getString(R.string.invalidateKeyMessage))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, object: DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            object : AsyncTask<Void, Void, Void>() {
                                override fun doInBackground(vararg params: Void?): Void? {
                                    try {
                                        // keyId is read when the background task runs, not when
                                        // the dialog was opened.
                                        vegaService.keyManager.invalidateSharedKey(chat?.bareJid, keyId?.keyId)
                                    } catch (e: Exception) {
                                        Log.e("DirectChatInfoActivity", e.message, e)
                                    }
                                    return null
                                }

                                override fun onPostExecute(result: Void?) {
                                    super.onPostExecute(result)
                                    bindData()
                                }
                            }.execute()
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show()
                return true
            }
            R.id.action_negotiate -> {
                // Negotiation follows the same pattern as the forced exchange: background call,
                // logged failure, rebind on the UI thread.
                object : AsyncTask<Void, Void, Void>() {
                    override fun doInBackground(vararg params: Void?): Void? {
                        try {
                            vegaService.keyManager.negotiateSharedKey(chat?.bareJid)
                        } catch (e: Exception) {
                            Log.e(TAG, e.message, e)
                        }
                        return null
                    }

                    override fun onPostExecute(result: Void?) {
                        super.onPostExecute(result)
                        bindData()
                    }
                }.execute()
                return true
            }
            R.id.reset_keys -> {
                resetKeys()
            }
            R.id.settings -> {
                val launchIntent = Intent(this, MainSettingsActivity::class.java)
                startActivity(launchIntent)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Drops the Signal session and the stored identity for the chat's JID at device id 1, then
     * marks the chat's encryption state as EMPTY. It runs on the UI thread and needs chat to be
     * loaded, because the `!!` on its id throws otherwise.
     */
    private fun resetKeys() {
        val signalProtocolAddress = SignalProtocolAddress(chatJid, 1)
        val signalProtocolStore: SignalProtocolStoreImpl = vegaService.messengerService.signalProtocolStore
        signalProtocolStore.deleteSession(signalProtocolAddress)
        signalProtocolStore.deleteIdentity(signalProtocolAddress)
        // The chat is reloaded from the messenger service first, so the state change is written
        // onto the stored copy rather than onto the fields held here.
        chat = vegaService.messengerService.getChat(chat?.id!!)
        chat?.setChatEncryptionState(ChatEncryptionStateEnum.EMPTY)
        vegaService.messengerService.saveChat(chat)
        bindData()
    }

    override fun onVegaServiceBound(vegaService: VegaService?) {
        super.onVegaServiceBound(vegaService)
        Log.wtf(TAG, "onVegaServiceBound")
        // If the messenger service is missing, chat becomes null, and the key lookup below then
        // runs with a null JID.
        chat = vegaService?.messengerService?.let { vegaService.messengerService.getChatOrStartDirect(chatJid) }
        keyId = vegaService?.keyManager?.getActiveSharedKeyId(chat?.getJid())

        // Rebinding here covers the case where onCreate ran before the service was bound and
        // therefore skipped bindData.
        bindData()
    }
}
