/*
 * Builds a vertical list of insurance offers, one row per Insurance, each with a checkbox, a
 * price, a policy list and an optional link to the full terms. Checkbox flags are kept in an
 * index-aligned array that is copied into a preferences list on every toggle. Because of that
 * copy, the static helpers can report the selection and its total without a view instance. After
 * construction, init(listener, insurances) must run to build the rows; it restores flags from
 * preferences before creating any checkbox. Clicking the terms link logs an analytics event and
 * opens a web activity for that URL.
 */
package travel.ozon.mobile.view.buy;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.analytics.IAnalytics;
import travel.ozon.mobile.model.common.SettingsDatabaseModel;
import travel.ozon.mobile.model.common.dto.Insurance;
import travel.ozon.mobile.model.common.dto.OzonCurrency;
import travel.ozon.mobile.model.common.dto.Policy;
import travel.ozon.mobile.model.common.preferences.Preferences;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.span.SpannedStringBuilder;
import travel.ozon.mobile.view.common.BaseActivity;
import travel.ozon.mobile.view.common.ActionWebActivity;

public class InsuranceView extends LinearLayout implements View.OnClickListener {

    private static final String ALFA_AGENCY = "Alfa";

    private OnInsuranceSelectionChangedListener mOnInsuranceSelectionChangedListener;

    /**
     * Sum of adult, child and infant counts; when it is above one, each price gets the "for all"
     * suffix.
     */
    private int passengerCount;
    private LinearLayout rootLayout;
    private List<Insurance> insurances;
    private boolean[] mCheckStates;
    private SettingsDatabaseModel mSettings;

    public InsuranceView(final Context context) {
        super(context);
        init();
    }

    public InsuranceView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressWarnings("UnusedDeclaration")
    public InsuranceView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // State saving stays off until init(listener, insurances) has built the rows and switches
        // it back on.
        setSaveEnabled(false);
    }

    public void init(final OnInsuranceSelectionChangedListener onInsuranceSelectionChangedListener, final List<Insurance> insurances) {
        setOrientation(LinearLayout.VERTICAL);

        this.insurances = insurances;
        mOnInsuranceSelectionChangedListener = onInsuranceSelectionChangedListener;
        mSettings = App.getInstance().model.settingsDatabaseModel;

        passengerCount = Preferences.INSTANCE.adultCount.get() + Preferences.INSTANCE.childCount.get() + Preferences.INSTANCE.infantCount.get();
        LinearLayout parentLayout = null;
        // Starts with every flag false, which is what remains when nothing is stored.
        mCheckStates = new boolean[insurances.size()];
        List<Boolean> states = Preferences.INSTANCE.insuranceItemsCheckStates.getAsBooleanList();
        if (states != null) {
            // Flags are matched to insurances by index, so the stored list must hold at least one
            // entry per insurance.
            for (int i = 0; i < mCheckStates.length; i++) {
                mCheckStates[i] = states.get(i);
            }
        }

        // Each row is nested inside the previous row's layout: with three offers, row 0 goes into
        // this view, row 1 into row 0 and row 2 into row 1; rootLayout keeps row 0.
        for (int i = 0; i < insurances.size(); i++) {
            parentLayout = addInsurance(i, parentLayout);
            if (rootLayout == null) {
              rootLayout = parentLayout;
            }
        }

        setSaveEnabled(true);
    }

    private LinearLayout addInsurance(final int insurancePos, LinearLayout parentLayout) {

        final Insurance insurance = insurances.get(insurancePos);

        LinearLayout insuranceLayout = new LinearLayout(getContext());
        insuranceLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        insuranceLayout.setOrientation(VERTICAL);
        // Every row container gets this same id, including the nested ones.
        insuranceLayout.setId(R.id.view_expandable_layout);


        ViewGroup viewInsurance = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.buy_insurance_item, null);

        // The first insurance item has no leading divider
        if (parentLayout == null) {
            viewInsurance.removeView(viewInsurance.getChildAt(0));
        }

        final TextView textDescription = (TextView) viewInsurance.findViewById(R.id.text_description);
        textDescription.setText(insurance.getDescriptions());

        if (ALFA_AGENCY.equals(insurance.getAgency())) {
            ImageView companyLogo = (ImageView) viewInsurance.findViewById(R.id.insurance_logo);
            companyLogo.setImageResource(R.drawable.logo_alfa);
        }

        CheckBox checkInsurance = (CheckBox) viewInsurance.findViewById(R.id.check_insurance);
        // Every row's box has the same id, so only the stored flags restore its state.
        checkInsurance.setSaveEnabled(false);
        // Set before the listener is attached, so restoring a stored flag does not persist it
        // again or notify the listener.
        checkInsurance.setChecked(mCheckStates[insurancePos]);
        checkInsurance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Persisting comes before the notification so a listener that calls the static
                // helpers already reads the new selection.
                mCheckStates[insurancePos] = isChecked;
                saveCheckStates();
                mOnInsuranceSelectionChangedListener.onInsuranceSelectionChanged();
            }
        });

        SpannedStringBuilder ssb = new SpannedStringBuilder(getContext());
        // intValue drops the fraction, so 1499.99 is shown as 1499.
        ssb.appendPrice(insurance.getTotalAmount().intValue(), OzonCurrency.RUB, R.style.TextRegular_Normal_Black);
        if (passengerCount > 1) {
            ssb.setAppearance(R.style.TextRegular_Normal_Black).append(" ")
                    .append(R.string.buy_for_all);
        }
        checkInsurance.setText(ssb.build());

        // Policies are joined with a comma and line break, each description following its title
        // after a space when not empty; titles A (description x) and B (none) give "A x,\nB".
        if (insurance.getPolicies().size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (Iterator<Policy> it = insurance.getPolicies().iterator(); it.hasNext(); ) {
                final Policy policy = it.next();
                sb.append(policy.getTitle());
                if (!CommonUtils.isStringEmpty(policy.getDescription())) {
                    sb.append(" ");
                    sb.append(policy.getDescription());
                }
                if (it.hasNext()) {
                    sb.append(",\n");
                }
            }

            TextView policyView = ButterKnife.findById(viewInsurance, R.id.insurance_policy);
            policyView.setText(sb.toString());

        }

        // The URL is stored in the view's tag and read back in onClick; with no URL the link is
        // hidden and never clickable.
        final String fullTermsUrl = mSettings.getInsuranceFullTermsUrl(insurance.getAgency(), insurance.getType());

        final TextView textFullTerms = (TextView) viewInsurance.findViewById(R.id.text_full_terms);
        if (CommonUtils.isStringEmpty(fullTermsUrl)) {
            textFullTerms.setVisibility(GONE);
        } else {
            textFullTerms.setTag(fullTermsUrl);
            textFullTerms.setOnClickListener(this);
        }

        insuranceLayout.addView(viewInsurance);

        (parentLayout != null ? parentLayout : this).addView(insuranceLayout);

        return insuranceLayout;
    }

    @Override
    public void onClick(final View view) {
        // Only the full-terms link registers this listener, so the view id is the single case
        // handled.
        switch (view.getId()) {
            case R.id.text_full_terms:
                final Map<String, Object> map = new HashMap<>();
                map.put("eventCategory", "Interactions");
                map.put("eventAction", "click");
                map.put("eventLabel", "openOfficialConditions");
                App.getInstance().getAnalytics().onEvent(IAnalytics.EventType.Generic, map);
                final String fullTermsUrl = (String) view.getTag();
                ((BaseActivity) getContext()).startActivityOneInstance(new Intent(getContext(), ActionWebActivity.class)
                        .putExtra("url", fullTermsUrl), false);
                break;
        }
    }

    /**
     * Reads only the stored flags, so it is true as soon as any stored entry is true, whatever
     * offer list is on screen.
     */
    static boolean isInsuranceSelected() {
        List<Boolean> checkStates = Preferences.INSTANCE.insuranceItemsCheckStates.getAsBooleanList();
        if (checkStates != null) {
            for (int i = 0; i < checkStates.size(); i++) {
                if (checkStates.get(i)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Picks insurances whose index has a true stored flag; the stored list must be at least as
     * long as the given list, and null storage gives an empty result.
     */
    static List<Insurance> getSelectedInsurances(final List<Insurance> insurances) {
        List<Insurance> result = new ArrayList<>();
        List<Boolean> checkStates = Preferences.INSTANCE.insuranceItemsCheckStates.getAsBooleanList();
        if (checkStates != null) {
            for (int i = 0; i < insurances.size(); i++) {
                if (checkStates.get(i)) {
                    result.add(insurances.get(i));
                }
            }
        }
        return result;
    }

    /**
     * Adds the truncated integer amounts of selected offers, so 100.7 and 200.5 total 300.0 rather
     * than 301.2.
     */
    static double getInsurancesPrice(final List<Insurance> insurances) {
        double price = 0;
        List<Boolean> checkStates = Preferences.INSTANCE.insuranceItemsCheckStates.getAsBooleanList();
        if (checkStates != null) {
            for (int i = 0; i < insurances.size(); i++) {
                if (checkStates.get(i)) {
                    price += insurances.get(i).getTotalAmount().intValue();
                }
            }
        }
        return price;
    }

    /**
     * Rewrites the whole flag list on each toggle so stored entries stay index-aligned with the
     * rows.
     */
    private void saveCheckStates() {
        List<Boolean> checkStates = new ArrayList<>();
        for (final boolean mCheckState : mCheckStates) {
            checkStates.add(mCheckState);
        }
        Preferences.INSTANCE.insuranceItemsCheckStates.setAsBooleanList(checkStates);
    }

    /**
     * Called after every checkbox change, once the new flags are stored.
     */
    public interface OnInsuranceSelectionChangedListener {
        void onInsuranceSelectionChanged();
    }
}
