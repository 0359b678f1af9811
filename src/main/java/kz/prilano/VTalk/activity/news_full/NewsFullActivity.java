/*
 * Shows one news article taken from the shared `share` holder. The title goes to the toolbar and
 * caption, and the publication date is filled in. A long description is rendered as HTML in the
 * WebView with widths forced to 100%, while a short one is replaced by loading the article link in
 * the same WebView. `openLink` keeps in-page navigation inside the WebView and hides the header
 * views. The options menu, offered unless the build type is `APP_RUTA`, opens the link in an
 * external app. When no article is shared, only the toolbar is set up.
 */
package kz.prilano.VTalk.activity.news_full;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.base.BaseActivity;
import kz.prilano.VTalk.core.RSS.NewsArticle;
import kz.prilano.VTalk.utils.Utils;

public class NewsFullActivity extends BaseActivity implements Constants {

    public static final String TAG = "NewsFullActivity";

    NewsArticle newsArticle;
    TextView source;
    TextView date;
    WebView webView;
    ImageView image;
    TextView caption;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_full_webview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The article comes from `share`, not from the launching Intent.
        newsArticle = share.getNewsItem();

        if (null != newsArticle) {

            getSupportActionBar().setTitle(newsArticle.getTitle());
            caption = (TextView) findViewById(R.id.caption);
            webView = (WebView) findViewById(R.id.webView);
            date = (TextView) findViewById(R.id.date);
            image = (ImageView) findViewById(R.id.image);

            caption.setText(newsArticle.getTitle());

            // The source label is found, shown and underlined only for a non-empty link; otherwise
            // the `source` field stays unassigned.
            if (null != newsArticle.getLink() && !newsArticle.getLink().isEmpty()) {
                source = (TextView) findViewById(R.id.source);
                source.setVisibility(View.VISIBLE);
                source.setPaintFlags(source.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                source.setOnClickListener(view -> openLink());
            }

            // The lazy `.+?` stops at the first ">", so every attribute after "width" up to the
            // tag end is dropped. For example, `<img src="a.jpg" width="640" height="480">`
            // becomes `<img src="a.jpg" width="100%">`. Requires a non-null description.
            String text = newsArticle.getDescription().replaceAll("width.+?>", "width=\"100%\">");

            // Short descriptions are replaced by the full page behind the link
            if(text.length() < 1000){
                openLink();
            } else {
                // The markup is loaded as-is with UTF-8 encoding, so no URL decoding is applied.
                webView.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);

                // The header image is loaded only in this branch; in the link branch `openLink`
                // hides it.
                Glide.with(this).load(newsArticle.getImage()).into(image);
            }

            date.setText(newsArticle.getPubDate());


        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated only for build types other than `APP_RUTA`; the super result is
        // returned either way.
        if (Utils.getBuildType() != APP_RUTA)
            getMenuInflater().inflate(R.menu.news_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {

            case R.id.open:

                try {
                    // Any failure, such as no app to handle the URI, is printed and shown as a
                    // toast. The item still counts as handled.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newsArticle.getLink().trim()));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.news_link_fail, Toast.LENGTH_SHORT).show();
                }

                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Loads the article link inside this screen. Any exception in these steps is printed and
     * reported with a toast instead of propagating.
     */
    private void openLink() {
        try {

            // The `WebResourceRequest` overload exists only from Lollipop (API 21); older devices
            // get the String-URL overload. Both return true after `loadUrl`, so tapped links open
            // in this WebView instead of another app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webView.setWebViewClient(new WebViewClient() {
                    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        webView.loadUrl(request.getUrl().toString());
                        return true;
                    }
                });
            } else {
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        webView.loadUrl(url);
                        return true;
                    }
                });
            }

            webView.loadUrl(newsArticle.getLink());

            // Hides the header views so the loaded page takes their place.
            image.setVisibility(View.GONE);
            caption.setVisibility(View.GONE);
            source.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.news_link_fail, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
