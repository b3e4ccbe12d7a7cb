package listadapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/** List adapter over a copy of the data given to setData; subclasses make the rows. */
public abstract class DataListAdapter<T> extends BaseAdapter {
	protected Context context;
	protected List<T> data = new ArrayList<T>();

	public DataListAdapter(Context context) {
		this.context = context;
	}

	public void setData(List<T> list) {
		// Copied, so later changes to the caller's list do not show until setData is called again.
		data = list == null ? new ArrayList<T>() : new ArrayList<T>(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public T getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when the data changes.
		return position;
	}
}
