/*
 * Shows the verification details of a chat's encryption key: a QR code, a grouped fingerprint
 * number, four emoji cells, a description, and "scan code" and "reset key" blocks whose visibility
 * depends on the key state. The host calls one of two bind paths. bindDataV2 derives a numeric
 * fingerprint from the Signal session identities, and bindData hashes a stored key id with a
 * shared secret. Both store the QR payload in keyData and restart loader 0, which renders it to a
 * bitmap off the main thread. onLoadFinished then fades that bitmap into the barcode view. Both
 * bind paths use requireView(), so they work only after onCreateView has returned a view.
 */
package com.quarano.vega.chat.info

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v4.app.LoaderManager
import android.support.v4.content.AsyncTaskLoader
import android.support.v4.content.Loader
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.quarano.vega.R
import com.quarano.vega.VegaService
import com.quarano.vega.db.model.ChatEntry
import com.quarano.vega.db.model.KeyDetailsEntry
import com.quarano.vega.encryption.ChatEncryptionStateEnum
import com.quarano.vega.encryption.KeccakProvider
import com.quarano.vega.utils.DateUtils
import com.quarano.vega.utils.EmojiCypherUtils
import com.quarano.vega.utils.NumberUtils
import com.quarano.vega.utils.QRCodeEncoder
import com.google.zxing.WriterException
import com.vanniktech.emoji.EmojiTextView
import org.whispersystems.libsignal.SignalProtocolAddress
import org.whispersystems.libsignal.fingerprint.NumericFingerprintGenerator
import java.math.BigInteger

/**
 * This fragment shows chat key details.
 *
 */
class ChatKeyDetailsActivityFragment : Fragment(), LoaderManager.LoaderCallbacks<Bitmap>, View.OnClickListener {

    /**
     * Tied to the looper of the thread that constructs the fragment. onLoadFinished posts its
     * barcode update through it.
     */
    private val mHandler = Handler()

    /**
     * Written only by bindData.
     */
    private var mKey: KeyDetailsEntry? = null
    /**
     * Written only by bindDataV2.
     */
    private var chat: ChatEntry? = null

    private val TAG = "ChatKeyDetailsFragment"

    /**
     * Stays null until a bind method runs. Until then, clicks and onResume do nothing.
     */
    private var callback: Callback? = null

    /**
     * Implemented by the host. The first two methods fire on taps of the matching blocks, and
     * rebind fires on every resume.
     */
    interface Callback {
        fun onScanCode()

        fun onResetKeys()

        /**
         * Receives this fragment so the host can call bindData or bindDataV2 again with fresh
         * data.
         */
        fun rebind(fragment: ChatKeyDetailsActivityFragment)
    }

    // the support library's Fragment has no requireView()
    private fun requireView(): View = view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView()")

    /**
     * Registers this fragment as the click listener of both action blocks. onClick tells them
     * apart by comparing view identity.
     */
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_chat_key_details, container, false)

        view.findViewById<View>(R.id.scan_code_block).setOnClickListener(this)
        view.findViewById<View>(R.id.reset_key_block).setOnClickListener(this)

        return view
    }

    /**
     * Compares the tapped view by reference with the blocks found in the current view, so taps on
     * any other view are ignored.
     */
    override fun onClick(view: View?) {
        if (view == requireView().findViewById<ConstraintLayout>(R.id.scan_code_block)) {
            if (callback != null) {
                callback!!.onScanCode()
            }
        } else if (view == requireView().findViewById<ConstraintLayout>(R.id.reset_key_block)) {
            if (callback != null) {
                callback!!.onResetKeys()
            }
        }
    }

    /**
     * Gives the host a chance to re-bind after each resume. Before the first bind, callback is
     * null and this does nothing.
     */
    override fun onResume() {
        super.onResume()

        if (callback != null) {
            callback!!.rebind(this)
        }
    }

    /**
     * Acts only when a view already exists, and then re-registers the listener on the scan block
     * alone, not on the reset block.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)

        if (view != null) {
            val btn = view!!.findViewById<View>(R.id.scan_code_block)
            btn?.setOnClickListener(this)
        }
    }

    /**
     * Works in two phases. The first sets the layout from the chat's encryption state. The second
     * checks for a Signal session and can override that layout: for BROKEN, the scan block and
     * emoji code are hidden first and shown again if a session exists. On success it sets keyData,
     * then restarts loader 0 and forces a load so the QR image is rebuilt. Any exception is logged
     * and swallowed, which leaves the view partly updated.
     */
    fun bindDataV2(chat: ChatEntry?, vegaService: VegaService, callback: Callback) {
        Log.wtf(TAG, "BindData")

        this.callback = callback
        this.chat = chat

        try {
            // A null chat and a null state both fall into the EMPTY branch.
            when (this.chat?.chatEncryptionState) {
                ChatEncryptionStateEnum.CORRECT_WARNING, ChatEncryptionStateEnum.BROKEN -> {
                    val barcode = requireView().findViewById<ImageView>(R.id.barcode)
                    barcode.background = null
                    requireView().findViewById<ImageView>(R.id.barcode).setImageResource(R.drawable.welcome_1)
                    val description: TextView = requireView().findViewById(R.id.description)
                    description.text = getString(R.string.chat_key_broken)
                    val resetKeyBlock = requireView().findViewById<ConstraintLayout>(R.id.reset_key_block)
                    resetKeyBlock.visibility = View.VISIBLE
                    val chatKeyId: TextView = requireView().findViewById(R.id.chatKeyId)
                    chatKeyId.visibility = View.GONE

                    val emojiCode = requireView().findViewById<LinearLayout>(R.id.emoji_code)
                    emojiCode.visibility = View.GONE
                    val scanCodeBlock = requireView().findViewById<ConstraintLayout>(R.id.scan_code_block)
                    scanCodeBlock.visibility = View.GONE
                }
                // The barcode image, key id and emoji views are left as they were here; the
                // session check below decides them.
                ChatEncryptionStateEnum.CORRECT, ChatEncryptionStateEnum.CORRECT_CONFIRMED -> {
                    val resetKeyBlock = requireView().findViewById<ConstraintLayout>(R.id.reset_key_block)
                    resetKeyBlock.visibility = View.GONE
                    val description: TextView = requireView().findViewById(R.id.description)
                    description.text = getString(R.string.chat_key_present_message_extended)
                }
                ChatEncryptionStateEnum.EMPTY, null -> {
                    val barcode = requireView().findViewById<ImageView>(R.id.barcode)
                    barcode.background = null
                    requireView().findViewById<ImageView>(R.id.barcode).setImageResource(R.drawable.welcome_1)
                    val description: TextView = requireView().findViewById(R.id.description)
                    description.text = getString(R.string.chat_key_absent)
                    val chatKeyId: TextView = requireView().findViewById(R.id.chatKeyId)
                    chatKeyId.visibility = View.GONE

                    val emojiCode = requireView().findViewById<LinearLayout>(R.id.emoji_code)
                    emojiCode.visibility = View.GONE
                    val scanCodeBlock = requireView().findViewById<ConstraintLayout>(R.id.scan_code_block)
                    scanCodeBlock.visibility = View.GONE
                    val resetKeyBlock = requireView().findViewById<ConstraintLayout>(R.id.reset_key_block)
                    resetKeyBlock.visibility = View.GONE
                }
            }

            // omemo keys...

            val messengerService = vegaService.messengerService
            val signalProtocolStore = messengerService.getSignalProtocolStore()
            // Only device id 1 of the contact's address is checked.
            if(signalProtocolStore.containsSession(SignalProtocolAddress(chat?.jid, 1))) {
                val scanCodeBlock = requireView().findViewById<ConstraintLayout>(R.id.scan_code_block)
                scanCodeBlock.visibility = View.VISIBLE
                val emojiCode = requireView().findViewById<LinearLayout>(R.id.emoji_code)
                emojiCode.visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.barcode).setBackgroundResource(R.drawable.background_light_circle)

                // 100 is the iteration count handed to libsignal's generator. A peer computing
                // with a different count would see different numbers.
                val fingerPrintGenerator = NumericFingerprintGenerator(100)
                // The local identity is passed before the remote one. The !! on identityKeyPair
                // and chat throws when either is missing, and the outer catch absorbs that.
                val fingerPrint = fingerPrintGenerator.createFor(
                        signalProtocolStore.hashProvider,
                        signalProtocolStore.currentUserJid.asEntityBareJidString(),
                        signalProtocolStore.identityKeyPair!!.getPublicKey(),
                        chat!!.jid, signalProtocolStore.getIdentity(SignalProtocolAddress(chat.jid, 1)))

                // Payload tag "2" marks this session-fingerprint format. NO_WRAP keeps the Base64
                // on one line. The loader reads this field, so it must be set before the restart
                // below.
                keyData = ChatKeyQRPayload("2", chat.jid, Base64.encodeToString(fingerPrint.scannableFingerprint.serialized, Base64.NO_WRAP))
                // 512/8 = 64, the same size argument that bindData uses for its emoji hash. The
                // input is the displayable fingerprint text encoded as UTF-8.
                val provider = KeccakProvider(512/8)
                provider.update(fingerPrint.displayableFingerprint.displayText.toByteArray())
                var hashXOFData = provider.doFinal()

                Log.wtf(TAG, NumberUtils.bytesToHex(hashXOFData))

                try {
                    // The first eight hash bytes give four values, each the sum of two bytes read
                    // as unsigned, in the range 0..510. For example, 0x10 and 0xF0 give 16 + 240 =
                    // 256. The first four children of emoji_code must be EmojiTextViews; otherwise
                    // the cast throws, and the cells not yet reached keep their old text.
                    for (i in 0..3) {
                        var indx0 = i*2
                        val summ: Int = (((0xFF and hashXOFData[indx0].toInt()) + (0xFF and hashXOFData[indx0+1].toInt())))
                        val tv = requireView().findViewById<LinearLayout>(R.id.emoji_code).getChildAt(i) as EmojiTextView
                        tv.text = EmojiCypherUtils.intToEmojisDirect(summ)
                        tv.visibility = View.VISIBLE
                    }
                } catch(etv: java.lang.Exception) {
                    Log.e(TAG, etv.message, etv)
                }

                // Only bindData fills the date, so it is hidden on this path.
                var dt = requireView().findViewById<TextView>(R.id.date)
                dt.visibility = View.GONE

                val displayableFingerprint = fingerPrint.displayableFingerprint
                // Before each 1-based position i, a newline is inserted when i is a multiple of
                // 20, or else a space when i is a multiple of 4. So "123456789" becomes "123 4567
                // 89", and the first line holds characters 1 to 19.
                val fingerprintString = displayableFingerprint.displayText.let { fpStr ->
                    StringBuilder().apply {
                        for (i in 1..fpStr.length) {
                            if (i % 20 == 0) {
                                append('\n')
                            } else if (i % 4 == 0) {
                                append(' ')
                            }
                            append(fpStr[i - 1])
                        }
                    }.toString()
                }

                requireView().findViewById<TextView>(R.id.chatKeyId).text = fingerprintString.toString()
                requireView().findViewById<TextView>(R.id.chatKeyId).visibility = View.VISIBLE

                // restart QR code loader
                this.loaderManager
                        .restartLoader(0, this.arguments, this)
                        .forceLoad()
            } else {
                // Without a session, only the key views are hidden. The barcode and description
                // keep what the state branch set.
                val scanCodeBlock = requireView().findViewById<ConstraintLayout>(R.id.scan_code_block)
                scanCodeBlock.visibility = View.GONE
                val chatKeyId: TextView = requireView().findViewById(R.id.chatKeyId)
                chatKeyId.visibility = View.GONE
                val emojiCode = requireView().findViewById<LinearLayout>(R.id.emoji_code)
                emojiCode.visibility = View.GONE
            }

        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }

    }


    /**
     * Keyed on a stored KeyDetailsEntry instead of a Signal session, and it leaves this.chat
     * untouched. A null key shows the "absent" layout and skips the QR loader. The reset block is
     * never touched here.
     */
    fun bindData(chat: ChatEntry?, key: KeyDetailsEntry?, vegaService: VegaService, callback: Callback) {
        Log.wtf(TAG, "BindData")

        this.callback = callback

        try {
            this.mKey = key

            if (this.mKey != null) {
                requireView().findViewById<ImageView>(R.id.barcode).setBackgroundResource(R.drawable.background_light_circle)

                val scanCodeBlock = requireView().findViewById<ConstraintLayout>(R.id.scan_code_block)
                scanCodeBlock.visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.emoji_code).visibility = View.VISIBLE

                val description: TextView = requireView().findViewById(R.id.description)
                description.text = getString(R.string.chat_key_present_message_extended)

                // The shared secret is looked up by the chat jid and the key id.
                val sharedSecret = vegaService.keyManager.getSharedSecret(chat?.jid, mKey?.keyId)

                // This 64 is for the emoji hash. calculateQRCodeHash uses 128 with the same inputs
                // in the same order, so the two hashes differ only by the size argument.
                val  xofDataSize = 64
                val hashXOFData = calculateQRCodeHash(sharedSecret, this.mKey)

                // Payload tag "1" marks this key-id format, carrying the key id and the hex form
                // of the 128-size hash.
                keyData = ChatKeyQRPayload("1", this.mKey?.keyId, NumberUtils.bytesToHex(hashXOFData))

                val provider = KeccakProvider(xofDataSize)
                provider.update(this.mKey?.keyId?.toByteArray())
                provider.update(sharedSecret)
                var hashXOFEmojiData = provider.doFinal()

                Log.wtf(TAG, NumberUtils.bytesToHex(hashXOFEmojiData))

                // Same emoji derivation as in bindDataV2: four unsigned byte-pair sums from the
                // first eight bytes.
                try {
                    for (i in 0..3) {
                        var indx0 = i*2

                        val summ: Int = (((0xFF and hashXOFEmojiData[indx0].toInt()) + (0xFF and hashXOFEmojiData[indx0+1].toInt())))
                        val tv = requireView().findViewById<LinearLayout>(R.id.emoji_code).getChildAt(i) as EmojiTextView

                        tv.text = EmojiCypherUtils.intToEmojisDirect(summ)
                        tv.visibility = View.VISIBLE
                    }
                } catch(etv: java.lang.Exception) {
                    Log.e(TAG, etv.message, etv)
                }

                // The "0" is appended before the grouping loop, so the first visible group is "0"
                // plus three digits, four characters like the rest.
                val leadString = "0"
                // Signum 1 reads the hash as non-negative, so abs() changes nothing. toString()
                // yields decimal digits, and leading zero bytes of the hash produce no digits.
                var hexKeyId = BigInteger(1, hashXOFData).abs().toString().trim()

                // Uses the same grouping rule as bindDataV2, counted over the hash digits only.
                val keyIdString = (hexKeyId).let { fpStr ->
                    StringBuilder().apply {
                        append(leadString)
                        for (i in 1..hexKeyId.length) {
                            if (i % 20 == 0) {
                                append('\n')
                            } else if (i % 4 == 0) {
                                append(' ')
                            }
                            append(hexKeyId[i - 1])
                        }
                    }.toString()
                }

                // The key's creation time, formatted with the fragment's context, fills the
                // key_created string.
                requireView().findViewById<TextView>(R.id.date).text = getString(R.string.key_created,
                        DateUtils.formatDateTimeValue(context, this.mKey?.created))
                requireView().findViewById<TextView>(R.id.chatKeyId).text = keyIdString
                requireView().findViewById<TextView>(R.id.chatKeyId).visibility = View.VISIBLE

                // restart QR code loader
                this.loaderManager
                        .restartLoader(0, this.arguments, this)
                        .forceLoad()
            } else {
                // The "absent" layout replaces the QR image with a static drawable and drops its
                // circle background.
                val barcode = requireView().findViewById<ImageView>(R.id.barcode)
                barcode.background = null
                requireView().findViewById<ImageView>(R.id.barcode).setImageResource(R.drawable.welcome_1)
                val description: TextView = requireView().findViewById(R.id.description)
                description.text = getString(R.string.chat_key_absent)

                requireView().findViewById<TextView>(R.id.chatKeyId).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.emoji_code).visibility = View.GONE

                requireView().findViewById<ConstraintLayout>(R.id.scan_code_block).visibility = View.GONE
            }
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }
    }

    /**
     * Written on the main thread by a bind method and read on the loader thread. The loader
     * encodes whatever value is present when loadInBackground runs.
     */
    private var keyData: ChatKeyQRPayload? = null

    /**
     * Ignores id and args. Each restartLoader(0, …) call creates a fresh loader here, bound to the
     * application context.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Bitmap> {
        val loader = object : AsyncTaskLoader<Bitmap>(activity!!.applicationContext) {

            // Renders keyData as a 500×500 QR bitmap using the transparent and
            // black_darker_overlay colours. On WriterException it returns null, so the barcode
            // keeps its previous image.
            override fun loadInBackground(): Bitmap? {
                var bitmap: Bitmap? = null
                try {
                    bitmap = QRCodeEncoder.createQrBitmapForObject(keyData,
                            500, 500,
                            resources.getColor(R.color.transparent),
                            resources.getColor(R.color.black_darker_overlay));
                } catch (e: WriterException) {
                    Log.e("ChatKeyDetailsActivity", "Failed to create QR code image.", e);
                }

                return bitmap
            }
        }

        return loader
    }

    /**
     * A null bitmap is ignored. Otherwise the image is set at alpha 0, made visible, then faded to
     * 1 over the platform's short animation time.
     */
    override fun onLoadFinished(loader: Loader<Bitmap>, data: Bitmap?) {
        if(data != null) {
            mHandler.post {
                requireView().findViewById<ImageView>(R.id.barcode).setImageBitmap(data)
                requireView().findViewById<ImageView>(R.id.barcode).alpha = 0f
                requireView().findViewById<ImageView>(R.id.barcode).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.barcode).animate()
                        .alpha(1f)
                        .setInterpolator(AccelerateDecelerateInterpolator())
                        .setDuration(resources.getInteger(android.R.integer.config_shortAnimTime).toLong())
            }
        }
    }

    /**
     * Nothing is released on reset; the barcode keeps the last bitmap shown.
     */
    override fun onLoaderReset(loader: Loader<Bitmap>) = Unit

    companion object {
        /**
         * Hashes the key id bytes first and the shared secret second, with size argument 128.
         * bindData's QR payload holds its hex form and, as decimal digits, the on-screen key
         * number.
         */
        fun calculateQRCodeHash(sharedSecret: ByteArray?, key: KeyDetailsEntry?): ByteArray {
            val  xofDataSize = 128
            val provider = KeccakProvider(xofDataSize)

            provider.update(key?.keyId?.toByteArray())
            provider.update(sharedSecret)

            return provider.doFinal()
        }
    }
}
