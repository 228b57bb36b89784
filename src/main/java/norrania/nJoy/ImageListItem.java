/*
 * Immutable pair of a bitmap icon and a description shown as one list row; the second constructor
 * loads the icon from a drawable resource.
 */
package norrania.nJoy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class ImageListItem
{
	private Bitmap icon;
    public Bitmap getIcon() { return icon; }
    
    private String description;
	public String getDescription() { return description; }

	public ImageListItem(Bitmap Icon, String Description)
	{
		this.icon = Icon;
		this.description = Description;
	}
	
	public ImageListItem(Context context, int drawableID, String Description)
	{
		// The cast requires the resource to be a BitmapDrawable.
		this.icon = ((BitmapDrawable)context.getResources().getDrawable(drawableID)).getBitmap();
		this.description = Description;
	}
}
