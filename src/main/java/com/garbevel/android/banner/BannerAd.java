/*
 * Wraps a WebView used as a fixed-size banner inside a RelativeLayout, positioned by its left and
 * top margins. The constructor configures the view and stores its size in layout params. Show
 * attaches or moves it, Hide detaches it from whatever parent holds it, and SetVisible only
 * toggles visibility while it stays attached. Page loading and touch handling are left to the
 * client and listener passed in.
 */
package com.garbevel.android.banner;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

public class BannerAd {
	public WebView banner;
	public RelativeLayout.LayoutParams bannerParams;
	/**
	 * Set true by the constructor; this class never reads or changes it.
	 */
	public boolean isGood;

	public BannerAd(int sizeX, int sizeY, WebViewClient AdClient, View.OnTouchListener onListener, Context context){
		banner  = new WebView (context);
		WebView.enablePlatformNotifications();
		banner.getSettings().setBuiltInZoomControls(false);
		banner.getSettings().setSupportZoom(false);
		banner.getSettings().setJavaScriptEnabled(false);
		banner.setHorizontalScrollBarEnabled(false);
		banner.setVerticalScrollBarEnabled(false);
		banner.setWebViewClient(AdClient);
		banner.setOnTouchListener(onListener);
		banner.setFocusable(false);
		banner.setFocusableInTouchMode(false);
		
		bannerParams = new RelativeLayout.LayoutParams(sizeX, sizeY);
		
		isGood = true;
	}
	
	public void SetVisible(int visibility) {
		banner.setVisibility(visibility);
	}
	
	public void Show(int posX, int posY, RelativeLayout layout) {
		bannerParams.leftMargin = posX;
		bannerParams.topMargin = posY;
		// An already attached banner, shown or hidden, only gets its margins updated. Otherwise it is
		// attached only when both width and height are nonzero, so a zero-sized banner is never added.
		if (banner.getParent() != null) 
			banner.setLayoutParams(bannerParams);
		else 
			if (bannerParams.width!=0 && bannerParams.height!=0)
				layout.addView(banner, bannerParams);
	}

	/**
	 * Does nothing when the banner is not attached, and needs no layout argument because the
	 * parent comes from the view itself.
	 */
	public void Hide(){
		ViewGroup container = (ViewGroup) banner.getParent();
		if (container != null) container.removeView(banner);
	}

}
