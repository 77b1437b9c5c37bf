/*
 * On click, asks the fragment for contact permissions using the sync request code 47726.
 */
package com.quarano.vega.fragment.roster;

import android.content.DialogInterface;

class ContactsPermissionClickListener implements DialogInterface.OnClickListener{

    ContactListFragment fragment;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.requestContactsPermission(47726);
    }

}
