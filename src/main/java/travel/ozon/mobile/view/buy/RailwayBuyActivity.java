/*
 * Shows the booking screen for railway seats chosen earlier, keeps the footer price current and
 * sends the booking request. The seat choice comes from the intent and the availability result
 * from the shared booking holder. init runs the setup steps in a fixed order: getArgs fills the
 * fields that the header, seat text, insurance, price and temporary order steps then read.
 * fillTempOrdersData replaces the holder's temporary order with one order and one railway segment.
 * The buy button checks the terms, passengers, email and phone in turn; each failure opens a
 * tagged dialog that onButtonClick uses to scroll to or focus the field. When every check passes,
 * or after authorization, gatherInfo builds the request and orderProcessor sends it.
 */
package travel.ozon.mobile.view.buy;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.analytics.IAnalytics;
import travel.ozon.mobile.model.buy.dto.ClientOrderRailwaySegmentType;
import travel.ozon.mobile.model.buy.dto.ClientOrderType;
import travel.ozon.mobile.model.buy.dto.OrdersResponseType;
import travel.ozon.mobile.model.buy.dto.Passenger;
import travel.ozon.mobile.model.buy.dto.PrepareForRequest;
import travel.ozon.mobile.model.buy.dto.RailwayBookingRequestType;
import travel.ozon.mobile.model.common.dto.Insurance;
import travel.ozon.mobile.model.railway.train_dto.RailwayAvailabilityType;
import travel.ozon.mobile.model.railway.train_dto.Route;
import travel.ozon.mobile.model.railway.train_dto.SeatSet;
import travel.ozon.mobile.model.railway.train_dto.Train;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.OzonUtils;
import travel.ozon.mobile.utils.TimeUtils;
import travel.ozon.mobile.view.results.info.MarginsInfoFragment;
import travel.ozon.mobile.view.results.info.UFSView;
import travel.ozon.mobile.view.results.train_details.SeatsInfo;
import travel.ozon.mobile.view.results.train_details.TrainDetailsHeaderVH;

public class RailwayBuyActivity extends BuyActivity implements TrainDetailsHeaderVH.ITrainDetailsHeader, MarginsInfoFragment.IMarginsInfo {
   public static final String TAG = "RailwayBuyActivity";

   @Bind(R.id.railway_passenger_info_order_container)
   LinearLayout orderContainer;

   @Bind(R.id.scroll)
   ScrollView mScroll;

   @Bind(R.id.train_details_header_info)
   LinearLayout trainDetailsHeaderInfo;

   @Bind(R.id.railway_passenger_info_carriage_info)
   TextView railwayPassengerInfoCarriageInfo;

   @Bind(R.id.railway_passenger_info_seats_info)
   TextView railwayPassengerInfoSeatsInfo;

   @Bind(R.id.railway_passenger_info_carrier)
   TextView railwayPassengerInfoCarrier;

   @Bind(R.id.railway_passenger_info_ereg_info)
   TextView railwayPassengerInfoEregInfo;

   /**
    * Starts empty so that toLowerCase works when the seat category is empty. It is set only in
    * initSeatsInfo, which init runs before fillTempOrdersData reads it.
    */
   private String categoryCarriage = "";

   /**
    * The availability result from the booking holder, cast in getArgs; gatherInfo takes the
    * responseId from it.
    */
   RailwayAvailabilityType fullData;
   private Route route;
   private List<Insurance> insurances;
   private List<Train> listTrains;
   /**
    * The requested seat count; when the chosen seat array matches it, the individual seat numbers
    * are used instead of the seat range.
    */
   private int totalSeatsCount;
   /**
    * Copied from the remote check-in flag of the first train and sent as segment checkIn 1 or 0.
    */
   private boolean eReg;
   /**
    * Set only by getExtras, from the nested "seats_info" bundle; it gives the train, seat set,
    * carriage and seats the user chose.
    */
   private SeatsInfo seatsInfo;

   @Override
   public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentViewWithToolbar(R.layout.fragment_railway_passenger_info);
      // Binding must happen after the content view is set and before init, because init and its
      // helpers use mScroll, orderContainer and the other bound views.
      ButterKnife.bind(this);
      init(mScroll, savedInstanceState);
   }

   @Override
   protected void init(final View root, final Bundle savedInstanceState) {
      super.init(root, savedInstanceState);
      if (mViewPassengers != null) {
         mViewPassengers.setListener(this);
      }
      // getArgs must run first; every later step reads listTrains, seatsInfo, route, insurances or
      // totalSeatsCount.
      getArgs();
      initHeader();
      initSeatsInfo();
      initInsurance();
      initFooter();
      // updatePrice runs after initInsurance, because it counts insurance only once the insurance
      // view has been made visible.
      updatePrice();

      // This must follow initSeatsInfo, which sets categoryCarriage for the segment's
      // carriageType.
      fillTempOrdersData();

      // Booking results from orderProcessor go to a BuyOrderListener that places its fragments in
      // railway_route_container.
      registerModelListener(orderProcessor, new BuyOrderListener(this, getContainerForFragments()));
   }

   /**
    * Sends price, fare-terms and buy clicks to onClick, adds a UFSView to the footer and removes
    * the footer's padding.
    */
   private void initFooter() {
      footerViewHolder.viewPrice.setOnClickListener(this);
      footerViewHolder.mViewFareTerms.setOnClickListener(this);
      footerViewHolder.buttonBuy.setOnClickListener(this);

      UFSView ufsView = new UFSView(this);
      ufsView.setMainColorRes(R.color.black);
      ufsView.setLightBackground(true);

      footerViewHolder.buyFooterFooter.addView(ufsView);
      footerViewHolder.buyFooterFooter.setPadding(0, 0, 0, 0);

      // The footer is appended as the last child of the order container, below the views it
      // already holds.
      orderContainer.addView(footerViewHolder.v);
   }

   private void initSeatsInfo() {
      // The carriage category is read from the first seat set of the first train, not from the
      // chosen one, and the list must not be empty.
      String categoryStr = listTrains.get(0).getSeatSets().get(0).getCategory();

      StringBuilder seatsInfoStr = new StringBuilder();

      if (!categoryStr.isEmpty()) {
         // The category code is translated through the "RailwayCarriageType" dictionary; an empty
         // code keeps categoryCarriage empty.
         categoryCarriage = getModel().dictionaryDatabaseModel.getStringResult("RailwayCarriageType", categoryStr);
      }

      String carriageInfo = String.format(getString(R.string.rzd_carriage_hint), seatsInfo.getCarriageNumber(), categoryCarriage.toLowerCase());
      seatsInfoStr.append(carriageInfo).append(" ");
      // Seat numbers are listed one by one if the array holds at least totalSeatsCount entries,
      // e.g. {12, 13} gives "<seats> 12, 13. ". Otherwise only the range ends are shown, e.g. {10,
      // 11, 12} gives "<range> 10 - 12. ".
      if (seatsInfo.getSeats() != null && seatsInfo.getSeats().length >= totalSeatsCount) {
         seatsInfoStr.append(getString(R.string.rzd_seats));
         for (int i = 0; i < seatsInfo.getSeats().length; i++) {
            seatsInfoStr.append(" ").append(seatsInfo.getSeats()[i]);
            if (i != (seatsInfo.getSeats().length - 1)) {
               seatsInfoStr.append(",");
            }
         }
         seatsInfoStr.append(". ");
      } else {
         seatsInfoStr.append(getString(R.string.rzd_seats_range));
         seatsInfoStr.append(" ").append(seatsInfo.getSeatsRange()[0]).append(" - ").append(seatsInfo.getSeatsRange()[seatsInfo.getSeatsRange().length - 1]).append(". ");

      }
      // The adult text follows directly after the seats sentence, while the child and infant parts
      // each start with ", ". The plural string picks its form by the count and also inserts that
      // count.
      if (mAdultCount > 0) {
         seatsInfoStr.append(getResources().getQuantityString(R.plurals.rzd_adults, mAdultCount, mAdultCount));
      }

      if (mChildCount > 0) {
         seatsInfoStr.append(", ").append(getResources().getQuantityString(R.plurals.rzd_children_with_places, mChildCount, mChildCount));
      }

      if (mInfantCount > 0) {
         seatsInfoStr.append(", ").append(getResources().getQuantityString(R.plurals.rzd_children_without_places, mInfantCount, mInfantCount));
      }

      //распихивание полученных данных
      railwayPassengerInfoCarriageInfo.setText(seatsInfoStr);

      // The separate seats view is hidden because all of its text already goes into the carriage
      // info view.
      railwayPassengerInfoSeatsInfo.setVisibility(View.GONE);

      // The carrier comes from the chosen seat set. If no seat set matches, the carrier view keeps
      // its layout visibility.
      SeatSet seatSet = getSeatSetByIndexAndTrainIndex(seatsInfo.getTrainIndex(), seatsInfo.getSeatSetIndex(), listTrains);

      if (seatSet != null) {
         String carrier = seatSet.getCarrier();
         railwayPassengerInfoCarrier.setText(String.format("%s: %s", getString(R.string.train_carrier), carrier));
         railwayPassengerInfoCarrier.setVisibility(View.VISIBLE);
      }

      // The e-registration notice depends on the first train's remote check-in flag.
      railwayPassengerInfoEregInfo.setVisibility(listTrains.get(0).getRemoteCheckIn() ? View.VISIBLE : View.GONE);
   }

   @Override
   protected void updatePrice() {
      double insurancesPrice = 0;
      if (viewInsurance.getVisibility() == View.VISIBLE) {
         insurancesPrice = InsuranceView.getInsurancesPrice(insurances);
      }
      final SeatSet seatSet = getSeatSetByIndexAndTrainIndex(seatsInfo.getTrainIndex(), seatsInfo.getSeatSetIndex(), listTrains);
      double totalPrice = (seatSet != null ? seatSet.getPrice().getTotalPrice() : 0) + insurancesPrice;
      CommonUtils.logD(TAG, "total price = " + totalPrice);
      updateTextPrice(totalPrice, footerViewHolder.mTextPrice, R.color.white);
   }

   @Override
   protected String getTag() {
      return "OrderRailway";
   }

   /**
    * Matches on Train.getIndex rather than list position; returns the first match or null.
    */
   private Train getTrainByIndex(int trainIndex, List<Train> listTrains) {
      for (Train train : listTrains) {
         if (train.getIndex() == trainIndex) {
            return train;
         }
      }
      return null;
   }

   /**
    * Finds the train by its index, then a seat set within that train by its own index; returns
    * null if either is missing.
    */
   private SeatSet getSeatSetByIndexAndTrainIndex(int trainIndex, int seatSetIndex, List<Train> trainList) {
      Train train = getTrainByIndex(trainIndex, trainList);
      if (train != null) {
         for (SeatSet seatSet : train.getSeatSets()) {
            if (seatSet.getIndex() == seatSetIndex) {
               return seatSet;
            }
         }
      }
      return null;
   }

   private void initInsurance() {
      // The insurance views are shown only for a non-empty list; otherwise they keep their layout
      // state and updatePrice leaves insurance out.
      if (!CommonUtils.isListEmpty(insurances)) {
         insuranceExpressView.setVisibility(View.VISIBLE);
         insuranceExpressView.setText(getString(R.string.buy_insurance_title));
         viewInsurance.setVisibility(View.VISIBLE);
         viewInsurance.init(this, insurances);
      }
   }

   @Override
   public void onInsuranceSelectionChanged() {
      updatePrice();
   }

   @Override
   public void onButtonClick(final DialogFragment dialog, final int which) {
      if ("dialogAccept".equals(dialog.getTag()) && which == AlertDialog.BUTTON_POSITIVE) {
         // The scroll is posted to the UI thread's queue, so it runs after the current event is
         // handled and then moves the terms checkbox into view.
         mScroll.post(new Runnable() {
            @Override
            public void run() {
               mScroll.smoothScrollTo(0, (int) CommonUtils.getViewInScrollPosition(footerViewHolder.mCheckFareAcceptTerms));
            }
         });
      }
      else if ("dialogWrongPassengerCount".equals(dialog.getTag()) && which == AlertDialog.BUTTON_POSITIVE) {
         // Scrolls to the first passenger without data and clicks it, so the user lands in that
         // passenger's entry.
         final View firstEmptyPassengerView = mViewPassengers.getFirstEmptyPassengerView();
         mScroll.scrollTo(0, (int) CommonUtils.getViewInScrollPosition(firstEmptyPassengerView));
         mViewPassengers.performPassengerClick(firstEmptyPassengerView);
      }
      else if ("dialogWrongEmail".equals(dialog.getTag()) && which == AlertDialog.BUTTON_POSITIVE) {
         CommonUtils.postShowSoftKeyboard(editEmail);
      }
      else if ("dialogFillPhone".equals(dialog.getTag()) && which == AlertDialog.BUTTON_POSITIVE) {
         CommonUtils.postShowSoftKeyboard(editPhone);
      }
   }

   @Override
   public void onPassengerClick(final Passenger.AgeType type, final int number) {
      super.onPassengerClick(type, number);
   }

   @Override
   protected void fillTempOrdersData() {
      OrdersResponseType ordersResponceType = App
            .getInstance()
            .model.bookingHolder.getTempOrdersResponceType();

      ClientOrderType clientOrderType = new ClientOrderType();
      clientOrderType.orderPosType = "ClientOrderPositionRailway";
      clientOrderType.posStateSysName = "ClientOrderPositionRailwayExpectsPayment";
      // The passenger count is the requested seat count, not the number of passengers entered.
      clientOrderType.bookingPassengerCount = totalSeatsCount;

      List<ClientOrderType> listClientOrderType = new ArrayList<>();
      listClientOrderType.add(clientOrderType);

      ordersResponceType.clientOrders = listClientOrderType;

      ClientOrderRailwaySegmentType segmentType = new ClientOrderRailwaySegmentType();

      final Train train = getTrainByIndex(seatsInfo.getTrainIndex(), listTrains);

      segmentType.bookingDepth = 1;
      segmentType.carriageNumber = seatsInfo.getCarriageNumber();
      segmentType.checkIn = eReg ? 1 : 0;
      segmentType.carriageType = categoryCarriage.toLowerCase();
      // The duration is the route's XML duration turned into minutes.
      segmentType.duration = TimeUtils.getMinutesCount(route.getDurationXml());

      // Station, date, time and number fields are filled only when the chosen train is found.
      // Otherwise the segment carries only the carriage fields set above.
      if (train != null) {

         Calendar dateStart = TimeUtils.stringToCalendarWithoutTimeZone(train.getDepartureDateTime(), TimeUtils.DATE_FORMAT_YYYYMMDDTHHMMSS);
         Calendar dateEnd = TimeUtils.stringToCalendarWithoutTimeZone(train.getArrivalDateTime(), TimeUtils.DATE_FORMAT_YYYYMMDDTHHMMSS);

         segmentType.endDate = train.getArrivalDateTime();                         //конечная дата поезда
         segmentType.endStationName = train.getPassengerTo();                      //конечная станция
         segmentType.endStationCode = train.getPassengerToCode();                   //код конечной станции
         segmentType.endTime = getFormattedData(dateEnd, TimeUtils.HUMAN_TIME_FORMAT_WITH_SECONDS);       //конечное время поезда

         segmentType.startDate = train.getDepartureDateTime();                     //начальная дата поезда
         segmentType.startStationName = train.getPassengerFrom();                  //начальная станция поезда
         segmentType.startStationCode = train.getPassengerFromCode();               //код начальной станции поезда
         segmentType.startTime = getFormattedData(dateStart, TimeUtils.HUMAN_TIME_FORMAT_WITH_SECONDS);     //начальное время поезда

         segmentType.trainEndStationName = train.getToStationTitle();              //поездная конечная станция
         segmentType.trainNumber = train.getNumber();                              //номер поезда
         segmentType.trainStartStationName = train.getFromStationTitle();          //поездная начальная станция
         String categoryStr = train.getCategory();
         // A null or "UNKNOWN" category leaves trainCategory unset. Otherwise it becomes ",
         // <dictionary name>", or an empty string if the name lookup gives nothing.
         if (categoryStr != null && !categoryStr.equals("UNKNOWN")) {
            String category = "";

            if (!categoryStr.isEmpty()) {
               category = getModel().dictionaryDatabaseModel.getStringResult("RailwayTrainCategory", categoryStr);
            }
            StringBuilder result = new StringBuilder();
            if (category != null && !category.isEmpty()) {
               result.append(", ").append(category);
            }
            segmentType.trainCategory = result.toString();//категория поезда
         }
         segmentType.trainStartDate = train.getTrainDepartureDate();               //начальная дата отправления поезда

         // The train's own departure date is parsed like the passenger dates and formatted the
         // same way.
         Calendar trainDateStart = TimeUtils.stringToCalendarWithoutTimeZone(train.getTrainDepartureDate(), TimeUtils.DATE_FORMAT_YYYYMMDDTHHMMSS);
         segmentType.trainStartTime = getFormattedData(trainDateStart, TimeUtils.HUMAN_TIME_FORMAT_WITH_SECONDS);     //начальное время отправления поезда;
      }

      List<ClientOrderRailwaySegmentType> listR = new ArrayList<>();
      listR.add(segmentType);
      ordersResponceType.clientOrderRailwaySegments = listR;
   }

   private String getFormattedData(Calendar calendar, SimpleDateFormat sdf) {
      // Sets the time zone on the formatter object passed in, which is the shared TimeUtils
      // instance, and then formats the calendar's time.
      sdf.setTimeZone(TimeUtils.ZERO_TIMEZONE);
      return sdf.format(calendar.getTime());
   }

   private void getArgs() {
      // getExtras runs first so that seatsInfo is set before the availability data is read.
      getExtras();
      fullData = (RailwayAvailabilityType) App.getInstance().model.bookingHolder.getCheckAvailability();
      totalSeatsCount = fullData.getData().getRequest().getSeats();
      route = fullData.getRoute();
      listTrains = fullData.getData().getTrains();
      insurances = fullData.getInsurances();
      // Reads the first train, so the availability result must contain at least one train.
      eReg = listTrains.get(0).getRemoteCheckIn();
   }

   private void getExtras() {
      // The intent must carry extras. The seat choice is a parcelable under "seats_info" inside a
      // nested bundle with the same key.
      Bundle b = getIntent().getExtras().getBundle("seats_info");
      if (b != null) {
         seatsInfo = b.getParcelable("seats_info");
         if (seatsInfo != null) {
            CommonUtils.logD("RailwayBuyActivitytrainIndex", "" + seatsInfo.getTrainIndex());
         }
      }
   }

   private void initHeader() {
      // The header shows every train in the list along with the route.
      TrainDetailsHeaderVH.init(this, trainDetailsHeaderInfo, false, listTrains, route);
   }

   @Override
   public void onAuthorized() {
      // After the parent's handling, a login completed from this screen books right away with
      // isAuthorized set to true.
      super.onAuthorized();
      bookOrder(true);
   }

   @Override
   public int getContainerForFragments() {
      return R.id.railway_route_container;
   }

   @Override
   public void onClick(final View view) {
      CommonUtils.logD("click", "on " + view.getId() + " click");
      Intent intent;
      switch (view.getId()) {
         case R.id.view_price:
            intent = new Intent(this, BuyComputeRailwayPriceActivity.class);
            //передача index'а
            intent.putExtra("train_index", seatsInfo.getTrainIndex());
            intent.putExtra("seatset_index", seatsInfo.getSeatSetIndex());
            startActivityOneInstance(intent);
            break;
         case R.id.view_fare_terms:
            startActivityOneInstance(new Intent(this, OfferActivity.class)
                  .putExtra(OfferActivity.OFFER_TYPE, OfferActivity.OFFER_RAILWAY));
            break;
         case R.id.button_buy:

            CommonUtils.hideKeyboard(this);

            // Each failed check shows a dialog and breaks out, so only the first problem is
            // reported and nothing is booked.
            if (!footerViewHolder.mCheckFareAcceptTerms.isChecked()) {
               showWarningAlert(R.string.buy_error_accept, "dialogAccept");
               break;
            }

            if (!isPassengersCompleted()) {
               showWarningAlert(R.string.buy_error_wrong_passenger_count, "dialogWrongPassengerCount");
               break;
            }

            if (CommonUtils.isEditTextEmptyTrimmed(editEmail)) {
               showWarningAlert(R.string.buy_error_fill_email, "dialogWrongEmail");
               break;
            } else {
               if (!OzonUtils.isEmailValidSimple(CommonUtils.getTextViewTextTrimmed(editEmail), null)) {
                  showWarningAlert(R.string.buy_error_wrong_email, "dialogWrongEmail");
                  break;
               }
            }


            if (CommonUtils.isEditTextEmptyTrimmed(editPhone)) {
               showWarningAlert(R.string.buy_error_fill_phone, "dialogFillPhone");
               break;
            }

            // Reached only when the terms are accepted, the passengers are complete, the email is
            // present and well formed, and the phone is filled.
            bookOrder(false);
            break;
      }
   }

   private void bookOrder(final boolean isAuthorized) {
      // An analytics event is logged before the booking request is sent.
      App.getInstance().getAnalytics().onEvent(IAnalytics.EventType.AddedPaymentInfo, null);
      orderProcessor.requestRailwayBooking(isAuthorized, gatherInfo());
   }

   private RailwayBookingRequestType gatherInfo() {
      // Builds the booking request from the availability responseId, the contact fields, the
      // selected insurances and passengers, and the chosen seat data.
      final RailwayBookingRequestType railwayBookingRequestType = new RailwayBookingRequestType();

      railwayBookingRequestType.responseId = fullData.getResponseId();                                  //responseId
      railwayBookingRequestType.email = CommonUtils.getTextViewText(editEmail);                         //email
      railwayBookingRequestType.phone = CommonUtils.getTextViewText(editPhone);                         //phone
      railwayBookingRequestType.insurances = PrepareForRequest.getInsurances(InsuranceView.getSelectedInsurances(insurances));                                         //insurances
      railwayBookingRequestType.passengers = PrepareForRequest.getPassengersInfo(mPassengers.getSelectedPassengers(), false); //passengers
      railwayBookingRequestType.carriage = seatsInfo.getCarriageIndex();                                 //carriage
      railwayBookingRequestType.lowSeats = seatsInfo.getLowerCount();                                         //lowSeats
      railwayBookingRequestType.seatSet = seatsInfo.getSeatSetIndex();                              //seatset
      railwayBookingRequestType.upSeats = seatsInfo.getUpperCount();                                          //upSeats
      // The request's storey is one less than the seatsInfo value, e.g. 1 becomes 0.
      railwayBookingRequestType.storey = seatsInfo.getStorey() - 1;                                     //storey
      railwayBookingRequestType.midSeats = seatsInfo.getMiddleCount();                                         //midSeats

      int startSeat, endSeat;

      // This test needs the seat array length to equal totalSeatsCount exactly; otherwise the ends
      // of the seat range are used. For example, seats {5, 6} with a count of 2 give "5-6".
      if (seatsInfo.getSeats() != null && seatsInfo.getSeats().length == totalSeatsCount) {
         startSeat = seatsInfo.getSeats()[0];
         endSeat = seatsInfo.getSeats()[seatsInfo.getSeats().length - 1];
      } else {
         startSeat = seatsInfo.getSeatsRange()[0];
         endSeat = seatsInfo.getSeatsRange()[seatsInfo.getSeatsRange().length - 1];
      }

      railwayBookingRequestType.seats = String.format("%d-%d", startSeat, endSeat); //seats
      // Bedding is always requested.
      railwayBookingRequestType.bedding = true;                                                         //bedding

      return railwayBookingRequestType;
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Unbinding nulls the bound view fields after the parent's destroy handling.
      ButterKnife.unbind(this);
   }

   @Override
   public void updateTitle() {
      if (getSupportActionBar() != null) {
         getSupportActionBar().setTitle(R.string.railway_buy_order_title);
         getSupportActionBar().setHomeAsUpIndicator(null);
      }
   }

   @Override
   public void onRouteFragmentDestroyed() {
      updateTitle();
   }

   @Override
   public void onMarginsInfoFragmentDestroyed() {
      updateTitle();
   }

}
