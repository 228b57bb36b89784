/*
 * Backs a list view with ImageListItem rows, inflating image_row for each one and filling its icon
 * and text, and lets callers remove an entry by its description.
 */
package norrania.nJoy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ImageAdapter extends ArrayAdapter<ImageListItem> 
{
    public ImageAdapter(Context context, int CommandRowResourceId) {
		super(context, CommandRowResourceId);
	}

    public void removeAtDescription(String Description)
    {
    	for (int index = 0; index <= this.getCount() - 1; index++)
    	{
    		ImageListItem item = this.getItem(index);
    		
    		// Removes only the first item whose description matches, comparing null-safely, and
    		// stops there because removing shifts the later indexes.
    		if (Description == null ? item.getDescription() == null : Description.equals(item.getDescription()))
    		{
    			this.remove(item);
    			break;
    		}
    	}
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // get the position information
        ImageListItem i = getItem(position);

        // inflate the view
        LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a new row without a parent, and convertView goes unused.
        View v = inflater.inflate(R.layout.image_row, null);

        // set the icon from the position
        ImageView icon = (ImageView)v.findViewById(R.id.icon);
        icon.setImageBitmap(i.getIcon());

        // set the text from the position
        TextView text = (TextView)v.findViewById(R.id.text);
        text.setText(i.getDescription());
        
        return v;
    }
}
