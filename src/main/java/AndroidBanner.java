/*
 * Manages web-view banner ads that native code refers to by integer handles. The create methods
 * return a new handle at once and post the building of a BannerAd or BannerBorderAd to the OS
 * thread, which stores it in a synchronized map. A call made before that task has run may
 * therefore find no banner. Setup probes an ad URL on a worker thread and, on HTTP 200, navigates
 * the banner's WebView. The nested client reports loading, loaded and failed pages to native
 * callbacks and shows the banner only after a page finishes with no error. All banners share one
 * full-screen container, which is created on the first show.
 */
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.ideaworks3d.marmalade.LoaderAPI;
import com.ideaworks3d.marmalade.LoaderActivity;
import com.garbevel.android.banner.BannerAd;
import com.garbevel.android.banner.BannerBorderAd;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class AndroidBanner implements View.OnKeyListener, View.OnTouchListener {

	//================================================================

	public static void Trace(String msg)
	{
		 // Prefixes every message with "BANNER: " so banner output can be told apart in the loader
		 // trace.
		 LoaderAPI.trace( "BANNER: " + msg );
	}

	//================================================================

	private class AccessWebClient extends WebViewClient {

		/**
		 * Reports completion to native code only when the view maps to a handle. It then makes the
		 * banner visible only if no error has cleared isGood since the last navigate.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			Trace( "onPageFinished: " + url );
			int handle = findHandle( view );
			if (handle != -1) {
					AndroidBannerLoaded( handle, url );

			}
			// When the handle is -1, this lookup logs an invalid handle and returns null, so
			// nothing is shown.
			BannerAd ad = findBanner(handle);
			if(ad != null && ad.isGood)
				ad.SetVisible(View.VISIBLE);
		}

		/**
		 * Links opened inside the banner go to an external browsable activity. Returning true
		 * keeps the WebView itself from loading them.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Trace( "onPageLoad: " + url );
			int handle = findHandle( view );
			if (handle != -1) {
					AndroidBannerLoading( handle, url );
				
			}
			
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			// With component and selector cleared, the intent resolves only by action, data and
			// the browsable category.
			intent.setComponent(null);
			intent.setSelector(null);
			try {
				LoaderAPI.getActivity().startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Trace( "No browsable handler for: " + url );
			}
			return true;
		}

		@Override
		public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
			Trace( "onReceivedError: " + failingUrl );
			Trace( "Error: #" + errorCode + ". Description=" + description );
			int handle = findHandle( view );
			if (handle != -1) {
					AndroidBannerFailed( handle, failingUrl );
				
			}
			// Clearing isGood below stops onPageFinished from showing a banner whose load failed.
			view.stopLoading();
			BannerAd ad = findBanner(handle);
			if(ad != null)
				ad.isGood = false;
			
			
		}

	}

	
	
	//================================================================

	private Map<Integer, BannerAd> m_Handles = Collections.synchronizedMap( new HashMap<Integer, BannerAd>() );
	/**
	 * Handles start at 1 and only increase, so a released handle is never handed out again; -1
	 * means "not found".
	 */
	private int m_LastHandle = 1;

	/**
	 * A value of -1 means there is no modal banner; onKey releases the handle stored here when
	 * back is pressed.
	 */
	private int m_ModalHandle = -1;
	/**
	 * When set, it is applied to the WebView before each navigate or loadData.
	 */
	private String m_UAString;  // user agent string
	/**
	 * Created on the first Show and reused by every later banner.
	 */
	private RelativeLayout m_Container;

	//================================================================

	private WebView findWebView(int handle) {
		synchronized ( m_Handles ) {
			WebView obj = null;
			BannerAd ad = m_Handles.get(handle);
			if (ad == null || ad.banner == null) {
				Trace( "Invalid handle: " + handle );
				Trace( LoaderAPI.getStackTrace() );
			} else {
				obj = ad.banner;
			}
			return obj;
		}
	}

	/**
	 * Returns null, with a trace, for unknown or released handles; released entries stay in the
	 * map with a null value.
	 */
	private BannerAd findBanner(int handle) {
		synchronized ( m_Handles ) {
			BannerAd ad = m_Handles.get(handle);
			if (ad == null) {
				Trace( "Invalid handle: " + handle );
				Trace( LoaderAPI.getStackTrace() );
			} else {
				return ad;
			}
			return null;
		}
	}
	
	/**
	 * Linear scan that compares references. If several entries matched, the last one iterated
	 * would win, and -1 means none matched. The map must be locked while iterating its key set.
	 */
	private int findHandle( WebView webView ) {
		synchronized ( m_Handles ) {
			int handle = -1;
			for ( int i : m_Handles.keySet() ) {
				BannerAd ad = m_Handles.get( i );
				if (ad != null && ad.banner == webView) {
					handle = i;
				}
			}
			return handle;
		}
	}

	//================================================================

	public int AndroidBannerAdCreate(final int banW, final int banH) {
		// The handle is taken on the calling thread, while the ad itself is built later on the OS
		// thread.
		final int handle = m_LastHandle++;

		LoaderAPI.getActivity().LoaderThread().runOnOSThread( new Runnable() {public void run() {
			final BannerAd ad = new BannerAd(banW, banH, new AccessWebClient(), AndroidBanner.this, LoaderAPI.getActivity());
			ad.SetVisible(View.INVISIBLE);
			
			synchronized ( m_Handles ) {
				m_Handles.put( handle, ad );

			}
		} });

		Trace( "BannerAd creation complete: " + handle );

		return handle;
	}
	
	/**
	 * The border drawable is resolved by name from the app's own drawable resources; a null name
	 * falls back to "banner_border".
	 */
	public int AndroidBannerBorderAdCreate(final int bordW, final int bordH, final int banX, final int banY, final int banW, final int banH, final String _borderName) {
		final int handle = m_LastHandle++;

		LoaderAPI.getActivity().LoaderThread().runOnOSThread( new Runnable() {public void run() {

			String drawableName = _borderName != null ? _borderName : "banner_border";

	        final Resources resources = LoaderActivity.m_Activity.getResources();
	        final String packageName = LoaderAPI.getActivity().getPackageName();
	        final int drawableID = resources.getIdentifier(drawableName, "drawable", packageName);

			BannerBorderAd ad = new BannerBorderAd(bordW, bordH, banX, banY, banW, banH, drawableID, new AccessWebClient(), AndroidBanner.this, LoaderAPI.getActivity());
			ad.SetVisible(View.INVISIBLE);

			synchronized ( m_Handles ) {
				m_Handles.put( handle, ad );

			}
			Trace( "CreateWebView done : " + handle );
		} });
		


		Trace( "WebView creation complete" );

		Trace( "CreateWebView done : " + "Handle:"+handle );

		return handle;
	}

	public int AndroidBannerCreate() {
		// Fixed geometry: a 394x321 border holding a 375x98 banner at offset (9,14).
		return AndroidBannerBorderAdCreate(394, 321, 9, 14, 375, 98, "banner_border");
	}

	/**
	 * Always returns 0, because an invalid handle is only found inside the posted task, where it
	 * is skipped.
	 */
	public int AndroidBannerShow(final int handle, final int x, final int y) {
		LoaderAPI.getActivity().LoaderThread().runOnOSThread( new Runnable() { public void run() {
			// get the banner in a synchronized way
			BannerAd ad = findBanner(handle);

			if ( ad != null ) {
				if( m_Container == null )
				{
					m_Container = new RelativeLayout( LoaderAPI.getActivity() );
					LoaderAPI.getActivity().addContentView( m_Container, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );


				}
				ad.Show(x,y,m_Container);
				
			}
		}});
		return 0;
	}

	/**
	 * Returns 1 for an unknown or released handle; otherwise hiding is posted to the OS thread.
	 */
	public int AndroidBannerHide(int handle) {
		final BannerAd ad = findBanner(handle);
		if ( ad == null ) {
			return 1;
		}
		LoaderAPI.getActivity().LoaderThread().runOnOSThread( new Runnable() {public void run() {
			ad.Hide();

		} });

		return 0;
	}
	
	/**
	 * Posts a hide, then stores null rather than removing the key. Later lookups of this handle
	 * log it as invalid and return 1.
	 */
	public int AndroidBannerRelease(final int handle)
	{
		BannerAd ban = findBanner(handle);
		if(ban == null)
		{
			return 1;
		}
		AndroidBannerHide(handle);
		synchronized ( m_Handles ) {
			m_Handles.put( handle, null );

		}

		return 0;
	}

	
	/**
	 * Builds the ad request from the site and channel, a fixed user id of 1, the device language
	 * and the banner size. For example, site "7", channel 3, "en" and a 320x50 banner give
	 * id_site=7&id_channel=3&id_user=1&lang=en&width=320&height=50.
	 */
	public int AndroidBannerSetup(int handle, int channelId, String siteId) {
		final BannerAd ad = findBanner(handle);
		
		if ( ad != null ) {
			final String url = "http://ads.example/show?id_site=" +
			siteId + "&id_channel=" +
			channelId + "&id_user=" +
			1 + "&lang=" +
			Locale.getDefault().getLanguage() +
			"&width=" + ad.bannerParams.width +
			"&height=" + ad.bannerParams.height;
			// The request runs off the UI thread; the navigation goes back to it.
			new Thread( new Runnable() {public void run() {
			try {
				URL urlConn = new URL(url);
		        HttpURLConnection httpURLConnection = (HttpURLConnection) urlConn.openConnection();
		        // Only the status code is read. On success, the WebView requests the same URL
		        // again.
		        int resVal = httpURLConnection.getResponseCode();
		        httpURLConnection.disconnect();
				
				// Any non-200 status, or an exception, leaves the banner untouched.
				if ( resVal == HttpURLConnection.HTTP_OK )
				{
					LoaderAPI.getActivity().LoaderThread().runOnOSThread( new Runnable() {public void run() {
						AndroidBannerNavigate( handle, url );
					}});

				}
			} catch ( Exception e ) {
				e.printStackTrace();
	
			}
		}}).start();
			// A return of 0 means the probe was started, not that an ad was loaded.
			return 0;
		}
		return 1;
	}
	
	

	/**
	 * The user agent is set on the calling thread, and loadUrl is posted to the OS thread. Setting
	 * isGood and hiding the banner means it appears only when onPageFinished follows with no
	 * error.
	 */
	public int AndroidBannerNavigate(final int handle, final String url) {
		Trace( "Navigated Handle: " + handle + "; URL=" + url );

		// get the webView in a synchronized way

		final WebView webView = findWebView( handle );
		if ( webView == null ) {
			return 1;
		}

		Trace( "Navigating to: " + url );

		if ( m_UAString != null ) {
			Trace( "UserAgent:" + m_UAString );
			webView.getSettings().setUserAgentString( m_UAString );
		}

		LoaderAPI.getActivity().LoaderThread().runOnOSThread( new Runnable() {public void run() {
			webView.loadUrl( url );
			Trace( "Navigated to: " + url );
		}});

		BannerAd ad = findBanner(handle);
		if(ad != null){
			ad.isGood = true;
			ad.SetVisible(View.INVISIBLE);
		}
		
		return 0;
	}

	

	
	/**
	 * Loads an HTML string directly; unlike Navigate, it leaves isGood and visibility unchanged.
	 */
	public int AndroidBannerLoadData(int handle, final String data) {
		// get the webView in a synchronized way

				final WebView webView = findWebView( handle );
				if ( webView == null ) {
					return 1;
				}

				Trace( "Load data: " + data );

				if ( m_UAString != null ) {
					Trace( "UserAgent:" + m_UAString );
					webView.getSettings().setUserAgentString( m_UAString );
				}

				LoaderAPI.getActivity().LoaderThread().runOnOSThread( new Runnable() {public void run() {

					webView.loadData( data, "text/html", "utf-8" );
					Trace( "Loaded data: " + data );

				}});
				return 0;
	}
	


	/**
	 * Returns false for unknown handles; isShown also needs the view and its ancestors to be
	 * visible and attached.
	 */
	public boolean AndroidBannerIsVisible(int handle) {
		WebView webView = findWebView( handle );
		return (webView == null) ? false : webView.isShown();
	}

	/**
	 * Callbacks implemented on the native side; their boolean results are ignored here.
	 */
	private native boolean AndroidBannerLoaded( int handle, String url );
	private native void AndroidBannerFailed( int handle, String url );
	private native boolean AndroidBannerLoading( int handle, String url);
	
	
	

	//================================================================

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// if back is hit
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			// if we have a valid modal handle
			if ( m_ModalHandle != -1 ) {
				// The modal handle is cleared before release, so a second back press is not
				// consumed for an already released banner.
				Trace( "Quitting modal WebView" );

				int modalHandle = m_ModalHandle;
				m_ModalHandle = -1;

				AndroidBannerRelease( modalHandle );
				return true;
			}
		}

		// Other keys, and back with no modal banner, go on to the normal handlers.
		return false;
	}

	//================================================================

	@Override
	public boolean onTouch( View v, MotionEvent event ) {
		
		// Gives the touched view focus on press and release so that it receives key events such as
		// back. Returning false lets the view still handle the touch itself.
		switch ( event.getAction() ) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
				if( !v.hasFocus() )
					v.requestFocus();
		}
		return false;
	}

}
