// Stand-in for the OpenFeint service's scores (not rebuilt): each board's best is kept in memory.
package com.openfeint.api.resource;

import com.openfeint.api.OpenFeint;

import java.util.HashMap;
import java.util.Map;

/**
 * Best scores live only in memory here, unlike OpenFeint's online leaderboards.
 */
public class Score
{
	public abstract static class SubmitToCB
	{
		public abstract void onSuccess(boolean newHighScore);
		public abstract void onFailure(String reason);
	}

	private static final Map<String, Long> s_Best = new HashMap<String, Long>();
	private final long m_Value;

	public Score(long value)
	{
		m_Value = value;
	}

	public void submitTo(Leaderboard leaderboard, SubmitToCB cb)
	{
		if (OpenFeint.getContext() == null)
		{
			cb.onFailure("OpenFeint is not initialized");
			return;
		}
		Long best = s_Best.get(leaderboard.m_Id);
		boolean newHighScore = best == null || m_Value > best;
		if (newHighScore)
			s_Best.put(leaderboard.m_Id, m_Value);
		cb.onSuccess(newHighScore);
	}
}
