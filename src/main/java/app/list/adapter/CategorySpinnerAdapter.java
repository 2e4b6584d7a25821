/*
 * Supplies Category rows, each with a logo and a name, for a spinner, and reuses row views through
 * a holder kept in the view tag. Only getView is overridden, so BaseAdapter's default
 * getDropDownView draws the same row in the drop-down. The logo is picked in order: first the
 * theme's default label icon, then, if the logo string is "favorites", a themed heart drawable,
 * and otherwise the string is loaded through ImageLoader.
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CategorySpinnerAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Category> categories;
    private boolean darkTheme;

    private DisplayImageOptions imageOptions;

    private static class CategorySpinnerHolder {
        ImageView logoView;
        TextView nameText;
    }

    public CategorySpinnerAdapter(Activity activity, List<Category> items, boolean darkTheme) {
        // Loaded images are cached in memory only, with no disk cache and no EXIF rotation. The
        // same options are used for every row.
        DisplayImageOptions.Builder imageOptionsBuilder = new DisplayImageOptions.Builder();
        imageOptionsBuilder.cacheInMemory(true);
        imageOptionsBuilder.cacheOnDisk(false);
        imageOptionsBuilder.considerExifParams(false);
        imageOptions = imageOptionsBuilder.build();

        this.inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Kept as given, without a copy.
        this.categories = items;
        this.darkTheme = darkTheme;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Category getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CategorySpinnerHolder holder;
        if (convertView == null) {
            // The row is inflated without attaching it, because the spinner adds the view itself.
            convertView = inflater.inflate(R.layout.categorylistspinnerrow, parent, false);
            holder = new CategorySpinnerHolder();
            holder.logoView = convertView.findViewById(R.id.CategoryLogo);
            holder.nameText = convertView.findViewById(R.id.CategoryName);
            convertView.setTag(holder);
        } else {
            holder = (CategorySpinnerHolder) convertView.getTag();
        }

        Category category = categories.get(position);
        if (category != null) {
            // The default icon is reset on every bind, because a recycled view may still hold an
            // earlier logo.
            if (darkTheme) {
                holder.logoView.setImageResource(R.drawable.baseline_label_black_48);
                holder.logoView.setTag(R.drawable.baseline_label_black_48);
            } else {
                holder.logoView.setImageResource(R.drawable.baseline_label_brown_48);
                holder.logoView.setTag(R.drawable.baseline_label_brown_48);
            }
            // An empty logo string leaves the default icon in place.
            if (!category.getLogo().equals("")) {
                // "favorites" is a marker value and is never passed to ImageLoader. The dark theme
                // gets the white heart and the light theme gets the red one.
                if (category.getLogo().equals("favorites")) {
                    if (darkTheme) {
                        holder.logoView.setImageResource(R.drawable.ic_favorite_white_24dp);
                        holder.logoView.setTag(R.drawable.ic_favorite_white_24dp);
                    } else {
                        holder.logoView.setImageResource(R.drawable.ic_favorite_red_24dp);
                        holder.logoView.setTag(R.drawable.ic_favorite_red_24dp);
                    }
                } else {
                    // Any other string is treated as an image URI. The default icon stays until
                    // the asynchronous load replaces it.
                    ImageLoader.getInstance().displayImage(category.getLogo(), holder.logoView, imageOptions);
                }
            }
            holder.nameText.setText(category.getName());
        }
        return convertView;
    }
}
