/*
 * Binds a list of Category objects to ListView rows that show a logo, number, name, description
 * and a visibility switch. Each row view is inflated once and then reused: its child views are
 * cached in a holder stored as the view's tag, so getView only looks them up for new rows. The
 * switch is checked unless the category number is in the list given to setExcludedNames. A
 * category with an empty number gets its logo and switch hidden.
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

import androidx.appcompat.widget.SwitchCompat;

import com.calraren.android.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class CategoryListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Category> categories;
    /**
     * Starts as an empty list so getView's contains check works before setExcludedNames is called.
     * It must never be null, because getView calls contains on it for every row.
     */
    private List<String> excludedNames = new ArrayList<String>();
    private boolean darkTheme;

    private DisplayImageOptions imageOptions;

    /**
     * Caches one row's child views so that a recycled row skips the findViewById lookups.
     */
    private static class CategoryHolder {
        ImageView logoView;
        TextView numberText;
        TextView nameText;
        TextView descriptionText;
        SwitchCompat visibilitySwitch;
    }

    public CategoryListAdapter(Activity activity, List<Category> items, boolean darkTheme) {
        // One option set is shared by every row: loaded logos are cached in memory only, never on
        // disk, and EXIF orientation is ignored.
        DisplayImageOptions.Builder imageOptionsBuilder = new DisplayImageOptions.Builder();
        imageOptionsBuilder.cacheInMemory(true);
        imageOptionsBuilder.cacheOnDisk(false);
        imageOptionsBuilder.considerExifParams(false);
        imageOptions = imageOptionsBuilder.build();

        this.inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The caller's list is kept as given, so later changes to it appear only when the list
        // view refreshes.
        this.categories = items;
        this.darkTheme = darkTheme;
    }

    public void setExcludedNames(List<String> names) {
        // Stores the given list itself, so later edits to it by the caller affect the next rows
        // that are bound.
        this.excludedNames = names;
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
        // The id is just the position, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CategoryHolder holder;
        if (convertView == null) {
            // Passing false attaches nothing to the parent here, because the ListView adds the row
            // itself.
            convertView = inflater.inflate(R.layout.categorylistlistviewrow, parent, false);
            holder = new CategoryHolder();
            holder.logoView = convertView.findViewById(R.id.CategoryLogo);
			holder.numberText = convertView.findViewById(R.id.CategoryNo);
			holder.nameText = convertView.findViewById(R.id.CategoryName);
			holder.descriptionText = convertView.findViewById(R.id.Description);
			holder.visibilitySwitch = convertView.findViewById(R.id.VisibilityButton);
            convertView.setTag(holder);
        } else {
            holder = (CategoryHolder) convertView.getTag();
        }

        Category category = categories.get(position);
        if (category != null) {
            // The themed default icon is set on every bind, because a recycled row may still show
            // the previous row's loaded logo. The tag records which drawable is shown. getLogo
            // must not return null, since equals is called on it.
            if (darkTheme) {
                holder.logoView.setImageResource(R.drawable.baseline_label_black_48);
                holder.logoView.setTag(R.drawable.baseline_label_black_48);
            } else {
                holder.logoView.setImageResource(R.drawable.baseline_label_brown_48);
                holder.logoView.setTag(R.drawable.baseline_label_brown_48);
            }
            if (!category.getLogo().equals("")) {
                // An empty logo string keeps the default icon. Otherwise ImageLoader loads the
                // string as an image URI and replaces the icon when the load finishes.
                ImageLoader.getInstance().displayImage(category.getLogo(), holder.logoView, imageOptions);
            }
			holder.numberText.setText(category.getNumber());
			holder.nameText.setText(category.getName());
			holder.descriptionText.setText(category.getDescription());

			// Example: with excludedNames ["3"], the row for category number "3" is unchecked and
			// every other row is checked. Both branches set the state, so a recycled row never
			// keeps the state of an earlier row.
			if (excludedNames.contains(category.getNumber())) {
				holder.visibilitySwitch.setChecked(false);
			} else {
				holder.visibilitySwitch.setChecked(true);
			}

			// INVISIBLE keeps the layout space so text columns stay aligned. The else branch
			// restores visibility on rows that were hidden before being recycled.
			if (category.getNumber().equals("")) {
				holder.logoView.setVisibility(View.INVISIBLE);
				holder.visibilitySwitch.setVisibility(View.INVISIBLE);
			} else {
				holder.logoView.setVisibility(View.VISIBLE);
				holder.visibilitySwitch.setVisibility(View.VISIBLE);
			}
        }
        return convertView;
    }
}
