// The engine's native side for AndroidBanner under Robolectric: records each callback.
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric puts these methods in place of the ones with the same signatures in the class it
 * finds by this name.
 */
@Implements(className = "AndroidBanner")
public class ShadowAndroidBanner
{
	@Implementation
	public boolean AndroidBannerLoaded(int handle, String url)
	{
		NativeSide.record("AndroidBannerLoaded", handle, url);
		// Both boolean callbacks return true, so the Java side always sees the event taken.
		return true;
	}

	@Implementation
	public void AndroidBannerFailed(int handle, String url)
	{
		NativeSide.record("AndroidBannerFailed", handle, url);
	}

	@Implementation
	public boolean AndroidBannerLoading(int handle, String url)
	{
		NativeSide.record("AndroidBannerLoading", handle, url);
		return true;
	}
}
