/*
 * Builds the order screen's header: one block per selected flight with coloured departure and
 * arrival date, time and city rows, an optional fare family line, and the fare's airline logos and
 * name. init() inflates the layout and wires click handlers, and update() fills it from a Fare and
 * its chosen flights. The arrow, the airline name and the segment list all report taps through one
 * Listener; the name and the segment list also send an analytics event first.
 */
package travel.ozon.mobile.view.buy;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.analytics.IAnalytics;
import travel.ozon.mobile.model.fares.dto.Fare;
import travel.ozon.mobile.model.fares.dto.FareFamilyFeature;
import travel.ozon.mobile.model.fares.dto.Flight;
import travel.ozon.mobile.model.fares.dto.Leg;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.TimeUtils;
import travel.ozon.mobile.utils.span.SpannedStringBuilder;
import travel.ozon.mobile.view.results.FareView;
import travel.ozon.mobile.view.utils.ColorHelper;

public class FareOrderHeaderView extends LinearLayout implements
		View.OnClickListener {
	/**
	 * Callback for the header's clickable areas; all three handlers set in init() call
	 * onAirlineClick().
	 */
	interface Listener {
		void onAirlineClick();
	}

	/**
	 * May stay null; every handler checks for null before calling it, so taps are then ignored
	 * apart from analytics.
	 */
	private Listener mListener;

	/**
	 * Container that update() fills with the per-flight rows, fare family lines and dividers.
	 */
	private ViewGroup mViewSegments;
	private TextView mTextAirline;
	private ImageView mImageAirline0;
	private ImageView mImageAirline1;
	private ImageView mImageAirline2;
	private ImageView mImageAirline3;
	private View mViewArrow;
	private View mViewOrderHeader;

	public FareOrderHeaderView(Context context) {
		super(context);
		init();
	}

	public FareOrderHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FareOrderHeaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Every constructor runs this, so the inflated children and click handlers exist before
	 * update() or hideArrow() can be called.
	 */
	private void init() {
		setOrientation(VERTICAL);
		// Attaching to this view (true) puts the layout's children inside this LinearLayout, which
		// the vertical orientation above then stacks.
		LayoutInflater.from(getContext()).inflate(R.layout.fare_order_header,
				this, true);

		mViewOrderHeader = findViewById(R.id.view_order_header);
		mImageAirline0 = (ImageView) mViewOrderHeader
				.findViewById(R.id.image_airline_0);
		mImageAirline1 = (ImageView) mViewOrderHeader
				.findViewById(R.id.image_airline_1);
		mImageAirline2 = (ImageView) mViewOrderHeader
				.findViewById(R.id.image_airline_2);
		mImageAirline3 = (ImageView) mViewOrderHeader
				.findViewById(R.id.image_airline_3);
		mTextAirline = (TextView) mViewOrderHeader
				.findViewById(R.id.text_airline);
		mViewSegments = (ViewGroup) mViewOrderHeader
				.findViewById(R.id.view_segments);
		mViewArrow = mViewOrderHeader.findViewById(R.id.view_arrow);

		// The arrow only forwards the tap and sends no analytics event, unlike the two handlers
		// below.
		mViewArrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onAirlineClick();
				}
			}
		});
		mTextAirline.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// analytics
				Map<String, Object> events = new HashMap<String, Object>();
				events.put("eventCategory", "Interactions");
				events.put("eventAction", "click");
				events.put("eventLabel", "openAirlineInformation");
				events.put("eventContent", "OrderAvia");
				App.getInstance().getAnalytics()
						.onEvent(IAnalytics.EventType.Generic, events);
				if (mListener != null) {
					mListener.onAirlineClick();
				}
			}
		});
		// Tapping the segment list fires the same callback as the airline name, but logs a
		// different event label.
		mViewSegments.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// analytics
				Map<String, Object> events = new HashMap<String, Object>();
				events.put("eventCategory", "Interactions");
				events.put("eventAction", "click");
				events.put("eventLabel", "openFlightInformation");
				events.put("eventContent", "OrderAvia");
				App.getInstance().getAnalytics()
						.onEvent(IAnalytics.EventType.Generic, events);
				if (mListener != null) {
					mListener.onAirlineClick();
				}
			}
		});
	}

	public void setAirlineClickListener(Listener listener) {
		mListener = listener;
	}

	public void hideArrow() {
		mViewArrow.setVisibility(GONE);
	}

	/**
	 * Each flight must have at least one leg, since the first and last leg are read by index. With
	 * one leg, start and finish are the same leg.
	 */
	public void update(Fare infoFare, List<Flight> selectedFlights) {
		for (int i = 0; i < selectedFlights.size(); ++i) {
			Flight flight = selectedFlights.get(i);
			ViewGroup viewFlight = (ViewGroup) LayoutInflater.from(
					getContext()).inflate(R.layout.fare_order_header_segment,
					this, false);
			// The colour depends on the flight's position i, so, for example, outbound and return
			// flights get different colours.
			int textColor = ColorHelper.getSegmentColorByPosition(
					getResources(), i);
			TextView textCityFrom = null;
			TextView textCityTo = null;
			TextView textDateTimeFrom = null;
			TextView textDateTimeTo = null;
			Leg startLeg = flight.legs.get(0);
			Calendar legFromCl = startLeg.getFromCalendar();
			SpannedStringBuilder ssb = new SpannedStringBuilder(getContext());
			// Day, month and short weekday use the segment colour, the bullet separator is
			// uncoloured, and the time is coloured again.
			ssb.setTextColor(textColor)
					.append(TimeUtils.getDay(legFromCl))
					.append(" ")
					.append(TimeUtils.getMonth(legFromCl,true))
					.append(", ")
					.append(TimeUtils.getWeekDayShort(legFromCl)).unsetTextColor()
					.append(" \u2022 ").setTextColor(textColor)
					.append(startLeg.getFromTimeString());
			textDateTimeFrom = (TextView) ButterKnife.findById(viewFlight,
					R.id.from_date_time);
			textDateTimeFrom.setText(ssb.build());

			Leg finishLeg = flight.legs.get(flight.legs.size() - 1);
			Calendar legToCl = finishLeg.getToCalendar();
			// The builder is reused for the arrival line, so it must be cleared or the departure
			// text would be repeated.
			ssb.clear();
			ssb.setTextColor(textColor)
					.append(TimeUtils.getDay(legToCl))
					.append(" ")
					.append(TimeUtils.getMonth(legToCl,true))
					.append(", ")
					.append(TimeUtils.getWeekDayShort(legToCl)).unsetTextColor()
					.append(" \u2022 ").setTextColor(textColor)
					.append(finishLeg.getToTimeString());
			textDateTimeTo = (TextView) ButterKnife.findById(viewFlight,
					R.id.to_date_time);
			textDateTimeTo.setText(ssb.build());

			textCityFrom = (TextView) ButterKnife.findById(viewFlight,
					R.id.from_city);
			textCityFrom.setTextColor(textColor);
			textCityFrom.setText(startLeg.from.city + " " + startLeg.from.code);

			textCityTo = (TextView) ButterKnife
					.findById(viewFlight, R.id.to_city);
			textCityTo.setTextColor(textColor);
			textCityTo.setText(finishLeg.to.city + " " + finishLeg.to.code);
			mViewSegments.addView(viewFlight);
			// The fare family is read from the flight's first leg only.
			FareFamilyFeature ff = flight.legs.get(0).FareFamilyFeature;
			if (ff != null) {
				TextView txtview = createTextview();
				String strFeatures = "";
				// Feature titles are joined with bullets and no trailing separator; for example,
				// title "Light" with features "Bag" and "Meal" gives "<b>LIGHT</b> • BAG • MEAL".
				for (int index = 0; index < ff.features.size(); index++) {
					strFeatures += ff.features.get(index).title;
					if (index != ff.features.size() - 1) {
						strFeatures += " \u2022 ";
					}
				}
				txtview.setText(Html.fromHtml("<b>"+ff.title.toUpperCase()+"</b>"
						+ " \u2022 " + strFeatures.toUpperCase()));
				mViewSegments.addView(txtview);
			}

			// Each flight block ends with a divider, including the last one.
			mViewSegments.addView(createDivider());
		}
		// Logos are set from the whole fare, not from the selected flights.
		FareView.setImageAirlines(infoFare, mImageAirline0, mImageAirline1,
				mImageAirline2, mImageAirline3);
		// More than one airline code shows the generic string; otherwise the airline of the fare's
		// first segment is shown, so segments must then be non-empty.
		if (infoFare.getAirlineCodes().size() > 1) {
			mTextAirline.setText(R.string.fares_several_airlines);
		} else {
			mTextAirline.setText(infoFare.segments.get(0).getAirline());
		}
	}

	private View createDivider() {
		View view = new View(getContext());
		view.setBackgroundColor(getResources().getColor(R.color.divider_dark_bg));
		int height = CommonUtils.dpToPx(getContext(), 1);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, height);
		int topMargin = CommonUtils.dpToPx(getContext(), 12);
		layoutParams.setMargins(0, topMargin, 0, 0);
		view.setLayoutParams(layoutParams);
		return view;
	}

	/**
	 * Returns the label used for fare family lines: wrap-content size, 8dp top margin and 11sp
	 * text. Letter spacing is set only on API 21 and later, where setLetterSpacing exists.
	 */
	private TextView createTextview() {
		TextView txtview = new TextView(getContext());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		int topMargin = CommonUtils.dpToPx(getContext(), 8);
		layoutParams.setMargins(0, topMargin, 0, 0);
		txtview.setLayoutParams(layoutParams);
		if (Build.VERSION.SDK_INT >= 21)
			txtview.setLetterSpacing(0.08f);
		txtview.setLineSpacing(4, 1);
		txtview.setTextSize((float) 11);
		ContextCompat.getColor(getContext(), R.color.black_20per);
		return txtview;
	}

	/**
	 * Calls the listener only for the view whose id is view_order_header.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.view_order_header:
			if (mListener != null) {
				mListener.onAirlineClick();
			}
			break;
		}
	}
}
