package com.quarano.vega;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quarano.vega.data.LanguageEntity;
import com.quarano.vega.utils.LocaleUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists the app languages, each in its own name with the English name below. A tap stores the
 * choice through LocaleUtils and closes the screen; screens already open recreate themselves in
 * onResume once LocaleUtils reports them as not updated.
 */
public class ChooseAppLanguageActivity extends VegaActivity {

    /**
     * ISO 639-1 codes of the languages offered, in list order.
     */
    private static final String[] LANGUAGES = {"en", "ru"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_app_language);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final List<LanguageEntity> languages = new ArrayList<>();
        for (int i = 0; i < LANGUAGES.length; i++) {
            Locale locale = new Locale(LANGUAGES[i]);
            languages.add(new LanguageEntity(i, locale.getDisplayLanguage(locale),
                    locale.getDisplayLanguage(Locale.ENGLISH), LANGUAGES[i]));
        }

        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<LanguageEntity>(this, android.R.layout.simple_list_item_2, android.R.id.text1, languages) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                LanguageEntity language = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(language.getOriginName());
                ((TextView) view.findViewById(android.R.id.text2)).setText(language.getInternationalName());
                return view;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LocaleUtils.setLocale(ChooseAppLanguageActivity.this, languages.get(position).getNameInIso639());
                finish();
            }
        });
    }
}
