/*
 * Displays the page named by the intent's url extra in a WebView with JavaScript enabled. Pages
 * under the ERP address get a JavaScript bridge named android, and pages under its exra/ path are
 * loaded by POST with the stored user id. CSS and JS requests under that path are served from the
 * app's assets. Any link the page follows opens in a new MapActivity rather than in place, and
 * goBack hands a result string back to the caller.
 */
package com.telneno.beaconerp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.IOException;

import org.apache.http.util.EncodingUtils;

public class MapActivity extends Activity{
	
/**
 * url is computed once, when the class is initialised, from whatever RegisterActivity.strERPIP
 * holds at that moment.
 */
static final String url = RegisterActivity.strERPIP + "exra/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         
        Intent intent = getIntent();
    	final String surl = intent.getStringExtra("url");

        setContentView(R.layout.web);
        
        WebView wv = (WebView) findViewById(R.id.www);
        ProgressBar pb = (ProgressBar) findViewById(R.id.loading);

        wv.clearCache(true);
        wv.setWebViewClient(new SwAWebClient(pb, this));
        wv.getSettings().setJavaScriptEnabled(true);
        // The bridge is added only for pages whose address begins with the ERP address, so other
        // sites loaded here get no android object.
        if (surl.startsWith(RegisterActivity.strERPIP)) {
        	wv.addJavascriptInterface(new WebAppInterface(this), "android");
        }
        
        SharedPreferences sp = this.getSharedPreferences("user", Context.MODE_PRIVATE);
		String userId = sp.getString("id", "");
        
        // For example, a stored id of 12 sends the body emp=12. Uri.encode escapes characters that
        // would otherwise break the form encoding, and a missing id sends emp= with nothing after
        // it.
        if(surl.startsWith(url)){
        	byte[] post = EncodingUtils.getBytes("emp=" + Uri.encode(userId), "UTF-8");
        	wv.postUrl(surl, post);
        
        } else {
        	wv.loadUrl(surl);
        }
        
    }

	/**
	 * Returns result to the starting activity under result code 6 and closes this screen.
	 */
	public void goBack(String result) {
    	Intent intent = new Intent();
        intent.putExtra("result", result);
        setResult(6, intent);
        finish();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private class SwAWebClient extends WebViewClient {
        
        ProgressBar progressBar;
        Context ctx;
        
        public SwAWebClient (ProgressBar progressBar, Context ctx) {
            this.progressBar = progressBar;
            this.ctx = ctx;
        }
        
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String requestUrl) {
            // css and js files under url are served from the local assets
            String asset = requestUrl.startsWith(url) ? requestUrl.substring(url.length()) : "";
            // A request for url followed by css/site.css yields the asset path css/site.css.
            // Addresses outside url give an empty path, and returning null lets the WebView fetch
            // them normally, as it also does when an asset cannot be opened.
            if(asset.startsWith("css/")) {
                try {
                    return new WebResourceResponse("text/css", "utf-8", getAssets().open(asset));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if(asset.startsWith("js/")) {
                try {
                    return new WebResourceResponse("text/javascript", "utf-8", getAssets().open(asset));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// Each navigation is handed to a new MapActivity with the target as its url extra, and
        	// returning true stops this WebView from loading it itself.
        	Intent intent = new Intent(ctx, MapActivity.class);
        	intent.putExtra("url", url);
        	ctx.startActivity(intent); 	
            return true;
        }

        @Override
        public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load instead of proceeding.
            handler.cancel();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The progress bar is hidden once a page finishes and is never shown again by this
            // client.
            progressBar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

    }
}
