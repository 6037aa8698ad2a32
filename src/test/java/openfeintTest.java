/*
 * Checks the openfeint wrapper on top of the OpenFeint library under Robolectric. After
 * initialize, achievements and scores log their success under their own tags, and the dashboard
 * shows a toast with the game name. Before initialize, each call shows its error toast instead.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garbevel.dreamsleuth.Main;
import com.openfeint.api.OpenFeint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class openfeintTest
{
	private openfeint feint;

	@Before
	public void start()
	{
		// OpenFeint keeps its context in a static field, so clearing it makes each test start
		// uninitialised.
		ReflectionHelpers.setStaticField(OpenFeint.class, "s_Context", null);
		Robolectric.buildActivity(Main.class).setup();
		feint = new openfeint();
	}

	private static String lastLog(String tag)
	{
		// Returns the most recent message under the tag, and throws if none was logged.
		return ShadowLog.getLogsForTag(tag).get(ShadowLog.getLogsForTag(tag).size() - 1).msg;
	}

	@Test
	public void initializeStartsOpenFeintWithTheGame()
	{
		assertEquals(0, feint.initialize("Example Game", "key", "secret", "42"));
		// initialize answers 0 and sets the public done field to 1.
		assertEquals(1, feint.done);
		assertEquals("Example Game", OpenFeint.getSettings().name);
	}

	@Test
	public void achievementsAndScoresLogTheirSuccess()
	{
		feint.initialize("Example Game", "key", "secret", "42");
		feint.unlockAchievement("first_case");
		assertEquals("Achievement unlocked: first_case", lastLog("Achievement"));
		feint.setHighScore(1200, "cases");
		assertEquals("Score submitted. board:cases score:1200", lastLog("Leaderboard"));
	}

	@Test
	public void beforeInitializeEachCallShowsItsErrorToast()
	{
		feint.unlockAchievement("first_case");
		// The error toasts have a non-empty cause in parentheses, which the pattern does not pin
		// down.
		assertTrue(ShadowToast.getTextOfLatestToast().matches("Error \\(.+\\) unlocking achievement\\."));
		feint.setHighScore(1200, "cases");
		assertTrue(ShadowToast.getTextOfLatestToast().matches("Error \\(.+\\) submitting highscore\\."));
	}

	@Test
	public void launchDashboardOpensTheDashboard()
	{
		feint.initialize("Example Game", "key", "secret", "42");
		feint.launchDashboard();
		assertEquals("OpenFeint dashboard: Example Game", ShadowToast.getTextOfLatestToast());
	}
}
