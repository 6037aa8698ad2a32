// Stand-in for the OpenFeint service's leaderboards (not rebuilt): a board is its id.
package com.openfeint.api.resource;

public class Leaderboard
{
	final String m_Id;

	public Leaderboard(String id)
	{
		m_Id = id;
	}
}
