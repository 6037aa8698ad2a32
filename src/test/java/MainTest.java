/*
 * Checks that building Main through create, start and resume makes it the activity recorded in
 * LoaderActivity.m_Activity, which LoaderAPI.getActivity returns.
 */
import static org.junit.Assert.assertSame;

import com.garbevel.dreamsleuth.Main;
import com.ideaworks3d.marmalade.LoaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest
{
	@Test
	public void mainStartsAsTheLoadersActivity()
	{
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertSame(main, LoaderActivity.m_Activity);
	}
}
