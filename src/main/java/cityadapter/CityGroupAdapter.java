package cityadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteria.exam.R;

import java.util.List;

import listadapter.DataListAdapter;

/**
 * One row a group: the group's first entry is its header (three-character code, then the title:
 * "300热门城市", "400A"), the rest are cities bound as in CitySearchAdapter. A city row's click goes
 * to the context when it is a View.OnClickListener.
 */
public class CityGroupAdapter extends DataListAdapter<List<String>> {

	public CityGroupAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is emptied and refilled, since groups hold different numbers of cities.
		LinearLayout row = (LinearLayout) convertView;
		if (row == null) {
			row = new LinearLayout(context);
			row.setOrientation(LinearLayout.VERTICAL);
		}
		row.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(context);
		List<String> group = getItem(position);
		for (int i = 0; i < group.size(); i++) {
			String entry = group.get(i);
			if (i == 0) {
				TextView head = (TextView) inflater.inflate(R.layout.item_city_head, row, false);
				// Drops the three-character code; an entry shorter than three characters throws.
				head.setText(entry.substring(3));
				row.addView(head);
				continue;
			}
			TextView city = (TextView) inflater.inflate(R.layout.item_city, row, false);
			CitySearchAdapter.bindCity(city, entry);
			// When the context is no listener, city rows take no clicks.
			if (context instanceof View.OnClickListener) {
				city.setOnClickListener((View.OnClickListener) context);
			}
			row.addView(city);
		}
		return row;
	}
}
