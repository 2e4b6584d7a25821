/*
 * Supplies list rows that show a program's hour and name and mark live programs with a green hour
 * background. Each row's two views are found once, kept in a ProgramViewHolder stored as the row's
 * tag, and reused when the list passes that row back.
 */
package app.list.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calraren.android.R;

import java.util.List;

public class ProgramListAdapter extends BaseAdapter {
	private static class ProgramViewHolder {
    	TextView hourView;
    	TextView nameView;
    }
	
    private LayoutInflater inflater;
    private List<ProgramItem> programs;

    public ProgramListAdapter(Activity activity, List<ProgramItem> programs) {
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.programs = programs;
    }

    @Override
    public int getCount() {
        return programs.size();
    }

    @Override
    public ProgramItem getItem(int position) {
        return programs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position in the programs list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	ProgramViewHolder holder;
    	
        View rowView = convertView;
        
        if (rowView == null) {
        	rowView = inflater.inflate(R.layout.scheduleprogramlistlistviewrow, parent, false);
            holder = new ProgramViewHolder();
            
            holder.hourView = rowView.findViewById(R.id.ProgramHour);
            holder.nameView = rowView.findViewById(R.id.ProgramName);
            
            rowView.setTag(holder);
        } else {
            holder = (ProgramViewHolder)rowView.getTag();
        }
        
        ProgramItem item = programs.get(position);
        
        // A null entry leaves the recycled row as it was.
        if (item != null) {
        	if (item.isLive()) {
        		holder.hourView.setBackgroundResource(R.color.colorGreen);
        	} else {
        		// The background is cleared for items that are not live because a recycled row may
        		// still carry the green of a live one.
        		holder.hourView.setBackground(null);
        	}
        	
        	holder.hourView.setText(item.getHour());
        	holder.nameView.setText(item.getName());
        }
        
        return rowView;
    }
    
}
