// Stand-in for the Marmalade engine's loader activity (a host program, not rebuilt): it only
// records itself as the current activity, gives the loader thread and hands key presses on.
package com.ideaworks3d.marmalade;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayDeque;
import java.util.Deque;

public class LoaderActivity extends Activity
{
	public static LoaderActivity m_Activity;

	final Deque<View.OnKeyListener> m_KeyListeners = new ArrayDeque<View.OnKeyListener>();
	private final LoaderThread m_LoaderThread = new LoaderThread(this);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_Activity = this;
	}

	public LoaderThread LoaderThread()
	{
		return m_LoaderThread;
	}

	// The listener pushed last sees the key first; the activity keeps keys it does not take.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		View.OnKeyListener listener = m_KeyListeners.peek();
		if (listener != null && listener.onKey(getWindow().getDecorView(), keyCode, event))
			return true;
		return super.onKeyDown(keyCode, event);
	}
}
