/*
 * Shows a web login page and returns its outcome to the activity that started it. onCreate reads
 * auth_url and auth_ok_url from the intent extras and loads the first. The client keeps every
 * other navigation inside the WebView; the first URL containing auth_ok_url finishes the activity
 * with that URL as the "result" extra. Back press returns "CANCEL", and both paths report
 * RESULT_OK, so callers must inspect the extra.
 */
package com.oblalor.gamesystem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class GameSystemWebviewActivity extends Activity {

	private WebView m_webView;
	private MyWebViewClient m_webViewClient;
	
	private String m_authUrl;
	private String m_authOkUrl;
	
	
	private class MyWebViewClient extends WebViewClient
	{
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
	    	// A substring match, so any URL that includes auth_ok_url, query parameters included,
	    	// counts as success.
	    	if (!url.contains(m_authOkUrl))
	    	{
	            view.loadUrl(url);
	    		return true;
	    	}
	    	
	    	FinishActivity(url);
	        // Returning false lets the WebView handle this load itself while the activity
	        // finishes.
	        return false;
	    }
	}	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		Log.i("gamesystem-webview-activity", "...created");
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		
		Bundle bundle = getIntent().getExtras();

		m_authUrl = bundle.getString("auth_url");
		m_authOkUrl = bundle.getString("auth_ok_url");

		m_webView = findViewById(R.id.webView1);
		
	    m_webView.setWebViewClient( new MyWebViewClient() );
		
	    m_webView.loadUrl(m_authUrl);
	}

	
	
	@Override
    public void onBackPressed() {
		Log.i("gamesystem-webview-activity", "...on back pressed");
		FinishActivity("CANCEL");
    }
	
	
	private void FinishActivity(String result)
	{
		Log.i("gamesystem-webview-activity", "...finish [" + result + "]");
		
		Intent res = new Intent();
		res.putExtra("result", result);
    		
		setResult(Activity.RESULT_OK, res);
		finish();
	}
}
