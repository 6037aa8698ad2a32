// The engine's native side for AndroidPromo under Robolectric: records each callback.
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "AndroidPromo")
public class ShadowAndroidPromo
{
	@Implementation
	public void CallbackPrepare(int result)
	{
		NativeSide.record("CallbackPrepare", result);
	}

	@Implementation
	public void CallbackModal(int result)
	{
		NativeSide.record("CallbackModal", result);
	}
}
