// Stand-in for the Marmalade engine's loader thread (a host program, not rebuilt): the engine's
// "OS thread" is the activity's UI thread.
package com.ideaworks3d.marmalade;

import android.app.Activity;

public class LoaderThread
{
	private final Activity m_Activity;

	LoaderThread(Activity activity)
	{
		m_Activity = activity;
	}

	public void runOnOSThread(Runnable runnable)
	{
		m_Activity.runOnUiThread(runnable);
	}
}
