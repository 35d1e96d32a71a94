/*
 * Shows a web page whose URL comes from the launching intent's "url" extra, with JavaScript
 * enabled and a JavaInterface object exposed to the page. When the page calls finishView, the
 * activity clears is_need_guide in the "config" preferences. It then opens IMSICheckActivity if
 * is_need_HLR is still true (the default) or MainActivity otherwise, and closes itself. mIsEnd
 * makes this hand-off happen at most once.
 */
package com.cyrevo.wifiplus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class GuideActivity extends BaseActivity{
	
	private SharedPreferences mConfig;
	private boolean mIsEnd ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_face_web);
		WebView showPage = (WebView)findViewById(R.id.wv_new_gace);
		showPage.setInitialScale(1);
		WebSettings webSettings = showPage.getSettings();
		webSettings.setJavaScriptEnabled(true); 
		webSettings.setBuiltInZoomControls(false);
		webSettings.setDefaultFontSize(16);
		webSettings.setUseWideViewPort( true );
		// Page script reaches finishView under the name "JavaInterface"; only methods annotated
		// with @JavascriptInterface are callable from it.
		showPage.addJavascriptInterface(new JavaInterface(), "JavaInterface");
        String url = getIntent().getStringExtra("url");
        showPage.loadUrl(url);
        
        mConfig = getSharedPreferences("config", Context.MODE_PRIVATE);
	}
	
    protected class JavaInterface {
        @JavascriptInterface
        public void finishView() {
        	
        	// Script calls arrive on a WebView background thread, and repeated calls after the
        	// first are ignored through mIsEnd.
        	if(!mIsEnd){
        		mIsEnd = true;
        		// The preference is written only while it is still true, so later runs skip the
        		// write.
        		boolean isNeedGuide = mConfig.getBoolean("is_need_guide", true);
                if(isNeedGuide){
                	//save to SharedPreferences
                	SharedPreferences.Editor editor = mConfig.edit();
                	editor.putBoolean("is_need_guide", false);
                	editor.apply();
                }
                boolean isNeedHLR = mConfig.getBoolean("is_need_HLR", true);
                // A missing is_need_HLR counts as true, so the phone check is shown until
                // IMSICheckActivity stores false after a successful check.
                if(isNeedHLR){
    				Intent intent = new Intent(GuideActivity.this,IMSICheckActivity.class);
    				startActivity(intent);
                }else{
    				Intent intent = new Intent(GuideActivity.this,MainActivity.class);
    				startActivity(intent);
                }
                finish();
        	}

        }

    }

}
