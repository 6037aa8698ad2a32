/*
 * Runs the extensions in one script, printing each call with its answer instead of checking it.
 * First the banner is created, set up and shown. Next a row with a static and an animated button
 * is built and shown at 0,400, and the animated button is tapped. Then the promo pack is prepared
 * and its callback awaited. Last, OpenFeint is initialised and an achievement is unlocked, and the
 * log line it writes is printed. The server is stopped in finally, so a failing step does not
 * leave it running.
 */
import android.os.Environment;
import android.widget.ImageButton;

import com.garbevel.dreamsleuth.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.AdPromoServer;

// The start: launches Main and does the engine's part, creating each extension and calling it as
// the game's native side would. Run it with: mvn test -Dtest=StartExample
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
	private static void print(String call, Object result)
	{
		System.out.println(call + " -> " + result);
	}

	@Test
	public void start() throws Exception
	{
		AdPromoServer server = AdPromoServer.start();
		try
		{
			Main main = Robolectric.buildActivity(Main.class).setup().get();
			// Storage is mounted before prepare runs, since prepare needs it to unpack the pack.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

			AndroidBanner banner = new AndroidBanner();
			int ad = banner.AndroidBannerCreate();
			print("AndroidBannerCreate()", ad);
			print("AndroidBannerSetup(" + ad + ", 1, \"site1\")", banner.AndroidBannerSetup(ad, 1, "site1"));
			print("AndroidBannerShow(" + ad + ", 0, 0)", banner.AndroidBannerShow(ad, 0, 0));

			AndroidButtons buttons = new AndroidButtons();
			int row = buttons.AndroidButtonsCreateLayout(0, 400, 120);
			print("AndroidButtonsCreateLayout(0, 400, 120)", row);
			int still = buttons.AndroidButtonsCreateButton(0);
			print("AndroidButtonsCreateButton(0)", still);
			int animated = buttons.AndroidButtonsCreateButton(1);
			print("AndroidButtonsCreateButton(1)", animated);
			print("AndroidButtonsAddImageToButton(" + still + ", \"banner_border\", 0)", buttons.AndroidButtonsAddImageToButton(still, "banner_border", 0));
			print("AndroidButtonsAddImageToButton(" + animated + ", \"banner_border\", 100)", buttons.AndroidButtonsAddImageToButton(animated, "banner_border", 100));
			print("AndroidButtonsAdd(" + row + ", " + still + ")", buttons.AndroidButtonsAdd(row, still));
			print("AndroidButtonsAdd(" + row + ", " + animated + ")", buttons.AndroidButtonsAdd(row, animated));
			print("AndroidButtonsShowButton(" + still + ")", buttons.AndroidButtonsShowButton(still));
			print("AndroidButtonsShowButton(" + animated + ")", buttons.AndroidButtonsShowButton(animated));
			print("AndroidButtonsShowLayout(" + row + ", 0, 400)", buttons.AndroidButtonsShowLayout(row, 0, 400));
			System.out.println("the player taps the animated button");
			// Index 1 is the animated button, the second one added to the row, so NativeSide
			// records AndroidButtonClick(2).
			Screen.find(main, ImageButton.class).get(1).performClick();

			AndroidPromo promo = new AndroidPromo();
			print("AndroidPromoPrepare()", promo.AndroidPromoPrepare());
			// Prepare reports from another thread, so the script waits up to ten seconds for the
			// callback; the result is not checked.
			NativeSide.await("CallbackPrepare");

			openfeint feint = new openfeint();
			print("initialize(\"Example Game\", \"key\", \"secret\", \"1\")", feint.initialize("Example Game", "key", "secret", "1"));
			print("done", feint.done);
			feint.unlockAchievement("first_case");
			// The first log entry under the Achievement tag holds the unlock message.
			System.out.println("unlockAchievement(\"first_case\"): " + ShadowLog.getLogsForTag("Achievement").get(0).msg);
		}
		finally
		{
			server.stop();
		}
	}
}
