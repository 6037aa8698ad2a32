// Stand-in for the Marmalade engine's loader API (a host program, not rebuilt): the current
// activity, tracing to the log and the key listener stack.
package com.ideaworks3d.marmalade;

import android.util.Log;
import android.view.View;

public class LoaderAPI
{
	public static LoaderActivity getActivity()
	{
		return LoaderActivity.m_Activity;
	}

	public static void trace(String msg)
	{
		Log.i("Marmalade", msg);
	}

	public static String getStackTrace()
	{
		return Log.getStackTraceString(new Throwable());
	}

	public static void pushKeyListener(View.OnKeyListener listener)
	{
		getActivity().m_KeyListeners.push(listener);
	}

	public static void popKeyListener()
	{
		getActivity().m_KeyListeners.poll();
	}
}
