/*
 * Shows and edits the details of one direct chat, picked by the JID in the "chatJid" intent extra.
 * Once the service is available, bindData, bindAvatar and updateLastSeen fill the views from the
 * messenger service, the roster repository and the key manager. View clicks and menu items lead
 * into the mute, block, delete, export and contact actions, and most of these call bindData again
 * to refresh the views. Blocking, last-activity lookups and the contact-added handling run in
 * AsyncTasks; UI work goes back to the main thread. The chat and block state stay null until
 * bindData runs, so every action depends on it running first.
 */
package com.quarano.vega.chat.info

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CollapsingToolbarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.v4.content.pm.ShortcutManagerCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.text.format.DateUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.quarano.vega.R
import com.quarano.vega.VegaActivity
import com.quarano.vega.VegaService
import com.quarano.vega.calls.CallActivityUtils
import com.quarano.vega.chat.ChatActivityUtils
import com.quarano.vega.db.model.ChatEntry
import com.quarano.vega.db.model.KeyDetailsEntry
import com.quarano.vega.db.model.PersistedRosterEntry
import com.quarano.vega.db.model.RosterAvatarEntry
import com.quarano.vega.export.ChatExportService
import com.quarano.vega.preferences.profile.MainSettingsActivity
import com.quarano.vega.roster.RosterRepositoryImpl
import com.quarano.vega.ui.exceptions.ExceptionConsumer
import com.quarano.vega.utils.ImageUtils
import com.quarano.vega.utils.PhoneUtils
import com.quarano.vega.utils.image.ImageAvatarSetupCallback
import com.quarano.vega.utils.logging.Log

import java.util.Date

import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smackx.iqlast.LastActivityManager
import org.jxmpp.jid.Jid

import rx.Observer
import rx.Subscriber
import rx.Subscription
import rx.functions.Action1

class DirectChatInfoActivity : VegaActivity(), View.OnClickListener, View.OnLongClickListener {

  /**
   * Loaded in bindData from the chat JID; later calls that need it throw NullPointerException
   * until then.
   */
  private var chat: ChatEntry? = null
  private var muteMenuItem: MenuItem? = null
  private var blockMenuItem: MenuItem? = null
  /**
   * Null until bindData has asked the roster; blockChat and bindData throw on null rather than
   * guess a state.
   */
  private var isBlocked: Boolean? = null

  private var chatJid: String? = null

  /**
   * Set in bindAvatar; a null value makes an avatar tap do nothing.
   */
  private var avatarValue: RosterAvatarEntry? = null

  /**
   * Set by the avatar callbacks and read in onResume to pick how far the app bar starts collapsed.
   */
  private var avatarIsEmpty = false

  private var keyId: KeyDetailsEntry? = null
  /**
   * Created in onVegaServiceBound and released in onStop.
   */
  private var presenceSubscription: Subscription? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_direct_chat_info)
    setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.setDisplayShowHomeEnabled(true)

    val fab = findViewById<View>(R.id.fab) as FloatingActionButton
    fab.setOnClickListener {
      finish()
      startActivity(ChatActivityUtils.createChatIntent(this@DirectChatInfoActivity, chatJid))
    }

    // The whole screen is keyed by this extra; without it there is nothing to show, so the
    // activity closes.
    chatJid = intent.getStringExtra("chatJid")
    if (chatJid == null) {
      Log.e(TAG, "Chat JID is not provided")
      finish()
    }
    // The service may already be bound here; otherwise onVegaServiceBound does the same binding
    // later.
    if (vegaService != null) {
      bindData()
      bindAvatar()
      updateLastSeen()
      val groupCount = findViewById<View>(R.id.common_groups_count) as TextView
      // Shows how many groups are shared with this contact; if any step in the chain is null the
      // text becomes "null".
      groupCount.text = vegaService?.messengerService?.getGroupsForJid(chat?.jid)?.size.toString()
    }
    val mToolBarLayout = findViewById<View>(R.id.toolbar_layout) as CollapsingToolbarLayout

    mToolBarLayout.collapsedTitleGravity
    findViewById<View>(R.id.notification_sound).setOnClickListener(this)
    findViewById<View>(R.id.delete_chat).setOnClickListener(this)
    findViewById<View>(R.id.block_chat).setOnClickListener(this)
    findViewById<View>(R.id.common_groups_block).setOnClickListener(this)
    findViewById<View>(R.id.key_block).setOnClickListener(this)
    findViewById<View>(R.id.media_block).setOnClickListener(this)
    findViewById<View>(R.id.export_chat).setOnClickListener(this)
    findViewById<View>(R.id.avatar).setOnClickListener(this)

    (findViewById<View>(R.id.phoneNumber) as TextView).setOnLongClickListener(this)
  }

  /**
   * Matches the clicked view by identity against each id. The add-contact panel only reaches here
   * once bindData has attached this listener to it.
   */
  override fun onClick(v: View) {
    if (v === findViewById<View>(R.id.notification_sound)) {
      muteChat()
    } else if (v === findViewById<View>(R.id.block_chat)) {
      blockChat()
    } else if (v === findViewById<View>(R.id.delete_chat)) {
      deleteChat()
    } else if (v === findViewById<View>(R.id.avatar)) {
      if (avatarValue == null) {
        return
      }

      // The avatar entry's URL is opened in the image preview for this chat.
      val uri = Uri.parse(avatarValue!!.url)
      val intent = ChatActivityUtils.createImagePreviewIntent(this@DirectChatInfoActivity, uri,
          chat)
      intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
      startActivity(intent)
    } else if (v === findViewById<View>(R.id.common_groups_block)) {
      val frag = DialogCommonGroupsList()
      // Before bindData has loaded the chat this throws instead of opening an empty dialog.
      frag.setupVegaService(vegaService, chat ?: throw NullPointerException())
      frag.show(supportFragmentManager, "DialogCommonGroupsList")
    } else if (v === findViewById<View>(R.id.key_block)) {
      startActivity(ChatActivityUtils.createChatKeyInfoIntent(this, chatJid))
    } else if (v === findViewById<View>(R.id.media_block)) {
      startActivity(ChatActivityUtils.createChatMediaIntent(this, chatJid))
    } else if (v === findViewById<View>(R.id.add_new_contact_panel)) {
      addNewContact()
    } else if (v === findViewById<View>(R.id.export_chat)) {
      exportChat()
    }
  }

  /**
   * Only the phone number view takes a long press; returning true consumes it, returning false
   * lets other views fall through.
   */
  override fun onLongClick(v: View): Boolean {
    if (v === findViewById<View>(R.id.phoneNumber)) {
      val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?

      clipboard?.text = (findViewById<View>(R.id.phoneNumber) as TextView).text

      Toast.makeText(applicationContext, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show()

      return true
    } else {
      return false
    }
  }

  /**
   * Runs after any returned activity, but only the add-to-contacts request with RESULT_OK does
   * work. waitForVegaService is called on the background thread before vegaService is touched.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    object : AsyncTask<Void, Void, Void>() {

      protected override fun doInBackground(vararg params: Void): Void? {
        waitForVegaService()
        if (requestCode == REQUEST_ADD_TO_CONTACTS && resultCode == Activity.RESULT_OK) {
          val accountUri = data?.data
          // The URI of the saved contact is handed to the roster repository, and its errors are
          // logged.
          vegaService.rosterRepository
              .onContactAdded(applicationContext,
                  ExceptionConsumer { throwable -> Log.e(TAG, throwable.message, throwable) },
                  accountUri)
              .subscribe(object : Observer<PersistedRosterEntry> {
                override fun onError(t: Throwable) {
                  Log.e(TAG, t.message, t)
                }

                // Each emitted entry and the final completion both rebind on the UI thread, so the
                // panel and avatar update even if nothing is emitted.
                override fun onNext(persistedRosterEntry: PersistedRosterEntry) {
                  runOnUiThread {
                    bindData()
                    bindAvatar()
                  }
                }

                override fun onCompleted() {
                  runOnUiThread {
                    bindData()
                    bindAvatar()
                  }
                }
              })
        }
        return null
      }
    }.execute()
  }

  /**
   * Toggles according to the state last read by bindData.
   */
  private fun blockChat() {
    if (isBlocked ?: throw NullPointerException()) {
      unblockContact()
    } else {
      blockContact()
    }
  }

  /**
   * The roster call runs off the main thread; a failure is only logged, and onPostExecute rebinds
   * either way, so the views show whatever the repository now reports.
   */
  private fun blockContact() {
    object : AsyncTask<Void, Void, Void>() {
      protected override fun doInBackground(vararg voids: Void): Void? {
        try {
          vegaService.rosterRepository.blockContact(chat?.bareJid ?: throw NullPointerException())
        } catch (e: Exception) {
          Log.e(TAG, e.message, e)
        }

        return null
      }

      protected override fun onPostExecute(aVoid: Void?) {
        super.onPostExecute(aVoid)
        bindData()
      }
    }.execute()
  }

  /**
   * Mirror of blockContact: logs failures and always rebinds afterwards.
   */
  private fun unblockContact() {
    object : AsyncTask<Void, Void, Void>() {
      protected override fun doInBackground(vararg voids: Void): Void? {
        try {
          vegaService.rosterRepository.unBlockContact(chat
              ?.bareJid ?: throw NullPointerException())
        } catch (e: Exception) {
          Log.e(TAG, e.message, e)
        }

        return null
      }

      protected override fun onPostExecute(aVoid: Void?) {
        super.onPostExecute(aVoid)
        bindData()
      }
    }.execute()
  }

  /**
   * Unmuting happens at once and is followed by a rebind. Muting goes through a dialog whose
   * callback rebinds after the user picks a duration.
   */
  private fun muteChat() {
    if (chat?.isMuted ?: throw NullPointerException()) {
      vegaService.messengerService.unmuteChat(chat?.id ?: throw NullPointerException())
      bindData()
    } else {
      ChatInfoUtils.showMuteDialog(chat, this, vegaService, Action1<ChatEntry> { bindData() })
    }
  }

  /**
   * The chat must be loaded first, because the block check, the key lookup and the title all read
   * from it.
   */
  internal fun bindData() {
    chat = vegaService?.messengerService?.getChatOrStartDirect(chatJid)
    isBlocked = vegaService?.rosterRepository?.isContactBlocked(chat?.bareJid)

    val keyManager = vegaService.keyManager
    // A non-null active shared key id selects the "key present" message.
    keyId = keyManager.getActiveSharedKeyId(chat?.jid)

    if (keyId != null) {
      (findViewById<View>(R.id.key_info) as TextView).text = getString(R.string.chat_key_present_message)
    } else {
      (findViewById<View>(R.id.key_info) as TextView).text = getString(R.string.chat_key_absent)
    }

    (findViewById<View>(R.id.phoneNumber) as TextView).text = PhoneUtils.formatPhone(RosterRepositoryImpl.jidToPhone(
        chatJid), this)

    supportActionBar?.let { supportActionBar ->
      supportActionBar.title = chat?.name
    }
    title = chat?.name

    // Menu item titles are set null-safely because the options menu may not be created yet;
    // onCreateOptionsMenu only stores the items.
    if (chat?.isMuted ?: throw NullPointerException()) {
      muteMenuItem?.title = getString(R.string.unmute)

      val dt = chat?.getMuteUntil() ?: throw NullPointerException()
      // A mute end more than ten years ahead is shown as notifications "off". For example, a mute
      // ending 11 years from now shows "off", while one ending next week shows a relative span
      // such as "in 7 days".
      if (dt.year > Date().year + 10) {
        (findViewById<View>(R.id.notifications_value) as TextView).text = getString(R.string.off)
      } else {
        val str = DateUtils.getRelativeTimeSpanString(dt.time,
            System.currentTimeMillis(),
            0L)
        (findViewById<View>(R.id.notifications_value) as TextView).text = getString(R.string.mute_until,
            str)
      }
    } else {
      muteMenuItem?.title = getString(R.string.mute)
      (findViewById<View>(R.id.notifications_value) as TextView).text = getString(R.string.on)
    }

    // Both the menu title and the inline label follow the block state read above.
    if (isBlocked ?: throw NullPointerException()) {
      blockMenuItem?.title = getString(R.string.unblock)
      (findViewById<View>(R.id.block) as TextView).text = getString(R.string.unblock)
    } else {
      blockMenuItem?.title = getString(R.string.block)
      (findViewById<View>(R.id.block) as TextView).text = getString(R.string.block_this_contact)
    }

    val details = vegaService?.rosterRepository?.getJidPhoneSyncDetailsByJid(chatJid)
        ?: throw NullPointerException()
    // With no phone-sync details for this JID the contact is not in the address book, so the
    // add-contact panel is shown and made clickable.
    if (details.isEmpty()) {
      findViewById<View>(R.id.add_new_contact_panel).visibility = View.VISIBLE
      findViewById<View>(R.id.add_new_contact_panel).setOnClickListener(this)
    } else {
      findViewById<View>(R.id.add_new_contact_panel).visibility = View.GONE
    }
  }

  /**
   * Repeats the first binding from onCreate once the service is available, then starts listening
   * for presence changes.
   */
  override fun onVegaServiceBound(vegaService: VegaService?) {
    super.onVegaServiceBound(vegaService)
    if (chatJid != null) {
      bindData()
      bindAvatar()
      updateLastSeen()
      val groupCount = findViewById<View>(R.id.common_groups_count) as TextView
      groupCount.text = vegaService?.messengerService?.getGroupsForJid(chat?.jid)?.size.toString()
    }
    presenceSubscription = vegaService
        ?.rosterRepository
        ?.presenceObservable()?.subscribe(object : Subscriber<Presence>() {
          override fun onCompleted() {

          }

          override fun onError(e: Throwable) {
            Log.e(TAG, e.message, e)
          }

          // Only presence from this chat's bare JID refreshes the last-seen line, and that refresh
          // runs on the UI thread.
          override fun onNext(presence: Presence) {
            Log.wtf(TAG, presence.toString())
            if (chat?.bareJid?.equals(presence.from.asBareJid()) ?: throw NullPointerException()) {
              runOnUiThread {
                updateLastSeen()
              }
            }
          }
        })

  }

  /**
   * ImageUtils renders either the avatar image or the initials. The callbacks record whether an
   * image was shown and size the app bar: square to its measured width on success, 240dp
   * otherwise.
   */
  internal fun bindAvatar() {
    val rosterRepository = vegaService.rosterRepository
    avatarValue = rosterRepository.getAvatar(chatJid)
    val avatarImageView = findViewById<View>(R.id.avatar) as ImageView
    val initialsTextView = findViewById<View>(R.id.initials) as TextView
    ImageUtils.setAvatarImage(avatarImageView, initialsTextView, avatarValue,
        chatJid, chat?.getRenderName(this),
        object : ImageAvatarSetupCallback {
          override fun onStartedFetch() {
            avatarIsEmpty = false
          }

          override fun onSuccess() {
            avatarIsEmpty = false
            // Before layout the measured width is 0, so the height is left alone then.
            if (findViewById<View>(R.id.app_bar).measuredWidth > 0) {
              findViewById<View>(R.id.app_bar).layoutParams.height = findViewById<View>(R.id.app_bar).measuredWidth
            }
          }

          override fun onFailure() {
            avatarIsEmpty = true
            findViewById<View>(R.id.app_bar).layoutParams.height = ImageUtils.convertDpToPixel(240f,
                this@DirectChatInfoActivity).toInt()
          }

          override fun onEmpty() {
            avatarIsEmpty = true
            findViewById<View>(R.id.app_bar).layoutParams.height = ImageUtils.convertDpToPixel(240f,
                this@DirectChatInfoActivity).toInt()
          }
        })
  }

  /**
   * Posting waits for layout so the measured sizes are real. A visible avatar starts the bar
   * offset by 30% of its height, and initials by 20%; for example, a 1080 px bar gives 324 px or
   * 216 px.
   */
  override fun onResume() {
    super.onResume()
    findViewById<View>(R.id.toolbar_layout).post {
      if (!avatarIsEmpty) {
        if (findViewById<View>(R.id.app_bar).measuredWidth > 0) {
          findViewById<View>(R.id.app_bar).layoutParams.height = findViewById<View>(R.id.app_bar).measuredWidth
        }
        setAppBarOffset((findViewById<View>(R.id.app_bar).measuredHeight * 0.3).toInt(), findViewById<AppBarLayout>(R.id.app_bar), findViewById<CoordinatorLayout>(R.id.coordinator))
      } else {
        setAppBarOffset((findViewById<View>(R.id.app_bar).measuredHeight * 0.2).toInt(), findViewById<AppBarLayout>(R.id.app_bar), findViewById<CoordinatorLayout>(R.id.coordinator))
      }
    }
  }

  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    menuInflater.inflate(R.menu.menu_direct_chat_info, menu)

    muteMenuItem = menu?.findItem(R.id.mute)
    blockMenuItem = menu?.findItem(R.id.block_chat)

    // The shortcut item is only offered when the launcher supports pinned shortcuts.
    menu?.findItem(R.id.createShortcut)?.isVisible = ShortcutManagerCompat.isRequestPinShortcutSupported(this)

    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {
      R.id.mute -> {
        muteChat()
        return true
      }
      R.id.block_chat -> {
        blockChat()
        return true
      }
      R.id.deleteChat -> {
        deleteChat()
        return true
      }
      R.id.call -> {
        // Starts a direct call to this chat's JID, with false as the first flag passed to
        // startDirectCall.
        CallActivityUtils.startDirectCall(applicationContext, false,
            chat?.jid ?: throw NullPointerException())
        return true
      }
      R.id.wallpaper -> {
        startActivity(ChatActivityUtils.createChatColorsSettingsIntent(this, chat))
        return true
      }
      R.id.settings -> {
        startActivity(Intent(this, MainSettingsActivity::class.java))
        return true
      }
      R.id.export -> {
        exportChat()
        return true
      }
      R.id.createShortcut -> {
        ChatActivityUtils.createChatShortcut(this, chat)
        return true
      }
      else -> return super.onOptionsItemSelected(item)
    }

  }

  /**
   * Export runs in ChatExportService, keyed by the chat JID, and the snackbar only reports that it
   * has started.
   */
  private fun exportChat() {
    val intent = Intent(this@DirectChatInfoActivity, ChatExportService::class.java)
    intent.putExtra(ChatExportService.CHAT_JID, chat?.jid ?: throw NullPointerException())
    startService(intent)

    Snackbar.make(findViewById<View>(R.id.export_chat), R.string.export_chat_progress,
        Snackbar.LENGTH_LONG).show()
  }

  /**
   * Deletion asks for confirmation first; the delete and finish run in an AsyncTask once the user
   * confirms.
   */
  private fun deleteChat() {
    AlertDialog.Builder(this)
        .setTitle(getString(R.string.delete_chat))
        .setMessage(getString(R.string.delete_chat_message))
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton(android.R.string.yes) { _, _ ->
          object : AsyncTask<Void, Void, Void>() {
            protected override fun doInBackground(vararg params: Void): Void? {

              vegaService.getMessengerService().deleteChat(chat)
              finish()

              return null
            }
          }.execute()
        }
        .setNegativeButton(android.R.string.no, null).show()
  }

  /**
   * Without a roster nothing is updated.
   */
  internal fun updateLastSeen() {
    val roster = vegaService?.rosterRepository?.roster
    if (roster == null) {
      return
    }
    val roster1 = vegaService.rosterRepository.roster
    val presence = roster1.getPresence(
        chat?.bareJid)
    // An available presence shows "online" straight away; any other type asks the server for last
    // activity in the background, because that is a network round trip.
    if (presence.type == Presence.Type.available) {
      val lastSeen = findViewById<View>(R.id.lastSeen) as TextView
      lastSeen.text = getString(R.string.online)
    } else {
      object : AsyncTask<Void, Void, String>() {
        protected override fun doInBackground(vararg params: Void): String? = formatLastSeen()

        protected override fun onPostExecute(result: String?) {
          (findViewById<View>(R.id.lastSeen) as TextView).text = result
        }
      }.execute()
    }
    // The presence status text is shown only when it is non-empty; otherwise its whole layout is
    // hidden.
    if (presence.status != null && !presence.status.isEmpty()) {
      findViewById<View>(R.id.status_layout).visibility = View.VISIBLE
      (findViewById<View>(R.id.status) as TextView).text = presence.status
    } else {
      findViewById<View>(R.id.status_layout).visibility = View.GONE
    }
  }

  /**
   * Returns an empty string when the lookup fails, which blanks the last-seen line.
   */
  private fun formatLastSeen(): String {
    var result = ""

    try {
      // Last activity is queried over the authenticated XMPP connection from the connection
      // factory.
      val lastActivityManager = LastActivityManager.getInstanceFor(
          vegaService.connectionFactory.orOpenAuthenticatedConnection as XMPPConnection?)
      val lastActivity = lastActivityManager.getLastActivity(chat?.bareJid as Jid?)
      val lastSeen = Date()
      // The idle time in seconds is converted to milliseconds and subtracted from now. For
      // example, 90 s idle gives a time 90000 ms ago.
      lastSeen.time = System.currentTimeMillis() - lastActivity.idleTime * 1000
      result = getString(R.string.last_seen_at,
          com.quarano.vega.utils.DateUtils.formatUIDate(this, lastSeen),
          com.quarano.vega.utils.DateUtils.formatUITime(this, lastSeen))
    } catch (e: Exception) {
      Log.e(TAG, e.message, e)
    }

    return result
  }

  /**
   * Stops presence updates while the screen is not visible; onVegaServiceBound subscribes again.
   */
  override fun onStop() {
    super.onStop()
    presenceSubscription?.unsubscribe()
  }

  /**
   * Opens the contacts app with the number pre-filled as mobile. The number is "+" plus the JID's
   * local part, so a local part 491234 becomes "+491234".
   */
  private fun addNewContact() {
    val intent = Intent(Intent.ACTION_INSERT_OR_EDIT)
    intent.type = ContactsContract.Contacts.CONTENT_ITEM_TYPE
    intent.putExtra(ContactsContract.Intents.Insert.PHONE, "+${chat?.bareJid?.localpart.toString()}")
        .putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)

    if (Build.VERSION.SDK_INT > 14) {
      // Asks the contacts editor to close after saving, so control comes back here through
      // onActivityResult.
      intent.putExtra("finishActivityOnSaveCompleted", true)
    }
    startActivityForResult(intent, REQUEST_ADD_TO_CONTACTS)
  }

  companion object {
    const val TAG = "DirectChatInfoActivity"
    /**
     * Request code that onActivityResult matches to recognize the add-contact result.
     */
    const val REQUEST_ADD_TO_CONTACTS = 1600
  }
}
