package cityadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteria.exam.R;

import listadapter.DataListAdapter;

/**
 * Search results. An entry is an initial, a two-digit province index and the name ("B00北京");
 * a row shows the name and has the province index shifted left by 10 as its id.
 */
public class CitySearchAdapter extends DataListAdapter<String> {

	public CitySearchAdapter(Context context) {
		super(context);
	}

	static void bindCity(TextView view, String entry) {
		view.setText(entry.substring(3));
		// -1 stays as the id when the two characters are not digits.
		int id = -1;
		try {
			// Index 3 gives 3 << 10 = 3072. Only NumberFormatException is caught; an entry under
			// three characters throws.
			id = Integer.parseInt(entry.substring(1, 3)) << 10;
		} catch (NumberFormatException e) {
		}
		view.setId(id);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) convertView;
		if (view == null) {
			view = (TextView) LayoutInflater.from(context).inflate(R.layout.item_city, parent, false);
		}
		bindCity(view, getItem(position));
		return view;
	}
}
