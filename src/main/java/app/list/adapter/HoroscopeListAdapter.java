/*
 * Shows each Horoscope as a row with its name and an image taken from a drawable resource id. Rows
 * are reused through a holder stored in the view tag, so child views are looked up only when a row
 * is first inflated.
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

import com.calraren.android.R;

import java.util.List;

public class HoroscopeListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Horoscope> horoscopes;

    private static class HoroscopeHolder {
        TextView nameText;
        ImageView logoView;
    }

    public HoroscopeListAdapter(Activity activity, List<Horoscope> items) {
        this.inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The list is stored as passed.
        this.horoscopes = items;
    }

    @Override
    public int getCount() {
        return horoscopes.size();
    }

    @Override
    public Horoscope getItem(int position) {
        return horoscopes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HoroscopeHolder holder;
        if (convertView == null) {
            // The row is inflated without attaching it to the parent, because the ListView adds it
            // itself.
            convertView = inflater.inflate(R.layout.horoscopelistlistviewrow, parent, false);
            holder = new HoroscopeHolder();
            holder.nameText = convertView.findViewById(R.id.HoroscopeName);
            holder.logoView = convertView.findViewById(R.id.HoroscopeLogo);
            convertView.setTag(holder);
        } else {
            holder = (HoroscopeHolder) convertView.getTag();
        }

        Horoscope horoscope = horoscopes.get(position);
        // A null entry skips binding, so a recycled view would keep the previous row's name and
        // image.
        if (horoscope != null) {
            holder.nameText.setText(horoscope.getName());
            // The image is set directly from the resource id, with no asynchronous loading.
            holder.logoView.setImageResource(horoscope.getImageResId());
        }
        return convertView;
    }
}
