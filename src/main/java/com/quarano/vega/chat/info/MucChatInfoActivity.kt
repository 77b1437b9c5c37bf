/*
 * Shows the info screen of a MUC Light group chat, loaded by the JID in the "chatJid" intent
 * extra. It renders the chat's name, shared-key state, mute and block state, avatar and member
 * list, and lets owners rename the group, change its avatar, promote, demote or remove members,
 * and delete the group. Everything is read from vegaService, which may bind after onCreate. So
 * bindData, bindAvatar and initChatListChanges run either in onCreate or in onVegaServiceBound,
 * always with bindData first because it loads the chat the others read. Two Rx subscriptions, one
 * for chat changes and one for presence, keep the screen live and are released in onStop. Changing
 * the avatar is a chain: pickPhoto stores a deferred action, a permission check runs it,
 * onActivityResult sends the picked image through a UCrop crop, and handleCropResult shows and
 * uploads it.
 */
package com.quarano.vega.chat.info

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.support.constraint.ConstraintLayout
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CollapsingToolbarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v4.content.pm.ShortcutManagerCompat
import android.support.v4.view.ViewCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.format.DateUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.quarano.vega.R
import com.quarano.vega.VegaActivity
import com.quarano.vega.VegaService
import com.quarano.vega.adapter.GroupMembersListAdapter
import com.quarano.vega.calls.CallActivityUtils
import com.quarano.vega.chat.ChatActivityUtils
import com.quarano.vega.db.model.ChatEntry
import com.quarano.vega.db.model.KeyDetailsEntry
import com.quarano.vega.db.model.RosterAvatarEntry
import com.quarano.vega.export.ChatExportService
import com.quarano.vega.preferences.profile.MainSettingsActivity
import com.quarano.vega.profile.ProfileSetupActivity
import com.quarano.vega.utils.IOUtils
import com.quarano.vega.utils.ImageUtils
import com.quarano.vega.utils.image.ImageAvatarSetupCallback
import com.quarano.vega.utils.logging.Log
import com.yalantis.ucrop.UCrop

import java.util.Date

import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smackx.muclight.MUCLightAffiliation
import org.jxmpp.jid.EntityBareJid

import rx.Observer
import rx.Subscriber
import rx.Subscription
import rx.functions.Action0
import rx.functions.Action1

/**
 * Acts as the click listener for the option rows in the layout and as the adapter's callback for
 * taps on a member row.
 */
class MucChatInfoActivity : VegaActivity(),
        View.OnClickListener,
        GroupMembersListAdapter.OnContactListClick {

    /**
     * Set by the avatar callbacks in bindAvatar and read in onResume to choose the app bar height
     * and how far it starts collapsed.
     */
    private var avatarIsEmpty: Boolean = false
    /**
     * The menu item fields stay null until onCreateOptionsMenu runs, so bindData and setupButtons
     * null-check them; either may run before the menu exists.
     */
    private var avatarMenuItem: MenuItem? = null
    private var blockMenuItem: MenuItem? = null
    private var deleteGroupMenuItem: MenuItem? = null
    private var editMenuItem: MenuItem? = null
    private var muteMenuItem: MenuItem? = null
    /**
     * Created in initChatListChanges and cancelled and cleared in onStop.
     */
    private var chatChangesSubscription: Subscription? = null
    internal var adapter: GroupMembersListAdapter? = null
    /**
     * Loaded by bindData from the service and replaced by chat-change events with the same JID;
     * the server calls on this screen all pass this object.
     */
    internal var chat: ChatEntry? = null
    private var chatJid: String? = null
    private var avatarValue: RosterAvatarEntry? = null
    private var keyId: KeyDetailsEntry? = null
    /**
     * Null until bindData runs; blockChat and bindData unwrap it with !!, so the block actions
     * need a loaded chat.
     */
    private var isBlocked: Boolean? = null
    /**
     * Holds the camera or gallery launch chosen in pickPhoto, so it can run either at once or
     * later from onRequestPermissionsResult once permission is granted.
     */
    internal var imagePickIntentCaller: Action0? = null

    private val chatInfoTag = "ChatInfoActivity"
    /**
     * The permission codes only decide whether onRequestPermissionsResult runs the pending action.
     * The activity-result codes choose the branch in onActivityResult, which checks them before
     * UCrop.REQUEST_CROP, so an equal value would send a crop result down the wrong branch.
     */
    private val REQUEST_CODE_IMAGE_PERMISSION = 9000
    private val REQUEST_CODE_CAMERA_PERMISSION = 9001
    private val REQUEST_CODE_SELECT_CAMERA_IMAGE = 2001
    private val REQUEST_CODE_SELECT_GALLERY_IMAGE = 2002

    /**
     * Created with the activity on the main thread, so runnables posted here update views on the
     * UI thread.
     */
    private val mHandler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_muc_chat_info)

        // toolbar initialization
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        // The toolbar becomes the action bar so that onCreateOptionsMenu and the title set in
        // bindData apply to it.
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }


        // The button closes this screen and opens the chat for the same JID.
        val fab = findViewById<View>(R.id.fab) as FloatingActionButton
        fab.setOnClickListener {
            finish()
            // opens separate chat
            startActivity(ChatActivityUtils.createChatIntent(this, chatJid))
        }

        // finish() only schedules closing and the rest of onCreate still runs; onVegaServiceBound
        // skips all loading when chatJid is null.
        chatJid = intent.getStringExtra("chatJid")
        if (chatJid == null) {
            Log.e("DirectChatInfoActivity", "Chat JID is not provided")
            finish()
        }

        // Starts empty; loadRoster fills it once the service is available.
        adapter = GroupMembersListAdapter(ArrayList(), this, this, this)
        val recyclerView = findViewById<View>(R.id.list) as RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        // When the service is already bound, data loads here; otherwise onVegaServiceBound does
        // it. bindData must come first because bindAvatar and initChatListChanges read chat.
        if (vegaService != null) {
            bindData()
            bindAvatar()
            initChatListChanges()
        }

        val collapsingToolbarLayout = findViewById<View>(R.id.toolbar_layout) as CollapsingToolbarLayout
        val collapsedTitleGravity = collapsingToolbarLayout.collapsedTitleGravity

        // onClick tells the rows apart by comparing the clicked view with findViewById for the
        // same ids, so each row listed here needs a matching branch there.
        val deleteChatBlock = findViewById<View>(R.id.notification_sound) as ConstraintLayout
        deleteChatBlock.setOnClickListener(this)

        val leaveGroupBlock = findViewById<View>(R.id.leaveGroupBlock) as ConstraintLayout
        leaveGroupBlock.setOnClickListener(this)

        val blockChatBlock = findViewById<View>(R.id.block_chat) as ConstraintLayout
        blockChatBlock.setOnClickListener(this)

        val keyBlock = findViewById<View>(R.id.addMembersBlock) as ConstraintLayout
        keyBlock.setOnClickListener(this)

        val chatKeyInfoBlock = findViewById<View>(R.id.key_block) as ConstraintLayout
        chatKeyInfoBlock.setOnClickListener(this)

        val mediaBlock = findViewById<View>(R.id.media_block) as ConstraintLayout
        mediaBlock.setOnClickListener(this)

        val exportChatBlock = findViewById<View>(R.id.export_chat) as ConstraintLayout
        exportChatBlock.setOnClickListener(this)
    }

    /**
     * Builds a per-member action list based on the viewer's role. Nothing happens if the service
     * is unbound or the current user has no member entry in this chat.
     */
    override fun onVegaContactClick(position: Int) {
        if (vegaService == null) {
            return
        }

        val chatView = chat
        val vegaService = vegaService!!
        val chatService = vegaService.messengerService
        // The current user's own member entry, compared by JID with the tapped row to detect a tap
        // on oneself.
        val member = chatService.getMucMember(chatView , vegaService.currentUserJid)

        if (member != null) {

            val sequences : Array<CharSequence>

            // Owner tapping their own row gets only "revoke admin". Owner tapping another member
            // gets chat, call, a make or revoke admin entry picked by the target's affiliation,
            // and remove. A non-owner gets chat and call for others and nothing for their own row.
            if (isOwner()) {
                if (member.jid == this.adapter?.getItem(position)?.jid) {
                    sequences = arrayOf(getString(R.string.revoke_admin))
                } else {
                    sequences = arrayOf(getString(R.string.start_chat), getString(R.string.start_call),
                            getString(if (this.adapter?.getItem(position)?.affiliation == MUCLightAffiliation.owner) R.string.revoke_admin else R.string.make_admin),
                            getString(R.string.remove_from_group))
                }
            } else if (member.jid != this.adapter?.getItem(position)?.jid) {
                sequences = arrayOf(getString(R.string.start_chat), getString(R.string.start_call))
            } else {
                return
            }

            // The chosen item is identified by comparing its label with the string resources, so
            // the option labels must stay distinct. Example: an owner taps a plain member, picks
            // the third entry "make admin", and updateMUCParticipant is called with owner
            // affiliation.
            val builder = AlertDialog.Builder(this)
            builder.setItems(sequences, DialogInterface.OnClickListener { di, which ->

                if (sequences[which] == getString(R.string.start_chat)) {

                    // open chat
                    startActivity(ChatActivityUtils.createChatIntent(this@MucChatInfoActivity, this.adapter?.getItem(position)?.jid))
                } else if (sequences[which] == getString(R.string.start_call)) {
                    // The call is started with false and the tapped member's JID.
                    CallActivityUtils.startDirectCall(this@MucChatInfoActivity, false,
                            this.adapter?.getItem(position)?.jid)
                } else if (sequences[which] == getString(R.string.make_admin)) {
                    // Affiliation changes go to the server off the UI thread. The member is looked
                    // up by position when the task runs, not when the dialog opened.
                    object : AsyncTask<Void, Void, Void>() {
                        override fun doInBackground(vararg params: Void): Void? {

                            try {
                                val vegaService = vegaService!!
                                val chatService = vegaService.messengerService

                                // A null or non-entity JID fails the cast; that failure and any
                                // server error are caught and only printed, and the screen is not
                                // refreshed here.
                                chatService.updateMUCParticipant(chat, adapter?.getItem(position)?.bareJid as EntityBareJid, MUCLightAffiliation.owner)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                            return null
                        }
                    }.execute()
                } else if (sequences[which] == getString(R.string.revoke_admin)) {
                    object : AsyncTask<Void, Void, Void>() {
                        override fun doInBackground(vararg params: Void): Void? {

                            try {
                                val vegaService = vegaService!!
                                val chatService = vegaService.messengerService

                                // Demotes the tapped member by setting their affiliation back to
                                // member.
                                chatService.updateMUCParticipant(chat, adapter?.getItem(position)?.bareJid as EntityBareJid, MUCLightAffiliation.member)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                            return null
                        }
                    }.execute()
                } else if (sequences[which] == getString(R.string.remove_from_group)) {
                    object : AsyncTask<Void, Void, Void>() {
                        override fun doInBackground(vararg params: Void): Void? {

                            try {
                                val vegaService = vegaService!!
                                val chatService = vegaService.messengerService

                                // Removes the tapped member; the updated list arrives through the
                                // chat-change subscription if the service emits one.
                                chatService.removeMUCParticipant(chat, adapter?.getItem(position)?.bareJid as EntityBareJid)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                            return null
                        }
                    }.execute()
                }

                // Every branch ends by dismissing the dialog, including the asynchronous ones,
                // which keep running after it closes.
                di.dismiss()
            })
            builder.show()
        }
    }

    /**
     * True only when the service is bound and the current user's member entry in chat has owner
     * affiliation. While unbound it is false, so owner-only controls stay hidden until data loads.
     */
    private fun isOwner(): Boolean {
        if (vegaService == null)
            return false

        val vegaService = vegaService!!
        val chatService = vegaService.messengerService
        val me = chatService.getMucMember(chat, vegaService.currentUserJid)
        return (me != null && me.affiliation != null && me.affiliation === MUCLightAffiliation.owner)
    }

    /**
     * Each findViewById call searches the view tree again; a view matching none of the ids is
     * ignored.
     */
    override fun onClick(view: View) {
        if (view === findViewById<View>(R.id.notification_sound)) {
            muteChat()
        } else if (view === findViewById<View>(R.id.block_chat)) {
            blockChat()
        } else if (view === findViewById<View>(R.id.leaveGroupBlock)) {
            leaveChat()
        } else if (view === findViewById<View>(R.id.avatar)) {
            // Reached only for clicks on a view that has this activity set as its click listener.
            pickPhoto()
        } else if (view === findViewById<View>(R.id.addMembersBlock)) {
            startActivity(ChatActivityUtils.createAddMembersIntent(this, chat))
        } else if (view === findViewById<View>(R.id.key_block)) {
            startActivity(ChatActivityUtils.createChatKeyInfoIntent(this, chatJid))
        } else if (view === findViewById<View>(R.id.media_block)) {
            startActivity(ChatActivityUtils.createChatMediaIntent(this, chatJid))
        } else if (view === findViewById<View>(R.id.export_chat)) {
            exportChat()
        }
    }

    /**
     * Owner-only rename dialog; non-owners get no dialog at all.
     */
    private fun editName() {
        if (!isOwner())
            return

        val alert = AlertDialog.Builder(this)

        alert.setTitle(getString(R.string.chat_name))

        val container = LinearLayout(this)

        val input = EditText(this)

        // Fixed input width of 200dp with 24dp side margins and 16dp top margin, converted to
        // pixels for the current density.
        val layoutParams = LinearLayout.LayoutParams(ImageUtils.convertDpToPixel(200f, this).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.leftMargin = ImageUtils.convertDpToPixel(24f, this).toInt()
        layoutParams.rightMargin = ImageUtils.convertDpToPixel(24f, this).toInt()
        layoutParams.topMargin = ImageUtils.convertDpToPixel(16f, this).toInt()
        input.layoutParams = layoutParams
        // Prefilled with the current name so the user edits rather than retypes.
        input.setText(chat?.name)
        container.addView(input)
        alert.setView(container)

        // An empty entry is rejected with a toast and nothing changes.
        alert.setPositiveButton(getString(R.string.action_save), DialogInterface.OnClickListener { dialog, whichButton ->
            if (input.text.length > 0) {
                // The local name and title change before the server call. If that call fails, they
                // are restored to the previous name.
                val oldName = chat?.name
                val newName = input.text.toString()
                // The name and title change at once, before the server call finishes.
                chat?.name = newName
                findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout).title = chat?.name

                // Returns false on any exception, including an unbound service, and onPostExecute
                // then restores the old name on the UI thread.
                object : AsyncTask<Void, Void, Boolean>() {
                    override fun doInBackground(vararg params: Void): Boolean {
                        try {
                            val vegaService = vegaService!!
                            val chatService = vegaService.messengerService
                            chatService.updateMUCName(chat, newName)
                            return true
                        } catch (e: Exception) {
                            Log.e(chatInfoTag, e.message, e)
                            return false
                        }
                    }

                    override fun onPostExecute(result: Boolean) {
                        if (!result) {
                            chat?.name = oldName
                            findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout).title = oldName
                        }
                    }
                }.execute()

            } else {
                // Stays on the UI thread because this runs in the dialog's click handler.
                Toast.makeText(this@MucChatInfoActivity, "Group name can't be empty", Toast.LENGTH_SHORT).show()
            }
        })

        alert.setNegativeButton(getString(R.string.cancel),
                DialogInterface.OnClickListener { dialog, whichButton -> dialog.cancel() })

        alert.show()
    }

    /**
     * Non-owners only see the current avatar; owners get a camera, gallery or view menu.
     */
    private fun pickPhoto() {

        if(!isOwner()){
            ChatActivityUtils.showAvatar(chat, this)
            return
        }

        val sequences : Array<CharSequence>

        sequences = arrayOf(getString(R.string.from_camera), getString(R.string.from_gallery), getString(R.string.view_avatar))


        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.pick_photo))
        builder.setItems(sequences, DialogInterface.OnClickListener { di, which ->

            if (sequences[which] == getString(R.string.from_camera)) {
                // Camera capture writes into a file created under the current user's JID and
                // shared through the FileProvider authority. The URI is kept in
                // mProcessingPhotoUri because a capture with EXTRA_OUTPUT need not return the
                // image in the result intent.
                imagePickIntentCaller = Action0 {
                    try {
                        val cameraIntent = Intent(
                                MediaStore.ACTION_IMAGE_CAPTURE)

                        val vegaService = vegaService
                        val connectionFactory = vegaService!!.connectionFactory
                        // Any failure here, such as a null factory or file, is caught by the
                        // surrounding block and logged, and the camera is not started.
                        val file = IOUtils.createAvatarFile(connectionFactory!!.userJid, applicationContext)
                        file!!.deleteOnExit()

                        mProcessingPhotoUri = FileProvider.getUriForFile(this@MucChatInfoActivity,
                                "com.quarano.vega.media.fileprovider",
                                file)

                        cameraIntent
                                .putExtra(MediaStore.EXTRA_OUTPUT, mProcessingPhotoUri)
                        startActivityForResult(cameraIntent, REQUEST_CODE_SELECT_CAMERA_IMAGE)
                    } catch (e: Exception) {
                        Log.e(ProfileSetupActivity::class.java.simpleName, e.message, e)
                    }
                }
                // Runs the stored action now if camera permission is already held; otherwise it
                // runs from onRequestPermissionsResult after the user grants it.
                pickCameraPermission()
            } else if (sequences[which] == getString(R.string.from_gallery)) {
                // The gallery picker returns the chosen image's URI in the result intent, which
                // onActivityResult reads.
                imagePickIntentCaller = Action0 {
                    val intent = Intent(
                            Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    )
                    intent.type = "image/*"
                    startActivityForResult(
                            Intent.createChooser(intent, getString(R.string.select_avatar)),
                            REQUEST_CODE_SELECT_GALLERY_IMAGE)
                }
                // Same deferred pattern as the camera branch, but it checks storage read
                // permission.
                pickPhotoWithPermission()
            } else if (sequences[which] == getString(R.string.view_avatar)) {
                ChatActivityUtils.showAvatar(chat, this@MucChatInfoActivity)
            } else if (sequences[which] == getString(R.string.remove_avatar)) {

            } else {
                // Any label that matches no branch just closes the dialog.
                di.dismiss()
            }
        })
        builder.show()
    }

    /**
     * Runs the pending action only when the first result is a grant. A denial or an empty result,
     * which happens when the request is interrupted, leaves the action stored but not run.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQUEST_CODE_IMAGE_PERMISSION ||
                requestCode == REQUEST_CODE_CAMERA_PERMISSION) {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                imagePickIntentCaller?.call()
            }
        }
    }

    /**
     * Launches the gallery action directly when READ_EXTERNAL_STORAGE is already granted;
     * otherwise it requests it with REQUEST_CODE_IMAGE_PERMISSION.
     */
    fun pickPhotoWithPermission() {
        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    REQUEST_CODE_IMAGE_PERMISSION)
        } else {
            imagePickIntentCaller?.call()
        }
    }

    /**
     * Same as pickPhotoWithPermission, but for CAMERA with REQUEST_CODE_CAMERA_PERMISSION.
     */
    fun pickCameraPermission() {
        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA),
                    REQUEST_CODE_CAMERA_PERMISSION)
        } else {
            imagePickIntentCaller?.call()
        }
    }

    /**
     * Carries the image through each stage and is overwritten at each one: first the camera output
     * or gallery pick, then the crop output that is shown and uploaded.
     */
    var mProcessingPhotoUri: Uri? = null

    /**
     * Cancelled or failed results of any kind are dropped here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode != Activity.RESULT_OK) return

        // A camera result carries no URI; the crop reads the one stored before launch.
        if (requestCode == REQUEST_CODE_SELECT_CAMERA_IMAGE) {
            startCropActivity()
        } else if (requestCode == REQUEST_CODE_SELECT_GALLERY_IMAGE) {
            // The gallery result must carry data; its URI becomes the crop input.
            mProcessingPhotoUri = data!!.data
            startCropActivity()
        } else if (requestCode == UCrop.REQUEST_CROP && data != null) {
            handleCropResult(data)
        }
    }

    /**
     * Shows the cropped image at once, then uploads it in the background; an upload failure is
     * only logged, and the preview stays.
     */
    fun handleCropResult(data: Intent) {
        mProcessingPhotoUri = UCrop.getOutput(data)

        // Posted through the main-thread handler so the view update runs on the UI thread.
        mHandler.post(object : Runnable {
            override fun run() {
                findViewById<ImageView>(R.id.avatar).setImageURI(mProcessingPhotoUri)
                findViewById<ImageView>(R.id.avatar).postInvalidate()
            }
        })

        object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg params: Void): Void? {
                try {
                    // waitForVegaService is called before the service is read on this worker
                    // thread.
                    waitForVegaService()
                    val vegaService = vegaService

                    val chatService = vegaService!!.messengerService
                    // The upload uses the crop output URI in mProcessingPhotoUri.
                    chatService.updateMUCAvatar(chat, mProcessingPhotoUri, this@MucChatInfoActivity)
                } catch (e: Exception) {
                    Log.e(chatInfoTag, e.message, e)
                }

                return null
            }
        }.execute()
    }

    /**
     * Crops mProcessingPhotoUri into a new file named for the chat's JID. Any error, including a
     * null input URI, is logged and no crop screen opens.
     */
    fun startCropActivity() {
        try {
            val file = IOUtils.createAvatarFile(chat?.jid, applicationContext)
            file!!.deleteOnExit()
            val options = UCrop.of(mProcessingPhotoUri!!, Uri.fromFile(file))

            // Crop frame
            val opts = UCrop.Options()
            opts.setFreeStyleCropEnabled(true)
            opts.withAspectRatio(1f, 1f)
            // The last call decides, so freestyle cropping ends disabled and the frame stays fixed
            // at 1:1.
            opts.setFreeStyleCropEnabled(false)
            // Caps the output at 400 by 400 pixels, so a 3000 by 3000 crop is scaled down to 400
            // by 400.
            opts.withMaxResultSize(400, 400)

            val colorPrimary = resources.getColor(R.color.colorPrimary)
            val colorPrimaryDark = resources.getColor(R.color.colorPrimaryDark)

            opts.setToolbarColor(colorPrimary)
            opts.setStatusBarColor(colorPrimaryDark)
            opts.setActiveWidgetColor(colorPrimary)

            options.withOptions(opts)

            // The result comes back to onActivityResult with UCrop.REQUEST_CROP.
            options.start(this)
        } catch (e: Exception) {
            Log.e(ProfileSetupActivity::class.java.simpleName, e.message, e)
        }

    }

    /**
     * Both subscriptions are cancelled and cleared so no events reach this screen after it stops.
     */
    override fun onStop() {
        super.onStop()
        if (chatChangesSubscription != null) {
            chatChangesSubscription!!.unsubscribe()
            chatChangesSubscription = null
        }
        if (presenceSubscription != null) {
            presenceSubscription!!.unsubscribe()
            presenceSubscription = null
        }
    }

    /**
     * Asks for confirmation, leaves the group in the background, then closes the screen. It closes
     * even when leaving failed, since the exception is only logged.
     */
    private fun leaveChat() {
        AlertDialog.Builder(this)
                .setTitle(getString(R.string.leave_group))
                .setMessage(getString(R.string.leave_group_confirmation))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes) { di, i ->
                    object : AsyncTask<Void, Void, Void>() {
                        override fun doInBackground(vararg voids: Void): Void? {
                            try {

                                val vegaService = vegaService
                                val chatService = vegaService!!.messengerService
                                chatService.leaveGroup(chat)
                            } catch (e: Exception) {
                                Log.e(chatInfoTag, e.message, e)
                            }

                            return null
                        }

                        override fun onPostExecute(aVoid: Void?) {
                            super.onPostExecute(aVoid)
                            finish()
                        }
                    }.execute()

                }
                .setNegativeButton(android.R.string.no, null).show()
    }

    /**
     * Picks the action from the blocked state read by the last bindData.
     */
    private fun blockChat() {
        if (isBlocked!!) {
            unblockContact()
        } else {
            blockContact()
        }
    }

    /**
     * Blocks the group through the roster repository, then refreshes labels through bindData on
     * the UI thread.
     */
    private fun blockContact() {
        object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg voids: Void): Void? {
                try {
                    val vegaService = vegaService
                    vegaService!!.rosterRepository!!.blockMUC(chat!!.bareJid)
                } catch (e: Exception) {
                    Log.e(chatInfoTag, e.message, e)
                }

                return null
            }

            override fun onPostExecute(aVoid: Void?) {
                super.onPostExecute(aVoid)
                bindData()
            }
        }.execute()
    }

    /**
     * Mirror of blockContact using unBlockMUC; bindData re-reads the blocked state afterwards.
     */
    private fun unblockContact() {
        object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg voids: Void): Void? {
                try {
                    val vegaService = vegaService
                    vegaService!!.rosterRepository!!.unBlockMUC(chat!!.bareJid)
                } catch (e: Exception) {
                    Log.e(chatInfoTag, e.message, e)
                }

                return null
            }

            override fun onPostExecute(aVoid: Void?) {
                super.onPostExecute(aVoid)
                bindData()
            }
        }.execute()
    }

    /**
     * Unmuting happens at once and rebinds. Muting opens a dialog whose callback rebinds once a
     * duration is chosen.
     */
    private fun muteChat() {
        if (chat!!.isMuted) {
            vegaService!!.messengerService.unmuteChat(chat!!.id)
            bindData()
        } else {
            ChatInfoUtils.showMuteDialog(chat, this, vegaService, Action1<ChatEntry> { bindData() })
        }
    }

    /**
     * Reloads chat from the service on every call, then derives the blocked state, key text,
     * title, mute text, block text and owner-only controls from it. It throws if the service or
     * chat is missing.
     */
    private fun bindData() {
        chat = vegaService?.messengerService?.getChatOrStartDirect(chatJid)
        isBlocked = vegaService?.rosterRepository?.isMucBlocked(chat?.bareJid)

        // A non-null active shared key ID means the chat has a key; the row text follows.
        keyId = vegaService!!.keyManager!!.getActiveSharedKeyId(chat?.jid)

        if (keyId != null) {
            findViewById<TextView>(R.id.key_info).text = getString(R.string.chat_key_present_message)
        } else {
            findViewById<TextView>(R.id.key_info).text = getString(R.string.chat_key_absent)
        }

        if (supportActionBar != null){
            supportActionBar!!.title = chat?.name
        }
        if (chat!!.isMuted) {
            if (muteMenuItem != null) {
                muteMenuItem!!.title = getString(R.string.unmute)
            }
            val muteUntil = chat?.muteUntil
            // A mute end more than ten years ahead counts as indefinite and shows "off". A nearer
            // end, say one hour ahead, is shown as a relative span with minimum resolution 0.
            if (muteUntil!!.year > Date().year + 10) {
                findViewById<TextView>(R.id.notifications_value).text = getString(R.string.off)
            } else {
                val dateValue = DateUtils.getRelativeTimeSpanString(
                        muteUntil.time,
                        System.currentTimeMillis(), 0).toString()
                findViewById<TextView>(R.id.notifications_value).text = getString(R.string.mute_until, dateValue)

            }
        } else {
            if (muteMenuItem != null) {
                muteMenuItem!!.title = getString(R.string.mute)
            }
            findViewById<TextView>(R.id.notifications_value).text = getString(R.string.on)
        }

        // The same label goes to the block menu item, when it exists, and to the block row.
        if (isBlocked!!) {
            if (blockMenuItem != null) {
                blockMenuItem!!.title = getString(R.string.unblock)
            }
            findViewById<TextView>(R.id.block).text = getString(R.string.unblock)
        } else {
            if (blockMenuItem != null) {
                blockMenuItem!!.title = getString(R.string.block)
            }
            findViewById<TextView>(R.id.block).text = getString(R.string.block)
        }

        setupButtons()
    }

    /**
     * Called from bindData and from onCreateOptionsMenu because either may run first. Each run
     * shows or hides the owner-only menu items and the add-members row.
     */
    private fun setupButtons() {
        if (isOwner()) {
            if (deleteGroupMenuItem != null)
                deleteGroupMenuItem!!.isVisible = true

            if (editMenuItem != null)
                editMenuItem!!.isVisible = true

            if (avatarMenuItem != null)
                avatarMenuItem!!.isVisible = true

            findViewById<ConstraintLayout>(R.id.addMembersBlock).visibility = View.VISIBLE
        } else {
            if (deleteGroupMenuItem != null)
                deleteGroupMenuItem!!.isVisible = false

            if (editMenuItem != null)
                editMenuItem!!.isVisible = false

            if (avatarMenuItem != null)
                avatarMenuItem!!.isVisible = false

            findViewById<ConstraintLayout>(R.id.addMembersBlock).visibility = View.GONE
        }
    }

    /**
     * Covers the case where the service binds after onCreate; with no chatJid nothing is loaded.
     */
    override fun onVegaServiceBound(vegaService: VegaService?) {
        super.onVegaServiceBound(vegaService)
        if (chatJid != null) {
            bindData()
            bindAvatar()
            initChatListChanges()
        }
    }

    /**
     * The callbacks shape the app bar. A loaded avatar makes it square, with height equal to its
     * measured width; a missing or failed one sets it to 240dp.
     */
    private fun bindAvatar() {
        avatarValue = vegaService!!.rosterRepository!!.getAvatar(chatJid)

        ImageUtils.setAvatarImage(
                findViewById<ImageView>(R.id.avatar),
                findViewById<TextView>(R.id.initials),
                avatarValue,
                chatJid,
                chat?.getRenderName(this),
                object : ImageAvatarSetupCallback {
                    override fun onStartedFetch() {
                        avatarIsEmpty = false
                    }

                    override fun onSuccess() {
                        avatarIsEmpty = false
                        // Width is 0 before the first layout pass; the height is then left alone
                        // and onResume sets it later.
                        if (findViewById<AppBarLayout>(R.id.app_bar).measuredWidth > 0) {
                            findViewById<AppBarLayout>(R.id.app_bar).layoutParams.height = findViewById<AppBarLayout>(R.id.app_bar).measuredWidth
                        }
                    }

                    override fun onFailure() {
                        avatarIsEmpty = true
                        findViewById<AppBarLayout>(R.id.app_bar).layoutParams.height = ImageUtils.convertDpToPixel(240f, this@MucChatInfoActivity).toInt()
                    }

                    override fun onEmpty() {
                        avatarIsEmpty = true
                        findViewById<AppBarLayout>(R.id.app_bar).layoutParams.height = ImageUtils.convertDpToPixel(240f, this@MucChatInfoActivity).toInt()
                    }
                })
    }

    /**
     * Posted so that it runs after layout, when measured sizes are known.
     */
    override fun onResume() {
        super.onResume()

        findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout).post {
            if (!avatarIsEmpty) {
                if (findViewById<AppBarLayout>(R.id.app_bar).measuredWidth > 0) {
                    findViewById<AppBarLayout>(R.id.app_bar).layoutParams.height = findViewById<AppBarLayout>(R.id.app_bar).measuredWidth
                }

                // Starts the bar partly collapsed: 30 percent of its height with an avatar and 20
                // percent without. For example, a 1080px bar is collapsed by 324px.
                setAppBarOffset((findViewById<AppBarLayout>(R.id.app_bar).measuredHeight * 0.3).toInt())
            } else {
                setAppBarOffset((findViewById<AppBarLayout>(R.id.app_bar).measuredHeight * 0.2).toInt())
            }
        }
    }

    /**
     * Presence updates for the member list; created in initChatListChanges and cleared in onStop.
     */
    private var presenceSubscription: Subscription? = null

    /**
     * Rebuilds the member list from scratch. Both adapter lists are cleared first so repeated
     * calls do not duplicate entries. Each member is added, the list is sorted, and the count
     * label shows the number fetched, for example "5" for five members.
     */
    private fun loadRoster() {
        adapter?.list?.clear()
        adapter?.sourceList?.clear()
        adapter?.notifyDataSetChanged()

        val vegaService = vegaService!!
        val chatService = vegaService.messengerService
        val list = chatService.getMucMembers(chat)

        for (contact in list) {
            adapter?.addItem(contact)
        }
        adapter?.sortListTask()

        findViewById<TextView>(R.id.group_size).text = list.size.toString()
    }

    /**
     * Loads the roster once, then subscribes so later changes keep the screen current. Work runs
     * on the computation scheduler and results arrive on the UI thread.
     */
    private fun initChatListChanges() {

        loadRoster()

        val vegaServiceObservable = vegaService!!
        val chatService = vegaServiceObservable.messengerService

        chatChangesSubscription = chatService.chatChangesSubscription
                .subscribeOn(vegaServiceObservable.schedulerProvider!!.computation())
                .observeOn(vegaServiceObservable.schedulerProvider!!.ui())
                .subscribe(object : Subscriber<ChatEntry>() {
                    override fun onCompleted() {

                    }

                    override fun onError(e: Throwable) {
                        Log.e(chatInfoTag, e.message, e)
                    }

                    // Events for other chats are ignored. For this chat the new entry replaces
                    // chat before the roster, avatar and details are re-read.
                    override fun onNext(chat: ChatEntry) {
                        if (chat.jid == this@MucChatInfoActivity.chat?.jid) {
                            this@MucChatInfoActivity.chat = chat
                            loadRoster()
                            bindAvatar()
                            bindData()
                        }
                    }
                })

        val rosterRepository = vegaServiceObservable.rosterRepository


        // Each presence update is passed to the adapter, which updates the matching member row.
        presenceSubscription = rosterRepository!!.presenceObservable()
                .subscribeOn(vegaServiceObservable.schedulerProvider!!.computation())
                .observeOn(vegaServiceObservable.schedulerProvider!!.ui())
                .subscribe(object : Observer<Presence> {

                    override fun onCompleted() {

                    }

                    override fun onError(e: Throwable) {
                        Log.e(chatInfoTag, e.message, e)
                    }

                    override fun onNext(presence: Presence) {
                        adapter?.updatePresence(presence)
                    }
                })
    }

    /**
     * Keeps references to the items that bindData and setupButtons change later. The shortcut item
     * shows only where the launcher supports pinned shortcuts.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_muc_chat_info, menu)

        avatarMenuItem = menu?.findItem(R.id.addAvatar)
        editMenuItem = menu?.findItem(R.id.edit)
        deleteGroupMenuItem = menu?.findItem(R.id.deleteGroup)
        muteMenuItem = menu?.findItem(R.id.mute)
        blockMenuItem = menu?.findItem(R.id.block)

        menu?.findItem(R.id.createShortcut)?.setVisible(ShortcutManagerCompat.isRequestPinShortcutSupported(this))

        // Applies owner visibility in case bindData ran before the menu existed.
        setupButtons()

        return true
    }

    /**
     * Every handled item returns true; unknown ids fall through to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.addAvatar -> pickPhoto()
            R.id.edit -> editName()
            R.id.leaveGroup -> leaveChat()
            R.id.block -> blockChat()
            R.id.mute -> muteChat()
            R.id.settings -> startActivity(Intent(this, MainSettingsActivity::class.java))
            R.id.deleteGroup -> deleteGroup()
            R.id.createShortcut -> ChatActivityUtils.createChatShortcut(this, chat)
            R.id.wallpaper -> {
                startActivity(ChatActivityUtils.createChatColorsSettingsIntent(this, chat))
            }
            R.id.export -> exportChat()
            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    /**
     * Export runs in ChatExportService, keyed by the chat JID; the snackbar only reports that it
     * started. A chat that is not loaded yet makes the !! throw.
     */
    private fun exportChat() {
        val intent = Intent(this, ChatExportService::class.java)
        intent.putExtra(ChatExportService.CHAT_JID, chat!!.jid)

        startService(intent)

        Snackbar.make(findViewById<View>(R.id.export_chat) as ConstraintLayout, R.string.export_chat_progress, Snackbar.LENGTH_LONG).show()
    }

    /**
     * Confirms first, then deletes the group on a worker thread and finishes the activity from
     * there.
     */
    private fun deleteGroup() {
        AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete_chat))
                .setMessage(getString(R.string.delete_chat_message))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes) { di, i ->
                    object : AsyncTask<Void, Void, Void>() {
                        override fun doInBackground(vararg voids: Void): Void? {
                            vegaService!!.messengerService.deleteGroup(chat)
                            finish()
                            return null
                        }
                    }.execute()
                }
                .setNegativeButton(android.R.string.no, null).show()
    }

    // collapses the app bar by the given number of pixels
    private fun setAppBarOffset(offsetPx: Int) {
        // Zero or negative offsets are ignored.
        if (offsetPx <= 0) {
            return
        }

        val params = findViewById<AppBarLayout>(R.id.app_bar).getLayoutParams() as CoordinatorLayout.LayoutParams
        // Feeds a fake nested pre-scroll of offsetPx pixels to the app bar's behavior, which
        // collapses it by that amount. If the layout has no behavior, nothing happens.
        val behavior = params.behavior as AppBarLayout.Behavior?
        behavior?.onNestedPreScroll(findViewById<CoordinatorLayout>(R.id.coordinator), findViewById<AppBarLayout>(R
                .id.app_bar), findViewById(R.id.app_bar), 0, offsetPx, intArrayOf(0, 0), ViewCompat.TYPE_TOUCH)
    }


    companion object {
        /**
         * Log tag for this screen.
         */
        const val TAG = "MucChatInfoActivity"
    }
}
