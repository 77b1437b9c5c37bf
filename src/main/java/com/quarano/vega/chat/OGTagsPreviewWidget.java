/*
 * Shows a link preview built from a web page's Open Graph meta tags. A caller passes a URL to
 * onOriginalUrlChanged, which fetches and parses the page on a background thread with Jsoup. The
 * result comes back on the main thread, where the og: values are pushed through the setters that
 * fill each row and show or hide it; when the page has no og: tags, the page title, meta
 * description and host are used instead. Only the most recent fetch may update the widget, tracked
 * through parsingTask, and image loads likewise drop results for a URL that is no longer current.
 * The cancel icon and clear() empty the preview.
 */
package com.quarano.vega.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarano.vega.R;
import com.quarano.vega.utils.ImageUtils;
import com.quarano.vega.utils.logging.Log;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class OGTagsPreviewWidget extends RelativeLayout {
    private TextView mTitle;
    private TextView mSitename;
    private TextView mDescription;
    private ImageView mImageView;
    private ImageView mCancel;
    private String title;
    private String siteName;
    private String description;
    private String imageUrl;
    /**
     * The fetch started most recently. A finished task applies its result only while it is still
     * this value, and it resets the field to null when it does.
     */
    private AsyncTask<String, Void, Document> parsingTask = null;
    /**
     * Set only after a fetch returned a document, so it names the page the preview came from
     * rather than the last URL requested. clear(false) keeps it.
     */
    private String originalUrl;


    public OGTagsPreviewWidget(Context context) {
        super(context);
        init();
    }

    public OGTagsPreviewWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    public OGTagsPreviewWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Called from each constructor. Inflates the layout into this view and makes links inside the
     * three text rows clickable. The cancel icon empties the fields but keeps originalUrl, then
     * hides the whole widget.
     */
    public void init(){
        inflate(getContext(), R.layout.og_tags_preview, this);
        mTitle = findViewById(R.id.title);
        mTitle.setMovementMethod(LinkMovementMethod.getInstance());
        mDescription = findViewById(R.id.description);
        mDescription.setMovementMethod(LinkMovementMethod.getInstance());
        mSitename = findViewById(R.id.sitename);
        mSitename.setMovementMethod(LinkMovementMethod.getInstance());
        mImageView = findViewById(R.id.image);
        mCancel = findViewById(R.id.cancel);
        mCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clear(false);
                setVisibility(GONE);
            }
        });
    }

    public String getOriginalUrl() {
        return originalUrl;
    }

    public OGTagsPreviewWidget setOriginalUrl(String url) {
        this.originalUrl = url;
        return this;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Stores the value and shows the row only for non-empty text; null or empty blanks the row and
     * collapses it. Returns this so setters can be chained. setDescription and setSitename follow
     * the same rule.
     */
    public OGTagsPreviewWidget setTitle(String title) {
        this.title = title;
        if (title!=null && !title.isEmpty()){
            mTitle.setText(title);
            mTitle.setVisibility(View.VISIBLE);
        } else {
            mTitle.setText("");
            mTitle.setVisibility(View.GONE);
        }
        return this;
    }

    public String getDescription() {
        return description;
    }

    public OGTagsPreviewWidget setDescription(String description) {
        this.description = description;
        if (description!=null && !description.isEmpty()){
            mDescription.setText(description);
            mDescription.setVisibility(View.VISIBLE);
        } else {
            mDescription.setText("");
            mDescription.setVisibility(View.GONE);
        }
        return this;
    }

    public String getSiteName() {
        return siteName;
    }

    public OGTagsPreviewWidget setSitename(String sitename) {
        this.siteName = sitename;
        if (sitename!=null && !sitename.isEmpty()){
            mSitename.setText(sitename);
            mSitename.setVisibility(View.VISIBLE);
        } else {
            mSitename.setText("");
            mSitename.setVisibility(View.GONE);
        }
        return this;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Loads the bitmap through the image cache on the shared thread pool, passing the URL and
     * context as task arguments. Calls can overlap, so each task captures the URL it was asked
     * for. On the main thread it sets the bitmap only if imageUrl still equals that URL; with
     * TextUtils.equals two nulls count as equal.
     */
    public OGTagsPreviewWidget setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        final String requestedUrl = imageUrl;
        new AsyncTask<Object, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Object... voids) {
                return ImageUtils.getCachedImage((String) voids[0], (Context) voids[1]);
            }

            @Override
            protected void onPostExecute(Bitmap bmp) {
                super.onPostExecute(bmp);
                if (!TextUtils.equals(requestedUrl, OGTagsPreviewWidget.this.imageUrl))
                    return;
                mImageView.setImageBitmap(bmp);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl, getContext());

        return this;
    }

    /**
     * Gives the three text rows the same listener as the widget itself, so taps on them reach it
     * as well.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        mTitle.setOnClickListener(l);
        mDescription.setOnClickListener(l);
        mSitename.setOnClickListener(l);
    }

    /**
     * Cancels a pending page fetch and resets every displayed value, collapsing the text rows.
     * Resetting imageUrl also makes any in-flight image load for an earlier URL discard its
     * bitmap. The visibility of the widget itself is left to the caller.
     */
    public void clear(boolean clearUrl){
        if (parsingTask!=null){
            parsingTask.cancel(true);
        }
        setTitle(null);
        setSitename(null);
        setDescription(null);
        setImageUrl(null);
        if (clearUrl)
            setOriginalUrl(null);
    }

    @SuppressLint("StaticFieldLeak")
    public void onOriginalUrlChanged(final String originalUrl){
        // A newer URL supersedes the previous fetch; a cancelled AsyncTask does not run
        // onPostExecute.
        if (parsingTask!=null){
            parsingTask.cancel(true);
        }

        parsingTask = new AsyncTask<String, Void, Document>() {
            @Override
            protected Document doInBackground(String... strings) {

                org.jsoup.nodes.Document document = null;
                Log.d("OGTagsPreviewWidget", "Fetching OG-tags for the "+strings[0]);
                // Any failure, such as a network error or an unreachable host, is only logged and
                // leaves document null, which the main thread treats as no preview.
                try {
                    Connection connection = Jsoup.connect(strings[0]);
                    connection.userAgent("");
                    document = connection.get();
                    // The URL is recorded on the main thread, and only when the fetch succeeded.
                } catch (Exception e) {
                    Log.d("OGTagsPreviewWidget", e.getMessage(), e);
                }

                return document;
            }

            @Override
            protected void onPostExecute(Document document) {
                super.onPostExecute(document);
                // Ignores the result if another fetch replaced this task in the meantime.
                if (parsingTask!= this)
                    return;
                parsingTask = null;
                if (document!=null) {
                    setOriginalUrl(originalUrl);
                    // Selects meta tags whose property starts with og:. If a property repeats, the
                    // later tag wins, so with two og:image tags the second one's content is kept.
                    // Unrecognised og: properties are ignored.
                    Elements ogTags = document.select("meta[property^=og:]");
                    String ogtitle = null, ogdescription = null, ogsitename=null, ogimage = null;
                    if (ogTags != null && !ogTags.isEmpty()) {
                        for (int i = 0; i < ogTags.size(); i++) {
                            Element tag = ogTags.get(i);
                            String property = tag.attr("property");
                            if ("og:image".equals(property)) {
                                ogimage = tag.attr("content");
                            } else if ("og:description".equals(property)) {
                                ogdescription = tag.attr("content");
                            } else if ("og:title".equals(property)) {
                                ogtitle = tag.attr("content");
                            } else if ("og:site_name".equals(property)) {
                                ogsitename = tag.attr("content");
                            }
                        }
                    } else { // no OG tags: fall back to the page title, meta description and host
                        ogtitle = getTitleFromHtml(document);
                        ogdescription = getDescriptionFromHtml(document.head());
                        // Uses the host part of the page's base URI as the site name.
                        ogsitename = Uri.parse(document.baseUri()).getHost();
                    }
                    // Runs after both branches. When the description is still null or empty, meta
                    // tags whose name starts with description are scanned and the last one's
                    // content is used.
                    if (ogdescription==null || ogdescription.isEmpty()){
                        Elements metaDescTags = document.select("meta[name^=description]");
                        for (int i=0; i<metaDescTags.size(); i++){
                            Element tag = metaDescTags.get(i);
                            ogdescription = tag.attr("content");
                        }
                    }
                    // The title decides whether anything is shown: without one the preview is
                    // hidden even if an image or description was found. A non-null but empty title
                    // still shows the widget, with only the title row collapsed.
                    if (ogtitle != null) {
                        setTitle(ogtitle);
                        setSitename(ogsitename);
                        setDescription(ogdescription);
                        setImageUrl(ogimage);
                        setVisibility(View.VISIBLE);
                        setOriginalUrl(originalUrl);
                    } else {
                        clear(false);
                        setVisibility(View.GONE);
                    }
                } else {
                    clear(false);
                    setVisibility(View.GONE);
                }
            }
        };
        // Runs on the thread pool so it does not wait behind other AsyncTasks; overlapping fetches
        // are resolved by the parsingTask check.
        parsingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, originalUrl);

    }

    /**
     * Returns the text of the first title element, or null when there is no title or
     * it has no content.
     */
    private String getTitleFromHtml(Document doc){
        if ( doc.getElementsByTag( "title" ) != null ) {
            if ( doc.getElementsByTag( "title" ).size() > 0  ) {
                Element element = doc.getElementsByTag("title").first();
                if ( element.childNodes() != null && element.childNodes().size() > 0  ) {
                    return element.text();
                }
            }
        }
        return null;
    }

    /**
     * Returns the content of the first meta tag whose name is exactly description, or null when
     * there is none. The later fallback scan instead takes prefix matches and keeps the last one.
     */
    private String getDescriptionFromHtml(Element head) {
        if ( head.getElementsByTag( "meta" ) != null ) {
            if ( head.getElementsByTag( "meta" ).size() > 0  ) {
                for ( Element element: head.getElementsByTag( "meta" ) ) {
                    if ( element.attr( "name" ).equals( "description" ) ) {
                        return element.attr( "content" );
                    }
                }
            }
        }
        return null;
    }

    /**
     * Shows or collapses the icon that dismisses the preview.
     */
    public void setShowCancelButton(boolean isVisible) {
        if (isVisible){
            mCancel.setVisibility(VISIBLE);
        } else {
            mCancel.setVisibility(GONE);
        }
    }
}
