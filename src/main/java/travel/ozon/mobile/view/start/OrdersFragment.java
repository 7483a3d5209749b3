/*
 * Shows the signed-in user's travel orders (railway, air and hotel) as cards in a pull-to-refresh
 * list with filter tabs above it. The shared Orders model loads the data, and its state changes
 * reach onStateChanged, which rebuilds the adapter and shows or hides the empty-list hint.
 * OrdersAdapter.filter copies the model's active and other lists and passes the copy to
 * ApplyFiltersAsyncTask, which drops orders by the selected tabs and by the model's
 * filteredOrderIds on a background thread. setFilteredOrders then sorts the survivors back into
 * active and other groups. Tapping a card opens a detail screen, and the buy button asks the
 * OrderProcessor for payment options, whose answer ProcessorListener turns into a purchase screen.
 */
package travel.ozon.mobile.view.start;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.model.buy.OrderProcessor;
import travel.ozon.mobile.model.buy.Orders;
import travel.ozon.mobile.model.buy.dto.AviaOrderPosition;
import travel.ozon.mobile.model.buy.dto.ClientOrderSegmentType;
import travel.ozon.mobile.model.buy.dto.ClientOrderType;
import travel.ozon.mobile.model.buy.dto.DocumentsResponseType;
import travel.ozon.mobile.model.buy.dto.HotelOrderPosition;
import travel.ozon.mobile.model.buy.dto.Order;
import travel.ozon.mobile.model.buy.dto.OrdersType;
import travel.ozon.mobile.model.buy.dto.RailwaySegmentEntity;
import travel.ozon.mobile.model.common.ModelBase;
import travel.ozon.mobile.model.common.RefreshToken;
import travel.ozon.mobile.model.common.dto.OzonCurrency;
import travel.ozon.mobile.model.common.preferences.Preferences;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.TimeUtils;
import travel.ozon.mobile.utils.span.SpannedStringBuilder;
import travel.ozon.mobile.view.buy.FisicPurchaseActivity;
import travel.ozon.mobile.view.buy.JuridicPurchaseActivity;
import travel.ozon.mobile.view.buy.SimpleStarsView;
import travel.ozon.mobile.view.common.AuthorizedListener;
import travel.ozon.mobile.view.common.BaseFragment;
import travel.ozon.mobile.view.common.ColoredStateListImageView;
import travel.ozon.mobile.view.common.DevActivity;
import travel.ozon.mobile.view.utils.ColorHelper;

/**
 * Listens to two models: it handles Orders state itself, and a separate ProcessorListener handles
 * OrderProcessor state, so payment results and order-list results never share one handler.
 */
public class OrdersFragment extends BaseFragment implements ModelBase.Listener, AuthorizedListener, SwipeRefreshLayout.OnRefreshListener {
	
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private ListView mListView;
	private View mEmptyTipView;
	private TextView mTextEmptyTipTitle;
	/**
	 * True once a load returned at least one order, even if the filters then hide them all.
	 * requestOrders resets it to false and filter sets it again. updateView and setFilteredOrders
	 * use it to pick between "loading", "empty after filtering" and "completely empty".
	 */
	private boolean mNotEmptyListOrders;
	private OrderTabsView header;
	private OrdersAdapter mAdapter;
	
	/**
	 * Same object as getModel().orders, kept so the many reads below stay short.
	 */
	private Orders mOrders;
	
	public static final String TAG = "OrdersFragment";
	/**
	 * Request code for every order detail screen, so onActivityResult can tell their results from
	 * any other result and reload the list.
	 */
	private static final int REQUEST_ORDER = 1;
    
    private OrderProcessor orderProcessor;

	//Костыль для работы с фильтрами
	private List<Order> oldActiveOrders = new ArrayList<Order>();
	/**
	 * Both old lists hold the last unfiltered order lists from the model (in update they are the
	 * model's own list objects). Each filter pass starts again from them, so switching tabs never
	 * loses orders that an earlier filter hid.
	 */
	private List<Order> oldOtherOrders = new ArrayList<Order>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mOrders = getModel().orders;
		orderProcessor = getModel().orderProcessor;
		// Clears before adding, so reopening the fragment does not pile up duplicate names from
		// the local booking database.
		getModel().orders.selectedPassengers.clear();
		getModel().orders.selectedPassengers.addAll(getModel().ordersDatabaseModel.getPassengerFullNameFromBookingCost());
		// ProcessorListener is a separate listener object because this fragment already is the
		// listener for mOrders and both models call the same onStateChanged signature.
		registerModelListener(orderProcessor, new ProcessorListener());

		registerModelListener(mOrders, this);
	}
	
	/**
	 * Can run before onCreateView or after the view is gone, so the spinner is touched only when
	 * the swipe layout exists.
	 */
	public void abortLoadingAndClearCache() {
		mOrders.abortRequest();
		mOrders.clearCache();
		if (mSwipeRefreshLayout != null)
			mSwipeRefreshLayout.setRefreshing(false);
	}
	
	/**
	 * Builds the list with the tab header and adapter, and limits pull-to-refresh to the top of
	 * the list.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.orders, container, false);
		
		// Swipe
		mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
		mSwipeRefreshLayout.setOnRefreshListener(this);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.main_bg);
		
		// List
		mListView = (ListView) view.findViewById(R.id.list_orders);
		// The header must exist before the adapter below, because the OrdersAdapter constructor
		// runs update and then filter, which reads header.getSelectedTxtViewId().
		header = new OrderTabsView(getContext(), this);
		// Added before setAdapter, since older ListView versions reject addHeaderView once an
		// adapter is set.
		mListView.addHeaderView(header);
		refreshOnlyOnTop();
		// Empty tip view
		mEmptyTipView = view.findViewById(R.id.empty_tip_view);
		mTextEmptyTipTitle = (TextView) view.findViewById(R.id.text_empty_tip_title);
		
		// Adapter
		mAdapter = new OrdersAdapter();
		mListView.setAdapter(mAdapter);
		
		return view;
	}
	
	/**
	 * Without this, a downward swipe anywhere in a scrolled list would start a refresh instead of
	 * scrolling back up.
	 */
	private void refreshOnlyOnTop() {
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override public void onScrollStateChanged(AbsListView view, int scrollState) {}
			@Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				boolean enable = true;
				// With no children (nothing laid out yet), enable stays true. Otherwise refresh is
				// allowed only when position 0 (the tab header) is first and its top edge sits at
				// 0, which means fully scrolled to the top.
				if(mListView.getChildCount() > 0){
					// check if the first item of the list is visible
					boolean firstItemVisible = mListView.getFirstVisiblePosition() == 0;
					// check if the top of the first item is visible
					boolean topOfFirstItemVisible = mListView.getChildAt(0).getTop() == 0;
					// enabling or disabling the refresh layout
					enable = firstItemVisible && topOfFirstItemVisible;
				}
				mSwipeRefreshLayout.setEnabled(enable);
			}
		});
	}
	
	@Override
	protected boolean needDismissAlertDialogAfterKilling() {
		return true;
	}
	
	// Lifecycle
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Skips everything while a load is already running, so a recreated activity does not start
		// a second request. It loads only when no orders are cached yet, and sends a user without
		// a token to the login screen instead.
		if (!mOrders.isUpdating()) {
			if (getModel().refreshToken.isTokenExists()) {
				if (mOrders.getOrders() == null) {
					requestOrders(false);
					
					//Если пассажиры еще не были запрошенны
					getModel().passengers.requestPassengersFromServer(false);
				}
			}
			else
				if (!getBaseActivity().isLoginFragmentExists())
					((MainActivity) getBaseActivity()).showLoginFragment();
		}
		
		// Runs in every case so the adapter shows whatever the model already holds, even when no
		// request is made.
		mAdapter.update();
	}
	
	// SwipeRefresh listener
	
	@Override
	public void onRefresh() {
		// The orders request is guarded against overlap, but passengers are requested on every
		// pull.
		if (!mOrders.isUpdating()) 
			requestOrders(false);
		getModel().passengers.requestPassengersFromServer(false);
	}
	
	// Authorized listener
	
	@Override
	public void onAuthorized() {
		// Unlike onCreate, this adds the booking names to selectedPassengers without clearing the
		// list first.
		requestOrders(true);
        getModel().orders.selectedPassengers.addAll(getModel().ordersDatabaseModel.getPassengerFullNameFromBookingCost());
		getModel().passengers.requestPassengersFromServer(true);
	}
	
	// Loading
	
	void requestOrders(boolean isAfterAuthorization) {
		// Reset before the request so updateView shows the completely-empty text, not the loading
		// text, if the new result has no orders.
		mNotEmptyListOrders = false;
		mOrders.requestOrders(isAfterAuthorization);
	}
	
	// Model listener
	
	@Override
	public void onStateChanged() {
		// Intermediate updates are ignored, so only a finished load refreshes the adapter or shows
		// an alert. updateView still runs every time to keep the spinner in step with isUpdating.
		if (!mOrders.isUpdating()) {
			if (mOrders.getError() == null) {
				mAdapter.update();
			}
			else if (mOrders.getError().isNetworkError()) {
				getBaseActivity().showWarningInternetAlert();
			}
			else if (mOrders.getError().isServerError()) {
				getBaseActivity().showWarningServerAlert();
			}
			else if (mOrders.getError().getErrorType() == RefreshToken.Error.NotAuthorized) {
				// The adapter is rebuilt before the login screen opens so that, when the model has
				// no orders, the stale cards are cleared.
				mAdapter.update();
				if (!getBaseActivity().isLoginFragmentExists())
					((MainActivity) getBaseActivity()).showLoginFragment();
			}
			else {
				getBaseActivity().showErrorUnknownAlert();
			}
		}
		updateView();
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A detail screen returns RESULT_OK only when something about the order may have changed,
        // so the orders and passengers are reloaded then.
        if (requestCode == REQUEST_ORDER && resultCode == Activity.RESULT_OK) {
            requestOrders(false);
			getModel().passengers.requestPassengersFromServer(false);
        }
    }
	
	// Views
	
	@Override
	public void updateView() {
		// The hint is shown only when the adapter has no rows. Its title reads loading while a
		// request runs or after orders were received; otherwise it reads completely empty on
		// success or a loading error when mOrders has an error.
		mSwipeRefreshLayout.setRefreshing(mOrders.isUpdating());
		mEmptyTipView.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
		if (mEmptyTipView.getVisibility() == View.VISIBLE)
			mTextEmptyTipTitle.setText(mOrders.isUpdating() || mNotEmptyListOrders ? R.string.common_loading : (mOrders.getError() == null ? R.string.orders_is_completely_empty : R.string.orders_loading_error));
	}

	/**
	 * Sorts the names ignoring case, capitalizes the first one with CommonUtils.capitalize,
	 * lowercases the rest and joins them with ", ". Example: {"Insurance", "baggage"} sorts to
	 * [baggage, Insurance] and becomes "Baggage, insurance" if capitalize uppercases the first
	 * letter. An empty collection gives "".
	 */
	static String getVisibleAdditionalPositionsText(Collection<String> visibleAdditionalPositions) {
		String visibleAdditionalPositionsText = "";
		List<String> sortedVisibleAdditionalPositions = new ArrayList<>(visibleAdditionalPositions);
		// The list is a fresh copy, so sorting never reorders the caller's collection.
		Collections.sort(sortedVisibleAdditionalPositions, new Comparator<String>() {
			@Override
			public int compare(String string1, String string2) {
				return string1.compareToIgnoreCase(string2);
			}
		});
		boolean isFirst = true;
		for (Iterator<String> iterator = sortedVisibleAdditionalPositions.iterator(); iterator.hasNext(); ) {
			String additionalPosition = iterator.next();
			visibleAdditionalPositionsText = visibleAdditionalPositionsText + (isFirst ? CommonUtils.capitalize(additionalPosition) : additionalPosition.toLowerCase()) + (iterator.hasNext() ? ", " : "");
			isFirst = false;
		}
		return visibleAdditionalPositionsText;
	}
	
	//
	//  Orders adapter
	//

	public void filterOrders() {
		mAdapter.filter();
		onRefresh();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Filters again on every resume, so a change in tabs or in mOrders.filteredOrderIds made
		// on another screen takes effect.
		mAdapter.filter();
	}

    /**
     * Trims a private copy of the orders off the main thread and hands the result to the adapter
     * on the main thread in onPostExecute.
     */
    class ApplyFiltersAsyncTask extends AsyncTask<Void, Void, List<Order>> {
        private LinkedList<Integer> selectedHeaderIds;
        private List<Order> allOldOrders;

        public ApplyFiltersAsyncTask(LinkedList<Integer> selectedHeaderIds, List<Order> allOldOrders) {
            this.selectedHeaderIds = selectedHeaderIds;
            this.allOldOrders = allOldOrders;
        }

        /**
         * The removals happen on allOldOrders, which filter builds as a new list, so the model's
         * own lists and the old lists stay whole. The tab filter runs only when "all" is not
         * selected: each order type is dropped when its tab is off. Then, if filteredOrderIds is
         * not empty, orders whose id is not in it are dropped. An empty id set means no id filter.
         */
        @Override
        protected List<Order> doInBackground(Void... params) {
            Iterator<Order> it = allOldOrders.iterator();
            while (it.hasNext()) {
                Order order = it.next();
                boolean canRemove = true;
                if (!selectedHeaderIds.contains(R.id.txt_all)) {

                    if (!selectedHeaderIds.contains(R.id.txt_hotels) && order.getOrderPosType() == ClientOrderType.OrderPositionType.Hotel) {
                        it.remove();
                        canRemove = false;
                    }
                    if (!selectedHeaderIds.contains(R.id.txt_avia) && order.getOrderPosType() == ClientOrderType.OrderPositionType.Avia) {
                        it.remove();
                        canRemove = false;
                    }
                    if (!selectedHeaderIds.contains(R.id.txt_railway) && order.getOrderPosType() == ClientOrderType.OrderPositionType.Railway) {
                        it.remove();
                        canRemove = false;
                    }
                }

                // canRemove is false when a tab rule already removed this order. Calling
                // it.remove() a second time for the same element would throw
                // IllegalStateException.
                if (!mOrders.filteredOrderIds.isEmpty() && !mOrders.filteredOrderIds.contains(order.getOrderId()) && canRemove) {
                    it.remove();
                }
            }


            return allOldOrders;
        }

        @Override
        protected void onPostExecute(List<Order> result) {
            mAdapter.setFilteredOrders(result);
        }
    }

	/**
	 * Rows are all active orders first, then all other orders. mItemPressedPos is -1 when no card
	 * is being pressed.
	 */
	private class OrdersAdapter extends BaseAdapter implements View.OnClickListener, View.OnTouchListener {
		private List<Order> mActiveOrders = new ArrayList<Order>();
		private List<Order> mOtherOrders = new ArrayList<Order>();
        private int mItemPressedPos = -1;

		OrdersAdapter() {
			update();
		}

		/**
		 * On a null result every list is emptied. Otherwise the old lists point at the model's
		 * lists. In both cases the rows are rebuilt through the async filter, so the list changes
		 * only after the task finishes.
		 */
		void update() {
			OrdersType result = mOrders.getOrders();
			if (result == null) {
				mActiveOrders.clear();
				mOtherOrders.clear();
				oldActiveOrders.clear();
				oldOtherOrders.clear();
			} else {
				oldActiveOrders = result.activeOrders;
				oldOtherOrders = result.otherOrders;
			}
			filter();
		}

		/**
		 * Others come before actives in the combined list. setFilteredOrders sorts them back into
		 * the two groups by id, so this order does not affect what is shown.
		 */
		void filter() {
			List<Order> allOldOrders = new ArrayList<Order>();
			allOldOrders.addAll(oldOtherOrders);
			allOldOrders.addAll(oldActiveOrders);
			if (oldOtherOrders.size() > 0 || oldActiveOrders.size() > 0)
                mNotEmptyListOrders = true;
            // Each call starts a new task with the header's current selection. The adapter shows
            // whichever result is delivered last.
            new ApplyFiltersAsyncTask(header.getSelectedTxtViewId(), allOldOrders).execute();
		}

        /**
         * Controls only the title text of the hint: it is hidden when anything passes the filters;
         * otherwise it reads "empty" if orders existed before filtering and "completely empty" if
         * there were none. Each survivor is then matched by orderId against the old active and
         * other lists, so it lands in the group it came from. A survivor whose id appears in both
         * lists is added to both groups.
         */
        public void setFilteredOrders(List<Order> allOldOrders) {

            if (allOldOrders.size() > 0)
                mTextEmptyTipTitle.setVisibility(View.GONE);
            else {
                mTextEmptyTipTitle.setText(mNotEmptyListOrders ? R.string.orders_is_empty : R.string.orders_is_completely_empty);
                mTextEmptyTipTitle.setVisibility(View.VISIBLE);
            }

            List<Order> newActiveOrders = new ArrayList<Order>();
            List<Order> newOtherOrders = new ArrayList<Order>();

            for (Order order: allOldOrders) {
                for (Order oldOrder: oldActiveOrders) {
                    if (oldOrder.getOrderId().equals(order.getOrderId())) {
                        newActiveOrders.add(oldOrder);
                    }
                }
                for (Order oldOrder: oldOtherOrders) {
                    if (oldOrder.getOrderId().equals(order.getOrderId())) {
                        newOtherOrders.add(oldOrder);
                    }
                }
            }

            mActiveOrders.clear();
            mActiveOrders.addAll(newActiveOrders);

            mOtherOrders.clear();
            mOtherOrders.addAll(newOtherOrders);

            // mAdapter is this same adapter; the call makes the ListView ask again for getCount
            // and getView.
            mAdapter.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mActiveOrders.size() + mOtherOrders.size();
		}

		/**
		 * Example: with 2 active and 3 other orders, position 1 returns active[1] and position 3
		 * returns other[3 - 2] = other[1].
		 */
		@Override
		public Order getItem(int position) {
			return position < mActiveOrders.size() ? mActiveOrders.get(position) : mOtherOrders.get(position - mActiveOrders.size());
		}
		
		@Override
		public long getItemId(int position) {
			// The row index serves as the id, which matches hasStableIds returning false.
			return position;
		}
		
		/**
		 * Views are recycled through a ViewHolder in the tag. holder.pos is updated on every bind,
		 * because the click and touch handlers look up the order through it. Rendering is chosen
		 * by type: railway first, then air, then hotel, and a hotel needs at least one hotel
		 * segment. With none of these, only the shared part is filled in.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.orders_card, parent, false);
				
				holder = new ViewHolder(convertView);

				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.pos = position;

			final Order order = getItem(position);
			getCommonView(position, holder, order);

			if (order.railwayPositions.size() > 0) {
				getRailwayView(holder, order);

			} else if (order.aviaPositions.size() > 0) {
				getAviaView(holder, order);

			} else if (order.hotelPositions.size() > 0 && order.hotelSegments != null && order.hotelSegments.size() > 0) {
				getHotelView(holder, order);
			}
			return convertView;
		}

		/**
		 * Fills the parts every card shares: buy button, group title, dimming, order number and
		 * creation date. It also hides segment rows 1 and 2 so a recycled card shows no leftover
		 * rows; only the air renderer shows them again.
		 */
		public void getCommonView(int position, ViewHolder holder, final Order order) {
			if (order.hotelPositions.size() == 0) {
				// Non-hotel orders get a buy button only in the payment or surcharge states, or
				// when the developer switch forces it on.
				boolean isEnableBuyButton = (
						DevActivity.ALWAYS_ALLOW_ORDER_BUY_BUTTON.isOn() ||
						"ClientOrderExpectsPayment".equals(order.getStateSysName()) ||
						"ClientOrderExpectsSurcharge".equals(order.getStateSysName()));

                // Reads position 0 without a size check, so every non-hotel order must have at
                // least one buying position. The English state name "In progress" hides the button
                // even in a payable state.
                ClientOrderType cot = order.allBuyingPositions.get(0).orderPos;
                if(null != cot && null != cot.stateNameEn) {
					if(cot.stateNameEn.equals("In progress")){
						isEnableBuyButton = false;
					}
                }

				holder.buyButton.setVisibility(isEnableBuyButton ? View.VISIBLE : View.GONE);
			}
			else{
				holder.buyButton.setVisibility(View.GONE);
			}
			// The listener is set only while the button is visible. It saves the order as JSON in
			// preferences and asks for payment options; the answer is handled by
			// ProcessorListener.
			if (holder.buyButton.getVisibility() == View.VISIBLE) {
				holder.buyButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Preferences.INSTANCE.bookingFromOrdersOrder.set(App.getGson().toJson(order));
						orderProcessor.requestPaymentOptions(false, order.getOrderId());
					}
				});
			}
			holder.segmentRows[1].setVisibility(View.GONE);
			holder.segmentRows[2].setVisibility(View.GONE);
			// A group title appears on the first row and on the first other order (position ==
			// number of active orders). Example: with no active orders, both conditions hold at
			// position 0 and the title reads the other-orders label.
			holder.textOrdersGroup.setVisibility(position == 0 || position == mActiveOrders.size() ? View.VISIBLE : View.GONE);
			if (holder.textOrdersGroup.getVisibility() == View.VISIBLE)
				holder.textOrdersGroup.setText(position == 0 && mActiveOrders.size() != 0 ? R.string.orders_group_active : R.string.orders_group_other);
			// List membership uses Order.equals, so other orders are drawn slightly faded (alpha
			// 0.89).
			if (oldOtherOrders.contains(order)) {
				holder.backgroundCard.setAlpha(0.89f);
			} else {
				holder.backgroundCard.setAlpha(1f);
			}

			// setLetterSpacing exists only from API 21 (Lollipop), hence the version check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				holder.textOrdersGroup.setLetterSpacing(0.1f);

			holder.textOrderNumber.setText(getString(R.string.common_number_sign) +" "+ order.getOrderNumber());
			holder.textCreatedDate.setText(order.getCreateDateString());
		}

		/**
		 * Railway orders show one segment row from railwaySegment. The booking number is shown
		 * only when the segment, its orderPos and bookingName are all non-null.
		 */
		public void getRailwayView(ViewHolder holder, Order order) {
			holder.rating.setVisibility(View.GONE);

			holder.segmentRowsLayout.setVisibility(View.VISIBLE);
			holder.hotelRowsLayout.setVisibility(View.GONE);

			holder.imgOrderTrain.setVisibility(View.VISIBLE);
			holder.imgOrderHotel.setVisibility(View.INVISIBLE);
			holder.imgOrderPlane.setVisibility(View.INVISIBLE);
			holder.hotelName.setVisibility(View.GONE);
			holder.hotelDates.setVisibility(View.GONE);

			RailwaySegmentEntity segment = order.railwaySegment;
			if(segment != null) {
				if (segment.orderPos != null) {
					if (segment.orderPos.bookingName != null) {
						holder.textBookingNumber.setVisibility(View.VISIBLE);
					} else {
						holder.textBookingNumber.setVisibility(View.GONE);
					}
				} else {
					holder.textBookingNumber.setVisibility(View.GONE);
				}
			} else {
				holder.textBookingNumber.setVisibility(View.GONE);
			}
			if(segment != null && holder.textBookingNumber.getVisibility() == View.VISIBLE) {
				holder.textBookingNumber.setText(getString(R.string.order_booking_number).toLowerCase() + " " + segment.orderPos.bookingName);
			}

			Collection<String> visibleAdditionalPositions = order.getVisibleAdditionalPositions();
			holder.textOrderAdditionalPositions.setVisibility(visibleAdditionalPositions.isEmpty() ? View.GONE : View.VISIBLE);
			if (!visibleAdditionalPositions.isEmpty())
				holder.textOrderAdditionalPositions.setText(OrdersFragment.getVisibleAdditionalPositionsText(visibleAdditionalPositions));

			if(segment != null) {
				String fromDate = TimeUtils.calendarToStringHumanDateFormatLongYearShortMonth(TimeUtils.stringToCalendarWithoutTimeZone(segment.startDate, TimeUtils.DATE_FORMAT_YYYYMMDD));
				holder.segmentRows[0].setVisibility(View.VISIBLE);
				((TextView) holder.segmentRows[0].findViewById(R.id.text_from_date)).setText(fromDate);
				((TextView)holder.segmentRows[0].findViewById(R.id.text_from_date)).setTextColor(ColorHelper.getSegmentColorByPosition(getResources(), 0));
				((TextView) holder.segmentRows[0].findViewById(R.id.text_segment)).setText(segment.startStationName + " - " + segment.endStationName);

				// A single railway row gets a fixed 32 dp arrow height.
				ViewGroup.LayoutParams lp = holder.arrow.getLayoutParams();
				lp.height = CommonUtils.dpToPx(getContext(), 32);
				holder.arrow.setLayoutParams(lp);
			}
			// The passenger-count spacer is shown first and then hidden with the extras spacer
			// when there is no extras line, so both spacers go together.
			holder.viewOrderPositionsFull.findViewById(R.id.space_passengers_count).setVisibility(View.VISIBLE);
			if (holder.textOrderAdditionalPositions.getVisibility() != View.VISIBLE) {
				holder.viewOrderPositionsFull.findViewById(R.id.space_additional_positions).setVisibility(View.GONE);
				holder.viewOrderPositionsFull.findViewById(R.id.space_passengers_count).setVisibility(View.GONE);
			}
			if (segment != null) {
				if (segment.orderPos != null) {
					// Picks a word form by count: 1 uses order_passengers_1, 2 to 4 use
					// order_passengers_2, and any other value (0 or 5 and up) uses
					// order_passengers_5. Example: 3 gives "3 " plus order_passengers_2.
					if (segment.orderPos.bookingPassengerCount == 1) {
						holder.textPassangersCount.setText(segment.orderPos.bookingPassengerCount + " " + getResources().getString(R.string.order_passengers_1));
					} else if (segment.orderPos.bookingPassengerCount > 1 && segment.orderPos.bookingPassengerCount < 5) {
						holder.textPassangersCount.setText(segment.orderPos.bookingPassengerCount + " " + getResources().getString(R.string.order_passengers_2));
					} else holder.textPassangersCount.setText(segment.orderPos.bookingPassengerCount + " " + getResources().getString(R.string.order_passengers_5));
				}
			}

			String fullPrice = CommonUtils.getPrice(order.getPrice());
			setPriceView(holder, order, fullPrice);
		}

		/**
		 * Air orders list each booking name and up to three route rows per position; the arrow is
		 * sized from the number of complete routes.
		 */
		public void getAviaView(ViewHolder holder, Order order) {
			holder.segmentRowsLayout.setVisibility(View.VISIBLE);
			holder.rating.setVisibility(View.GONE);

			holder.imgOrderTrain.setVisibility(View.INVISIBLE);
			holder.imgOrderHotel.setVisibility(View.INVISIBLE);
			holder.imgOrderPlane.setVisibility(View.VISIBLE);
			holder.hotelRowsLayout.setVisibility(View.GONE);
			holder.hotelName.setVisibility(View.GONE);
			holder.hotelDates.setVisibility(View.GONE);

			Collection<String> visibleAdditionalPositions = order.getVisibleAdditionalPositions();
			holder.textOrderAdditionalPositions.setVisibility(visibleAdditionalPositions.isEmpty() ? View.GONE : View.VISIBLE);
			if (!visibleAdditionalPositions.isEmpty())
				holder.textOrderAdditionalPositions.setText(OrdersFragment.getVisibleAdditionalPositionsText(visibleAdditionalPositions));
			holder.viewOrderPositionsFull.findViewById(R.id.space_passengers_count).setVisibility(View.VISIBLE);
			if (holder.textOrderAdditionalPositions.getVisibility() != View.VISIBLE || visibleAdditionalPositions.isEmpty()) {
				holder.viewOrderPositionsFull.findViewById(R.id.space_additional_positions).setVisibility(View.GONE);
				holder.viewOrderPositionsFull.findViewById(R.id.space_passengers_count).setVisibility(View.GONE);
			}
			// The booking text is rebuilt on each pass, so the last pass shows all names joined,
			// e.g. "AB12, CD34".
			String bookingNumber = "";
			for (int i = 0; i < order.aviaPositions.size(); i++) {
				AviaOrderPosition aviaPosition = order.aviaPositions.get(i);

				bookingNumber = bookingNumber + aviaPosition.orderPos.bookingName;
				if (i != order.aviaPositions.size() - 1)
					bookingNumber = bookingNumber + ", ";
				holder.textBookingNumber.setText(getString(R.string.order_booking_number).toLowerCase() + " " +  bookingNumber);

				// Counted per position and applied after its inner loop, so with several air
				// positions the last one sets the arrow height. Row index j starts at 0 for every
				// position, so later positions write over earlier rows.
				int segmentCount = 0;
				for (int j = 0; j < aviaPosition.segments.size(); j++) {
					// Each entry is a chain of legs: the row shows the first leg's origin and the
					// last leg's destination. The Optional location is preferred over the airport
					// name, and "" is used if both are missing.
					List<ClientOrderSegmentType> segments = aviaPosition.segments.get(j);

					String fromLocation = "";
					ClientOrderSegmentType segFrom = segments.get(0);
					if (segFrom.getFromLocation().isPresent()) {
						fromLocation = segFrom.getFromLocation().get();
					} else if (segFrom.fromAirportName != null) {
						fromLocation = segFrom.fromAirportName;
					}

					String toLocation = "";
					ClientOrderSegmentType segTo = segments.get(segments.size() - 1);
					if (segTo.getToLocation().isPresent()) {
						toLocation = segTo.getToLocation().get();
					} else if (segTo.toAirportName != null) {
						toLocation = segTo.toAirportName;
					}

					// Only three rows exist in the card, so routes past the third are not drawn,
					// but they still count toward segmentCount.
					if (j < holder.segmentRows.length) {
						holder.segmentRows[j].setVisibility(View.VISIBLE);
						((TextView) holder.segmentRows[j].findViewById(R.id.text_segment)).setText(fromLocation + " " + "\u2014" + " " + toLocation);
						((TextView) holder.segmentRows[j].findViewById(R.id.text_from_date)).setText(TimeUtils.calendarToStringDDMMMYYYY(segments.get(0).getFromCalendar()));
						((TextView) holder.segmentRows[j].findViewById(R.id.text_from_date)).setTextColor(ColorHelper.getSegmentColorByPosition(getResources(), j));
					}

					// A route counts only when origin, destination and formatted date are all
					// non-empty. Example: two complete routes give an arrow of 30 dp × 2 = 60 dp.
					if (fromLocation.length() > 0 && toLocation.length() > 0 && TimeUtils.calendarToStringDDMMMYYYY(segments.get(0).getFromCalendar()).length() > 0) {
						segmentCount ++;
					}
				}

				ViewGroup.LayoutParams lp = holder.arrow.getLayoutParams();
				lp.height = CommonUtils.dpToPx(getContext(), 30) * segmentCount;
				holder.arrow.setLayoutParams(lp);

				String fullPrice = CommonUtils.getPrice(order.getPrice());
				setPriceView(holder, order, fullPrice);
			}
			// The passenger count comes from the first air position only and uses the same 1 / 2–4
			// / other word forms as the railway card.
			if (order.aviaPositions.size() > 0) {
				if (order.aviaPositions.get(0).orderPos.bookingPassengerCount == 1) {
					holder.textPassangersCount.setText(order.aviaPositions.get(0).orderPos.bookingPassengerCount + " " + getResources().getString(R.string.order_passengers_1));
				} else if (order.aviaPositions.get(0).orderPos.bookingPassengerCount > 1 && order.aviaPositions.get(0).orderPos.bookingPassengerCount < 5) {
					holder.textPassangersCount.setText(order.aviaPositions.get(0).orderPos.bookingPassengerCount + " " + getResources().getString(R.string.order_passengers_2));
				} else
					holder.textPassangersCount.setText(order.aviaPositions.get(0).orderPos.bookingPassengerCount + " " + getResources().getString(R.string.order_passengers_5));
			}
		}

		/**
		 * Hotel cards show a summary of the first hotel segment instead of route rows. The arrow
		 * height is a fixed 60 dp.
		 */
		public void getHotelView(ViewHolder holder, Order order) {
			holder.rating.setVisibility(View.VISIBLE);
			

			holder.hotelRowsLayout.setVisibility(View.VISIBLE);
			holder.segmentRowsLayout.setVisibility(View.GONE);

			holder.imgOrderTrain.setVisibility(View.INVISIBLE);
			holder.imgOrderHotel.setVisibility(View.VISIBLE);
			holder.hotelName.setVisibility(View.VISIBLE);
			holder.hotelDates.setVisibility(View.VISIBLE);

			holder.imgOrderPlane.setVisibility(View.INVISIBLE);
			holder.textOrderAdditionalPositions.setVisibility(View.GONE);

			String bookingNumber = "";
			for(int i = 0; i < order.hotelPositions.size(); ++i){
				HotelOrderPosition hotelPosition = order.hotelPositions.get(i);

				bookingNumber = bookingNumber + hotelPosition.orderPos.bookingName;
				if (i != order.hotelPositions.size() - 1)
					bookingNumber = bookingNumber + ", ";
				holder.textBookingNumber.setText(getString(R.string.order_booking_number).toLowerCase() + " " +  bookingNumber);
			}

			//
			// Build Summary
			//
			if(order.hotelSegments.get(0).hotelName != null) {
				holder.hotelName.setText(order.hotelSegments.get(0).hotelName + ", " +
										 (order.hotelSegments.get(0).cityName == null ? "" : order.hotelSegments.get(0).cityName));
			}

			holder.rating.setStarCount(order.hotelSegments.get(0).starRating);

			if (order.hotelSegments.get(0).dateIn != null && order.hotelSegments.get(0).dateOut != null) {

                // The check-in date is cut to its first six characters, so the formatted string
                // must have at least six, while the check-out date is shown in full.
                String fromDate = TimeUtils.calendarToStringHumanDateFormatLongYearShortMonth(TimeUtils.stringToCalendarWithoutTimeZone(order.hotelSegments.get(0).dateIn, TimeUtils.DATE_FORMAT_YYYYMMDD)).substring(0, 6);
                String toDate = TimeUtils.calendarToStringHumanDateFormatLongYearShortMonth(TimeUtils.stringToCalendarWithoutTimeZone(order.hotelSegments.get(0).dateOut, TimeUtils.DATE_FORMAT_YYYYMMDD));
                holder.hotelDates.setText(fromDate + " - " + toDate);

			}

			ViewGroup.LayoutParams lp = holder.arrow.getLayoutParams();
			lp.height = CommonUtils.dpToPx(getContext(), 30)*2;
			holder.arrow.setLayoutParams(lp);

			// The extras line was set to GONE above, so this always holds for hotels and both
			// spacers are hidden.
			if(holder.textOrderAdditionalPositions.getVisibility() != View.VISIBLE) {

				holder.viewOrderPositionsFull.findViewById(R.id.space_additional_positions).setVisibility(View.GONE);
				holder.viewOrderPositionsFull.findViewById(R.id.space_passengers_count).setVisibility(View.GONE);
			}
			if (order.hotelPositions.size() > 0) {
				// Uses guest word forms with the same 1 / 2–4 / other split, taken from the first
				// hotel position.
				if (order.hotelPositions.get(0).orderPos.bookingPassengerCount == 1) {
					holder.textPassangersCount.setText(order.hotelPositions.get(0).orderPos.bookingPassengerCount + " " + getResources().getString(R.string.order_guests_1));
				} else if(order.hotelPositions.get(0).orderPos.bookingPassengerCount > 1 && order.hotelPositions.get(0).orderPos.bookingPassengerCount < 5){
					holder.textPassangersCount.setText(order.hotelPositions.get(0).orderPos.bookingPassengerCount + " " + getResources().getString(R.string.order_guests_2));
				} else
					holder.textPassangersCount.setText(order.hotelPositions.get(0).orderPos.bookingPassengerCount + " " + getResources().getString(R.string.order_guests_5));
			}

			String fullPrice = CommonUtils.getPrice(order.getPrice());
			setPriceView(holder, order, fullPrice);
		}

        /**
         * The currency symbol is always RUB, whatever the order itself holds.
         */
        public void setPriceView(ViewHolder holder, Order order, String fullPrice) {
			SpannedStringBuilder ssb = new SpannedStringBuilder(getContext());
			ssb.append(fullPrice).append(" ").appendCurrencySymbol(OzonCurrency.RUB);
			holder.textOrderPrice.setText(ssb.build());
			holder.textOrderState.setText(order.getStateName());
		}

		/**
		 * The card's parent carries the ViewHolder tag, which ties the click to the row. The order
		 * and its documents from the local database are saved as JSON in preferences for the
		 * detail screen, which is chosen in the same railway, air, hotel order as getView.
		 */
		@Override
		public void onClick(View view) {
			ViewHolder holder = (ViewHolder) ((View) view.getParent()).getTag();
			Order order = getItem(holder.pos);
			Preferences.INSTANCE.bookingFromOrdersOrder.set(App.getGson().toJson(order));
            DocumentsResponseType doc = mOrders.documetsUpdateManager.requestDocumentsFromDB(getItem(holder.pos).getOrderId());
            Preferences.INSTANCE.documentCurrentOrder.set(App.getGson().toJson(doc));

            if(!(order.railwayPositions.isEmpty())) {
                startActivityForResultOneInstance(new Intent(mListView.getContext(), RailwayOrderActivity.class), REQUEST_ORDER);
            } else if(!(order.aviaPositions.isEmpty())){
                startActivityForResultOneInstance(new Intent(mListView.getContext(), OrderActivity.class), REQUEST_ORDER);
			} else if(!(order.hotelPositions.isEmpty())){
                startActivityForResultOneInstance(new Intent(mListView.getContext(), HotelOrderActivity.class), REQUEST_ORDER);
            }

		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		/**
		 * Lets only one card be pressed at a time. The first ACTION_DOWN records its row. Any
		 * other ACTION_DOWN before release returns true and is swallowed, so no click follows.
		 * Only UP or CANCEL on the recorded row clears it. Returning false otherwise lets the
		 * normal click go ahead.
		 */
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			ViewHolder holder = (ViewHolder) ((View) view.getParent()).getTag();
			final int action = event.getAction();
			boolean mConsumed = false;

			switch (action) {
				case MotionEvent.ACTION_DOWN: {
					if (mItemPressedPos == -1) {
						mItemPressedPos = holder.pos;
					} else {
						mConsumed = true;
					}
					break;
				}

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL: {
					if (holder.pos == mItemPressedPos)
						mItemPressedPos = -1;
					break;
				}
			}

			return mConsumed;
		}

		/**
		 * Looks up the card's views once per inflated layout and attaches this adapter as the
		 * click and touch listener once, not on every bind.
		 */
		private class ViewHolder {
			int pos;

			final View buyButton;
			final View backgroundCard;
			final ImageView imgOrderPlane;
			final ImageView imgOrderTrain;
			final ImageView imgOrderHotel;
			final TextView textOrdersGroup;
			final TextView textOrderNumber;
			final TextView textCreatedDate;
			final TextView textPassangersCount;
			final View viewOrderPositionsFull;
			final View viewClickable;
			final LinearLayout segmentRowsLayout;
			final RelativeLayout hotelRowsLayout;
			final SimpleStarsView rating;
			final TextView hotelName;
			final TextView hotelDates;
			final LinearLayout[] segmentRows;
			final TextView textBookingNumber;
			final TextView textOrderAdditionalPositions;
			final TextView textOrderPrice;
			final TextView textOrderState;
            final ColoredStateListImageView arrow;
			
			ViewHolder(View view) {
				buyButton = view.findViewById(R.id.buy_button_layout);
				backgroundCard = view.findViewById(R.id.card_view);
				imgOrderPlane = (ImageView) view.findViewById(R.id.view_plane);
				imgOrderTrain = (ImageView) view.findViewById(R.id.view_train);
				imgOrderHotel = (ImageView) view.findViewById(R.id.view_hotel);
				textOrdersGroup = (TextView) view.findViewById(R.id.text_orders_group);
				textOrderNumber = (TextView) view.findViewById(R.id.card_view).findViewById(R.id.text_order_number);
				textCreatedDate = (TextView) view.findViewById(R.id.card_view).findViewById(R.id.text_create_date);
				textPassangersCount = (TextView) view.findViewById(R.id.card_view).findViewById(R.id.passangers_count);
				viewOrderPositionsFull = view.findViewById(R.id.card_view).findViewById(R.id.view_order_positions_full);
				viewClickable = view.findViewById(R.id.card_view).findViewById(R.id.clickable);
				segmentRowsLayout = (LinearLayout) viewOrderPositionsFull.findViewById(R.id.segment_rows_layout);
				hotelRowsLayout = (RelativeLayout) viewOrderPositionsFull.findViewById(R.id.hotelDescriptionLayout);
				rating = (SimpleStarsView) hotelRowsLayout.findViewById(R.id.hotel_rating);
				hotelName = (TextView) hotelRowsLayout.findViewById(R.id.hotel_title);
				hotelDates = (TextView) hotelRowsLayout.findViewById(R.id.hotel_dates);
				// Fixed at three rows; the air renderer relies on this length as its upper bound.
				segmentRows = new LinearLayout[3];
				segmentRows[0] = (LinearLayout) viewOrderPositionsFull.findViewById(R.id.view_segment_0);
				segmentRows[1] = (LinearLayout) viewOrderPositionsFull.findViewById(R.id.view_segment_1);
				segmentRows[2] = (LinearLayout) viewOrderPositionsFull.findViewById(R.id.view_segment_2);
				textBookingNumber = (TextView) view.findViewById(R.id.text_booking_number);
				textOrderAdditionalPositions = (TextView) viewOrderPositionsFull.findViewById(R.id.text_order_additional_positions);
				textOrderPrice = (TextView) viewOrderPositionsFull.findViewById(R.id.text_order_price);
				textOrderState = (TextView) viewOrderPositionsFull.findViewById(R.id.text_order_state);

				backgroundCard.setOnClickListener(OrdersAdapter.this);
				backgroundCard.setOnTouchListener(OrdersAdapter.this);
                arrow = (ColoredStateListImageView) viewOrderPositionsFull.findViewById(R.id.view_order_positions_container).findViewById(R.id.arrow);
			}
		}

	}
	
	//
	//  Processor Listener
	//
	
	private class ProcessorListener implements ModelBase.Listener {
		/**
		 * Acts only when the processor has finished. With no error and the PaymentOptions state,
		 * it opens the legal-entity or individual purchase screen and clears the task. Other
		 * states and any errors go to login or an alert. updateView runs in every case.
		 */
		@Override
		public void onStateChanged() {
            if (!orderProcessor.isUpdating()) {
				if (orderProcessor.getError() == null) {
                    if (orderProcessor.getState() == OrderProcessor.State.PaymentOptions) {
                        if (orderProcessor.getPaymentOptions().isClientJuridic()) {
                            getBaseActivity().startActivityOneInstanceClearTask(JuridicPurchaseActivity.class);
                        } else {
                            getBaseActivity().startActivityOneInstanceClearTask(FisicPurchaseActivity.class);
                        }
                    }
				} else if (orderProcessor.getError().getErrorType() == OrderProcessor.Error.NotAuthorized) {
					getBaseActivity().showLoginFragment(R.id.view_content, false);
				} else if (orderProcessor.getError().isNetworkError()) {
					getBaseActivity().showWarningInternetAlert();
				} else if (orderProcessor.getError().isServerError()) {
					getBaseActivity().showWarningServerAlert();
				} else {
					getBaseActivity().showErrorUnknownAlert();
				}
			}
			updateView();
		}
	}
	
}
