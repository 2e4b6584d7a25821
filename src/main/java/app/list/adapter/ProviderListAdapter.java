/*
 * Lists Provider entries as rows that show each provider's id, name and privacy policy URL as
 * text. Rows are reused through a holder kept in the view tag, so child views are looked up only
 * when a row is first inflated.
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

public class ProviderListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Provider> providers;

    private static class ProviderHolder {
        TextView idText;
        TextView nameText;
        TextView privacyUrlText;
    }

    public ProviderListAdapter(Activity activity, List<Provider> providers) {
        this.inflater = (LayoutInflater) activity
		    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The list is kept as passed, so later changes show only after the list view refreshes.
        this.providers = providers;
    }

    @Override
    public int getCount() {
        return providers.size();
    }

    @Override
    public Provider getItem(int position) {
        return providers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are not stable if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProviderHolder holder;
        if (convertView == null) {
            // The row is inflated without attaching it to the parent, because the ListView adds
            // the row itself.
            convertView = inflater.inflate(R.layout.adproviderlistlistviewrow, parent, false);
            holder = new ProviderHolder();
            holder.idText = convertView.findViewById(R.id.ProviderID);
            holder.nameText = convertView.findViewById(R.id.ProviderName);
            holder.privacyUrlText = convertView.findViewById(R.id.ProviderPrivacyPolicyUrl);
            convertView.setTag(holder);
        } else {
            holder = (ProviderHolder) convertView.getTag();
        }
        Provider provider = providers.get(position);
        // A null entry skips binding, so a recycled view would keep the previous provider's id,
        // name and URL.
        if (provider != null) {
            holder.idText.setText(provider.getId());
            holder.nameText.setText(provider.getName());
            // The privacy URL is set as ordinary text, like the id and name.
            holder.privacyUrlText.setText(provider.getPrivacyUrl());
        }
        return convertView;
    }
}
