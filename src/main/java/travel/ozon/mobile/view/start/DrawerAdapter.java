/*
 * Supplies a fixed list of eight screen entries, each a fragment tag paired with a title string,
 * and marks the row whose tag equals the selected tag. setSelectedTag stores the tag and asks
 * attached lists to redraw. getView reuses recycled rows through a ViewHolder kept in each row's
 * tag.
 */
package travel.ozon.mobile.view.start;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import travel.ozon.mobile.R;

class DrawerAdapter extends BaseAdapter {
	private final List<ListEntry> mList = new ArrayList<>();
	private String mSelectedTag;

	DrawerAdapter() {
		mList.add(new ListEntry("AviaFragment", R.string.avia_title));
		mList.add(new ListEntry("RailwayFragment", R.string.railway_title));
		mList.add(new ListEntry("OrdersFragment", R.string.orders_title));
		mList.add(new ListEntry(AccountFragment.TAG, R.string.account_title));
		mList.add(new ListEntry("ProfileFragment", R.string.profile_title));
		mList.add(new ListEntry("OfferFragment", R.string.offer_title));
		mList.add(new ListEntry("SupportFragment", R.string.support_title));
		mList.add(new ListEntry("PreferenceFragment01", R.string.preference_title));
	}

	/**
	 * A null or unknown tag leaves every row unmarked, since equals on it is never true.
	 */
	void setSelectedTag(final String tag) {
		mSelectedTag = tag;
		notifyDataSetChanged();
	}


	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public ListEntry getItem(final int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(final int position) {
		// The position serves as the id because the list is filled only in the constructor and
		// never changes.
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		final ViewHolder viewHolder;
		final View view;
		// A new row gets its holder attached through setTag, while a recycled row already carries
		// one. So the id lookups run once per row view, not once per bind.
		if (convertView == null) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_item, parent, false);
			viewHolder = new ViewHolder(view);
			view.setTag(viewHolder);
		}
		else {
			view = convertView;
			viewHolder = (ViewHolder)view.getTag();
		}
		final ListEntry item = getItem(position);

		// Both states must be set because a recycled row may still show the selection of the entry
		// it last displayed.
		viewHolder.viewPlane.setVisibility(item.tag.equals(mSelectedTag) ? View.VISIBLE : View.GONE);
		viewHolder.textItem.setText(item.textRes);

		return view;
	}

	/**
	 * tag is compared with the selected tag; textRes is the string resource id of the title.
	 */
	static class ListEntry{
		final String tag;
		final int textRes;
		ListEntry(final String tag, final int textRes) {
			this.tag = tag;
			this.textRes = textRes;
		}
	}

	private static class ViewHolder {
		final View viewPlane;
		final TextView textItem;

		public ViewHolder(final View convertView) {
			viewPlane = convertView.findViewById(R.id.view_drawer_selector);
			textItem = (TextView)convertView.findViewById(R.id.text_item);
		}
	}
}
