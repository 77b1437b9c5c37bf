/*
 * Connects FragmentRootSettings to its layout. The constructor looks up each bound view id in the
 * inflated source view and assigns the view to the matching package-private field of the fragment,
 * and unbind clears those fields again. ButterKnife.bind runs this constructor, so the fragment's
 * fields are only usable after bind returns. A binding can be unbound only once: it drops its
 * target reference before clearing the fields, so a second unbind call fails.
 */
package com.quarano.vega.preferences;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quarano.vega.R;

public class FragmentRootSettings_ViewBinding implements Unbinder {
  private FragmentRootSettings target;

  public FragmentRootSettings_ViewBinding(FragmentRootSettings target, View source) {
    this.target = target;

    // findRequiredViewAsType throws IllegalStateException if the id is absent from the layout or
    // the view has the wrong type; the quoted field name goes into that message.
    target.currentUserJid = Utils.findRequiredViewAsType(source, R.id.current_user_jid, "field 'currentUserJid'", TextView.class);
    target.logout = Utils.findRequiredViewAsType(source, R.id.logout, "field 'logout'", ViewGroup.class);
    target.aboutVega = Utils.findRequiredViewAsType(source, R.id.about_vega, "field 'aboutVega'", ViewGroup.class);
    target.myProfile = Utils.findRequiredViewAsType(source, R.id.my_profile, "field 'myProfile'", ViewGroup.class);
    target.inviteLayout = Utils.findRequiredViewAsType(source, R.id.tell_a_friend, "field 'inviteLayout'", ViewGroup.class);
    target.mStatusLayout = Utils.findRequiredViewAsType(source, R.id.set_status, "field 'mStatusLayout'", ViewGroup.class);
    target.mLockSettings = Utils.findRequiredViewAsType(source, R.id.lock_settings, "field 'mLockSettings'", ViewGroup.class);
    target.mBlockedSettings = Utils.findRequiredViewAsType(source, R.id.blocked_settings, "field 'mBlockedSettings'", ViewGroup.class);
    target.mChangeLanguageLayout = Utils.findRequiredViewAsType(source, R.id.change_language, "field 'mChangeLanguageLayout'", ViewGroup.class);
    target.mStatus = Utils.findRequiredViewAsType(source, R.id.status_message, "field 'mStatus'", TextView.class);
    // These two fields are declared as plain View, so only the view's presence is checked, not its
    // type.
    target.mNotificationsAndSound = Utils.findRequiredView(source, R.id.notifications_and_sound, "field 'mNotificationsAndSound'");
    target.developerOptions = Utils.findRequiredView(source, R.id.development_options, "field 'developerOptions'");
    target.versionText = Utils.findRequiredViewAsType(source, R.id.version_text, "field 'versionText'", TextView.class);
  }

  @Override
  public void unbind() {
    FragmentRootSettings target = this.target;
    // Guards against a second unbind; target is cleared before the fields, so a repeated call
    // reaches this check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.currentUserJid = null;
    target.logout = null;
    target.aboutVega = null;
    target.myProfile = null;
    target.inviteLayout = null;
    target.mStatusLayout = null;
    target.mLockSettings = null;
    target.mBlockedSettings = null;
    target.mChangeLanguageLayout = null;
    target.mStatus = null;
    target.mNotificationsAndSound = null;
    target.developerOptions = null;
    target.versionText = null;
  }
}
