/*
 * Renders one page of the welcome pager: the page number travels in the fragment arguments, and
 * onCreateView picks the layout for it and fills its icon, title and subtitle.
 */
package com.quarano.vega.welcomescreen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarano.vega.R;

public class WelcomeFragment extends Fragment {

    private ImageView mIcon;
    private TextView mTitle;
    private TextView mSubTitle;

    public WelcomeFragment() {
    }

    public static final String SECTION_ARG = "section";

    /**
     * Stores the section in the arguments bundle rather than a field, because the framework keeps
     * arguments when it recreates the fragment through the empty constructor.
     */
    public static WelcomeFragment newInstance(int section) {
        WelcomeFragment fragment = new WelcomeFragment();
        Bundle args = new Bundle();
        args.putInt(SECTION_ARG, section);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A missing argument falls back to section 0.
        int section = getArguments().getInt(SECTION_ARG, 0);

        // Section 0 gets its own layout; every other value, including ones outside 0 to 3, uses
        // the shared layout.
        View rootView = inflater.inflate(
                (section == 0) ? R.layout.fragment_welcome_screen1 : R.layout.fragment_welcome_screen2_4, container, false);

        mIcon = rootView.findViewById(R.id.icon);
        mTitle = rootView.findViewById(R.id.section_label);
        mSubTitle = rootView.findViewById(R.id.section_text);

        // Sections other than 0 to 3 match no case and return the inflated layout with nothing
        // filled in.
        switch (section) {
            case 0:
                // The title is set only if the first layout provides a section_label view; section
                // 0 leaves the icon as the layout defines it.
                if (mTitle != null) {
                    mTitle.setText(getString(R.string.app_name));
                }
                mSubTitle.setText(getString(R.string.welcome_text_1));
                break;
            case 1:
                mIcon.setImageResource(R.drawable.welcome_2);
                mTitle.setText(getString(R.string.welcome_title_2));
                mSubTitle.setText(getString(R.string.welcome_text_2));
                break;
            case 2:
                mIcon.setImageResource(R.drawable.welcome_3);
                mTitle.setText(getString(R.string.welcome_title_3));
                mSubTitle.setText(getString(R.string.welcome_text_3));
                break;
            case 3:
                mIcon.setImageResource(R.drawable.welcome_4);
                mTitle.setText(getString(R.string.welcome_title_4));
                mSubTitle.setText(getString(R.string.welcome_text_4));
                break;
        }

        return rootView;
    }
}
