/*
 * Lets the user pick railway filters in a grouped checkbox list and returns them when Apply is
 * chosen. onCreate restores a TrainsFilter from the intent or from saved state. generateFilters
 * builds header rows, option rows and a trailing clear row, and the adapter writes every checkbox
 * change straight into that filter. Apply returns it as extra trainsFilterCondition with
 * RESULT_OK, and TrainsFilter.compare then decides for each train whether it passes every active
 * group.
 */
package travel.ozon.mobile.view.results;

import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import travel.ozon.mobile.R;
import travel.ozon.mobile.model.railway.Railway;
import travel.ozon.mobile.model.railway.train_dto.Carriage;
import travel.ozon.mobile.model.railway.train_dto.SeatSet;
import travel.ozon.mobile.model.railway.train_dto.Train;
import travel.ozon.mobile.view.common.BaseActivity;

public class TrainsFilterActivity extends BaseActivity {

    public static final String E_REG_SYSTEM_NAME = "ERegistration";
    public static final String EXTRA_AVAILABLE_TRAINS = "selectedRailwayType";
    public static final String GENDER_TYPE = "GENDER_TYPE";
    /**
     * This key holds the same string as EXTRA_AVAILABLE_TRAINS, so the filter passed in and the
     * filter saved on recreation are read from one key.
     */
    private static final String STATE_RAILWAY_FILTER_CODE = "selectedRailwayType";
    private Boolean eRegistrationCondition = false;
    private TrainsFilter filterState = new TrainsFilter();
    private Railway railway;
    /**
     * Keys of the filter passed in the intent. Only options whose system name is here get a row.
     */
    private HashMap<String,Boolean> rowsAvailable;

    private Adapter trainsFilterAdapter;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithToolbar(R.layout.trains_filter_activity);
        getSupportActionBar().setBackgroundDrawable(
                ResourcesCompat.getDrawable(getResources(), R.drawable.railway_bg, null));

        // The intent's filter fixes which rows exist and the starting e-registration state.
        // Checked states come from whichever filter is chosen below.
        filterState = (TrainsFilter)getIntent().getSerializableExtra(STATE_RAILWAY_FILTER_CODE);
        if (filterState != null) {
            rowsAvailable = filterState.checkedValues;
            eRegistrationCondition = filterState.eRegistration;
        }

        // After recreation the saved filter is used, so checkbox changes made before recreation
        // are kept. Otherwise the intent filter is read again.
        if (savedInstanceState != null) {

            filterState = (TrainsFilter) savedInstanceState.getSerializable(STATE_RAILWAY_FILTER_CODE);
            if (filterState != null)
                eRegistrationCondition = filterState.eRegistration;
        } else {
            Bundle trainsBundle = getIntent().getExtras();
            filterState = (TrainsFilter) trainsBundle.getSerializable(STATE_RAILWAY_FILTER_CODE);
        }

        // A new empty filter keeps the code below from working on a null filterState.
        if (filterState == null)
            filterState = new TrainsFilter();

        railway = getModel().railway;

        ListView railwayFilterList = (ListView) findViewById(R.id.list_railway_filter);

        trainsFilterAdapter = new Adapter(generateFilters());
        railwayFilterList.setAdapter(trainsFilterAdapter);
        // An empty StateListDrawable removes the list's own selector highlight, since rows set
        // their own background.
        railwayFilterList.setSelector(new StateListDrawable());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the live filter, including edits made since onCreate, under the key that onCreate
        // reads.
        outState.putSerializable(STATE_RAILWAY_FILTER_CODE, filterState);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The string resource id doubles as the menu item id, which onOptionsItemSelected matches.
        MenuItemCompat.setShowAsAction(
                menu.add(0, R.string.common_apply, 0, R.string.common_apply).setIcon(
                        R.drawable.ic_action_done),  MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.string.common_apply:
                Intent intent = new Intent();
                // Returns the filter the checkboxes edited. No other item finishes the activity
                // here.
                intent.putExtra("trainsFilterCondition", filterState);
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the headers and their options in a fixed group order. The ticket type group is added
     * only while eRegistrationCondition is non-null. The final row, which has no names, becomes
     * the clear button because getView treats the last position specially.
     */
    private ArrayList<DataRow> generateFilters() {
        ArrayList<DataRow> dataRows = new ArrayList<>();
        dataRows.add(new DataRow(getResources().getString(R.string.railway_carriage_type), true));
        addChildValues(dataRows, "RailwayCarriageType");

        dataRows.add(new DataRow(getResources().getString(R.string.railway_train_category), true));
        addChildValues(dataRows, "RailwayTrainCategory");

        dataRows.add(new DataRow(getResources().getString(R.string.railway_train_gender_type), true));
        addChildValues(dataRows, GENDER_TYPE);
        if (eRegistrationCondition != null){
            dataRows.add(new DataRow(getResources().getString(R.string.railway_ticket_type), true));
            addChildValues(dataRows, "RailwayTicketType");
        }
        dataRows.add(new DataRow(null, null, false, false));
        return dataRows;
    }

    /**
     * Appends one group's option rows. Gender options come from filterState.genderTypes, each used
     * as both label and key and gathered in a HashMap, so their order need not follow the array.
     * Other groups use the dictionary map for the type, with the entry key as system name and the
     * value as label.
     */
    private void addChildValues(ArrayList<DataRow> dataRows, String type){
        Map<String, String> selection = new HashMap<>();

        if (type.equals(GENDER_TYPE)){
            for (String g : filterState.genderTypes) {
                selection.put(g, g);
            }
        } else {
            selection = getModel().dictionaryDatabaseModel.getMapResultByType(type);
        }

        for (Map.Entry<String, String> entry : selection.entrySet()) {
            // Options missing from rowsAvailable are skipped. The e-registration row takes its
            // state from eRegistrationCondition, and the others read checkedValues, which must
            // hold the key because the Boolean is unboxed.
            if (rowsAvailable.containsKey(entry.getKey())) {
                if (eRegistrationCondition != null && E_REG_SYSTEM_NAME.equals(entry.getKey())){
                    dataRows.add(new DataRow(entry.getValue(), entry.getKey(),
                                false, eRegistrationCondition));
                } else {
                    dataRows.add(new DataRow(entry.getValue(), entry.getKey(),
                                false, filterState.checkedValues.get(entry.getKey())));
                }
            }
        }
        // Hides the divider under the group's last row. If no option was added, this is the
        // header, whose divider is already off.
        dataRows.get(dataRows.size() - 1).hideDivider();
    }

    /**
     * Shows the rows built by generateFilters. One item layout serves headers, options and the
     * clear row, and visibility switches between them.
     */
    private class Adapter extends BaseAdapter {

        ArrayList<DataRow> dataRows;

        public Adapter(ArrayList<DataRow> dataRows) {
            this.dataRows = dataRows;
        }

        @Override
        public int getCount() {
            return dataRows.size();
        }

        @Override
        public DataRow getItem(int position) {
            return dataRows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Resets the rows and filterState alike, including rows that are not on screen. Headers and
         * the clear row have no system name and are never checked.
         */
        private void clearChecked() {
            for (DataRow dataRow : dataRows) {
                if (dataRow.systemName != null) {
                    setChecked(dataRow, false);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Writes a row's state into filterState, keyed by system name. The E-registration row is
         * also mirrored into filterState.eRegistration.
         */
        private void setChecked(DataRow dataRow, boolean isChecked) {
            dataRow.setChecked(isChecked);
            filterState.checkedValues.put(dataRow.systemName, dataRow.isChecked);
            if (E_REG_SYSTEM_NAME.equals(dataRow.systemName)){
                filterState.eRegistration = dataRow.isChecked;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.trains_filter_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final DataRow dataRow = getItem(position);

            // Headers get no click listener, which also removes any listener left on a recycled
            // view.
            if (dataRow.isHeader) {
                holder.header.setVisibility(View.VISIBLE);
                holder.header.setText(dataRow.nameForView);
                holder.view.setOnClickListener(null);
                holder.bottomDivider.setVisibility(View.GONE);
                holder.lastRow.setVisibility(View.GONE);
                holder.childContainer.setVisibility(View.GONE);
                holder.bottomDivider.setVisibility(View.GONE);
            } else {
                holder.header.setVisibility(View.GONE);
                // The last position is the clear row, so clicking it unchecks every option through
                // clearChecked.
                if (position == dataRows.size() - 1) {
                    holder.lastRow.setVisibility(View.VISIBLE);
                    holder.bottomDivider.setVisibility(View.GONE);
                    holder.childContainer.setVisibility(View.GONE);
                    holder.bottomDivider.setVisibility(View.GONE);
                    holder.view.setBackgroundResource(R.drawable.railway_selector_dark_bg);
                    holder.view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clearChecked();
                        }
                    });
                } else {
                    holder.filterTxt.setText(dataRow.nameForView);
                    holder.lastRow.setVisibility(View.GONE);
                    holder.childContainer.setVisibility(View.VISIBLE);
                    holder.bottomDivider.setVisibility(dataRow.isBottomDividerVisible ? View.VISIBLE : View.GONE);
                    // The listener is removed before setChecked, so that giving a recycled
                    // checkbox this row's state does not write it into the previous row's DataRow.
                    holder.checkBox.setOnCheckedChangeListener(null);
                    holder.checkBox.setChecked(dataRow.isChecked);
                    holder.view.setBackgroundResource(R.drawable.railway_selector_dark_bg);

                    holder.view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clicking the row toggles the checkbox, which fires the listener
                            // below, so both paths update filterState the same way.
                            holder.checkBox.toggle();
                        }
                    });
                    // Checkbox changes write straight into filterState.
                    holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            setChecked(dataRow, isChecked);
                        }
                    });
                }
            }
            return convertView;
        }
    }

    /**
     * Holds the views of one inflated item so getView looks them up only once per item.
     */
    private class ViewHolder {
        View view;
        TextView header;
        TextView filterTxt;
        CheckBox checkBox;
        View bottomDivider;
        View lastRow;
        View childContainer;

        public ViewHolder(View view) {
            this.view = view;
            header = (TextView) view.findViewById(R.id.text_filter_group);
            filterTxt = (TextView) view.findViewById(R.id.filter_item_txt);

            checkBox = (CheckBox) view.findViewById(R.id.check_fare);
            bottomDivider = view.findViewById(R.id.bottom_separator);
            lastRow = view.findViewById(R.id.last_row_as_button);
            childContainer = view.findViewById(R.id.item_row);
        }
    }

    /**
     * Serializable filter state passed between this screen and its caller. checkedValues maps
     * system names to checked flags, and trainsTypes, carriageType and genderTypes list the keys
     * of each group. Within a group, a train passes if any checked value matches. A group with
     * nothing checked is ignored, and the groups are combined with AND.
     */
    static class TrainsFilter implements Serializable {

        List<String> trainsTypes = new ArrayList<>();
        List<String> carriageType = new ArrayList<>();
        String[] genderTypes;
        HashMap<String,Boolean> checkedValues = new HashMap<>();
        Boolean eRegistration = false;

        /**
         * True when any listed carriage type is checked. Every listed name needs an entry in
         * checkedValues, since the Boolean is unboxed.
         */
        public boolean isMustComparedCarriageType(){

            for (String carriageType: this.carriageType){
                if (this.checkedValues.get(carriageType)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Same check for genderTypes, which must be non-null here.
         */
        public boolean isMustComparedGenderType(){
            for (String genderType : genderTypes) {
                if (checkedValues.get(genderType)){
                    return true;
                }
            }
            return false;
        }

        /**
         * A seat set matches when its category is checked, and that category must be a key in
         * checkedValues.
         */
        public boolean compareCarriageType(SeatSet seatSet){
            return checkedValues.get(seatSet.getCategory());
        }

        public boolean compareGenderType(Carriage carriage){
            // With no gender types, every carriage passes.
            if (genderTypes == null) {
                return true;
            }
            boolean isAny = false;
            // For index 2 this reduces to: not a gender carriage, or it has mixed seats, or it has
            // gender seats not yet set up. Example: a gender carriage with none of those can pass
            // only through index 1 (female seats) or index 0 (male seats).
            if (checkedValues.get(genderTypes[2])){
                isAny = !(carriage.isGenderCarriage() && !carriage.hasMixedSeats()
                        && (!carriage.isGenderCarriage() || !carriage.hasNonSetupGenderSeats()));
            }
            if (!isAny && checkedValues.get(genderTypes[1])){
                isAny = carriage.hasFemaleSeats();
            }
            if (!isAny && checkedValues.get(genderTypes[0])){
                isAny = carriage.hasMaleSeats();
            }
            return isAny;
        }

        public boolean compare(Train train){
            boolean isMustComparedTrainType = false;
            for (String trainsTyp : trainsTypes) {
                if (checkedValues.get(trainsTyp)){
                    isMustComparedTrainType = true;
                    break;
                }
            }
            boolean isMustComparedCarriageType = isMustComparedCarriageType();

            // The train category matters only if some listed train type is checked.
            boolean trainIsOk = !isMustComparedTrainType || checkedValues.get(train.getCategory());
            boolean carriageTypeCompared = !isMustComparedCarriageType;

            if (isMustComparedCarriageType) {
                for (SeatSet seatSet : train.getSeatSets()) {
                    if (compareCarriageType(seatSet)){
                        carriageTypeCompared = true;
                        break;
                    }
                }
            }
            boolean isMustGenderTypeCompared = isMustComparedGenderType();
            boolean genderTypeCompared = !isMustGenderTypeCompared;
            if (isMustGenderTypeCompared) {
                for (SeatSet set : train.getSeatSets()) {
                    // The break leaves only the carriage loop. Later seat sets are still scanned
                    // but cannot clear the flag.
                    for (Carriage carriage : set.getCarriages()) {
                        if (compareGenderType(carriage)) {
                            genderTypeCompared = true;
                            break;
                        }
                    }
                }
            }

            boolean compareEReg = true;
            // When e-registration is checked, the train must report remote check-in.
            if (eRegistration){
                compareEReg = train.getRemoteCheckIn();
            }

            return trainIsOk && carriageTypeCompared && compareEReg && genderTypeCompared;
        }
    }

    /**
     * One list row: a header with a title only, an option with label, system name and checked
     * flag, or the final clear row, which has neither name.
     */
    private class DataRow {
        private boolean isHeader;
        private String nameForView;
        private boolean isChecked;
        private String systemName;
        private boolean isBottomDividerVisible = true;

        public DataRow(String nameForView, String systemName, boolean isHeader, boolean isChecked) {
            this.systemName = systemName;
            this.nameForView = nameForView;
            this.isHeader = isHeader;
            this.isChecked = isChecked;
        }

        /**
         * Header rows keep a null system name and show no bottom divider.
         */
        public DataRow(String nameForView, boolean isHeader) {
            this.nameForView = nameForView;
            this.isHeader = isHeader;
            this.isChecked = false;
            this.isBottomDividerVisible = false;
        }

        public void hideDivider() {
            isBottomDividerVisible = false;
        }

        public void reverseChecked() {
            isChecked = !isChecked;
        }

        public void setChecked(boolean isChecked){
            this.isChecked = isChecked;
        }
    }
}
