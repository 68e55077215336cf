/*
 * onCreate reads the whole document behind the intent's data URI as UTF-8 text, then loads it into
 * a WebView that fills the activity. The print job is started from the WebViewClient's
 * onPageFinished, so it runs only after the page has loaded. A missing URI or a read error ends
 * the activity before any view is shown.
 */
package com.jalreza.android.schedule.helpers;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the HTML document given as the intent data and, once it is laid out, hands it to
 * Android's printing under the title in the extra "title".
 */
public class PrintDialogActivity extends Activity {

    private String mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = getIntent().getStringExtra("title");
        setTitle(mTitle);

        String html;
        try {
            html = readDocument(getIntent().getData());
        } catch (IOException e) {
            e.printStackTrace();
            finish();
            return;
        }

        WebView webView = new WebView(this);
        // The client is set before loadDataWithBaseURL, so onPageFinished is caught for this load.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                printManager.print(mTitle, view.createPrintDocumentAdapter(mTitle), null);
            }
        });
        setContentView(webView);
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    private String readDocument(Uri uri) throws IOException {
        if (uri == null) {
            throw new IOException("no document to print");
        }
        InputStream in = getContentResolver().openInputStream(uri);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // All bytes are gathered before decoding, so a multi-byte UTF-8 character split across
            // two 4096-byte reads still decodes correctly.
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
