package norrania.nJoy;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class Utilities
{
	/**
	 * True when the point, in the window's coordinates (as an activity's touch events give it),
	 * lies on the view.
	 */
	public static boolean inBounds(int x, int y, View view)
	{
		int[] location = new int[2];
		view.getLocationInWindow(location);
		return contains(location, x, y, view);
	}

	/**
	 * True when the point, in screen coordinates, lies on the view.
	 */
	public static boolean inScreenBounds(float x, float y, View view)
	{
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		return contains(location, x, y, view);
	}

	private static boolean contains(int[] location, float x, float y, View view)
	{
		return x >= location[0] && x < location[0] + view.getWidth()
				&& y >= location[1] && y < location[1] + view.getHeight();
	}

	/**
	 * A one-pointer event holding only the pointer at pointerIndex: its own down and up become
	 * ACTION_DOWN and ACTION_UP, another pointer's down or up a move.
	 */
	public static MotionEvent simulateSinglePointerEvent(MotionEvent event, int pointerIndex)
	{
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP)
		{
			if (event.getActionIndex() != pointerIndex)
				action = MotionEvent.ACTION_MOVE;
			else
				action = (action == MotionEvent.ACTION_POINTER_DOWN) ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP;
		}
		return MotionEvent.obtain(event.getDownTime(), event.getEventTime(), action,
				event.getX(pointerIndex), event.getY(pointerIndex), event.getMetaState());
	}

	/** The id of the pointer that the event's action is about. */
	public static int getActionPointerId(MotionEvent event)
	{
		return event.getPointerId(event.getActionIndex());
	}

	/**
	 * Makes the view and all below it unfocusable, so hardware keys reach the activity.
	 */
	public static void disableAllFocusable(View view)
	{
		view.setFocusable(false);
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				disableAllFocusable(group.getChildAt(i));
		}
	}
}
