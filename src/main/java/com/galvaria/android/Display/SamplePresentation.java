/*
 * Shows a page on a secondary display and lets that page call back into Java. onCreate inflates
 * the layout and sets up the WebView with JavaScript and DOM storage. It also exposes a
 * WebAppInterfaceScreen to the page under the name Android. Callers then push markup through
 * loadHTML or recolour the layout through setColor. Both need onCreate to have run first, because
 * they use views it looks up. WebViewClientDemo keeps navigation inside the folder of the app's
 * start URL.
 */
package com.galvaria.android.Display;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvaria.android.pos.R;

public class SamplePresentation extends Presentation {

    private LinearLayout mLayout;
    private TextView mText;
    private Context context;
    WebView mWebViewSecond;

    public SamplePresentation(Context outerContext, Display display) {
        super(outerContext, display);
        context = outerContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.display);

        mLayout = findViewById(R.id.display_layout);
        mText = findViewById(R.id.display_text);
        TextView mSmall = findViewById(R.id.display_smalltext);

        String mName = getDisplay().getName();

        //Load HTML Second Screen
        mWebViewSecond = findViewById(R.id.webviewDisplay);
        mWebViewSecond.getSettings().setDefaultTextEncodingName("utf-8");
        mWebViewSecond.getSettings().setJavaScriptEnabled(true);
        mWebViewSecond.setWebChromeClient(new WebChromeClient());
        mWebViewSecond.getSettings().setDomStorageEnabled(true);
        mWebViewSecond.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        mWebViewSecond.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // The bridge gets the outer context rather than this dialog's own, because its methods
        // cast that context to MainActivity.
        WebAppInterfaceScreen mWebAppInterfaceScreen = new WebAppInterfaceScreen(context,mWebViewSecond);
        //IMPORTANT: inject the JavaScript Interface to the webview
        mWebViewSecond.addJavascriptInterface(mWebAppInterfaceScreen,"Android");

        //Enable Full Screen Mode Display
        mWebViewSecond.getSettings().setLoadWithOverviewMode(true);
        mWebViewSecond.getSettings().setUseWideViewPort(true);
        mWebViewSecond.setBackgroundColor(Color.rgb(96,96,96));
        mWebViewSecond.setWebViewClient(new WebViewClientDemo());
        // A one-percent initial scale starts the page fully zoomed out, which leaves overview mode
        // and the wide viewport to fit it to the display.
        mWebViewSecond.setInitialScale(1);

        //Disable Long Press
        mWebViewSecond.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the WebView opens no selection or
                // context menu.
                return true;
            }
        });
        mWebViewSecond.setLongClickable(false);

        //Disable haptic feedback
        mWebViewSecond.setHapticFeedbackEnabled(false);

        //Clear WebView Cache
        mWebViewSecond.clearCache(true);
    }

    public void loadHTML(String design){
        // The markup is passed as a string with an empty base URL and history URL, so nothing is
        // fetched. Call this only after onCreate has set mWebViewSecond.
        mWebViewSecond.loadDataWithBaseURL("", design, "text/html", "UTF-8", "");
    }

    public void setColor(int color) {
        mLayout.setBackgroundColor(color);
        mText.setText("This is The Second Screen");
    }

    class JsObject {
        @JavascriptInterface
        public void funAndroid(String str) {

        }
    }


    class WebViewClientDemo extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only the app's own pages load here: the page gets the bridge, a foreign site must not
            String start = context.getString(R.string.start_url);
            // The prefix is the start URL cut just after its last slash. For a start URL ending in
            // /app/index.html the prefix ends in /app/, so pages in that folder load and any other
            // URL is ignored.
            if (url.startsWith(start.substring(0, start.lastIndexOf('/') + 1))) {
                view.loadUrl(url);
            }
            // Returning true for every URL means the WebView never navigates on its own; a
            // matching URL loads only through the explicit loadUrl above.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Added again after each finished page, because an object added to a WebView only
            // appears to pages loaded after the call.
            mWebViewSecond.addJavascriptInterface(new JsObject(), "lee");
       }
    }

}
