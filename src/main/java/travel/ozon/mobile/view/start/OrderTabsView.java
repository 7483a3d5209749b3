/*
 * Tab strip for the orders screen with an "all" tab and three category tabs (avia, railway,
 * hotels). The current selection lives in selectedTextViewIds and is shown by text colour: white
 * when selected, 60% white when not. init inflates and binds the tabs, tags them as tabs and
 * starts with only "all" selected. Each tab click updates the selection and then asks the owning
 * OrdersFragment to refilter. A click on the filter image opens OrdersFilterActivity, and a
 * background task hides that image when the passenger count is exactly one.
 */
package travel.ozon.mobile.view.start;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.LinkedList;

import travel.ozon.mobile.R;

public class OrderTabsView extends LinearLayout implements View.OnClickListener {

  @Bind(R.id.txt_all)
  TextView txtAll;
  @Bind(R.id.txt_avia)
  TextView txtAvia;
  @Bind(R.id.txt_hotels)
  TextView txtHotels;
  @Bind(R.id.txt_railway)
  TextView txtRailway;

  private Context context;
  private View filterImg;

  /**
   * Holds either txt_all alone or one or two category ids without it; onClick and setAllHeader
   * keep it that way.
   */
  private LinkedList<Integer> selectedTextViewIds = new LinkedList<>();
  private OrdersFragment ordersFragment;

  public OrderTabsView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    init(context);
  }

  public OrderTabsView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.context = context;
    init(context);
  }

  public OrderTabsView(Context context, OrdersFragment ordersFragment) {
    super(context);
    this.context = context;
    this.ordersFragment = ordersFragment;
    init(context);
  }

  @Override
  public void onClick(View v) {
    // Only the four tabs carry tabs_tag, so a click on the filter image skips this block and goes
    // straight to the switch.
    if (v.getTag(R.id.tabs_tag) != null) {
      if (v.getId() != R.id.txt_all) {
        if (selectedTextViewIds.contains(R.id.txt_all)) {
          // The id is an int, so remove(id) would be read as an index; indexOf turns it into the
          // right position first.
          selectedTextViewIds.remove(selectedTextViewIds.indexOf(R.id.txt_all));
          txtAll.setTextColor(getResources().getColor(R.color.white_60per));
        }

        if (!selectedTextViewIds.contains(v.getId())) {
          ((TextView) v).setTextColor(getResources().getColor(R.color.white));
          selectedTextViewIds.add(v.getId());
        } else {
          ((TextView) v).setTextColor(getResources().getColor(R.color.white_60per));
          selectedTextViewIds.remove(selectedTextViewIds.indexOf(v.getId()));
        }

        // Selecting all three categories means the same as "all". For example, with avia and
        // railway already chosen, clicking hotels gives a size of 3, and the selection resets to
        // the all tab.
        if (selectedTextViewIds.size() == 3 && !selectedTextViewIds.contains(R.id.txt_all)) {
          setAllHeader();
        }
        // Deselecting the last category falls back to "all" instead of leaving nothing selected.
        if (selectedTextViewIds.isEmpty()) {
          setAllHeader();
        }
      } else {
        // Clicking "all" when it is already selected changes nothing, so it cannot be toggled off.
        if (!selectedTextViewIds.contains(R.id.txt_all)) {
          setAllHeader();
        }
      }
      // Runs after every tab click, including a click on "all" that changed nothing.
      ordersFragment.filterOrders();
    }
    switch (v.getId()) {
      case R.id.img_filter:
        ordersFragment.getBaseActivity().startActivityOneInstance(
          new Intent(ordersFragment.getActivity(), OrdersFilterActivity.class)
        );
       break;
      default:

        break;
    }
  }

  /**
   * Paints "all" white and the categories dimmed, then resets the selection to txt_all only.
   */
  public void setAllHeader() {
    txtAll.setTextColor(getResources().getColor(R.color.white));
    txtAvia.setTextColor(getResources().getColor(R.color.white_60per));
    txtRailway.setTextColor(getResources().getColor(R.color.white_60per));
    txtHotels.setTextColor(getResources().getColor(R.color.white_60per));

    selectedTextViewIds.clear();
    selectedTextViewIds.add(R.id.txt_all);
  }

  private void init(final Context ctx) {
    // With attachToRoot true, the layout's children are added to this LinearLayout.
    final View view = LayoutInflater.from(ctx).inflate(R.layout.orders_tabs_layout, this, true);
    filterImg = view.findViewById(R.id.img_filter);
    ButterKnife.bind(this, view);

    txtAvia.setTag(R.id.tabs_tag, true);
    txtRailway.setTag(R.id.tabs_tag, true);
    txtHotels.setTag(R.id.tabs_tag, true);
    txtAll.setTag(R.id.tabs_tag, true);

    selectedTextViewIds.add(R.id.txt_all);

    txtAvia.setOnClickListener(this);
    txtRailway.setOnClickListener(this);
    txtHotels.setOnClickListener(this);
    txtAll.setOnClickListener(this);
    filterImg.setOnClickListener(this);
    // Runs last, so the filter image starts visible and is hidden later only if the background
    // count comes back as 1.
    invalidateFilterIcon();
  }

  public void invalidateFilterIcon() {
    new CheckPassengersAsyncTask().execute();
  }

  /**
   * Returns the live list, so callers see later tab changes.
   */
  public LinkedList getSelectedTxtViewId() {
    return selectedTextViewIds;
  }

  class CheckPassengersAsyncTask extends AsyncTask<Void, Void, Integer> {

    @Override
    protected Integer doInBackground(Void... params) {
      // Runs on a background thread, so the database count is read off the UI thread.
      int visibleCheck = ordersFragment.getModel().ordersDatabaseModel.getOrdersPassengersCount();

      return visibleCheck;
    }

    @Override
    protected void onPostExecute(Integer result) {
      // A count of 1 hides the filter image; a count of 0 or 2 or more shows it.
      if (result == 1) {
        filterImg.setVisibility(View.GONE);
      } else {
        filterImg.setVisibility(View.VISIBLE);
      }
      filterImg.invalidate();
    }
  }


}
