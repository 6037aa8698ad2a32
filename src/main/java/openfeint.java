/*
 * Wraps OpenFeint calls for a native host. Initialization is posted to the activity's UI thread
 * and signalled through the done field. Dashboard, achievement and leaderboard calls run directly
 * on the caller's thread and report outcomes only by logging, plus a short toast on failure.
 */
import android.util.Log;
import android.widget.Toast;

import com.ideaworks3d.marmalade.LoaderActivity;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.OpenFeintSettings;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;
import com.openfeint.api.ui.Dashboard;

import java.util.HashMap;
import java.util.Map;

class openfeint
{
	/**
	 * Set to 1 in a finally block, so it marks that initialization has finished, whether or not it
	 * succeeded.
	 */
	int done = 0;

	/**
	 * Initializes OpenFeint on the UI thread; sets done to 1 when finished.
	 *
	 * @param gameName Name of the game
	 * @param gameConsumerKey Consumer key of the game
	 * @param gameConsumerSecret Consumer secret of the game
	 * @param gameID ID of the game
	 */
	public int initialize(final String gameName, final String gameConsumerKey, final String gameConsumerSecret, final String gameID) {
		// Reset before posting, so a repeated call reads as pending until its own runnable
		// finishes.
		done = 0;
		LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					Log.i("OpenFeint", "Start OpenFeint initialization..");

					// Specify any non-default OpenFeint settings
					Map<String, Object> optionsMap = new HashMap<String, Object>();
					optionsMap.put("SettingCloudStorageCompressionStrategy", "CloudStorageCompressionStrategyDefault");

					OpenFeintSettings settings = new OpenFeintSettings(gameName, gameConsumerKey, gameConsumerSecret, gameID, optionsMap);

					OpenFeint.initialize(LoaderActivity.m_Activity, settings, null);
				}
				catch (Exception e) {
					Log.e("OpenFeint", "Error: OpenFeint initialization.. " + e);
				}
				finally {
					done = 1;
				}
			}
		});

		return 0;	 // call returns immediately
	}

	public void launchDashboard()
	{
		Dashboard.open();
	}
	
	public void unlockAchievement(final String id)
	{
		Achievement achievement = new Achievement(id);
		// The outcome arrives later in this callback; a failure also shows a toast carrying the
		// library's error string.
		achievement.unlock(new Achievement.UnlockCB()
		{
			@Override
			public void onSuccess(boolean newUnlock)
			{
				Log.i("Achievement", "Achievement unlocked: " + id);
			}

			@Override
			public void onFailure(String str)
			{
				Log.i("Achievement", "Failed to unlock achievement: " + id);
				Toast.makeText(LoaderActivity.m_Activity, "Error (" + str + ") unlocking achievement.", Toast.LENGTH_SHORT).show();
			}
		});
	}
	/**
	 * The callbacks capture both arguments to log them, and a failed submission also shows a toast
	 * with the library's error string.
	 */
	public void setHighScore(final long score, final String leaderboardId)
	{
		Leaderboard leaderboard = new Leaderboard(leaderboardId);

		Score s = new Score(score);
		final Score.SubmitToCB submitCB = new Score.SubmitToCB()
		{
			@Override
			public void onSuccess(boolean newHighScore)
			{
				Log.i("Leaderboard", "Score submitted. board:" + leaderboardId + " score:" + score);
			}

			@Override
			public void onFailure(String str)
			{
				Log.i("Leaderboard", "Failed to submit score. board:" + leaderboardId + " score:" + score);
				Toast.makeText(LoaderActivity.m_Activity, "Error (" + str + ") submitting highscore.", Toast.LENGTH_SHORT).show();
			}
		};

		s.submitTo(leaderboard, submitCB);
	}
}
