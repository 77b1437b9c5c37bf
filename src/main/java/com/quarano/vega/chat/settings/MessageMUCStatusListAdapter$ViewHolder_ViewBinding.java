/*
 * Looks up the four views of one status-list row by resource id and stores them in the holder's
 * fields, then clears those fields again on unbind.
 */
package com.quarano.vega.chat.settings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quarano.vega.R;

public class MessageMUCStatusListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private MessageMUCStatusListAdapter.ViewHolder target;

  public MessageMUCStatusListAdapter$ViewHolder_ViewBinding(MessageMUCStatusListAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Each lookup is required: if the id is missing from the row layout or has another view type,
    // binding fails with an exception that names the quoted field.
    target.mAvatar = Utils.findRequiredViewAsType(source, R.id.contact_avatar, "field 'mAvatar'", ImageView.class);
    target.mContactName = Utils.findRequiredViewAsType(source, R.id.contact_name, "field 'mContactName'", TextView.class);
    target.mTimestamp = Utils.findRequiredViewAsType(source, R.id.contact_status, "field 'mTimestamp'", TextView.class);
    target.mInitials = Utils.findRequiredViewAsType(source, R.id.contact_avatar_initials, "field 'mInitials'", TextView.class);
  }

  @Override
  public void unbind() {
    MessageMUCStatusListAdapter.ViewHolder target = this.target;
    // Unbinding can happen only once, because target is set to null on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAvatar = null;
    target.mContactName = null;
    target.mTimestamp = null;
    target.mInitials = null;
  }
}
