// The engine's native side under Robolectric: the shadows of the extensions' native methods
// record each call here, in order, as "Name(arg, arg)".
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NativeSide
{
	private static final List<String> s_Calls = new ArrayList<String>();

	static synchronized void record(String name, Object... args)
	{
		String call = name + "(" + Arrays.toString(args).replaceAll("^\\[|\\]$", "") + ")";
		s_Calls.add(call);
		System.out.println("native side received " + call);
	}

	static synchronized List<String> calls()
	{
		return new ArrayList<String>(s_Calls);
	}

	static synchronized void clear()
	{
		s_Calls.clear();
	}

	// Waits up to ten seconds for a call that starts with the given text, for callbacks from
	// other threads.
	static String await(String prefix) throws InterruptedException
	{
		for (int i = 0; i < 100; i++)
		{
			for (String call : calls())
				if (call.startsWith(prefix))
					return call;
			Thread.sleep(100);
		}
		return null;
	}
}
