// The engine's native side for AndroidButtons under Robolectric: records each callback.
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "AndroidButtons")
public class ShadowAndroidButtons
{
	@Implementation
	public boolean AndroidButtonClick(int handle)
	{
		NativeSide.record("AndroidButtonClick", handle);
		return true;
	}
}
