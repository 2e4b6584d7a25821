/*
 * Supplies spinner rows that show a media item's logo and name from a list given once to the
 * constructor. getView inflates a row only when none is offered for reuse, keeps its two views in
 * a SpinnerViewHolder stored as the row's tag, and reads them back from that tag on later calls.
 * Logos load asynchronously through the shared ImageLoader instance.
 */
package app.list.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.calraren.android.R;

import java.util.List;

public class MediaSpinnerAdapter extends BaseAdapter {
	private static class SpinnerViewHolder {
    	TextView nameView;
    	ImageView logoView;
    }
	
    private LayoutInflater inflater;
    private DisplayImageOptions imageOptions;
    private List<MediaItem> items;

    public MediaSpinnerAdapter(Activity activity, List<MediaItem> items) {
    	// Logos are cached in memory only, nothing is written to disk, and EXIF orientation is
    	// ignored.
    	DisplayImageOptions.Builder imageBuilder = new DisplayImageOptions.Builder();
		imageBuilder.cacheInMemory(true);
		imageBuilder.cacheOnDisk(false);
		imageBuilder.considerExifParams(false);
		imageOptions = imageBuilder.build();
    	
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MediaItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever the list order does.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	SpinnerViewHolder holder;
    	
        View rowView = convertView;
        
        // A null convertView means there is no row to recycle; otherwise the holder saved in its
        // tag gives the views without searching again.
        if (rowView == null) {
        	rowView = inflater.inflate(R.layout.medialistspinnerrow, parent, false);
            holder = new SpinnerViewHolder();
            
            holder.logoView = rowView.findViewById(R.id.MediaLogo);
            holder.nameView = rowView.findViewById(R.id.MediaName);
            
            rowView.setTag(holder);
        } else {
            holder = (SpinnerViewHolder)rowView.getTag();
        }
        
        MediaItem item = items.get(position);

        // A null entry leaves the recycled row showing whatever it last held.
        if (item != null) {
			// The launcher icon replaces any earlier logo before the new one loads, and it stays
			// when the URL is empty.
			holder.logoView.setImageResource(R.drawable.ic_launcher);
			holder.logoView.setTag(R.drawable.ic_launcher);
			if (!item.getLogoUrl().equals("")) {
				ImageLoader.getInstance().displayImage(item.getLogoUrl(), holder.logoView, imageOptions);
			}
			
			holder.nameView.setText(item.getName());
        }
        
        return rowView;
    }
}
