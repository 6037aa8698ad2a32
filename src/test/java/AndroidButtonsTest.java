/*
 * Checks the buttons extension under Robolectric. Before each test a row and two buttons are built
 * and added to the row, and every one of these calls is expected to answer 0. Type 0 makes a
 * static button with one image, and type 1 makes an animated button with two frames of 100 ms
 * each. Tests then show or hide the row and its buttons, read the attached TableRow and
 * ImageButtons off the window through Screen, and read taps back from the calls NativeSide
 * records. Handles that were destroyed or never given out are expected to answer 1 to every call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TableRow;

import com.garbevel.dreamsleuth.Main;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidButtonsTest
{
	private Main main;
	private AndroidButtons buttons;
	/**
	 * Rows and buttons are counted separately, so the row is handle 1 while the buttons are 1 and
	 * 2.
	 */
	private int row, still, animated;

	@Before
	public void buildARow()
	{
		NativeSide.clear();
		main = Robolectric.buildActivity(Main.class).setup().get();
		buttons = new AndroidButtons();
		row = buttons.AndroidButtonsCreateLayout(0, 400, 120);
		still = buttons.AndroidButtonsCreateButton(0);
		animated = buttons.AndroidButtonsCreateButton(1);
		// The animated button gets two images so it has two frames; the static button gets one.
		assertEquals(Arrays.asList(0, 0, 0, 0, 0), Arrays.asList(
				buttons.AndroidButtonsAddImageToButton(still, "banner_border", 0),
				buttons.AndroidButtonsAddImageToButton(animated, "banner_border", 100),
				buttons.AndroidButtonsAddImageToButton(animated, "banner_border", 100),
				buttons.AndroidButtonsAdd(row, still),
				buttons.AndroidButtonsAdd(row, animated)));
	}

	private ImageButton button(int index)
	{
		// Window order follows the order of adding to the row: index 0 is the static button and
		// index 1 the animated one.
		return Screen.find(main, ImageButton.class).get(index);
	}

	@Test
	public void aBuiltRowHoldsItsButtonsInOrder()
	{
		assertEquals(Arrays.asList(1, 1, 2), Arrays.asList(row, still, animated));
		buttons.AndroidButtonsShowLayout(row, 0, 0);
		assertEquals(1, Screen.find(main, TableRow.class).size());
		assertEquals(2, Screen.find(main, ImageButton.class).size());
		// The static button carries its image as its drawable, and the animated one as an
		// AnimationDrawable background.
		assertNotNull(button(0).getDrawable());
		assertTrue(button(1).getBackground() instanceof AnimationDrawable);
	}

	@Test
	public void rowsAndButtonsShowAndHide()
	{
		assertEquals(0, buttons.AndroidButtonsShowLayout(row, 30, 40));
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) Screen.find(main, TableRow.class).get(0).getLayoutParams();
		// The row is placed through RelativeLayout margins at the x and y given to ShowLayout.
		assertEquals(Arrays.asList(30, 40), Arrays.asList(params.leftMargin, params.topMargin));
		// Showing a row does not show its buttons; each one needs ShowButton.
		assertFalse(button(0).isShown());
		assertEquals(0, buttons.AndroidButtonsShowButton(still));
		assertTrue(button(0).isShown());
		assertEquals(0, buttons.AndroidButtonsHideButton(still));
		assertFalse(button(0).isShown());
		assertEquals(0, buttons.AndroidButtonsHideLayout(row));
		// HideLayout detaches the row, and destroying the button and the row afterwards still
		// answers 0.
		assertTrue(Screen.find(main, TableRow.class).isEmpty());
		assertEquals(Arrays.asList(0, 0), Arrays.asList(buttons.AndroidButtonsDestroyButton(still),
				buttons.AndroidButtonsDestroyLayout(row)));
	}

	@Test
	public void aTapReachesTheEngineWithThatButtonsHandle()
	{
		buttons.AndroidButtonsShowButton(still);
		buttons.AndroidButtonsShowButton(animated);
		buttons.AndroidButtonsShowLayout(row, 0, 0);
		button(1).performClick();
		button(0).performClick();
		// Each tap reaches the engine as AndroidButtonClick with the tapped button's handle, in
		// tap order: the animated button (2) first, then the static one (1).
		assertEquals(Arrays.asList("AndroidButtonClick(2)", "AndroidButtonClick(1)"), NativeSide.calls());
	}

	@Test
	public void aStaticButtonShowsTheLastImageAdded()
	{
		buttons.AndroidButtonsShowLayout(row, 0, 0);
		Drawable first = button(0).getDrawable();
		buttons.AndroidButtonsAddImageToButton(still, "banner_border", 0);
		// Another image on a static button replaces its drawable with a new object; the same
		// resource gives the same intrinsic width.
		assertNotSame(first, button(0).getDrawable());
		assertEquals(first.getIntrinsicWidth(), button(0).getDrawable().getIntrinsicWidth());
	}

	@Test
	public void anAnimatedButtonPlaysWhileItsRowIsShown()
	{
		buttons.AndroidButtonsShowButton(animated);
		buttons.AndroidButtonsShowLayout(row, 0, 0);
		AnimationDrawable frames = (AnimationDrawable) button(1).getBackground();
		assertEquals(2, frames.getNumberOfFrames());
		assertTrue(frames.isRunning());
		assertSame(frames.getFrame(0), frames.getCurrent());
		// Advancing the looper by one 100 ms frame length moves the animation from frame 0 to
		// frame 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertSame(frames.getFrame(1), frames.getCurrent());

		buttons.AndroidButtonsHideLayout(row);
		// Hiding the row stops the animation.
		assertFalse(frames.isRunning());
	}

	@Test
	public void aShownRowMovedKeepsOneCopyAtTheNewMargins()
	{
		buttons.AndroidButtonsShowLayout(row, 10, 20);
		assertEquals(0, buttons.AndroidButtonsShowLayout(row, 50, 60));
		// Showing an already shown row moves it: one TableRow remains, at the new margins.
		assertEquals(1, Screen.find(main, TableRow.class).size());
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) Screen.find(main, TableRow.class).get(0).getLayoutParams();
		assertEquals(Arrays.asList(50, 60), Arrays.asList(params.leftMargin, params.topMargin));
	}

	@Test
	public void aButtonAddedFromTheEnginesThreadToAShownRowJoinsIt() throws Exception
	{
		buttons.AndroidButtonsShowLayout(row, 0, 0);
		final int third = buttons.AndroidButtonsCreateButton(0);
		// The third button is created on the main thread, and the looper is drained before another
		// thread adds it.
		shadowOf(Looper.getMainLooper()).idle();
		final Throwable[] failure = new Throwable[1];
		// Calls Add from a separate thread, as the engine does, and keeps any throwable so that
		// the assertion on the main thread reports it.
		Thread engine = new Thread(() -> {
			try
			{
				buttons.AndroidButtonsAdd(row, third);
			}
			catch (Throwable e)
			{
				failure[0] = e;
			}
		});
		engine.start();
		engine.join();
		// Runs whatever the add queued for the main thread; after that the shown row holds three
		// buttons.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(failure[0]);
		assertEquals(3, Screen.find(main, ImageButton.class).size());
	}

	@Test
	public void destroyedOrUnknownHandlesAnswerOne()
	{
		buttons.AndroidButtonsDestroyButton(still);
		buttons.AndroidButtonsDestroyLayout(row);
		// The same eight calls are made for the destroyed handles and for 9, which was never given
		// out; each call answers 1 and no row is left on screen.
		for (int[] handles : new int[][] { { still, row }, { 9, 9 } })
		{
			int button = handles[0], layout = handles[1];
			assertEquals(Collections.nCopies(8, 1), Arrays.asList(
					buttons.AndroidButtonsAddImageToButton(button, "banner_border", 0),
					buttons.AndroidButtonsAdd(layout, animated),
					buttons.AndroidButtonsShowButton(button),
					buttons.AndroidButtonsHideButton(button),
					buttons.AndroidButtonsShowLayout(layout, 0, 0),
					buttons.AndroidButtonsHideLayout(layout),
					buttons.AndroidButtonsDestroyButton(button),
					buttons.AndroidButtonsDestroyLayout(layout)));
		}
		assertTrue(Screen.find(main, TableRow.class).isEmpty());
	}
}
