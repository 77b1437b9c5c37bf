/*
 * Shows the settings screen: a collapsing toolbar with the user's name and avatar, a root settings
 * fragment, and a floating action button whose action depends on which fragment is visible. The
 * name comes from the shared preferences keys myFirstName and myLastName and is re-bound whenever
 * either changes while the listener is registered. Changing the avatar is a chain of steps:
 * pickPhoto, a permission request if needed, the camera or gallery, a square UCrop crop, then
 * handleAvatarCropResult, which uploads in the background and re-binds the avatar.
 * mProcessingPhotoUri carries the source image between these steps and is saved in the instance
 * state. Lock settings open only after UnlockActivity returns a result code of 200, unless no lock
 * is set up.
 */
package com.quarano.vega.preferences.profile

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CollapsingToolbarLayout
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.quarano.vega.ChooseAppLanguageActivity
import com.quarano.vega.R
import com.quarano.vega.SingleFragmentActivity
import com.quarano.vega.VegaActivity
import com.quarano.vega.VegaApplication
import com.quarano.vega.VegaService
import com.quarano.vega.db.model.RosterAvatarEntry
import com.quarano.vega.preferences.FragmentAppInfo
import com.quarano.vega.preferences.FragmentRootSettings
import com.quarano.vega.preferences.blocked.FragmentBlockedLists
import com.quarano.vega.preferences.fragments.PreferencesDeveloperOptions
import com.quarano.vega.preferences.fragments.PreferencesLockSettings
import com.quarano.vega.preferences.fragments.PreferencesNotificationsAndSound
import com.quarano.vega.preferences.lock.LockController
import com.quarano.vega.preferences.lock.UnlockActivity
import com.quarano.vega.profile.ProfileSetupActivity
import com.quarano.vega.utils.IOUtils
import com.quarano.vega.utils.ImageUtils
import com.quarano.vega.utils.LocaleUtils
import com.quarano.vega.utils.NetworkUtils
import com.quarano.vega.utils.image.ImageAvatarSetupCallback
import com.quarano.vega.utils.logging.Log
import com.quarano.vega.xmpp.avatar.AvatarIq
import com.yalantis.ucrop.UCrop

import java.io.FileInputStream
import java.lang.ref.WeakReference

import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smackx.avatar.UserAvatarManager

/**
 * Implements the FragmentRootSettings callback, so entries in the root settings list call the
 * show* methods below; as the click listener it handles only the floating action button.
 */
class MainSettingsActivity : VegaActivity(), View.OnClickListener, FragmentRootSettings.PreferencesFragmentCallback {

    private lateinit var toolbarView: Toolbar
    private lateinit var fragmentRootSettings: FragmentRootSettings
    /**
     * Request code for UnlockActivity; its result is checked in onActivityResult.
     */
    private val REQUEST_UNLOCK = 9000

    /**
     * Dialog shown while the cropped avatar is being uploaded and dismissed when the upload task
     * finishes.
     */
    private var progressDialog: Dialog? = null
    private var sharedPreferences: SharedPreferences? = null

    /**
     * Image that will be cropped next: the FileProvider uri the camera writes into, or the uri
     * returned by the gallery. It is saved in onSaveInstanceState so that it survives recreation
     * while another app is in front.
     */
    private var mProcessingPhotoUri: Uri? = null
    /**
     * Avatar currently bound in the header. When it is non-null, pickPhoto also offers a remove
     * option.
     */
    private var rosterAvatarEntry: RosterAvatarEntry? = null
    /**
     * Created on first use in showProfileInfo and reused afterwards.
     */
    private var fragmentPreferencesMyProfile: FragmentPreferencesMyProfile? = null
    /**
     * Filled when the service is bound. Used for the displayed avatar and for naming the crop
     * destination file.
     */
    private var currentUserJid: String? = null

    private val REQUEST_CROP_AVATAR = 2010
    val REQUEST_CODE_IMAGE_PERMISSION = 9000
    val REQUEST_CODE_CAMERA_PERMISSION = 9001
    private val REQUEST_CODE_SELECT_CAMERA_AVATAR = 2001
    private val REQUEST_CODE_SELECT_GALLERY_AVATAR = 2002
    /**
     * Set by the avatar callbacks. onPostResume uses it to choose between a square app bar and a
     * 240dp one. It starts as true, so the 240dp layout is used until an avatar loads.
     */
    private var avatarIsEmpty = true
    private var userName = ""

    /**
     * Re-binds the title when either name key changes. It is registered in onResume and
     * unregistered in onStop.
     */
    private val sharedPreferencesListener = object : SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, s: String?) {
            when (s) {
                "myFirstName", "myLastName" -> {
                    bindTitle()
                }
            }
        }
    };

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored before anything else, so that a camera capture started before recreation can
        // still be cropped.
        mProcessingPhotoUri = savedInstanceState?.getParcelable(STATE_PROCESSING_PHOTO_URI)
        setContentView(R.layout.activity_main_settings)
        initToolbar()

        sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this)

        // Needs sharedPreferences to be assigned first; with a null sharedPreferences both lookups
        // give null and the title would read "null null".
        bindTitle()
        // The avatar is bound here only if the service is already available; otherwise
        // onVegaServiceBound binds it later.
        if (vegaService != null) {
            bindAvatar()
        }
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener(this)

        // init and replace fragment
        fragmentRootSettings = FragmentRootSettings()
        // The root fragment replaces main_view without a back stack entry.
        val ft = supportFragmentManager.beginTransaction()
        ft.replace(R.id.main_view, fragmentRootSettings)
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        ft.disallowAddToBackStack()
        ft.commit()

        val intent = intent
        val action = intent.action
        val type = intent.type

        // Only an ACTION_SEND intent with the type application/vega-test and the text
        // FULL_APP_RESET triggers a logout; any other intent is ignored here.
        if (Intent.ACTION_SEND == action && type != null) {
            if ("application/vega-test" == type) {
                // Test hook: a FULL_APP_RESET request logs the user out
                if (intent.getStringExtra(Intent.EXTRA_TEXT) == "FULL_APP_RESET") {
                    val application = application
                    (application as VegaApplication).logout(this, true)
                }
            }
        }

        // Keeps the button icon in step with the fragment that becomes visible after back
        // navigation.
        supportFragmentManager.addOnBackStackChangedListener { setupFabIcon() }
    }

    private fun initToolbar() {
        toolbarView = findViewById(R.id.toolbar)
        setSupportActionBar(toolbarView)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)
    }

    /**
     * Scans the fragments for a visible one: the profile fragment gets the camera icon and the
     * root settings fragment gets the edit icon. Other fragments leave the icon unchanged, and if
     * several are visible the last one in the list decides.
     */
    private fun setupFabIcon() {
        val supportFragmentManager = supportFragmentManager
        val fragments = supportFragmentManager.fragments
        if (fragments != null) {
            for (f in fragments) {
                if (f != null && f.isVisible) {
                    when (f) {
                        is FragmentPreferencesMyProfile -> {
                            findViewById<FloatingActionButton>(R.id.fab).setImageResource(R.drawable.ic_photo_camera_white_24dp)
                        }
                        is FragmentRootSettings -> {
                            findViewById<FloatingActionButton>(R.id.fab).setImageResource(R.drawable.ic_edit_white_24dp)
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        setupFabIcon()
        if (sharedPreferences != null) {
            sharedPreferences?.registerOnSharedPreferenceChangeListener(sharedPreferencesListener)
        }

        // When LocaleUtils reports that this screen needs a language update, the screen is marked
        // as updated and the activity is recreated, so attachBaseContext runs again with the new
        // locale.
        if (LocaleUtils.isUpdateScreen(TAG)) {
            LocaleUtils.addUpdatedScreen(TAG)
            recreate()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(STATE_PROCESSING_PHOTO_URI, mProcessingPhotoUri)
    }

    override fun attachBaseContext(newBase: Context) {
        // The base context goes through LocaleUtils.onAttach before the activity uses any
        // resources.
        super.attachBaseContext(LocaleUtils.onAttach(newBase))
    }

    /**
     * On the profile fragment the button starts the photo picker; on the root settings fragment it
     * opens the profile.
     */
    override fun onClick(view: View) {
        if (view == findViewById<FloatingActionButton>(R.id.fab)) {
            val supportFragmentManager = supportFragmentManager
            val fragments = supportFragmentManager.fragments
            if (fragments != null) {
                for (f in fragments) {
                    if (f != null && f.isVisible) {
                        when (f) {
                            is FragmentPreferencesMyProfile -> {
                                pickPhoto()
                            }
                            is FragmentRootSettings -> {
                                showProfileInfo()
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()

        if (sharedPreferences != null) {
            sharedPreferences?.unregisterOnSharedPreferenceChangeListener(sharedPreferencesListener)
        }
    }

    /**
     * supportActionBar is non-null only after initToolbar has run in onCreate, and by then
     * fragmentRootSettings and the header views exist, so bindAvatar and bootstrap can use them.
     */
    override fun onVegaServiceBound(service: VegaService?) {
        super.onVegaServiceBound(service)
        ensureLoggedIn()
        currentUserJid = service?.currentUserJid
        if (supportActionBar != null) {
            bindAvatar()
            fragmentRootSettings.bootstrap(service)
        }
    }

    /**
     * Sets the camera icon directly instead of waiting for setupFabIcon.
     */
    override fun showProfileInfo() {
        if (fragmentPreferencesMyProfile == null) {
            fragmentPreferencesMyProfile = FragmentPreferencesMyProfile()
        }
        showFragment(fragmentPreferencesMyProfile!!, "MyPreferences")
        findViewById<FloatingActionButton>(R.id.fab).setImageResource(R.drawable.ic_photo_camera_white_24dp)
    }

    override fun showAppInfo() {
        startActivity(SingleFragmentActivity.newInstance(this, FragmentAppInfo::class.java, getString(R.string.settings)!!, R.style.AppTheme_ActionBar_GreyTransparent))
    }

    override fun showNotificationsAndSound() {
        startActivity(SingleFragmentActivity.newInstance(this, PreferencesNotificationsAndSound::class.java, getString(R.string.settings)!!, R.style.AppTheme_ActionBar_GreyTransparent))
    }

    /**
     * When a lock is set up, the user must first pass UnlockActivity; onActivityResult then opens
     * the lock settings on result code 200.
     */
    override fun showLockSettings() {
        val lockController = LockController()
        if (lockController.isLockSetup(this)) {
            startActivityForResult(Intent(this, UnlockActivity::class.java), REQUEST_UNLOCK)
        } else {
            doShowLockSettings()
        }
    }

    private fun doShowLockSettings() {
        startActivity(SingleFragmentActivity.newInstance(this, PreferencesLockSettings::class.java, getString(R.string.settings)!!, R.style.AppTheme_ActionBar_GreyTransparent))
    }

    override fun showDeveloperOptions() {
        startActivity(SingleFragmentActivity.newInstance(this, PreferencesDeveloperOptions::class.java, getString(R.string.settings)!!, R.style.AppTheme_ActionBar_GreyTransparent))
    }

    override fun showChangeAppLanguage() {
        startActivity(Intent(this, ChooseAppLanguageActivity::class.java))
    }

    override fun showBlockedSettings() {
        startActivity(SingleFragmentActivity.newInstance(this, FragmentBlockedLists::class.java, getString(R.string.settings)!!, R.style.AppTheme_ActionBar_GreyTransparent))
    }

    /**
     * Joins the two preference values with a space. For example, first name "A" and last name "B"
     * give "A B", and a missing last name leaves a trailing space: "A ".
     */
    fun bindTitle() {
        userName = "${sharedPreferences?.getString("myFirstName", "")} ${sharedPreferences?.getString("myLastName", "")}"
        val collapsingToolbarLayout = findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout)
        collapsingToolbarLayout.title = userName
    }

    /**
     * Looks up the avatar for the service's current user and hands it to ImageUtils with a
     * callback. On success the callback makes the app bar square, with height equal to its
     * measured width; on failure or an empty avatar it sets a 240dp height. Callers must make sure
     * vegaService is set.
     */
    fun bindAvatar() {
        rosterAvatarEntry = vegaService.rosterRepository.getAvatar(vegaService.currentUserJid)

        ImageUtils.updateProfileAvatar(findViewById(R.id.avatar),
                findViewById<TextView>(R.id.initials),
                rosterAvatarEntry,
                currentUserJid,
                userName, object : ImageAvatarSetupCallback {
            override fun onStartedFetch() {
                avatarIsEmpty = false
            }

            override fun onSuccess() {
                avatarIsEmpty = false

                // The measured width is 0 before the first layout pass, and copying it then would
                // collapse the app bar.
                if (findViewById<AppBarLayout>(R.id.app_bar).measuredWidth > 0) {
                    findViewById<AppBarLayout>(R.id.app_bar).layoutParams.height =
                            findViewById<AppBarLayout>(R.id.app_bar).measuredWidth
                }
            }

            override fun onFailure() {
                avatarIsEmpty = true

                findViewById<AppBarLayout>(R.id.app_bar).layoutParams.height =
                        ImageUtils.convertDpToPixel(240f, this@MainSettingsActivity).toInt()
            }

            override fun onEmpty() {
                avatarIsEmpty = true

                findViewById<AppBarLayout>(R.id.app_bar).layoutParams.height =
                        ImageUtils.convertDpToPixel(240f, this@MainSettingsActivity).toInt()
            }
        })
    }

    /**
     * The work is posted to the toolbar layout, so it runs after layout and the measured sizes are
     * valid. With an avatar, the offset is half the measured height: for example, 1080 gives 540.
     * Without one, it is a fifth: for example, 600 gives 120.
     */
    override fun onPostResume() {
        super.onPostResume()
        findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout).post {
            if (!avatarIsEmpty) {
                if (findViewById<AppBarLayout>(R.id.app_bar).measuredWidth > 0) {
                    findViewById<AppBarLayout>(R.id.app_bar).layoutParams.height =
                            findViewById<AppBarLayout>(R.id.app_bar).measuredWidth
                }
                setAppBarOffset((findViewById<AppBarLayout>(R.id.app_bar).measuredHeight * 0.5).toInt(), findViewById<AppBarLayout>(R.id.app_bar), findViewById(R.id.coordinator))
            } else {
                findViewById<AppBarLayout>(R.id.app_bar).layoutParams.height =
                        ImageUtils.convertDpToPixel(240f, this@MainSettingsActivity).toInt()
                setAppBarOffset((findViewById<AppBarLayout>(R.id.app_bar).measuredHeight * 0.2).toInt(), findViewById<AppBarLayout>(R.id.app_bar), findViewById(R.id.coordinator))
            }
        }
    }

    /**
     * Offers camera, gallery and, if an avatar exists, remove. The tapped entry is identified by
     * comparing its label with the same string resources. If a permission is missing it is
     * requested first, and onRequestPermissionsResult continues the chosen action.
     */
    private fun pickPhoto() {
        val options = ArrayList<CharSequence>()
        options.add(getString(R.string.from_camera))
        options.add(getString(R.string.from_gallery))
        if (rosterAvatarEntry != null) {
            options.add(getString(R.string.remove))
        }

        val optionsArray = options.toTypedArray()
        val chooseBuilder = AlertDialog.Builder(this)

        chooseBuilder.setTitle(getString(R.string.pick_photo))
        chooseBuilder.setItems(optionsArray
        ) { dialog, which ->
            if (optionsArray[which] == getString(R.string.from_camera)) {
                if (ContextCompat.checkSelfPermission(this,
                                Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted
                    ActivityCompat.requestPermissions(this,
                            arrayOf(Manifest.permission.CAMERA),
                            REQUEST_CODE_CAMERA_PERMISSION)
                } else {
                    // Permission has already been granted
                    captureCameraImage()
                }
            } else if (optionsArray[which] == getString(R.string.from_gallery)) {
                if (ContextCompat.checkSelfPermission(this,
                                Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted
                    ActivityCompat.requestPermissions(this,
                            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                            REQUEST_CODE_IMAGE_PERMISSION)
                } else {
                    // Permission has already been granted
                    pickImageFromGallery()
                }
            } else if (optionsArray[which] == getString(R.string.remove)) {
                // Removal runs off the main thread because waitForVegaService blocks. It clears
                // the pending uri and the bound entry, shows a snackbar on failure and re-binds
                // the avatar in either case.
                object : AsyncTask<Void, Void, Exception>() {
                    override fun doInBackground(vararg params: Void): Exception? {
                        try {
                            val service = waitForVegaService()
                            service.rosterRepository.deleteAvatar()
                            mProcessingPhotoUri = null
                            rosterAvatarEntry = null
                            return null
                        } catch (e: Exception) {
                            return e
                        }

                    }

                    override fun onPostExecute(e: Exception?) {
                        super.onPostExecute(e)
                        if (e != null) {
                            Snackbar.make(findViewById(R.id.toolbar_layout), R.string.error_unknown, Snackbar.LENGTH_LONG).show()
                        }
                        if (vegaService != null) {
                            bindAvatar()
                        }
                    }
                }.execute()
            }
            else {
                dialog.dismiss()
            }
        }

        chooseBuilder.show()
    }

    /**
     * The result comes back to onActivityResult under REQUEST_CODE_SELECT_GALLERY_AVATAR with the
     * picked uri in its data.
     */
    fun pickImageFromGallery() {
        val photoPickerIntent = Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        photoPickerIntent.type = "image/*"
        startActivityForResult(Intent.createChooser(photoPickerIntent, getString(R.string.select_avatar)),
                REQUEST_CODE_SELECT_GALLERY_AVATAR)
    }

    /**
     * Runs only if some app can handle the capture intent. The camera writes the full image to a
     * file created for the user and shared through the FileProvider authority. That uri is stored
     * beforehand because the result intent is not read for camera captures. Any exception is
     * logged and nothing starts.
     */
    fun captureCameraImage() {
        try {
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (takePictureIntent.resolveActivity(packageManager) != null) {
                val dst = IOUtils.createAvatarFile(vegaService.connectionFactory.userJid, this)
                val photoURI = FileProvider.getUriForFile(this, "com.quarano.vega.media.fileprovider", dst)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                mProcessingPhotoUri = photoURI
                startActivityForResult(takePictureIntent, REQUEST_CODE_SELECT_CAMERA_AVATAR)
            }
        } catch (ex: Exception) {
            Log.e(ProfileSetupActivity::class.java.simpleName, ex.message, ex)
        }

    }

    /**
     * Each request asks for a single permission, so only the first grant result is checked; if it
     * is denied, nothing happens.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQUEST_CODE_IMAGE_PERMISSION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //IF permission is granted start gallery action
                pickImageFromGallery()
            }
        }

        if (requestCode == REQUEST_CODE_CAMERA_PERMISSION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //IF permission is granted start camera action
                captureCameraImage()
            }
        }
    }

    /**
     * A result other than RESULT_OK from the camera, gallery or crop step ends the chain at that
     * step and leaves mProcessingPhotoUri as it was.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CODE_SELECT_CAMERA_AVATAR) {
            if (resultCode != Activity.RESULT_OK) {
                return
            }
            // The camera has already written into mProcessingPhotoUri, so the crop starts from
            // there with a 1:1 ratio and a 640x640 limit.
            startCropActivity(REQUEST_CROP_AVATAR, 1.0f, 1.0f, 640, 640)
        } else if (requestCode == REQUEST_CODE_SELECT_GALLERY_AVATAR) {
            if (resultCode != Activity.RESULT_OK) {
                return
            }
            // For the gallery, the picked uri replaces the stored one before cropping.
            mProcessingPhotoUri = data!!.data
            startCropActivity(REQUEST_CROP_AVATAR, 1.0f, 1.0f, 640, 640)
        } else if (requestCode == REQUEST_CROP_AVATAR) {
            if (data != null) {
                if (resultCode != Activity.RESULT_OK) {
                    return
                }
                handleAvatarCropResult(data)
            }

        } else if (requestCode == REQUEST_UNLOCK) {
            if (resultCode == 200) {
                doShowLockSettings()
            }
        }
    }

    /**
     * UCrop.getOutput gives the uri of the cropped file. In the background task the service is
     * awaited and logged in, the local avatar is stored, a 640x640 scaled copy is uploaded, the
     * roster entry is updated with the returned url and the avatar metadata is published. Any
     * exception makes the result false.
     */
    fun handleAvatarCropResult(data : Intent) {
        val result = UCrop.getOutput(data)
        object : AsyncTask<Void, Void, Boolean>() {
            // The progress dialog is shown and dismissed through this reference; when it no longer
            // returns the activity, both steps are skipped.
            private val weakMainSettingsActivity: WeakReference<MainSettingsActivity>

            init {
                weakMainSettingsActivity = WeakReference(this@MainSettingsActivity)
            }

            override fun onPreExecute() {
                super.onPreExecute()
                weakMainSettingsActivity.get()?.let {
                    progressDialog = AlertDialog.Builder(weakMainSettingsActivity.get()!!)
                            .setMessage("Progress...")
                            .show()
                }
            }

            override fun doInBackground(vararg params: Void): Boolean {
                try {
                    // Blocks until the service is available, which is why this runs in
                    // doInBackground; vegaService is read after it returns.
                    waitForVegaService()
                    vegaService.login()
                    vegaService.rosterRepository.updateMyAvatar(vegaService.applicationContext,
                            result)
                    //Upload new  avatar
                    val scaledAvatar = ImageUtils
                            .scaleImage(vegaService.applicationContext,
                                    result,
                                    640,
                                    640)
                    // The scaled file is only marked for deletion when the process exits, so it
                    // still exists for the upload and for the size read below.
                    scaledAvatar.deleteOnExit()


                    val avatarIq: AvatarIq
                    avatarIq = NetworkUtils
                            .uploadS3Avatar(vegaService.applicationContext,
                                    vegaService
                                            .connectionFactory
                                            .orOpenAuthenticatedConnection,
                                    scaledAvatar.name,
                                    {
                                        // Supplies a new stream over the scaled file each time the
                                        // upload asks for one.
                                        return@uploadS3Avatar FileInputStream(scaledAvatar)
                                    })

                    // Stores the uploaded url as the current user's avatar entry, which bindAvatar
                    // then reads.
                    rosterAvatarEntry = vegaService.rosterRepository
                            .updateContactAvatar(
                                    vegaService
                                            .connectionFactory
                                            .userJid,
                                    avatarIq.url,
                                    true)
                    // Publishes the avatar url with the byte length of the scaled file and the
                    // type image/jpg.
                    UserAvatarManager
                            .getInstanceFor(vegaService.connectionFactory.orOpenAuthenticatedConnection
                                    as XMPPConnection)
                            .publishHTTPAvatarMetadata("avatar",
                                    "avatar",
                                    avatarIq.url,
                                    scaledAvatar.length(),
                                    "image/jpg")
                } catch (e: Exception) {
                    Log.e("MainSettingsActivity", e.message, e)
                    return false
                }

                return true
            }

            override fun onPostExecute(success: Boolean?) {
                super.onPostExecute(success)
                weakMainSettingsActivity.get()?.let {
                    if (weakMainSettingsActivity.get()?.progressDialog != null) {
                        weakMainSettingsActivity.get()?.progressDialog?.dismiss()
                    }
                }
                // On success a confirmation toast is shown and the header is re-bound; otherwise a
                // failure toast is shown.
                if (vegaService != null && success!!) {
                    Toast.makeText(this@MainSettingsActivity, getString(R.string.photo_uploaded), Toast.LENGTH_LONG).show()
                    bindAvatar()
                } else {
                    Toast.makeText(this@MainSettingsActivity, getString(R.string.photo_uploaded_failed), Toast.LENGTH_LONG).show()
                }
            }
        }.execute()
    }

    /**
     * Crops mProcessingPhotoUri into a file created for currentUserJid. If the uri is null, the !!
     * throws; the catch logs it and no crop starts. The cropped result comes back to
     * onActivityResult under requestCode.
     */
    fun startCropActivity(requestCode: Int, aspectRatioX: Float, aspectRatioY: Float, maxWidth: Int, maxHeight: Int) {
        try {
            val dst = IOUtils.createAvatarFile(currentUserJid, this)
            dst.deleteOnExit()
            val uCrop = UCrop.of(mProcessingPhotoUri!!, Uri.fromFile(dst))
            val options = UCrop.Options()
            options.setFreeStyleCropEnabled(true)
            options.withAspectRatio(aspectRatioX, aspectRatioY)
            options.setFreeStyleCropEnabled(false)
            // UCrop limits the output to at most maxWidth by maxHeight pixels; the callers pass
            // 640 by 640.
            options.withMaxResultSize(maxWidth, maxHeight)
            // The crop screen takes its toolbar, status bar and active widget colours from the
            // app's primary colours.
            val toolbarColour = this.resources.getColor(R.color.colorPrimary)
            val statusBarColour = this.resources.getColor(R.color.colorPrimaryDark)
            options.setToolbarColor(toolbarColour)
            options.setStatusBarColor(statusBarColour)
            options.setActiveWidgetColor(toolbarColour)
            uCrop.withOptions(options)
            startActivityForResult(uCrop.getIntent(this), requestCode)
        } catch (ex: Exception) {
            Log.e(ProfileSetupActivity::class.java.simpleName, ex.message, ex)
        }

    }

    companion object {
        /**
         * Also the key under which LocaleUtils tracks whether this screen has been updated for a
         * language change.
         */
        const val TAG = "MainSettingsActivity"
        /**
         * Bundle key for mProcessingPhotoUri in the saved instance state.
         */
        private const val STATE_PROCESSING_PHOTO_URI = "processingPhotoUri"
    }
}
