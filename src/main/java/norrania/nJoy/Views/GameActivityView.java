/*
 * Inflates a given layout into this LinearLayout and keeps the child with id joystick_background.
 * On each layout pass, the measured width of that view is compared with the last width seen. A
 * change fires the joystick-layout callback before the children are positioned.
 */
package norrania.nJoy.Views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import norrania.nJoy.R;
import norrania.nJoy.Utilities;

public class GameActivityView extends LinearLayout {
	private OnJoystickLayoutChangedListener onJoystickLayoutChangedListener;
	
	private int joystickBackgroundWidth;
	
	View joystickBackground;

	public GameActivityView(Context context,int layoutID, OnJoystickLayoutChangedListener onJoystickLayoutChangedListener ) {
		super(context);
		this.onJoystickLayoutChangedListener = onJoystickLayoutChangedListener;
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent leaves the layout root without layout params from its
        // parent, and addView then applies this layout's defaults.
        addView(inflater.inflate(layoutID, null));
        // Must come after addView, since findViewById searches this view's children.
        joystickBackground=findViewById(R.id.joystick_background);
        Utilities.disableAllFocusable(this);
	}
	@Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The stored width starts at 0, so the first layout with a nonzero measured width fires
        // the callback; repeated equal widths do not.
        if (joystickBackground.getMeasuredWidth() != joystickBackgroundWidth) {
            // Width has changed, we have an updated value!
            joystickBackgroundWidth = joystickBackground.getMeasuredWidth();
            if (onJoystickLayoutChangedListener != null) {
                // Notify the listener.
            	onJoystickLayoutChangedListener.onJoystickLayoutChanged();
            }
        }
        // Runs after the callback, so the listener sees the new measured width before the children
        // are laid out.
        super.onLayout(changed, l, t, r, b);
    }
	public static interface OnJoystickLayoutChangedListener {
        public void onJoystickLayoutChanged();
    }
}
