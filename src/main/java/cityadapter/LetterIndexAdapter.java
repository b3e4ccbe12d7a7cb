/*
 * Each row is an item_city_letter TextView showing the string at its position; a recycled row is
 * kept and only its text is replaced.
 */
package cityadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteria.exam.R;

import listadapter.DataListAdapter;

/** The letter index beside the city list, one letter a row. */
public class LetterIndexAdapter extends DataListAdapter<String> {

	public LetterIndexAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) convertView;
		if (view == null) {
			// Inflated against parent for its layout params but not attached; the list attaches
			// the returned row itself.
			view = (TextView) LayoutInflater.from(context).inflate(R.layout.item_city_letter, parent, false);
		}
		view.setText(getItem(position));
		return view;
	}
}
