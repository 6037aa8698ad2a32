// Stand-in for the OpenFeint service's settings (not rebuilt): keeps the game's name.
package com.openfeint.api;

import java.util.Map;

public class OpenFeintSettings
{
	public final String name;

	public OpenFeintSettings(String name, String key, String secret, String id, Map<String, Object> options)
	{
		this.name = name;
	}
}
