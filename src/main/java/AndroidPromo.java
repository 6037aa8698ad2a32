/*
 * Shows a downloadable HTML promo, a subscribe page and rate or review dialogs inside WebViews,
 * for a native host that calls these methods and gets results through the two native callbacks.
 * AndroidPromoPrepare compares a version number from the server with the stored one, unpacks a
 * newer ZIP into the promo directory on a background thread, and reports through CallbackPrepare
 * whether the main HTML file exists. WebViews are identified by integer handles kept in a
 * synchronized map. Creating, navigating, showing, hiding and destroying them are posted to the OS
 * thread, while handles and status codes return at once. AndroidPromoCreateModal allows one modal
 * view at a time, tracked by m_ModalHandle, and registers this object as key listener so that Back
 * closes it.
 */
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.ideaworks3d.marmalade.LoaderAPI;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

class AndroidPromo implements View.OnTouchListener, View.OnKeyListener
{
	/**
	 * Archive unpacked into GetPromoDirectory() only when the server's version number is larger
	 * than the local one.
	 */
	private final String PromoZipUrl 		= "http://promo.example/promo/dev3/gamelist.zip";
	/**
	 * The response body is parsed as a bare integer version number.
	 */
	private final String PromoVersionUrl	= "http://promo.example/promo/dev3/version.php";
	/**
	 * Entry page inside the promo directory; whether it exists decides readiness, and
	 * AndroidPromoShow opens it.
	 */
	private final String PromoMainFile		= "index_full.html";
	/**
	 * Version assumed when nothing is stored in preferences; AndroidPromoPrepare replaces it with
	 * 0 when the main file is missing.
	 */
	private final int	 DefaultVersion 	= 1;
	private final boolean UseExternalMemory	= true;
	
	// Nested class to deal with hyperlinks
	private class AccessWebClient extends WebViewClient 
	{
		 // Automatically called once a page has finished:
		 public void onPageFinished(WebView view, String url) 
		 {
			 Trace("onPageFinished: " + url);
		 }
		 
		 /**
		  * Returning true stops the WebView from loading the URL itself. The close command
		  * destroys this view's handle. Any URL that is neither a local file nor under the
		  * subscribe path opens in an external app via ACTION_VIEW. Local promo pages and the
		  * subscribe form load inside the WebView.
		  */
		 public boolean shouldOverrideUrlLoading(WebView view, String url)
		 {
			 Trace("onPageLoad: " + url);
			 
			 boolean consume = false;
			 // Reverse lookup from view to handle; it is -1 when the view is no longer mapped, and
			 // AndroidPromoDestroy then returns 1 without doing anything.
			 int handle = findHandle(view);
			 if(url.equals(BackButtonCmd()))	// Back button link from promo
			 {
				 AndroidPromoDestroy(handle);
				 consume = true;
			 }
			 else if(!url.startsWith("file://") && !url.startsWith("http://promo.example/gamelist/subscribe"))
			 {
				 Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				 LoaderAPI.getActivity().startActivity(browserIntent);
				 consume = true;
			 }
			 return consume;
		 }
		 
		 public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		 {
			 Trace("onReceivedError: " + failingUrl);
			 Trace("Error: #" + errorCode + ". Description=" + description);
		 }
	}
		
	/**
	 * Builds the path under the app's external files area, or the internal data path if that
	 * lookup throws; both end with a slash, so callers append file names directly.
	 */
	public String GetPromoDirectory()
	{
		String extdir;
		try
		{
			extdir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"+ LoaderAPI.getActivity().getPackageName() + "/files/promo/";
		}
		catch(Exception e)
		{
			extdir = "/data/data/" + LoaderAPI.getActivity().getPackageName() + "/files/promo/";
		}
		
		return extdir;
	}
	
	/**
	 * Both paths are canonicalized, so '..' segments are resolved before the prefix test. The
	 * appended separator stops a sibling such as 'promo2' from matching a base of 'promo'. ZIP
	 * entries that fail this test are skipped.
	 */
	private static boolean isInsideDirectory(File base, File target) throws IOException
	{
		String basePath = base.getCanonicalPath() + File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}
	
	private final String GetSubscribeUrl() 
	{
		return "http://promo.example/gamelist/subscribe/mailform/?lang=" + Locale.getDefault().getLanguage();
	}
	
	private final String GetGiftUrl() 
	{
		return "market://details?id=" + LoaderAPI.getActivity().getPackageName();
	}
	
	/**
	 * Sentinel URL that promo pages link to for closing, matched by exact string equality in
	 * shouldOverrideUrlLoading.
	 */
	private final String BackButtonCmd()
	{
		return "cmd://close";
	}
	
	/**
	 * Readiness is reported only through CallbackPrepare, and the return value is always 0. With
	 * read-only media nothing is downloaded and the existing main file decides the result. When
	 * media is not mounted the result is 0. Otherwise the check and download run on a new thread,
	 * and the callback fires from that thread.
	 */
	public int AndroidPromoPrepare()
	{
		String extst = Environment.getExternalStorageState();
		
		if ( Environment.MEDIA_MOUNTED_READ_ONLY.equals(extst))
		{ 
			File f = new File(GetPromoDirectory() + PromoMainFile);
			if(f.exists())
				CallbackPrepare(1);
			else
				CallbackPrepare(0);
		}
		else if(!Environment.MEDIA_MOUNTED.equals(extst))
		{
			CallbackPrepare(0);
		}
		else
		{
			Thread thread = new Thread()
			{
				@Override public void run() 
				{
					SharedPreferences prefs = LoaderAPI.getActivity().getSharedPreferences("PromoPrefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					try 
					{
						HttpClient httpclient = new DefaultHttpClient();
						HttpPost httppost = new HttpPost(PromoVersionUrl);
						HttpResponse response;
			
						int response_recv = 0;
						
						response = httpclient.execute(httppost);
			
						int local_version = prefs.getInt("Version", DefaultVersion);
						File f = new File(GetPromoDirectory() + PromoMainFile);
						// A missing main file counts as version 0, which forces a download even
						// when versions match: stored 3, server 3, file deleted gives 3 > 0.
						if(!f.exists())
							local_version = 0;

						// Parse Response received from web site
						if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
						{
							String entity = EntityUtils.toString(response.getEntity());
							// A body that is not a bare integer throws NumberFormatException. This
							// skips the download and falls through to the readiness check below.
							response_recv = Integer.parseInt(entity);
							Trace("Response recevied:" + response_recv);
							Trace("Local version:"	   + local_version );
						}
							
						// Download the ZIP if necessary version has changed
						if(response_recv > local_version)
						{
							URL updateURL = new URL(PromoZipUrl);

							URLConnection conn = updateURL.openConnection();
							InputStream is = conn.getInputStream();
							
							String zipurl = updateURL.toString();
							Trace("Downloading ZIP: " + zipurl);
							
							String filesDir =  GetPromoDirectory();
							
							BufferedInputStream bis = new BufferedInputStream(is);
							ZipInputStream zis = new ZipInputStream(bis);
							try
							{
							    ZipEntry ze;
							    byte[] buffer = new byte[1024];
							    int count;

							    while ((ze = zis.getNextEntry()) != null) 
							    {
							        String filename = ze.getName();

							        if(!isInsideDirectory(new File(filesDir), new File(filesDir + filename)))
							        {
							        	Trace("Skipping zip entry: " + filename);
							        	continue;
							        }

							        // Keeps the entry's directory part with its trailing slash.
							        // For example, 'img/a.png' gives 'img/', and a top-level
							        // 'a.png' gives '', so the promo directory itself is created.
							        String dir = filename.substring(0, filename.lastIndexOf("/") + 1);
							        File path = new File(filesDir + dir);
							        if(!path.exists())
							        	path.mkdirs();

							        // Directory entries have nothing to write
							        if(ze.isDirectory())
							        	continue;
							        
							        Trace("Unzip file: " + filesDir + filename);
							        
							        // Existing files are overwritten. After getNextEntry, reads
							        // from zis return only this entry's bytes and end with -1 at
							        // the entry boundary.
							        FileOutputStream fout = new FileOutputStream(filesDir + filename);
							        try
							        {
							        	while ((count = zis.read(buffer)) != -1) 
							        	{
							        		fout.write(buffer, 0, count);             
							        	}
							        }
							        finally
							        {
							        	fout.close();               
							        }
							    }

								// The version is committed only after the whole archive is
								// unpacked. An exception midway leaves the old number, so the next
								// prepare downloads again.
								editor.putInt("Version", response_recv);
								editor.commit();								
							}
							
							finally
							{
							    zis.close();
							}
						}
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
						Trace(LoaderAPI.getStackTrace());
					}
					
					// Readiness depends on the main file alone, so a failed check or download
					// still reports 1 when an earlier copy is present.
					File f = new File(GetPromoDirectory() + PromoMainFile);
					if(f.exists())
					{
						Trace("Promo ready to show!");
						CallbackPrepare(1);
					}
					else
					{
						Trace("Promo not ready to show!");
						CallbackPrepare(0);
					}
					
					Trace("Promo request done!");
				}
			};
			thread.start();
		}
		return 0;
	}
	
	public int AndroidPromoShow() 
	{
		return AndroidPromoCreateModal("file://" + GetPromoDirectory() + PromoMainFile + "?lang=" + Locale.getDefault().getLanguage()); 
	}
	
	public int AndroidPromoSubscribe() 
	{
		return AndroidPromoCreateModal(GetSubscribeUrl());
	}
	
	/**
	 * Posts a localized dialog to the OS thread and returns 1 at once; the result arrives later
	 * through CallbackModal. It sends 1 after opening the store page for this package, and 0 when
	 * the dialog is cancelled. Strings are looked up by resource name at run time, so getString
	 * throws if the CFRate* string resources are absent.
	 */
	public int AndroidPromoRate()
	{
		LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable() {public void run() {
			
			Resources res = LoaderAPI.getActivity().getResources();
			String pkName = LoaderAPI.getActivity().getPackageName();
			
			String msg = res.getString(res.getIdentifier("CFRateMessage", "string", pkName));
			String hdr = res.getString(res.getIdentifier("CFRateHeader",  "string", pkName));
			String ok  = res.getString(res.getIdentifier("CFRateOK",	  "string", pkName));
			String cnl = res.getString(res.getIdentifier("CFRateCancel",  "string", pkName));
			
			AlertDialog.Builder builder = new AlertDialog.Builder(LoaderAPI.getActivity());
			builder.setMessage(msg)
       	    			.setTitle(hdr)
                		.setCancelable(true)
                		.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                			public void onClick(DialogInterface dialog, int id) {
                				LoaderAPI.getActivity().startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse(GetGiftUrl()))); 
                				CallbackModal(1);
                			}
                		})
                		.setNegativeButton(cnl, new DialogInterface.OnClickListener() {
                			public void onClick(DialogInterface dialog, int id) {
                				// The negative button cancels instead of dismissing, so the
                				// OnCancelListener reports 0 in one place for the button and for
                				// back or outside dismissal.
                				dialog.cancel();
                			}
                		})
                		.setOnCancelListener(new DialogInterface.OnCancelListener() {
                			public void onCancel(DialogInterface dialog)
                			{
                				CallbackModal(0);
                			}
                		});
			builder.create().show(); }});
		return 1;
	}
	
	/**
	 * Same flow and results as AndroidPromoRate, using the CFReview* string resources.
	 */
	public int AndroidPromoReview()
	{
		Trace("AndroidPromoReview");
		LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable() {public void run() {
				Resources res = LoaderAPI.getActivity().getResources();
				String pkName = LoaderAPI.getActivity().getPackageName();
				
				String msg = res.getString(res.getIdentifier("CFReviewMessage", "string", pkName));
				String hdr = res.getString(res.getIdentifier("CFReviewHeader",  "string", pkName));
				String ok  = res.getString(res.getIdentifier("CFReviewOK",	  "string", pkName));
				String cnl = res.getString(res.getIdentifier("CFReviewCancel",  "string", pkName));
				Trace("AndroidPromoReview Builder create");
				AlertDialog.Builder builder = new AlertDialog.Builder(LoaderAPI.getActivity());
				
				builder.setMessage(msg)
       	    			.setTitle(hdr)
                		.setCancelable(true)
                		.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                			public void onClick(DialogInterface dialog, int id) {
                				LoaderAPI.getActivity().startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse(GetGiftUrl()))); 
                				Trace("AndroidPromoReview OK");
                				CallbackModal(1);
                			}
                		})
                		.setNegativeButton(cnl, new DialogInterface.OnClickListener() {
                			public void onClick(DialogInterface dialog, int id) {
                				Trace("AndroidPromoReview NegativeButton");
                				dialog.cancel();
                			}
                		})
                		.setOnCancelListener(new DialogInterface.OnCancelListener() {
                			public void onCancel(DialogInterface dialog)
                			{
                				Trace("AndroidPromoReview Cancel");
                				CallbackModal(0);
                			}
                		});
				
				AlertDialog dlg = builder.create();
				dlg.show();
				Trace("AndroidPromoReview Finished"); 
			}});
		Trace("AndroidPromoReview Exit");
		return 1;
	}
	
	/**
	 * With no active network, getActiveNetworkInfo gives null and the resulting exception is
	 * caught, so the method returns false, as it does for any other failure.
	 */
	public boolean AndroidPromoIsOnline() 
	{
		try
		{
			ConnectivityManager cn = (ConnectivityManager) LoaderAPI.getActivity().getSystemService( Context.CONNECTIVITY_SERVICE );
    		NetworkInfo info = cn.getActiveNetworkInfo( );
    		return info.isConnectedOrConnecting( );
		}
		catch( Exception e )
		{
			return false;
		}
	}
	
    // A string "user agent" used to navigate the web pages.
    private String m_UAString;
	
    /**
     * Handle-to-WebView map shared by the caller's thread and the OS thread. Destroyed handles
     * stay as keys with a null value, which findWebView treats as invalid.
     */
    private Map<Integer, WebView>	m_Handles = Collections.synchronizedMap(new HashMap<Integer, WebView>());
    private RelativeLayout	m_Container;
    /**
     * Next handle to issue; handles start at 1 and are only ever incremented, so none is reused.
     */
    private int				m_LastHandle = 1;
    /**
     * Handle of the open modal view, or -1 when none is open.
     */
    private int				m_ModalHandle = -1;
    
    // Tracing is disabled.
    public static void Trace(String text)
    {
    }
    
    /**
     * Scans all entries and compares by identity; returns the handle mapped to view, or -1 if none
     * matches.
     */
    private int findHandle(final WebView view)
    {
    	synchronized (m_Handles) 
    	{
			int result = -1;
    		for(Integer hi : m_Handles.keySet())
			{
    			WebView wv = m_Handles.get(hi);
				result = (wv == view) ? hi : result;
			}
			return result;
		}
    }
    
	private WebView findWebView(int handle)
	{
		WebView result;
		synchronized (m_Handles) 
		{
			result =  m_Handles.get(handle);
			if(result == null)
			{
				Trace("Invalid handle: " + handle);
				Trace(LoaderAPI.getStackTrace());
			}
		}
		return result;
	}
	
	/**
	 * Reserves a handle and returns it at once, while the WebView is built and registered on the
	 * OS thread. Until that runnable has run, findWebView(handle) returns null.
	 */
	public int AndroidPromoCreate()
	{
		final int handle = m_LastHandle;
		m_LastHandle++;
		LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable() {public void run() {
			final WebView view = new WebView(LoaderAPI.getActivity());
			WebView.enablePlatformNotifications();

			// Create the WebView control and set its properties
			view.getSettings().setBuiltInZoomControls(false);
			view.getSettings().setSupportZoom(false);
			view.getSettings().setJavaScriptEnabled(true);
			view.setHorizontalScrollBarEnabled(false);
			view.setVerticalScrollBarEnabled(false);
			view.setWebViewClient(new AccessWebClient());
			view.setOnTouchListener(AndroidPromo.this);
			view.setFocusable(true);
			view.setFocusableInTouchMode(true);  

			// Show JavaScript alerts as native dialogs
			view.setWebChromeClient(new WebChromeClient()
			{
				public boolean onJsAlert(WebView v, String url, String message, final android.webkit.JsResult result) 
				{
					// The alert cannot be cancelled and JsResult is confirmed only from its OK
					// button, so the page's script waits until the user presses OK.
					new AlertDialog.Builder(LoaderAPI.getActivity()).setMessage(message).setPositiveButton(android.R.string.ok,
							new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {result.confirm();}}).setCancelable(false).create().show();
				    return true;
				}
			});
			
			synchronized (m_Handles) 
			{
				m_Handles.put(handle, view);
			}
			
			Trace("CreateWebView done : " + handle);
		}});
		Trace("WebView creation complete");
		
		return handle;
	}
	
	/**
	 * Returns 0 when the modal view is set up, 1 when the handle still has no WebView after the
	 * create, navigate and show calls, and 2 when a modal view is already open. Navigate and show
	 * each return 1 and do nothing if the view is not yet registered.
	 */
	public int AndroidPromoCreateModal(String url)
	{
		int res = 0;
		if(m_ModalHandle != -1)
			res = 2; // Another modal WebView is open
		else
		{
			m_ModalHandle = AndroidPromoCreate();
			AndroidPromoNavigate(m_ModalHandle, url);
			AndroidPromoShow(m_ModalHandle);
			
			if(findWebView(m_ModalHandle) == null)
				res = 1;
			else
				LoaderAPI.pushKeyListener(this);
		}	
		return res;
	}
	
	/**
	 * Returns 1 for an unknown or already destroyed handle, otherwise 0. It detaches the view,
	 * destroys it on the OS thread and clears the map entry. For the modal view it also resets
	 * m_ModalHandle, pops the key listener and sends CallbackModal(0).
	 */
	public int AndroidPromoDestroy(final int handle)
	{
		final WebView view = findWebView(handle);
		
		if( view == null)
			return 1;
		
		AndroidPromoHide(handle);
		LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable() {public void run() {
			view.destroy(); }});
		
		synchronized(m_Handles)
		{
			m_Handles.put(handle ,null);
		}
		
		if(handle == m_ModalHandle)
		{
			m_ModalHandle = -1;
			LoaderAPI.popKeyListener();
			CallbackModal(0);
		}
		
		return 0;
	}
	
	public int AndroidPromoNavigate(final int handle, final String url) 
	{
		Trace("Navigated Handle: " + handle + "; URL=" + url);
		final WebView view = findWebView(handle);
		
		if( view == null)
			return 1;
			
		Trace("Navigating to: " + url);
		
		// A custom user agent is applied only when m_UAString has been set.
		if( m_UAString != null) 
		{
			Trace("UserAgent:" + m_UAString);
			view.getSettings().setUserAgentString(m_UAString);  
		}  
		
		LoaderAPI.getActivity().LoaderThread().runOnOSThread( new Runnable() {public void run() {
		    Log.i("Android Banner", "AndroidBannerNavigate runOnOSThread");
			view.loadUrl(url);
			Trace("Navigated to: " + url);
			}});
		return 0;
	}
	
	public int AndroidPromoHide(final int handle) 
	{
		final WebView webView = findWebView(handle);
		
		if( webView == null)
			return 1;
		
		LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable() {public void run() {
			Trace("Hide promo");
	    	// A view that was never shown has no parent, so hiding it does nothing.
	    	ViewGroup vg = (ViewGroup)webView.getParent();
	    	if(vg != null)
	    		vg.removeView(webView);
		}});
		
		return 0;
	}
	
	public int AndroidPromoShow(final int handle)
	{
		final WebView webView = findWebView(handle);
		
		if( webView == null)
			return 1;
		
		// Returns early when the view is already attached, so repeated calls never add it twice.
		if(webView.getParent() != null) 
		{
			return 0;
		}
		
		LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable() {public void run() {
			// The view is added full-screen on top of the activity's existing content.
			LoaderAPI.getActivity().addContentView(webView, 
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT)); }});
		return 0;
	}
	
    /**
     * Back closes the modal view and is consumed. Other keys, or Back with no modal view open, are
     * passed on.
     */
    @Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
    	boolean processed = false;
    	
    	if(keyCode == KeyEvent.KEYCODE_BACK && m_ModalHandle != -1)
    	{
    		Trace("Quitting modal WebView");
    		AndroidPromoDestroy(m_ModalHandle);
    		processed = true;
    	}
    	    	
    	return processed;
    }
    
    /**
     * Gives the touched WebView focus on press and release so it receives key input. Returning
     * false lets the WebView still handle the touch itself.
     */
    @Override
	public boolean onTouch(View v, MotionEvent event) {
    	switch(event.getAction()) 
    	{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_UP:
			if( !v.hasFocus() )
				v.requestFocus();
		break;
    	}
		return false;
	}

    /**
     * Implemented in native code. CallbackPrepare gets 1 when the promo main file exists and 0
     * otherwise. CallbackModal gets 1 when a rate or review dialog sends the user to the store,
     * and 0 when a dialog is cancelled or the modal view closes.
     */
    public native void CallbackPrepare(int result);
    public native void CallbackModal(int result);
}
