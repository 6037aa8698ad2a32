// Stand-in for the OpenFeint service (sign-in and leaderboards, not rebuilt): remembers the game
// it was initialized with and the context it was given.
package com.openfeint.api;

import android.content.Context;

public class OpenFeint
{
	private static Context s_Context;
	private static OpenFeintSettings s_Settings;

	// The delegate is not used here; the callers pass null.
	public static void initialize(Context context, OpenFeintSettings settings, Object delegate)
	{
		s_Context = context;
		s_Settings = settings;
	}

	public static Context getContext()
	{
		return s_Context;
	}

	public static OpenFeintSettings getSettings()
	{
		return s_Settings;
	}
}
