/*
 * Screen for choosing whose orders to show, by passenger full name. It lists the names read from
 * the orders database and keeps the choice in the shared model's orders.selectedPassengers. The
 * right toolbar button turns that choice into orders.filteredOrderIds and closes the screen.
 * Pull-to-refresh asks the model to fetch passengers from the server, and the
 * PassengersRaceivedEvent later posted on the EventBus reloads the names. The right button stays
 * hidden until a checkbox is touched.
 */
package travel.ozon.mobile.view.start;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.eventbus.Subscribe;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import travel.ozon.mobile.R;
import travel.ozon.mobile.view.common.BaseActivity;
import travel.ozon.mobile.view.common.PassengersRaceivedEvent;

public class OrdersFilterActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
  private static final String TAG = "OrdersFilterActivity";

  static final String SELECTED_IDS = "selectedIds";
  static final String SELECTED_PASSENGERS = "selectedPassengers";

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentViewWithToolbar(R.layout.orders_passengers);
    // Paired with the unregister in onDestroy, so the bus stops delivering events once the
    // activity is gone.
    EventBus.getDefault().register(this);
    mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
    mSwipeRefreshLayout.setOnRefreshListener(this);
    mSwipeRefreshLayout.setColorSchemeResources(R.color.main_bg);
    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    mToolbar.findViewById(R.id.text_left).setOnClickListener(this);
    mToolbar.findViewById(R.id.text_right).setOnClickListener(this);
    // Shown again by the checkbox touch listener in ViewHolder.
    mToolbar.findViewById(R.id.text_right).setVisibility(View.GONE);

    allPassengers = getModel().ordersDatabaseModel.getPassengerFullNameFromBookingCost();

    final ListView listView = (ListView) findViewById(R.id.list_passengers);
    final View header = LayoutInflater.from(this).inflate(R.layout.passengers_filter_header, null);
    // The header is added before setAdapter, as older ListView versions require.
    listView.addHeaderView(header);

    mAdapter = new Adapter(allPassengers);
    listView.setAdapter(mAdapter);
  }

  @Override
  protected void onDestroy() {
    EventBus.getDefault().unregister(this);
    super.onDestroy();
  }

  @Override
  public void onClick(final View v) {

    switch (v.getId()) {
      case R.id.text_left:
        onBackPressed();
        break;
      case R.id.text_right:
        // finish only schedules the close, so the rest of this case still runs.
        finish();
        getModel().orders.filteredOrderIds.clear();
        for (String s : getModel().orders.selectedPassengers) {
          // The first two space-separated parts are used as first and last name; for example "Name
          // Surname" becomes "Name" and "Surname".
          String[] nameSurname = s.split(" ");

          ArrayList<String> orderIds = getModel().ordersDatabaseModel.getOrderIdsByPassengerNames(nameSurname[0], nameSurname[1]);
          for (String orderId : orderIds) {
            // Skips ids already collected, so an order shared by several passengers is added once.
            if (!filteredOrderIds.contains(orderId)) {
              filteredOrderIds.add(orderId);
            }
          }
          // the stored name may have first and last name swapped
          ArrayList<String> orderIdsWrongOrder = getModel().ordersDatabaseModel.getOrderIdsByPassengerNames(nameSurname[1], nameSurname[0]);
          for (String orderId : orderIdsWrongOrder) {
            if (!filteredOrderIds.contains(orderId)) {
              filteredOrderIds.add(orderId);
            }
          }
        }

        // The model's list was cleared above, so it ends up holding exactly the collected ids.
        getModel().orders.filteredOrderIds.addAll(filteredOrderIds);

        break;
      default:
        break;
    }
  }

  @Override
  public void onRefresh() {
    // The refreshed list arrives later through onEvent, which also stops the spinner.
    getModel().passengers.requestPassengersFromServer(false);
  }

  @Subscribe
  public void onEvent(final PassengersRaceivedEvent event) {
    // The event may be delivered off the main thread, so view updates are posted to the UI thread.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mSwipeRefreshLayout.setRefreshing(false);
        allPassengers = getModel().ordersDatabaseModel.getPassengerFullNameFromBookingCost();
        // The adapter reads passengersList directly, so swapping it before notifyDataSetChanged is
        // enough to redraw.
        mAdapter.passengersList = allPassengers;
        mAdapter.notifyDataSetChanged();
      }
    });
  }

  private List<String> allPassengers;
  private SwipeRefreshLayout mSwipeRefreshLayout;
  private Adapter mAdapter;
  private ArrayList<String> filteredOrderIds = new ArrayList<>();

  private class Adapter extends BaseAdapter {

    private List<String> passengersList;

    public Adapter(List<String> passengersList) {
      this.passengersList = passengersList;
    }

    @Override
    public int getCount() {
      return passengersList.size();
    }

    @Override
    public String getItem(int position) {
      return passengersList.get(position);
    }

    @Override
    public long getItemId(int i) {
      return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
      ViewHolder holder;
      if (convertView == null) {
        final Context context = viewGroup.getContext();
        convertView = LayoutInflater.from(context).inflate(R.layout.passenger_item_filter, viewGroup, false);
        holder = new ViewHolder(convertView);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();

      }
      if (passengersList != null && !passengersList.isEmpty()) {
        holder.textPassanger.setText(passengersList.get(position));
      }
      // The tag carries the row's name so the touch listener, created once per recycled holder,
      // acts on the row currently shown.
      holder.checkbox.setTag(passengersList.get(position));
      // all passengers selected means no filter, so nothing is shown checked
      if (getModel().orders.selectedPassengers.containsAll(passengersList)) {
        holder.checkbox.setChecked(false);
      } else {
        holder.checkbox.setChecked(getModel().orders.selectedPassengers.contains(passengersList.get(position)));
      }

      return convertView;
    }

    /**
     * When everyone is selected, which counts as no filter, a touch narrows the selection to that
     * one passenger. Otherwise a touch toggles that passenger, and removing the last one restores
     * everyone. Example with A, B, C all selected: touch B gives {B}, touch C gives {B, C}, touch
     * B gives {C}, and touch C empties the set, which refills to {A, B, C}.
     */
    private void selectPassenger(String passengerName) {
      if (!getModel().orders.selectedPassengers.containsAll(allPassengers)) {
        if (getModel().orders.selectedPassengers.contains(passengerName)) {
          getModel().orders.selectedPassengers.remove(passengerName);
          if (getModel().orders.selectedPassengers.isEmpty()) {
            getModel().orders.selectedPassengers.addAll(allPassengers);
          }
        } else {
          getModel().orders.selectedPassengers.add(passengerName);
        }
      } else {
        getModel().orders.selectedPassengers.clear();
        getModel().orders.selectedPassengers.add(passengerName);
      }
    }

    private class ViewHolder {
      final TextView textPassanger;
      final CheckBox checkbox;

      ViewHolder(View view) {
        textPassanger = (TextView) view.findViewById(R.id.passenger_name);
        checkbox = (CheckBox) view.findViewById(R.id.check_passenger);
        checkbox.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View view, MotionEvent motionEvent) {
            // Acts only on the finger lift, so each tap counts once.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
              selectPassenger((String) checkbox.getTag());
              mToolbar.findViewById(R.id.text_right).setVisibility(View.VISIBLE);
            }
            // Returning false lets the CheckBox handle the touch itself and flip its own check
            // mark.
            return false;
          }
        });
      }
    }


  }
}
