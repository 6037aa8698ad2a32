// Stand-in for the OpenFeint service's dashboard (not rebuilt): a toast naming the game.
package com.openfeint.api.ui;

import android.widget.Toast;

import com.openfeint.api.OpenFeint;

public class Dashboard
{
	public static void open()
	{
		if (OpenFeint.getContext() != null)
			Toast.makeText(OpenFeint.getContext(), "OpenFeint dashboard: " + OpenFeint.getSettings().name, Toast.LENGTH_LONG).show();
	}
}
