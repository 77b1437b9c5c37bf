/*
 * Connects the profile fragment's bound fields to views in an inflated layout and clears them
 * again. The constructor looks up each id with findRequiredViewAsType, which throws if the view is
 * missing or has the wrong type. unbind nulls every field and can only be called once.
 */
package com.quarano.vega.preferences.profile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quarano.vega.R;

public class FragmentPreferencesMyProfile_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and reset to null by unbind; a null value means the bindings were
   * already cleared.
   */
  private FragmentPreferencesMyProfile target;

  public FragmentPreferencesMyProfile_ViewBinding(FragmentPreferencesMyProfile target,
      View source) {
    this.target = target;

    // The quoted field name is used in the error message when this id is missing or is not a
    // TextView.
    target.mCurrentUserJid = Utils.findRequiredViewAsType(source, R.id.current_user_jid, "field 'mCurrentUserJid'", TextView.class);
    target.mStatus = Utils.findRequiredViewAsType(source, R.id.status, "field 'mStatus'", TextView.class);
    target.mFirstName = Utils.findRequiredViewAsType(source, R.id.first_name_value, "field 'mFirstName'", TextView.class);
    target.mLastName = Utils.findRequiredViewAsType(source, R.id.last_name_value, "field 'mLastName'", TextView.class);
    target.mIndustry = Utils.findRequiredViewAsType(source, R.id.industry_value, "field 'mIndustry'", TextView.class);
    target.mFirstNameBlock = Utils.findRequiredViewAsType(source, R.id.first_name_block, "field 'mFirstNameBlock'", ViewGroup.class);
    target.mLastNameBlock = Utils.findRequiredViewAsType(source, R.id.last_name_block, "field 'mLastNameBlock'", ViewGroup.class);
    target.mIndustryBlock = Utils.findRequiredViewAsType(source, R.id.industry_block, "field 'mIndustryBlock'", ViewGroup.class);
    target.myProfile = Utils.findRequiredViewAsType(source, R.id.my_profile, "field 'myProfile'", ViewGroup.class);
    target.mStatusLayout = Utils.findRequiredViewAsType(source, R.id.status_block, "field 'mStatusLayout'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    FragmentPreferencesMyProfile target = this.target;
    // Makes a second unbind fail loudly, in place of silently nulling the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCurrentUserJid = null;
    target.mStatus = null;
    target.mFirstName = null;
    target.mLastName = null;
    target.mIndustry = null;
    target.mFirstNameBlock = null;
    target.mLastNameBlock = null;
    target.mIndustryBlock = null;
    target.myProfile = null;
    target.mStatusLayout = null;
  }
}
