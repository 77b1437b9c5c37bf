/*
 * Lets the user set a first name, last name, industry and avatar, stored in the XMPP vCard, the
 * default shared preferences and the roster repository. When VegaService binds, or in onStart if
 * it is already bound, loadData fills the fields from preferences and then replaces them with the
 * vCard values fetched in the background. Saving validates the form, writes the vCard and
 * preferences in UserInfoSetupTask, and on success restarts MainActivity as a new task. Avatar
 * changes run from pickPhoto, through permission checks, camera or gallery, a UCrop square crop,
 * upload and publish, with mProcessingPhotoUri carrying the source image between those steps.
 */
package com.quarano.vega.profile

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.quarano.vega.MainActivity
import com.quarano.vega.R
import com.quarano.vega.VegaActivity
import com.quarano.vega.VegaService
import com.quarano.vega.db.model.RosterAvatarEntry
import com.quarano.vega.utils.ExceptionUtils
import com.quarano.vega.utils.IOUtils
import com.quarano.vega.utils.ImageUtils
import com.quarano.vega.utils.NetworkUtils
import com.quarano.vega.utils.logging.Log
import com.quarano.vega.utils.rx.Supplier
import com.bumptech.glide.Glide
import com.yalantis.ucrop.UCrop
import java.io.FileInputStream
import java.io.InputStream
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smackx.avatar.UserAvatarManager
import org.jivesoftware.smackx.vcardtemp.VCardManager

open class ProfileSetupActivity : VegaActivity(), View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * Null, or an entry with a null url, means there is no avatar. This decides how setupAvatar
     * draws the image and whether pickPhoto offers "remove".
     */
    var rosterAvatarEntry: RosterAvatarEntry? = null
    val TAG = "ProfileSetupActivity"
    /**
     * The permission codes (9000 and 9001) come back through onRequestPermissionsResult. The
     * activity-result codes (2000 to 2002) come back through onActivityResult.
     */
    val REQUEST_CODE_IMAGE_PERMISSION = 9000
    val REQUEST_CODE_CAMERA_PERMISSION = 9001
    private val REQUEST_CODE_CROP = 2000
    private val REQUEST_CODE_SELECT_CAMERA_AVATAR = 2001
    private val REQUEST_CODE_SELECT_GALLERY_AVATAR = 2002
    /**
     * Holds the crop source image. For the camera it is set before launch to the FileProvider uri
     * the camera writes into, because that result intent carries no uri. For the gallery it is
     * taken from the result data. startCropActivity reads it.
     */
    private var mProcessingPhotoUri: Uri? = null
    private var sharedPreferences: SharedPreferences? = null
    /**
     * Stays null until onVegaServiceBound runs. startCropActivity uses it to create the crop
     * destination file.
     */
    private var currentUserJid: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_setup)
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)

        findViewById<EditText>(R.id.first_name).setOnEditorActionListener(this)
        findViewById<EditText>(R.id.last_name).setOnEditorActionListener(this)
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener(this)
        findViewById<ImageView>(R.id.avatar_container).setOnClickListener(this)

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
    }

    /**
     * Only the last-name field saves, and only when the action id equals R.id.save. Returning
     * false for every other case leaves the default editor handling in place.
     */
    override fun onEditorAction(textView: TextView?, i: Int, keyEvent: KeyEvent?): Boolean {
        if (textView == findViewById<EditText>(R.id.last_name) && i == R.id.save) {
            save()
            return true
        }
        return false
    }

    /**
     * The fab and the empty-avatar placeholder both open the same photo picker.
     */
    override fun onClick(view: View?) {
        if (view == findViewById<FloatingActionButton>(R.id.fab) || view == findViewById<ImageView>(R.id.avatar_container)) {
            pickPhoto()
        }
    }

    /**
     * ensureLoggedIn runs before the user's JID is read. The supportActionBar check holds loadData
     * back until onCreate has set up the views.
     */
    override fun onVegaServiceBound(vegaService: VegaService) {
        super.onVegaServiceBound(vegaService)

        ensureLoggedIn()

        currentUserJid = vegaService.currentUserJid
        if (supportActionBar != null) {
            loadData()
        }
    }

    override fun checkAuthentication(): Boolean {
        return false
    }

    /**
     * Can run from both onVegaServiceBound and onStart, and each run starts a new vCard fetch.
     * Preference values appear at once. The vCard values overwrite them when they arrive, and if
     * the fetch throws it is only logged, so the preference values stay.
     */
    protected open fun loadData() {
        findViewById<EditText>(R.id.first_name).setText(sharedPreferences?.getString("myFirstName", ""))
        findViewById<EditText>(R.id.last_name).setText(sharedPreferences?.getString("myLastName", ""))
        findViewById<EditText>(R.id.industry).setText(sharedPreferences?.getString("myIndustry", ""))

        object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg voids: Void?): Void? {
                try {
                    // Getting or opening an authenticated connection can block, which is why this
                    // runs in doInBackground.
                    val vcardManager = VCardManager.getInstanceFor(vegaService!!.connectionFactory.orOpenAuthenticatedConnection as XMPPConnection)
                    val myvCard = vcardManager!!.loadVCard()
                    // doInBackground runs on a worker thread, so the view updates are posted back
                    // to the UI thread.
                    runOnUiThread(object : Runnable {
                        override fun run() {
                            findViewById<EditText>(R.id.first_name).setText(myvCard!!.firstName)
                            findViewById<EditText>(R.id.last_name).setText(myvCard!!.lastName)
                            val industry = myvCard!!.getField("X-VEGA-INDUSTRY")
                            // A missing industry field shows as empty text.
                            findViewById<EditText>(R.id.industry).setText(industry ?: "")
                        }
                    })
                } catch (e: Exception) {
                    Log.e(TAG, e.message, e)
                }

                return null
            }

        }.execute()

        // Unlike the vCard, the avatar entry is read on the calling thread.
        val rosterRepository = vegaService!!.rosterRepository
        rosterAvatarEntry = rosterRepository.getAvatar(vegaService!!.connectionFactory.userJid)
        setupAvatar()
    }

    /**
     * Without an avatar url, the image becomes a 150 dp high placeholder with an overlay
     * background, and the clickable container is shown. With a url, the image is made square by
     * setting its height to its measured width, the container is hidden, and Glide loads the url.
     */
    protected fun setupAvatar() {
        if (rosterAvatarEntry == null || rosterAvatarEntry?.url == null) {
            val params = findViewById<ImageView>(R.id.avatar).layoutParams
            params.height = ImageUtils.convertDpToPixel(150f, this).toInt()
            findViewById<ImageView>(R.id.avatar).layoutParams = params
            findViewById<ImageView>(R.id.avatar_container).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.avatar).setImageDrawable(null)
            findViewById<ImageView>(R.id.avatar).setBackgroundColor(resources.getColor(R.color.black_overlay_20))
        } else {
            val params = findViewById<ImageView>(R.id.avatar).layoutParams
            params.height = findViewById<ImageView>(R.id.avatar).measuredWidth
            findViewById<ImageView>(R.id.avatar).layoutParams = params
            findViewById<ImageView>(R.id.avatar_container).visibility = View.GONE
            Glide.with(this)
                    .load(rosterAvatarEntry?.url)
                    .into(findViewById<ImageView>(R.id.avatar))
        }
    }

    /**
     * Reloads the data when the screen comes back and the service is already bound. On the first
     * start, onVegaServiceBound does the loading instead.
     */
    override fun onStart() {
        super.onStart()
        if (vegaService != null) {
            loadData()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_single_save, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.save -> {
                save()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * The three values are read from the fields at click time and handed to the task. The task
     * runs the callback only on success.
     */
    private fun save() {
        if (!isValid()) return

        val firstName = findViewById<EditText>(R.id.first_name).text.toString()
        val lastName = findViewById<EditText>(R.id.last_name).text.toString()
        val industry = findViewById<EditText>(R.id.industry).text.toString()

        var callback = object : OnSuccessCallback {
            override fun complete() {
                // FLAG_ACTIVITY_NEW_TASK is required when starting from the application context.
                // Together with CLEAR_TASK it makes MainActivity the root of a fresh task, and
                // finish() then closes this screen.
                applicationContext.startActivity(
                        Intent(applicationContext, MainActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                finish()
            }
        }

        UserInfoSetupTask(firstName, lastName, industry, callback).execute()
    }

    /**
     * Loads the existing vCard, changes only the two names and the industry field, and saves the
     * whole card, so its other fields are kept. doInBackground returns any exception instead of
     * throwing, so that onPostExecute can show it on the UI thread.
     */
    public inner class UserInfoSetupTask(private val firstName: String, private val lastName: String,
                                         private val industry: String, private var callback: OnSuccessCallback?) : AsyncTask<Void, Void, Exception?>() {

        override fun doInBackground(vararg params: Void?): Exception? {
            try {
                val vcardManager = VCardManager.getInstanceFor(vegaService!!.connectionFactory.orOpenAuthenticatedConnection as XMPPConnection)
                val myvCard = vcardManager!!.loadVCard()
                myvCard!!.firstName = firstName
                myvCard.lastName = lastName
                myvCard.setField("X-VEGA-INDUSTRY", industry)
                vcardManager.saveVCard(myvCard)

                // Reached only after saveVCard returns without throwing, so the preferences are
                // never updated by a failed save.
                sharedPreferences?.edit()?.let {
                    it?.putString("myFirstName", firstName)
                    it?.putString("myLastName", lastName)
                    it?.putString("myIndustry", industry)
                    it?.apply()
                }

            } catch (e: Exception) {
                Log.d(TAG, e.message, e)
                return e
            }

            return null
        }

        /**
         * AsyncTask skips onPostExecute after a cancel. Clearing the callback also makes sure a
         * cancelled save never navigates away.
         */
        override fun onCancelled() {
            super.onCancelled()
            callback = null
        }

        /**
         * Every failure, whichever step threw, is shown as an error on the first-name field. The
         * callback is cleared afterwards so it fires at most once.
         */
        override fun onPostExecute(ex: Exception?) {
            super.onPostExecute(ex)
            if (ex != null) {
                findViewById<EditText>(R.id.first_name).error = ExceptionUtils.mapExceptionToMessage(ex, this@ProfileSetupActivity)
            } else {
                callback?.complete()
            }
            callback = null
        }
    }

    /**
     * Only the first name is required. An empty field fails with an error, while a single space
     * has length 1 and passes. A stale error is cleared on success.
     */
    private fun isValid(): Boolean {
        if (findViewById<EditText>(R.id.first_name).text.length == 0) {
            findViewById<EditText>(R.id.first_name).error = getString(R.string.cannotBeEmpty)
            return false
        }

        findViewById<EditText>(R.id.first_name).error = null

        return true
    }

    /**
     * Builds the options "camera", "gallery" and, only when rosterAvatarEntry is non-null,
     * "remove". The chosen row is identified by comparing its label with the same string
     * resources.
     */
    private fun pickPhoto() {
        val items = ArrayList<CharSequence>()

        items.add(getString(R.string.from_camera))
        items.add(getString(R.string.from_gallery))

        if (rosterAvatarEntry != null) {
            items.add(getString(R.string.remove))
        }

        val sequences = items.toTypedArray()

        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.pick_photo))
        builder.setItems(sequences) { dialog, item ->
            if (sequences[item] == getString(R.string.from_camera)) {
                // Without the permission, the capture is left to onRequestPermissionsResult, which
                // starts it once the permission is granted.
                if (ContextCompat.checkSelfPermission(this@ProfileSetupActivity,
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this@ProfileSetupActivity,
                            arrayOf(Manifest.permission.CAMERA),
                            REQUEST_CODE_CAMERA_PERMISSION)
                } else {
                    startAvatarCameraCapture()
                }
            } else if (sequences[item] == getString(R.string.from_gallery)) {
                if (ContextCompat.checkSelfPermission(this@ProfileSetupActivity,
                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this@ProfileSetupActivity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_CODE_IMAGE_PERMISSION)
                } else {
                    startAvatarGalleryCapture()
                }
            } else if (sequences[item] == getString(R.string.remove)) {
                // Deletes the avatar off the UI thread once the service is available.
                // rosterAvatarEntry is cleared only when deleteAvatar does not throw.
                // onPostExecute redraws the avatar either way and shows a toast on failure.
                object : AsyncTask<Void, Void, Exception>() {
                    override fun doInBackground(vararg voids: Void?): Exception? {
                        try {
                            var vegaService = waitForVegaService()
                            vegaService!!.rosterRepository.deleteAvatar()
                            rosterAvatarEntry = null
                        } catch (e: Exception) {
                            return e
                        }

                        return null
                    }

                    override fun onPostExecute(exception: Exception?) {
                        super.onPostExecute(exception)
                        if (exception != null) {
                            Log.e(TAG, exception.message, exception)
                            Toast.makeText(this@ProfileSetupActivity, ExceptionUtils.mapExceptionToMessage(exception, this@ProfileSetupActivity), Toast.LENGTH_LONG).show()
                        }
                        setupAvatar()
                    }

                }.execute()
            } else {
                // Any label not matched above only closes the dialog.
                dialog.dismiss()
            }
        }

        builder.show()
    }

    /**
     * The pick is wrapped in a chooser. The selected image's uri comes back in the result intent's
     * data.
     */
    fun startAvatarGalleryCapture() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.type = "image/*"
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_avatar)), REQUEST_CODE_SELECT_GALLERY_AVATAR)
    }

    /**
     * Does nothing when no app can handle the capture intent. Otherwise the camera writes into a
     * new avatar file exposed through the FileProvider authority, which has to match a provider
     * declared for the app. Exceptions are only logged, with no feedback to the user.
     */
    fun startAvatarCameraCapture() {
        try {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (intent.resolveActivity(packageManager) != null) {
                val avatarFile = IOUtils.createAvatarFile(vegaService!!.connectionFactory.userJid, this)
                val avatarUri = FileProvider.getUriForFile(this, "com.quarano.vega.media.fileprovider", avatarFile)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, avatarUri)
                mProcessingPhotoUri = avatarUri
                startActivityForResult(intent, REQUEST_CODE_SELECT_CAMERA_AVATAR)
            }
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }
    }

    /**
     * grantResults can be empty if the request is interrupted. Only the first entry is checked,
     * because each request asks for a single permission.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQUEST_CODE_CAMERA_PERMISSION && grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startAvatarCameraCapture()
        }
        if (requestCode == REQUEST_CODE_IMAGE_PERMISSION && grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startAvatarGalleryCapture()
        }
    }

    /**
     * A cancelled or failed result is ignored, and mProcessingPhotoUri keeps its old value. Both
     * image sources go to a 1:1 crop capped at 640 by 640, and a crop result is handled only when
     * it has an intent.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        if (resultCode != RESULT_OK) return

        if (requestCode == REQUEST_CODE_SELECT_CAMERA_AVATAR) {
            startCropActivity(1.0f, 1.0f, 640, 640)
        } else if (requestCode == REQUEST_CODE_SELECT_GALLERY_AVATAR) {
            mProcessingPhotoUri = intent!!.data
            startCropActivity(1.0f, 1.0f, 640, 640)
        } else if (requestCode == REQUEST_CODE_CROP && intent != null) {
            handleAvatarCropResult(intent)
        }
    }

    /**
     * Shows the progress bar, then in the background: waits for the service, re-checks login,
     * scales the crop to 640 by 640, uploads it, stores the returned url in the roster repository,
     * and publishes avatar metadata using the file's byte length. Any exception is logged.
     * onPostExecute always hides the progress bar and redraws, so after a failure the previous
     * rosterAvatarEntry is shown.
     */
    private fun handleAvatarCropResult(intent: Intent) {
        val result = UCrop.getOutput(intent)

        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

        object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg params: Void?): Void? {
                try {
                waitForVegaService()
                ensureLoggedIn()
                val scaledAvatar = ImageUtils.scaleImage(this@ProfileSetupActivity, result, 640, 640)
                scaledAvatar.deleteOnExit()

                val connection = vegaService!!.connectionFactory.orOpenAuthenticatedConnection
                // The upload gets a supplier instead of a stream, so it opens the scaled file
                // itself through FileInputStream.
                val response = NetworkUtils.uploadS3Avatar(vegaService.applicationContext, connection, scaledAvatar.name, object : Supplier<InputStream> {
                    override fun get(): InputStream {
                        return FileInputStream(scaledAvatar)
                    }
                })

                rosterAvatarEntry = vegaService.rosterRepository.updateContactAvatar(
                        vegaService.connectionFactory.userJid,
                        response.url, true)

                val mgr = UserAvatarManager.getInstanceFor(connection as XMPPConnection)
                mgr.publishHTTPAvatarMetadata("avatar", "avatar", response.url, scaledAvatar.length(), "image/jpg")
                } catch (e: Exception) {
                    Log.e(TAG, e.message, e)
                }

                return null
            }

            override fun onPostExecute(result: Void?) {
                super.onPostExecute(result)

                setupAvatar()
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }

        }.execute()
    }

    /**
     * The crop output goes to a new avatar file. withMaxResultSize limits UCrop's result to
     * maxWidth by maxHeight, and the toolbar, status bar and widgets use the app's primary
     * colours. If mProcessingPhotoUri is null, the !! throws and the catch only logs, so no crop
     * starts.
     */
    fun startCropActivity(aspectRatioX: Float, aspectRatioY: Float, maxWidth: Int, maxHeight: Int) {
        try {
            val avatarFile = IOUtils.createAvatarFile(currentUserJid, this)
            avatarFile.deleteOnExit()
            val destination = Uri.fromFile(avatarFile)

            val uCrop = UCrop.of(mProcessingPhotoUri!!, destination)
            val options = UCrop.Options()
            options.setFreeStyleCropEnabled(true)
            options.withAspectRatio(aspectRatioX, aspectRatioY)
            options.setFreeStyleCropEnabled(false)
            options.withMaxResultSize(maxWidth, maxHeight)
            val primaryColor = resources.getColor(R.color.colorPrimary)
            val primaryColorDark = resources.getColor(R.color.colorPrimaryDark)
            options.setToolbarColor(primaryColor)
            options.setStatusBarColor(primaryColorDark)
            options.setActiveWidgetColor(primaryColor)
            uCrop.withOptions(options)
            startActivityForResult(uCrop.getIntent(this), REQUEST_CODE_CROP)
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }
    }

    /**
     * UserInfoSetupTask calls complete() once, after the vCard and preferences have been saved
     * successfully.
     */
    interface OnSuccessCallback {
        fun complete()
    }


}
