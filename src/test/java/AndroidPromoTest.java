/*
 * Checks the promo extension under Robolectric. Each test builds Main, marks external storage as
 * mounted and drives a fresh AndroidPromo. Its views are read through Screen, its dialogs and
 * started intents through Robolectric's shadows, and its answers to the engine through NativeSide.
 * Prepare reports back asynchronously through CallbackPrepare, which the tests wait for, and it
 * does not fetch a pack again at a version it already holds. Modal pages and the rate and review
 * dialogs end with CallbackModal, and only one modal is open at a time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.garbevel.dreamsleuth.Main;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.AdPromoServer;

@RunWith(RobolectricTestRunner.class)
public class AndroidPromoTest
{
	/**
	 * Only some tests start a server, and prepare() stops its own, so stop() checks for null.
	 */
	private AdPromoServer server;
	private Main main;
	private AndroidPromo promo;

	@Before
	public void start()
	{
		NativeSide.clear();
		main = Robolectric.buildActivity(Main.class).setup().get();
		promo = new AndroidPromo();
		// Storage is mounted by default so that prepare can write the promo files; one test
		// unmounts it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stop()
	{
		if (server != null)
			server.stop();
	}

	// Prepares against a server that serves the given pack as the given version.
	private String prepare(int version, byte[] pack) throws Exception
	{
		// Each call gets its own server and a cleared record, so the CallbackPrepare awaited
		// belongs to this prepare.
		server = AdPromoServer.start(version, pack);
		NativeSide.clear();
		assertEquals(0, promo.AndroidPromoPrepare());
		// await returns null after ten seconds without the callback, which then fails the caller's
		// comparison.
		String answer = NativeSide.await("CallbackPrepare");
		server.stop();
		// Cleared at once so that stop() does not stop this server a second time.
		server = null;
		return answer;
	}

	private String promoFile(String name) throws Exception
	{
		// The promo directory is used as a plain prefix here and in the show URL, so it ends with
		// a separator.
		return new String(Files.readAllBytes(new File(promo.GetPromoDirectory(), name).toPath()), StandardCharsets.UTF_8);
	}

	private WebView shownWebView()
	{
		return Screen.find(main, WebView.class).get(0);
	}

	@Test
	public void prepareUnpacksTheServersPack() throws Exception
	{
		server = AdPromoServer.start();
		promo.AndroidPromoPrepare();
		// A successful prepare reports CallbackPrepare(1), and the unpacked index_full.html
		// matches the one under stubs/promo.
		assertEquals("CallbackPrepare(1)", NativeSide.await("CallbackPrepare"));
		assertEquals(new String(Files.readAllBytes(new File("stubs/promo/index_full.html").toPath()), StandardCharsets.UTF_8),
				promoFile("index_full.html"));
	}

	@Test
	public void prepareWithoutStorageAnswersZero()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		promo.AndroidPromoPrepare();
		// With storage unmounted, prepare reports CallbackPrepare(0) and nothing else.
		assertEquals(Collections.singletonList("CallbackPrepare(0)"), NativeSide.calls());
	}

	@Test
	public void aPackAtTheServersVersionIsNotDownloadedAgain() throws Exception
	{
		// Version 3 twice: the second pack is not fetched, so "first" stays; version 4 then
		// replaces it with "third".
		assertEquals("CallbackPrepare(1)", prepare(3, AdPromoServer.pack("index_full.html", "first")));
		assertEquals("CallbackPrepare(1)", prepare(3, AdPromoServer.pack("index_full.html", "second")));
		assertEquals("first", promoFile("index_full.html"));
		assertEquals("CallbackPrepare(1)", prepare(4, AdPromoServer.pack("index_full.html", "third")));
		assertEquals("third", promoFile("index_full.html"));
	}

	@Test
	public void anEntryLeadingOutsideThePromoFolderIsSkipped() throws Exception
	{
		// The pack is built from name and content pairs: the entry leading to a parent folder is
		// not written, while the other two are, the nested one into img.
		assertEquals("CallbackPrepare(1)", prepare(2, AdPromoServer.pack("../outside.html", "bad",
				"index_full.html", "promo", "img/logo.txt", "logo")));
		assertFalse(new File(promo.GetPromoDirectory(), "../outside.html").exists());
		assertEquals(Arrays.asList("promo", "logo"), Arrays.asList(promoFile("index_full.html"), promoFile("img/logo.txt")));
	}

	@Test
	public void oneModalAtATimeAndTheBackKeyClosesIt()
	{
		// Show loads the local index_full.html with the language, and Subscribe while that modal
		// is open answers 2.
		assertEquals(0, promo.AndroidPromoShow());
		assertEquals("file://" + promo.GetPromoDirectory() + "index_full.html?lang=" + Locale.getDefault().getLanguage(),
				shadowOf(shownWebView()).getLastLoadedUrl());
		assertEquals(2, promo.AndroidPromoSubscribe());

		// The back key closes the modal: dispatch answers true, the engine hears CallbackModal(0)
		// and the WebView is gone.
		assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(Collections.singletonList("CallbackModal(0)"), NativeSide.calls());
		assertTrue(Screen.find(main, WebView.class).isEmpty());

		// With no modal open, Subscribe answers 0 and loads the subscribe mail form.
		assertEquals(0, promo.AndroidPromoSubscribe());
		assertTrue(shadowOf(shownWebView()).getLastLoadedUrl().startsWith("http://promo.example/gamelist/subscribe/mailform/"));
	}

	@Test
	public void modalLinksCloseOpenABrowserOrStay()
	{
		promo.AndroidPromoSubscribe();
		WebView web = shownWebView();
		// A link inside the subscribe pages is not overridden, so it loads in place and no
		// activity starts.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://promo.example/gamelist/subscribe/done"));
		assertNull(shadowOf(main).getNextStartedActivity());
		// Any other link is overridden and opened through a started activity.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://games.example/"));
		assertEquals("http://games.example/", shadowOf(main).getNextStartedActivity().getDataString());

		// The close command is overridden, closes the modal and reports CallbackModal(0), after
		// which a new modal can open.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "cmd://close"));
		assertEquals(Collections.singletonList("CallbackModal(0)"), NativeSide.calls());
		assertTrue(Screen.find(main, WebView.class).isEmpty());
		assertEquals(0, promo.AndroidPromoShow());
	}

	@Test
	public void rateOkOpensTheMarketPage()
	{
		// Rate answers 1 at once and shows a dialog with the CFRateMessage string.
		assertEquals(1, promo.AndroidPromoRate());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(main.getString(main.getResources().getIdentifier("CFRateMessage", "string", main.getPackageName())),
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs anything the click queued before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		Intent market = shadowOf(main).getNextStartedActivity();
		// OK opens the market details page for this app's package and reports CallbackModal(1).
		assertEquals("market://details?id=com.garbevel.dreamsleuth", market.getDataString());
		assertEquals(Collections.singletonList("CallbackModal(1)"), NativeSide.calls());
	}

	@Test
	public void reviewCancelAnswersZero()
	{
		assertEquals(1, promo.AndroidPromoReview());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(main.getString(main.getResources().getIdentifier("CFReviewHeader", "string", main.getPackageName())),
				shadowOf(dialog).getTitle().toString());
		// Cancel on the CFReviewHeader dialog starts nothing and reports CallbackModal(0).
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(Collections.singletonList("CallbackModal(0)"), NativeSide.calls());
	}

	@Test
	public void isOnlineFollowsTheActiveNetwork()
	{
		assertTrue(promo.AndroidPromoIsOnline());
		// Robolectric's default network counts as online; with no active network info the answer
		// turns false.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(promo.AndroidPromoIsOnline());
	}

	@Test
	public void webViewsByHandle()
	{
		// Plain promo WebViews are handled by number, starting at 1; after Destroy each call on
		// that handle answers 1.
		int handle = promo.AndroidPromoCreate();
		assertEquals(1, handle);
		assertEquals(0, promo.AndroidPromoNavigate(handle, "http://promo.example/page"));
		assertEquals(0, promo.AndroidPromoShow(handle));
		assertEquals("http://promo.example/page", shadowOf(shownWebView()).getLastLoadedUrl());
		assertEquals(0, promo.AndroidPromoHide(handle));
		assertTrue(Screen.find(main, WebView.class).isEmpty());

		assertEquals(0, promo.AndroidPromoDestroy(handle));
		assertEquals(Arrays.asList(1, 1, 1, 1), Arrays.asList(promo.AndroidPromoNavigate(handle, "http://promo.example/page"),
				promo.AndroidPromoShow(handle), promo.AndroidPromoHide(handle), promo.AndroidPromoDestroy(handle)));
	}
}
