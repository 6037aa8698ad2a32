/*
 * Checks the banner extension under Robolectric. Before each test a local ad server is started,
 * the Main activity is built and a fresh AndroidBanner is driven as the engine would drive it. The
 * resulting views are read off the activity's window through Screen, and the engine callbacks are
 * read from NativeSide. The tests expect a banner to stay hidden until its page reports finished,
 * and expect every call on a released handle to answer 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garbevel.dreamsleuth.Main;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AdPromoServer;

@RunWith(RobolectricTestRunner.class)
public class AndroidBannerTest
{
	/**
	 * Local ad server, started fresh for each test and stopped in stop(); the setup tests depend
	 * on what it answers.
	 */
	private AdPromoServer server;
	private Main main;
	private AndroidBanner banner;

	@Before
	public void start() throws Exception
	{
		// NativeSide keeps calls in a static list, so calls recorded by an earlier test are
		// cleared first.
		NativeSide.clear();
		server = AdPromoServer.start();
		// setup() takes the activity through create, start and resume, and LoaderActivity.onCreate
		// records it as the current activity.
		main = Robolectric.buildActivity(Main.class).setup().get();
		banner = new AndroidBanner();
	}

	@After
	public void stop()
	{
		// Runs even when a test fails, so each test starts with its own server.
		server.stop();
	}

	private WebView shownWebView()
	{
		// Takes the first WebView attached under the window; these tests show one banner at a
		// time, so index 0 is that banner's view.
		return Screen.find(main, WebView.class).get(0);
	}

	// A plain banner navigated to the url and shown, its page not loaded yet.
	private int shownBanner(String url)
	{
		int handle = banner.AndroidBannerAdCreate(320, 50);
		banner.AndroidBannerNavigate(handle, url);
		// Show attaches the views but leaves them hidden; callers trigger the page events by hand
		// through the WebView's client.
		banner.AndroidBannerShow(handle, 0, 0);
		return handle;
	}

	// Sets the banner up and waits for the request's thread and the navigation it hands back.
	private int setupAndWait(int handle, String site) throws InterruptedException
	{
		// Snapshots the live threads so that only the threads started by setup are joined
		// afterwards.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		int result = banner.AndroidBannerSetup(handle, 3, site);
		// Each new thread is joined for at most ten seconds.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (!before.contains(thread))
				thread.join(10000);
		// Runs whatever the request thread queued on the paused main looper, so any navigation
		// handed back that way has happened before the test reads it.
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	private static RelativeLayout.LayoutParams margins(android.view.View view)
	{
		// The views are placed through RelativeLayout margins, so the cast exposes their left and
		// top offsets and their size.
		return (RelativeLayout.LayoutParams) view.getLayoutParams();
	}

	@Test
	public void createdBannersAreHiddenUntilAPageLoads()
	{
		int plain = banner.AndroidBannerAdCreate(320, 50);
		int bordered = banner.AndroidBannerCreate();
		// Plain and bordered creates share one counter: the first two handles are 1 and 2,
		// whatever the kind.
		assertEquals(Arrays.asList(1, 2), Arrays.asList(plain, bordered));

		// Showing attaches the border image built from the banner_border drawable, yet neither it
		// nor the banner is shown while no page has finished.
		banner.AndroidBannerShow(bordered, 0, 0);
		ImageView border = Screen.find(main, ImageView.class).get(0);
		assertEquals(shadowOf(border.getDrawable()).getCreatedFromResId(),
				main.getResources().getIdentifier("banner_border", "drawable", main.getPackageName()));
		assertFalse(banner.AndroidBannerIsVisible(bordered));
		assertFalse(border.isShown());
	}

	@Test
	public void setupNavigatesToTheAdServersPage() throws InterruptedException
	{
		int handle = banner.AndroidBannerCreate();
		// Setup answers 0, and the expected URL carries the site, the channel given as 3 and the
		// default locale's language.
		assertEquals(0, setupAndWait(handle, "site7"));
		banner.AndroidBannerShow(handle, 0, 0);
		assertEquals("http://ads.example/show?id_site=site7&id_channel=3&id_user=1&lang="
				+ Locale.getDefault().getLanguage() + "&width=375&height=98",
				shadowOf(shownWebView()).getLastLoadedUrl());
	}

	@Test
	public void setupWithAnEmptySiteGets404AndDoesNotNavigate() throws InterruptedException
	{
		int handle = banner.AndroidBannerCreate();
		// With an empty site no navigation is handed back, so the shown WebView has loaded no URL.
		setupAndWait(handle, "");
		banner.AndroidBannerShow(handle, 0, 0);
		assertNull(shadowOf(shownWebView()).getLastLoadedUrl());
	}

	@Test
	public void navigateAndLoadDataLoadTheBanner()
	{
		int handle = banner.AndroidBannerAdCreate(320, 50);
		banner.AndroidBannerShow(handle, 0, 0);
		// Navigate and LoadData both work on an already shown banner, answer 0 and change what its
		// WebView loads.
		assertEquals(0, banner.AndroidBannerNavigate(handle, "http://ads.example/show?id_site=1"));
		assertEquals("http://ads.example/show?id_site=1", shadowOf(shownWebView()).getLastLoadedUrl());
		assertEquals(0, banner.AndroidBannerLoadData(handle, "<b>ad</b>"));
		assertEquals("<b>ad</b>", shadowOf(shownWebView()).getLastLoadData().data);
	}

	@Test
	public void showPutsTheBorderAtXYAndTheBannerShiftedInsideIt()
	{
		// Reads as total size 200 by 100, inner offset 5,7, inner size 150 by 40 and the border
		// drawable's name.
		int handle = banner.AndroidBannerBorderAdCreate(200, 100, 5, 7, 150, 40, "banner_border");
		banner.AndroidBannerShow(handle, 10, 20);
		WebView web = shownWebView();
		ImageView border = Screen.find(main, ImageView.class).get(0);
		// The border sits at (10,20) with the full 200 by 100, and the WebView at (10+5, 20+7) =
		// (15,27) with its own 150 by 40.
		assertEquals(Arrays.asList(10, 20, 200, 100), Arrays.asList(margins(border).leftMargin,
				margins(border).topMargin, margins(border).width, margins(border).height));
		assertEquals(Arrays.asList(15, 27, 150, 40), Arrays.asList(margins(web).leftMargin,
				margins(web).topMargin, margins(web).width, margins(web).height));

		// Moved while still hidden, before its page loads: one copy of each, at the new place.
		assertEquals(0, banner.AndroidBannerShow(handle, 30, 40));
		// Showing again moves the views instead of adding more: one WebView and one ImageView
		// remain, the border at (30,40) and the WebView at (35,47).
		assertEquals(Arrays.asList(1, 1), Arrays.asList(Screen.find(main, WebView.class).size(),
				Screen.find(main, ImageView.class).size()));
		assertEquals(Arrays.asList(30, 40, 35, 47), Arrays.asList(margins(border).leftMargin,
				margins(border).topMargin, margins(web).leftMargin, margins(web).topMargin));

		assertEquals(0, banner.AndroidBannerHide(handle));
		// Hide detaches both the WebView and its border from the window.
		assertTrue(Screen.find(main, WebView.class).isEmpty());
		assertTrue(Screen.find(main, ImageView.class).isEmpty());
	}

	@Test
	public void aZeroSizedBannerIsNeverAttached()
	{
		// A width of 0 or a height of 0 makes show attach nothing.
		banner.AndroidBannerShow(banner.AndroidBannerAdCreate(0, 50), 0, 0);
		banner.AndroidBannerShow(banner.AndroidBannerAdCreate(320, 0), 0, 0);
		assertTrue(Screen.find(main, WebView.class).isEmpty());
	}

	@Test
	public void pageEventsReachTheEngine()
	{
		int handle = shownBanner("http://ads.example/show?id_site=1");
		WebView web = shownWebView();
		WebViewClient client = web.getWebViewClient();

		// A finished page makes the banner visible and reaches the engine as AndroidBannerLoaded.
		client.onPageFinished(web, "http://ads.example/show?id_site=1");
		assertTrue(banner.AndroidBannerIsVisible(handle));
		// A link to another site is overridden: the engine hears AndroidBannerLoading, and a VIEW
		// intent opens the link in a browser.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://shop.example/"));
		// An error reaches the engine as AndroidBannerFailed with the failing URL.
		client.onReceivedError(web, -2, "host lookup", "http://ads.example/x");

		// The calls are recorded in event order, each with handle 1.
		assertEquals(Arrays.asList("AndroidBannerLoaded(1, http://ads.example/show?id_site=1)",
				"AndroidBannerLoading(1, http://shop.example/)", "AndroidBannerFailed(1, http://ads.example/x)"),
				NativeSide.calls());
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://shop.example/", browser.getDataString());
	}

	@Test
	public void aPageErrorKeepsTheBannerHiddenUntilItIsNavigatedAgain()
	{
		int handle = shownBanner("http://ads.example/a");
		WebView web = shownWebView();
		WebViewClient client = web.getWebViewClient();

		// An error before the page finishes keeps the banner hidden, even after onPageFinished for
		// the same URL.
		client.onReceivedError(web, -2, "host lookup", "http://ads.example/a");
		client.onPageFinished(web, "http://ads.example/a");
		assertFalse(banner.AndroidBannerIsVisible(handle));

		// A new navigation clears that error, so the next finished page shows the banner.
		banner.AndroidBannerNavigate(handle, "http://ads.example/b");
		client.onPageFinished(web, "http://ads.example/b");
		assertTrue(banner.AndroidBannerIsVisible(handle));
	}

	@Test
	public void aReleasedHandleAnswersOne()
	{
		int handle = banner.AndroidBannerAdCreate(320, 50);
		assertEquals(0, banner.AndroidBannerRelease(handle));
		// After release every handle-taking call answers 1, a second release included, and the
		// banner reports not visible.
		assertEquals(Arrays.asList(1, 1, 1, 1), Arrays.asList(banner.AndroidBannerHide(handle),
				banner.AndroidBannerNavigate(handle, "http://ads.example/a"),
				banner.AndroidBannerLoadData(handle, "<b>ad</b>"), banner.AndroidBannerRelease(handle)));
		assertFalse(banner.AndroidBannerIsVisible(handle));
	}
}
