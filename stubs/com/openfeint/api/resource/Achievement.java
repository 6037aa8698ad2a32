// Stand-in for the OpenFeint service's achievements (not rebuilt): unlocks are kept in memory.
package com.openfeint.api.resource;

import com.openfeint.api.OpenFeint;

import java.util.HashSet;
import java.util.Set;

public class Achievement
{
	public abstract static class UnlockCB
	{
		public abstract void onSuccess(boolean newUnlock);
		public abstract void onFailure(String reason);
	}

	private static final Set<String> s_Unlocked = new HashSet<String>();
	private final String m_Id;

	public Achievement(String id)
	{
		m_Id = id;
	}

	public void unlock(UnlockCB cb)
	{
		if (OpenFeint.getContext() == null)
			cb.onFailure("OpenFeint is not initialized");
		else
			cb.onSuccess(s_Unlocked.add(m_Id));
	}
}
