/*
 * Supplies list rows for schedule entries, each showing a number, name, logo, content name, time
 * span and duration. items holds what is shown and allItems the source. ScheduleFilter searches
 * allItems on a worker thread and publishes a new list into items, which getCount, getItem and
 * getView all read. Row views are found once, kept in a ScheduleViewHolder stored as the row's
 * tag, and reused when a row is recycled.
 */
package app.list.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.calraren.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ScheduleListAdapter extends BaseAdapter {
	private static class ScheduleViewHolder {
    	TextView numberView;
    	TextView nameView;
    	ImageView logoView;
    	TextView contentNameView;
    	TextView contentTimeView;
    	TextView durationView;
    }
	
    private LayoutInflater inflater;
    private DisplayImageOptions imageOptions;
    private List<ScheduleItem> items;
    /**
     * The constructor sets this source and nothing replaces it, so filtering with a null or empty
     * text shows every entry again.
     */
    private List<ScheduleItem> allItems;
    private Filter filter;
    /**
     * When true, every row keeps the launcher icon and no logo is requested.
     */
    private boolean skipImages;

    public ScheduleListAdapter(Activity activity, List<ScheduleItem> items, boolean skipImages) {
    	DisplayImageOptions.Builder imageBuilder = new DisplayImageOptions.Builder();
		imageBuilder.cacheInMemory(true);
		imageBuilder.cacheOnDisk(false);
		imageBuilder.considerExifParams(false);
		imageOptions = imageBuilder.build();
    	
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.allItems = items;
        this.skipImages = skipImages;
    }

    /**
     * Creates the filter on first use and returns that same one afterwards.
     */
    public Filter getFilter() {
        if (filter == null) {
            filter = new ScheduleFilter();
        }

        return filter;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ScheduleItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it shifts whenever filtering changes the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	ScheduleViewHolder holder;
    	
        View rowView = convertView;
        
        if (rowView == null) {
        	rowView = inflater.inflate(R.layout.schedulelistlistviewrow, parent, false);
            holder = new ScheduleViewHolder();
            
            holder.numberView = rowView.findViewById(R.id.MediaNo);
            holder.nameView = rowView.findViewById(R.id.MediaName);
            holder.logoView = rowView.findViewById(R.id.MediaLogo);
            holder.contentNameView = rowView.findViewById(R.id.ContentName);
            holder.contentTimeView = rowView.findViewById(R.id.ContentTime);
            holder.durationView = rowView.findViewById(R.id.Duration);
            
            rowView.setTag(holder);
        } else {
            holder = (ScheduleViewHolder)rowView.getTag();
        }
        
        ScheduleItem item = items.get(position);

        if (item != null) {
			holder.numberView.setText(item.getNumber());
			holder.nameView.setText(item.getName());
			// The launcher icon replaces a recycled row's old logo and stays whenever skipImages
			// is set or the URL is empty.
			holder.logoView.setImageResource(R.drawable.ic_launcher);
			holder.logoView.setTag(R.drawable.ic_launcher);
			if (!skipImages) {
				if (!item.getLogoUrl().equals("")) {
					ImageLoader.getInstance().displayImage(item.getLogoUrl(), holder.logoView, imageOptions);
				}
			}
			// The two times are joined with " - ", so a start of "20:00" and an end of "21:00"
			// show as "20:00 - 21:00".
			String timeText = item.getStartTime() + " - " + item.getEndTime();
			holder.contentNameView.setText(item.getContentName());
			holder.contentTimeView.setText(timeText);
			holder.durationView.setText(item.getDuration());
        }

        return rowView;
    }

    private class ScheduleFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();

            // A null constraint keeps the whole source, and an empty one also keeps every entry
            // because every string contains the empty string.
            if (constraint == null) {
                filterResults.values = allItems;
                filterResults.count = allItems.size();
            } else {
                List<ScheduleItem> filtered = new ArrayList<ScheduleItem>();
                // Lower-casing with the Turkish locale and then replacing both i and ı with *
                // makes dotted and dotless i match each other in the search.
                String str = constraint.toString().toLowerCase(new Locale("tr", "TR")).replace("i","*").replace("ı", "*");

                for (ScheduleItem item : allItems) {
                    // An entry matches when either its name or its content name contains the
                    // search text.
                    if (item.getName().toLowerCase(new Locale("tr", "TR")).replace("i","*").replace("ı", "*").contains(str) ||
                            item.getContentName().toLowerCase(new Locale("tr", "TR")).replace("i","*").replace("ı", "*").contains(str)) {
                        filtered.add(item);
                    }
                }

                filterResults.values = filtered;
                filterResults.count = filtered.size();
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Only ScheduleItem elements are copied into a new list, so items is never the same
            // object as allItems after a publish.
            List<ScheduleItem> filtered = new ArrayList<ScheduleItem>();

            if (results.values instanceof List) {
                for (Object o : (List)results.values) {
                    if (o instanceof ScheduleItem) {
                        filtered.add((ScheduleItem)o);
                    }
                }
            }

            items = filtered;
            // No empty view is handled here; an empty result just shows no rows.
            notifyDataSetChanged();
        }
    }
}
