package norrania.nJoy;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;

/**
 * What tells the Lite build from the full one, and the device facts the screens ask for.
 */
public class App
{
	private static final String LITE_PACKAGE = "norrania.nJoyLite";

	public static boolean isLite(Context context)
	{
		return LITE_PACKAGE.equals(context.getPackageName());
	}

	public static String getDeviceModel()
	{
		return Build.MODEL;
	}

	/** Tells that the feature needs the full version. */
	public static AlertDialog getPurchaseDialog(Context context)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Full version only");
		builder.setMessage("This feature is available in the full version.");
		builder.setNeutralButton("Ok", null);
		return builder.create();
	}

	/**
	 * In the Lite build shows the purchase dialog and returns true: the caller then does not
	 * run the feature.
	 */
	public static boolean showLimitOnLite(Context context)
	{
		if (!isLite(context))
			return false;
		getPurchaseDialog(context).show();
		return true;
	}
}
