package org.strongswan.android.puresight;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.strongswan.android.R;

/**
 * One row per item: a header shows its text as a title, a step as plain text. Tapping a step that
 * has a link opens the link.
 */
public class PS_SpecialSettingsItemAdapter extends ArrayAdapter<PS_SpecialSettingsStep> {
    private final Activity mActivity;

    public PS_SpecialSettingsItemAdapter(Activity activity, PS_SpecialSettingsStep[] items) {
        super(activity, R.layout.special_settings_item, items);
        mActivity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = mActivity.getLayoutInflater().inflate(R.layout.special_settings_item, parent, false);
        }
        final PS_SpecialSettingsStep item = getItem(position);
        TextView title = (TextView) row.findViewById(R.id.special_settings_item_title);
        TextView text = (TextView) row.findViewById(R.id.special_settings_item_text);
        title.setVisibility(item.isHeader() ? View.VISIBLE : View.GONE);
        text.setVisibility(item.isHeader() ? View.GONE : View.VISIBLE);
        (item.isHeader() ? title : text).setText(item.getText());

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Headers have an empty link, like steps without one.
                if (!item.getLink().isEmpty()) {
                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink())));
                }
            }
        });
        return row;
    }
}
