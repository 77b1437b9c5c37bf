/*
 * Shows an app information screen with a fixed version text and two clickable rows, help and
 * contact. The label, icon and layout of each row all lead to one onClick, which either opens the
 * help address in a viewer or starts a send-email chooser prefilled with the user's account name
 * and version data.
 */
package com.quarano.vega.preferences;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarano.vega.R;
import com.quarano.vega.VegaActivity;

import org.jxmpp.util.XmppStringUtils;

public class FragmentAppInfo extends Fragment implements View.OnClickListener{

    private TextView mContactUs;
    private TextView mHelp;
    private View mContactIcon;
    private View mHelpIcon;
    private View mContactLayout;
    private View mHelpLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_app_info, container, false);


        // A literal that is not read from the build; the same values are repeated in the email
        // body below, so both places have to change together.
        String version = "1.5.2 PROD(app.example), RELEASE: 2020-02-07 18:59; ";
        TextView versionText = rootView.findViewById(R.id.version_text);
        versionText.setText(version);

        mContactUs = rootView.findViewById(R.id.contact_us);
        mContactUs.setOnClickListener(this);
        mContactIcon = rootView.findViewById(R.id.contact_icon);
        mContactIcon.setOnClickListener(this);
        mContactLayout = rootView.findViewById(R.id.contact_layout);
        mContactLayout.setOnClickListener(this);

        mHelp = rootView.findViewById(R.id.help);
        mHelp.setOnClickListener(this);
        mHelpIcon = rootView.findViewById(R.id.help_icon);
        mHelpIcon.setOnClickListener(this);
        mHelpLayout = rootView.findViewById(R.id.help_layout);
        mHelpLayout.setOnClickListener(this);


        return rootView;
    }

    @Override
    public void onClick(View view) {
        // Three views per row, so a tap on the label, the icon or the surrounding layout acts the
        // same. Comparing by identity works because the fields hold the exact views found in
        // onCreateView.
        if (view == mHelp || view == mHelpIcon || view == mHelpLayout) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_url)));
            startActivity(intent);
        } else if (view == mContactUs || view == mContactIcon || view == mContactLayout) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/html");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.contact_email)});
            // The cast requires the host activity to be a VegaActivity. parseLocalpart keeps the
            // part before the @, so user@host/phone fills the first placeholder of the body with
            // user, and the version and build label fill the others.
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_body, XmppStringUtils.parseLocalpart(((VegaActivity) getActivity()).getVegaService().getCurrentUserJid()), "1.5.2", "PROD(app.example), RELEASE: 2020-02-07 18:59; "));
            startActivity(Intent.createChooser(intent, getString(R.string.send_email)));
        }
    }
}
