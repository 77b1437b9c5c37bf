/*
 * Wires the six views of a call-history row into the view holder's fields by resource id, and
 * clears them again. The constructor looks up each required view in source and casts it to its
 * type, failing if one is absent. unbind nulls the fields and throws if it is called a second
 * time.
 */
package com.quarano.vega.fragment.calls;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quarano.vega.R;

public class CallHistoryRecyclerViewAdapter$ViewHolder_ViewBinding implements Unbinder {
  private CallHistoryRecyclerViewAdapter.ViewHolder target;

  public CallHistoryRecyclerViewAdapter$ViewHolder_ViewBinding(CallHistoryRecyclerViewAdapter.ViewHolder target, View source) {
    this.target = target;

    target.mAvatar = Utils.findRequiredViewAsType(source, R.id.contact_avatar, "field 'mAvatar'", ImageView.class);
    target.mName = Utils.findRequiredViewAsType(source, R.id.contact_name, "field 'mName'", TextView.class);
    target.mInitials = Utils.findRequiredViewAsType(source, R.id.contact_initials, "field 'mInitials'", TextView.class);
    target.mTimestamp = Utils.findRequiredViewAsType(source, R.id.timestamp, "field 'mTimestamp'", TextView.class);
    target.mTime = Utils.findRequiredViewAsType(source, R.id.time, "field 'mTime'", TextView.class);
    target.mType = Utils.findRequiredViewAsType(source, R.id.type, "field 'mType'", ImageView.class);
  }

  @Override
  public void unbind() {
    CallHistoryRecyclerViewAdapter.ViewHolder target = this.target;
    // target doubles as the bound flag: it is null after the first unbind, so a repeated call is
    // rejected instead of clearing fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAvatar = null;
    target.mName = null;
    target.mInitials = null;
    target.mTimestamp = null;
    target.mTime = null;
    target.mType = null;
  }
}
