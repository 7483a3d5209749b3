/*
 * Drives the air-ticket order screen. On creation it compares the selected fare's price with the
 * price from the latest availability check, builds insurance and aeroexpress transfer rows into
 * the order container, and keeps the footer total in step with what the user ticks. Pressing buy
 * runs a fixed chain of form checks and only then hands the order data to the order processor;
 * that processor is also called directly once authorization completes. Dialogs are told apart by
 * tag in onButtonClick, which either finishes the screen with a needFinish result or returns the
 * user to the field that failed. While resumed, a runnable polls every five seconds and, once the
 * availability check is too old, replaces any price dialog with an obsolete one; it is stopped on
 * pause.
 */
package travel.ozon.mobile.view.buy;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.analytics.IAnalytics;
import travel.ozon.mobile.model.common.Email;
import travel.ozon.mobile.model.common.dto.Insurance;
import travel.ozon.mobile.model.common.dto.OzonCurrency;
import travel.ozon.mobile.model.fares.Fares;
import travel.ozon.mobile.model.fares.dto.CheckAvailabilityType;
import travel.ozon.mobile.model.fares.dto.Fare;
import travel.ozon.mobile.model.fares.dto.Price;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.OzonUtils;
import travel.ozon.mobile.utils.TimeUtils;
import travel.ozon.mobile.utils.span.SpannedStringBuilder;
import travel.ozon.mobile.view.common.AbortableRunnable;
import travel.ozon.mobile.view.common.AlertDialogFragment;
import travel.ozon.mobile.view.common.ActionWebActivity;
import travel.ozon.mobile.view.common.DevActivity;
import travel.ozon.mobile.view.results.FareFlightsActivity;
import travel.ozon.mobile.view.start.ScheduleFragment;

public class AviaBuyActivity extends BuyActivity implements FareOrderHeaderView.Listener {
	@Bind(R.id.order_container) LinearLayout orderContainer;
	@Bind(R.id.airline_rules) TextView airlineRulesView;
	@Bind(R.id.view_order_header) FareOrderHeaderView mFareOrderHeaderView;
	@Bind(R.id.scroll) ScrollView mScroll;
	@Bind(R.id.view_info) View viewInfo;

	/**
	 * Result of the last availability check, read from the booking holder in init. Its prices,
	 * insurances, transfers, messages and response id feed the total, the extra rows and the
	 * booking request.
	 */
	private CheckAvailabilityType checkAvailability;
	private Fares fares;
	/**
	 * The currently scheduled expiry poller. It is null while paused or after it was aborted, and
	 * onResume creates a fresh one each time.
	 */
	private CheckAvailabilityReceiveTimeRunnable mCheckAvailabilityReceiveTimeRunnable;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithToolbar(R.layout.buy);
		// Binding must come before init, which reads bound views such as the scroll view and the
		// order header.
		ButterKnife.bind(this);
		init(mScroll, savedInstanceState);
	}

	@Override
	protected void init(View v, Bundle savedInstanceState) {
		super.init(v, savedInstanceState);

        fares = getModel().fares;
		checkAvailability = (CheckAvailabilityType) App.getInstance().model.bookingHolder.getCheckAvailability();

		Fare fare = fares.getSelectedFare();

        mFareOrderHeaderView.update(fare, fares.getSelectedFlights());
		mFareOrderHeaderView.setAirlineClickListener(this);

		if(mViewPassengers != null){
			mViewPassengers.setListener(this);
		}

		// Two prices are compared: the fare chosen in the results and the fare price recomputed
		// from the check's price list. Developer toggles can add a random amount below 100000 to
		// either side to force each branch.
		double priceFromSelectedFlights = fares.getSelectedFare().getPrice() + (DevActivity.BUY_CHECK_AVAILABILITY_LESS_PRICE.isOn() ? new Random().nextInt(100000) : 0);
		double priceFromCheckAvailability = BuyComputePriceActivity.getSelectedFarePrice(checkAvailability.terms.prices) + (DevActivity.BUY_CHECK_AVAILABILITY_MORE_PRICE.isOn() ? new Random().nextInt(100000) : 0);
		// This is true when the price dropped. Example: selected 12000 and checked 11500 give
		// true, and the info banner shows the 500 difference. Checked 12500 instead gives false
		// and leads to the dialog below with 500.
		boolean isPriceLess = priceFromSelectedFlights > priceFromCheckAvailability;
		viewInfo.setVisibility(isPriceLess ? View.VISIBLE : View.GONE);
		TextView mTextInfo = (TextView) viewInfo.findViewById(R.id.text_info);
		if(isPriceLess){
			mTextInfo.setText(String.format(getString(R.string.buy_check_availability_less_price), CommonUtils.getPrice(priceFromSelectedFlights - priceFromCheckAvailability)));
		}else if(savedInstanceState == null && priceFromSelectedFlights < priceFromCheckAvailability){
			if(getSupportFragmentManager().findFragmentByTag("dialogCheckAvailabilityLessPrice") == null){
				AlertDialogFragment.show(this, "dialogCheckAvailabilityLessPrice", 0, 0, String.format(getString(R.string.buy_check_availability_more_price), CommonUtils.getPrice(priceFromCheckAvailability - priceFromSelectedFlights)), R.string.common_continue, R.string.common_cancel, 0, false);
			}
		}

        footerViewHolder.viewPrice.setOnClickListener(this);
        footerViewHolder.mViewFareTerms.setOnClickListener(this);
        footerViewHolder.buttonBuy.setOnClickListener(this);

        // бонусы
        footerViewHolder.mTextBonuses.setVisibility(CommonUtils.isStringEmpty(checkAvailability.bonusMessage) ? View.GONE : View.VISIBLE);
        // The bonus text is filled, lower-cased, only when the visibility just set shows the check
        // carries a non-empty message.
        if (footerViewHolder.mTextBonuses.getVisibility() == View.VISIBLE)
            footerViewHolder.mTextBonuses.setText(checkAvailability.bonusMessage.toLowerCase());

        // This must run before updatePrice. It sets the insurance view's visibility and creates
        // the aeroexpress checkboxes that the total reads, and it also appends the footer to the
        // order container.
        setupInsuranceExpress(footerViewHolder.v);

        Optional<ImmutableList<String>> airRules = checkAvailability.getAirlineMessages();
        if (airRules.isPresent() && airRules.get().size() > 0) {
            // Each airline message becomes its own line in the HTML text.
            String rules = Joiner.on("<br/>").join(airRules.get());
            airlineRulesView.setVisibility(View.VISIBLE);
            airlineRulesView.setText(Html.fromHtml(rules));
        }

        updatePrice();
        fillTempOrdersData();
        registerModelListener(orderProcessor, new BuyOrderListener(this, R.id.view_content));
	}

	@Override
	public void onAirlineClick() {
		// Tapping the airline in the header opens the fare flights screen.
		startActivityOneInstance(new Intent(this, FareFlightsActivity.class));
	}

	@Override
	public void onAuthorized() {
		super.onAuthorized();
		// Once authorization succeeds, the booking is sent straight away with the authorized flag
		// set, without the form checks that the buy button runs.
		bookOrder(true);
	}

	@Override
	public void updateTitle() {
		// The action bar can be absent, hence the check.
		if (getSupportActionBar() != null)
			getSupportActionBar().setTitle(R.string.buy_order_title);
	}

	/**
	 * Builds the booking request. The tags of the ticked aeroexpress checkboxes give the transfer
	 * ids, which are sent with the email and phone fields, the passengers, the document types and
	 * the selected insurances.
	 */
	private void bookOrder(boolean authorized) {
        App.getInstance().getAnalytics().onEvent(IAnalytics.EventType.AddedPaymentInfo, null);
        List<Integer> aeroexpresses = new ArrayList<>();
        if (aeroexpressViews != null) {
            for (CheckBox v : aeroexpressViews)
                if (v.isChecked())
                    aeroexpresses.add((Integer)v.getTag());
        }
		orderProcessor.requestBookOrder(authorized, checkAvailability.responseId, CommonUtils.getTextViewText(editEmail), CommonUtils.getTextViewText(editPhone), checkAvailability.isLatinNameAllowed(),
			mPassengers.getSelectedPassengers(), fares.getSelectedFlightsLastLegToDateMinusDay(), mViewPassengers.getDocumentTypesResult(), InsuranceView.getSelectedInsurances(checkAvailability.insurances), aeroexpresses);
	}

	@Override
	public void onClick(View v) {
        CommonUtils.logD("click", "on " + v.getId() + " click");
		switch(v.getId()) {
			case R.id.view_fare_terms: {
				App.getInstance().getAnalytics().onEvent(IAnalytics.EventType.OpenOfficialConditions, null);
				startActivityOneInstance(new Intent(this, OfferActivity.class).putExtra(OfferActivity.OFFER_TYPE, OfferActivity.OFFER_AVIA));
				break;
			}
            case R.id.aero_schedule:
            case R.id.aero_date:
                // Both schedule controls of a transfer row carry the transfer id as their tag, set
                // in addAeroexpress, so either one opens that transfer's schedule.
                showScheduleFragment((Integer) v.getTag());
                break;
            case R.id.view_price: {
                Map<String,Object> params = new HashMap<>();
                params.put("eventCategory", "Conversions");
                params.put("eventAction", "click");
                params.put("eventLabel", "openPaymentInformation");
                App.getInstance().getAnalytics().onEvent(IAnalytics.EventType.Generic, params);
                Intent intent = new Intent(this, BuyComputePriceActivity.class);
                // The price breakdown screen receives the sum of the ticked aeroexpress prices
                // under this extra key.
                intent.putExtra("express price", totalExpressPrice());
                startActivityOneInstance(intent);
                break;
            }
            case R.id.button_buy: {

                Map<String,Object> params = new HashMap<>();
                params.put("eventCategory", "Conversions");
                params.put("eventAction", "click");
                params.put("eventLabel", "confirmOrder");
                App.getInstance().getAnalytics().onEvent(IAnalytics.EventType.Generic, params);

                CommonUtils.hideKeyboard(this);
                // These are the email rules from the availability check. When they carry a submit
                // pattern and the matching error text, that text is shown instead of the local
                // string.
                Email email = null;
                if (getModel().fares != null) {
                    email = checkAvailability.inputValidation.Email;
                }
                // Checks run in this order and stop at the first failure: terms accepted,
                // passengers complete, email present, email valid, phone present. Each warning's
                // tag is matched in onButtonClick to react when the user confirms it.
                if (!footerViewHolder.mCheckFareAcceptTerms.isChecked()) {
                    showWarningAlert(R.string.buy_error_accept, "dialogAccept");
                } else if (!isPassengersCompleted()) {
                    showWarningAlert(R.string.buy_error_wrong_passenger_count, "dialogWrongPassengerCount");
                } else if (CommonUtils.isEditTextEmptyTrimmed(editEmail)) {
                    if (email != null && email.PatternSubmit != null && email.ErrorEmpty != null) {
                        showWarningAlert(email.ErrorEmpty, "dialogWrongEmail", false);
                    } else {
                        showWarningAlert(R.string.buy_error_fill_email, "dialogWrongEmail");
                    }
                } else if (!OzonUtils.isEmailValidSimple(CommonUtils.getTextViewTextTrimmed(editEmail), email)) {
                    if (email != null && email.PatternSubmit != null && email.ErrorIncorrect != null) {
                        showWarningAlert(email.ErrorIncorrect, "dialogWrongEmail", false);
                    } else {
                        showWarningAlert(R.string.buy_error_wrong_email, "dialogWrongEmail");
                    }
                } else if (CommonUtils.isEditTextEmptyTrimmed(editPhone)) {
                    showWarningAlert(R.string.buy_error_fill_phone, "dialogFillPhone");
                } else {
                    // All checks passed, so the order is sent as not yet authorized.
                    bookOrder(false);
                }
                break;
            }
		}
	}

	@Override
	public void onButtonClick(DialogFragment dialog, int which) {
		// Negative on the price-rise dialog, or on the obsolete dialog, closes the screen with
		// needFinish true. Positive on the obsolete dialog closes it with needFinish false.
		if("dialogCheckAvailabilityLessPrice".equals(dialog.getTag()) && which == DialogInterface.BUTTON_NEGATIVE){

			setResult(RESULT_OK, new Intent().putExtra("needFinish", true));
			finish();

		}else if("dialogCheckAvailabilityObsolete".equals(dialog.getTag()) && which == DialogInterface.BUTTON_POSITIVE){

			setResult(RESULT_OK, new Intent().putExtra("needFinish", false));
			finish();

		}else if("dialogCheckAvailabilityObsolete".equals(dialog.getTag()) && which == DialogInterface.BUTTON_NEGATIVE){

			setResult(RESULT_OK, new Intent().putExtra("needFinish", true));
			finish();

		}else if("dialogAccept".equals(dialog.getTag()) && which == DialogInterface.BUTTON_POSITIVE) {

			// The scroll is posted so it runs after the current click is handled, and it targets
			// the terms checkbox's position inside the scroll view.
			mScroll.post(new Runnable() {
				@Override
				public void run() {
					mScroll.smoothScrollTo(0, (int) CommonUtils.getViewInScrollPosition(footerViewHolder.mCheckFareAcceptTerms));
				}
			});

		}else if("dialogWrongPassengerCount".equals(dialog.getTag()) && which == DialogInterface.BUTTON_POSITIVE) {

            // Jumps to the first passenger still missing data and opens it for editing.
            View view = mViewPassengers.getFirstEmptyPassengerView();
            mScroll.scrollTo(0, (int)CommonUtils.getViewInScrollPosition(view));
            mViewPassengers.performPassengerClick(view);
	
		}else if("dialogWrongEmail".equals(dialog.getTag()) && which == DialogInterface.BUTTON_POSITIVE) {

			// For the email and phone warnings, the keyboard is brought up on the field that
			// failed.
			CommonUtils.postShowSoftKeyboard(editEmail);

		}else if("dialogFillPhone".equals(dialog.getTag()) && which == DialogInterface.BUTTON_POSITIVE) {

			CommonUtils.postShowSoftKeyboard(editPhone);
		}
	}

    private void showScheduleFragment(int transferId) {
        ScheduleFragment schedule = new ScheduleFragment();
        Bundle args = new Bundle();
        // The transfer id reaches the schedule fragment as its transferID argument.
        args.putInt("transferID", transferId);
        schedule.setArguments(args);
        showFragment(R.id.view_content, true, schedule, "ScheduleFragment", true, false);
    }

    @Override
    protected void updatePrice() {
        // Insurance is added only when the insurance view is visible, which setupInsuranceExpress
        // arranges only when the check has insurances. Example: fare 10000, insurance 700 and a
        // ticked transfer at 450 give 11150.
        double insurancesPrice = 0;
        if (viewInsurance.getVisibility() == View.VISIBLE)
            insurancesPrice = InsuranceView.getInsurancesPrice(checkAvailability.insurances);
        updateTextPrice(BuyComputePriceActivity.getSelectedFarePrice(checkAvailability.terms.prices) + insurancesPrice + totalExpressPrice(), footerViewHolder.mTextPrice, R.color.white);
    }

    @Override
	protected void fillTempOrdersData() {

	}

	@Override
	protected String getTag() {
		return "OrderAvia";
	}

    private void addAeroexpress(final int id, String from, String fromType, String to, String toType, String date, final double price, boolean displayForAll, boolean displaySchedule) {
        // The row is inflated with the container as parent for its layout params but not attached.
        // It is added at the end, after it is filled.
        LinearLayout aero = (LinearLayout)getLayoutInflater().inflate(R.layout.aeroexpress_layout, orderContainer, false);
        date = TimeUtils.formatDateToDDMMMYYYY(date);
        // The date and schedule button are wired only for transfers with schedules. Both carry the
        // transfer id so that onClick can open the matching schedule.
        if (displaySchedule) {
            TextView aeroDateView = (TextView) ButterKnife.findById(aero, R.id.aero_date);
            aeroDateView.setOnClickListener(this);
            aeroDateView.setTag(id);
            aeroDateView.setText(date);

            ImageButton aeroScheduleButton = (ImageButton) ButterKnife.findById(aero, R.id.aero_schedule);
            aeroScheduleButton.setOnClickListener(this);
            aeroScheduleButton.setTag(id);
        }

        SpannedStringBuilder sb = new SpannedStringBuilder(this);

        sb
        .setAppearance(R.style.TextRegular_Normal_Black)
        .append(from)
        .appendNewLine()
        .setAppearance(R.style.TextRegular_Medium_LightBgLightGray)
        .append(fromType);

        TextView aeroFromView = (TextView) ButterKnife.findById(aero, R.id.aero_from);
        aeroFromView.setText(sb.build());

        sb = new SpannedStringBuilder(this);

        sb
        .setAppearance(R.style.TextRegular_Normal_Black)
        .append(to)
        .appendNewLine()
        .setAppearance(R.style.TextRegular_Medium_LightBgLightGray)
        .append(toType);

        TextView aeroToView = (TextView) ButterKnife.findById(aero, R.id.aero_to);
        aeroToView.setText(sb.build());

        CheckBox checkAero = (CheckBox) ButterKnife.findById(aero, R.id.check_aeroexpress);

        sb = new SpannedStringBuilder(this);

        sb
        .appendPrice(price, OzonCurrency.RUB, R.style.TextRegular_Normal_Black)
        .setAppearance(R.style.TextRegular_Normal_Black);

        // A note is appended to the price when it applies to all tickets.
        if (displayForAll)
            sb.append(" ").append(R.string.buy_for_all);

        checkAero.setText(sb.build());
        // Ticking or unticking a transfer recalculates the footer total.
        checkAero.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updatePrice();
            }
        });

        // The list and map are created together on the first row, so they are either both null or
        // both present. totalExpressPrice and bookOrder check only the list.
        if (aeroexpressViews == null) {
            aeroexpressViews = new ArrayList<>();
            aeroexpressPrices = new HashMap<>();
        }
        checkAero.setTag(id);
        aeroexpressViews.add(checkAero);
        // Prices are keyed by transfer id, so two transfers with the same id would share the later
        // price.
        aeroexpressPrices.put(id, price);
        final String conditionUrl = App.getInstance().model.settingsDatabaseModel.getAeroexpressUrl();
        View terms = ButterKnife.findById(aero, R.id.aero_terms);
        // Without a configured URL the terms link is hidden; otherwise it opens that URL in a web
        // screen.
        if (conditionUrl == null || conditionUrl.isEmpty()) {
            terms.setVisibility(View.GONE);
        } else {
            terms.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startActivityOneInstance(new Intent(AviaBuyActivity.this, ActionWebActivity.class).putExtra("url", conditionUrl), false);
                }
            });
        }
        orderContainer.addView(aero);
    }

    private void setupInsuranceExpress(View viewFooter) {
        StringBuilder sb = new StringBuilder();
        if(!CommonUtils.isListEmpty(checkAvailability.insurances)) {
            viewInsurance.setVisibility(View.VISIBLE);

            // Sorts the check's own insurance list in place by type, ignoring case, before the
            // insurance view is built from it.
            Collections.sort(checkAvailability.insurances, new Comparator<Insurance>() {
                @Override
                public int compare(Insurance lhs, Insurance rhs) {
                    return lhs.getType().compareToIgnoreCase(rhs.getType());
                }
            });

            viewInsurance.init(this, checkAvailability.insurances);
            sb.append(getString(R.string.buy_insurance_title));
        }

        // Any non-null transfer list, even an empty one, replaces the insurance heading with the
        // additional-services heading.
        if (checkAvailability.transfers != null) {
            sb.delete(0, sb.length());
            sb.append(getString(R.string.buy_add_services_title));

            // Example: two price entries of any count, or one entry with count 2, add the for-all
            // note to transfer prices. One entry with count 1, or no terms at all, leaves the note
            // off.
            boolean displayForAll = false;
            if (checkAvailability.terms != null) {
                List<Price> prices = checkAvailability.terms.prices;
                if (prices.size() > 1)
                    displayForAll = true;
                else if (prices.size() == 1)
                    displayForAll = prices.get(0).count > 1;
            }

            for (CheckAvailabilityType.TransferType transfer : checkAvailability.transfers) {
                boolean displaySchedule = transfer.transferSchedules.size() > 0;
                addAeroexpress(transfer.id, transfer.from.name, transfer.from.type, transfer.to.name, transfer.to.type, transfer.date, transfer.price, displayForAll, displaySchedule);
            }
        }
        // The heading is shown only if insurance or transfers produced one.
        if (sb.length() > 0) {
            insuranceExpressView.setVisibility(View.VISIBLE);
            insuranceExpressView.setText(sb.toString());
        }

        // The footer is added after the transfer rows, so it stays last in the container.
        orderContainer.addView(viewFooter);
    }

	private List<CheckBox> aeroexpressViews;
    private Map<Integer, Double> aeroexpressPrices;

    /**
     * Sums the prices of the ticked transfer checkboxes, looked up by their tag id. Example:
     * transfers 3 at 500 and 7 at 450, with only 7 ticked, give 450. With no rows the result is 0.
     */
    private double totalExpressPrice() {
        double expressPrice = 0;
        if(aeroexpressViews != null){
            for (CheckBox chb : aeroexpressViews) {
                if (chb.isChecked())
                    expressPrice += aeroexpressPrices.get((Integer) chb.getTag());
            }
        }
        return expressPrice;
    }

    @Override
    public void onInsuranceSelectionChanged() {
        updatePrice();
    }

	private void abortCheckAvailabilityReceiveTimeRunnable(){

		if(mCheckAvailabilityReceiveTimeRunnable != null){

			// Removes any pending delayed post from the header view, aborts the runnable and drops
			// it, so the poll stops while the screen is paused.
			mFareOrderHeaderView.removeCallbacks(mCheckAvailabilityReceiveTimeRunnable);
			mCheckAvailabilityReceiveTimeRunnable.abort();
			mCheckAvailabilityReceiveTimeRunnable = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		abortCheckAvailabilityReceiveTimeRunnable();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The poll starts only when a receive time is set; -1 means the obsolete dialog was
		// already shown. A developer toggle can turn the expiry off.
		if( ! DevActivity.BUY_CHECK_AVAILABILITY_NOT_ALLOW_OUTDATE.isOn() && mCheckAvailabilityReceiveTime != -1){

			mCheckAvailabilityReceiveTimeRunnable = new CheckAvailabilityReceiveTimeRunnable();
			mCheckAvailabilityReceiveTimeRunnable.execute();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Clears the bound view fields through the binder's unbind.
		ButterKnife.unbind(this);
	}

	/**
	 * Expiry poller. It reschedules itself on the header view every 5000 ms until the check's age
	 * exceeds the limit, then stops.
	 */
	private class CheckAvailabilityReceiveTimeRunnable extends AbortableRunnable {

		@Override
		protected void execute() {

			// 45 minutes since the check was received.
			if(CommonUtils.getCurrentTimeMillisForDuration() - mCheckAvailabilityReceiveTime > MINUTES_45_IN_MILLIS){

				CommonUtils.hideKeyboard(AviaBuyActivity.this);
				// Any open price-rise dialog is dismissed first, so the obsolete dialog is the
				// only one left.
				AlertDialogFragment.dismiss(AviaBuyActivity.this, "dialogCheckAvailabilityLessPrice");
				AlertDialogFragment.show(AviaBuyActivity.this, "dialogCheckAvailabilityObsolete", 0, 0, R.string.buy_error_check_availability_obsolete, R.string.common_ok, R.string.common_cancel, 0, false);

				// Marking the time as -1 keeps later resumes from restarting the poll and showing
				// the dialog again.
				mCheckAvailabilityReceiveTime = -1;

			}else {

				mFareOrderHeaderView.postDelayed(this, 5000);
			}
		}
	}
}
