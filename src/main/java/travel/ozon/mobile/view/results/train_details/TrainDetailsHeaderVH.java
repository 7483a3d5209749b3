/*
 * Fills and styles the header of a train details screen from the first train in a list and from a
 * route. The static init builds an instance, and its constructor binds the views and picks text
 * colours and a selector background for a light or dark backdrop. It shows the duration row only
 * on the dark backdrop, then writes the train name and the departure and arrival lines. The
 * instance also handles clicks on the route container: it opens a route fragment through the
 * activity, or shows a short toast when the route has no usable category.
 */
package travel.ozon.mobile.view.results.train_details;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.model.railway.train_dto.Route;
import travel.ozon.mobile.model.railway.train_dto.Train;
import travel.ozon.mobile.model.sync.dto.RailwayStation;
import travel.ozon.mobile.utils.TimeUtils;
import travel.ozon.mobile.view.common.BaseActivity;

public class TrainDetailsHeaderVH implements View.OnClickListener {

    @Bind(R.id.train_details_header_train_name)
    TextView trainDetailsHeaderTrainName;
    @Bind(R.id.train_details_header_route_end)
    TextView trainDetailsHeaderRouteEnd;
    @Bind(R.id.train_details_header_route_start)
    TextView trainDetailsHeaderRouteStart;
    @Bind(R.id.icon_e)
    ImageView iconE;
    @Bind(R.id.train_details_header_info_route)
    LinearLayout routeContainer;
    @Bind(R.id.train_details_header_info_route_btn_text)
    TextView trainDetailsHeaderInfoRouteBtnText;
    @Bind(R.id.train_details_header_info_arrival_title)
    TextView trainDetailsHeaderInfoArrivalTitle;
    @Bind(R.id.train_details_header_info_depart_title)
    TextView trainDetailsHeaderInfoDepartTitle;
    @Bind(R.id.train_details_header_duration_container)
    LinearLayout trainDetailsHeaderDurationContainer;
    @Bind(R.id.train_details_header_info_duration_title)
    TextView trainDetailsHeaderInfoDurationTitle;
    @Bind(R.id.train_details_header_duration)
    TextView trainDetailsHeaderDuration;

    private List<Train> listTrains;
    private boolean eReg;
    /**
     * Index of the only train read from listTrains; every other entry is ignored by this holder.
     */
    final int FIRST_POSITION = 0;
    private Toast toast;
    private BaseActivity activity;
    private Route route;
    /**
     * Obtained once when the holder is created and reused on every route click.
     */
    private TrainDetailsRouteViewFragment routeViewFragment = TrainDetailsRouteViewFragment.getInstance();
    private View v;

    /**
     * Binding must come first because every later step dereferences the bound fields, and initInfo
     * runs last because it needs listTrains and route already stored. With lightbackground true
     * all recoloured text is black. Otherwise the train name and route button text are white and
     * the remaining texts use blue18.
     */
    private TrainDetailsHeaderVH(BaseActivity activity, View v, boolean lightbackground, List<Train>listTrains,Route route) {
        ButterKnife.bind(this,v);
        this.v=v;
        Context context = v.getContext();
        int darkColor = ContextCompat.getColor(context, R.color.black);
        int lightColor = ContextCompat.getColor(context, R.color.white);
        int medium = ContextCompat.getColor(context, R.color.blue18);
        this.listTrains = listTrains;
        this.activity = activity;
        this.route = route;

        int textColor = lightbackground ? darkColor : lightColor;
        int textColor2 = lightbackground ? darkColor : medium;

        trainDetailsHeaderTrainName.setTextColor(textColor);
        trainDetailsHeaderInfoRouteBtnText.setTextColor(textColor);
        trainDetailsHeaderRouteEnd.setTextColor(textColor2);
        trainDetailsHeaderRouteStart.setTextColor(textColor2);

        trainDetailsHeaderInfoArrivalTitle.setTextColor(textColor2);
        trainDetailsHeaderInfoDepartTitle.setTextColor(textColor2);

        // Duration is shown only on the dark variant; on the light one the container is hidden and
        // the route's duration is never read.
        setDurationVisible(!lightbackground);

        trainDetailsHeaderInfoDurationTitle.setTextColor(textColor2);
        trainDetailsHeaderDuration.setTextColor(textColor2);
        // iconE is hidden unconditionally, and nothing in this class makes it visible again.
        iconE.setVisibility(View.GONE);

        routeContainer.setOnClickListener(this);
        routeContainer.setBackgroundResource(lightbackground ? R.drawable.railway_selector_light_bg : R.drawable.railway_selector_dark_bg);
        initInfo();
    }

    public static TrainDetailsHeaderVH init(BaseActivity activity, View v, boolean lightbackground, List<Train> listTrains, Route route) {

        return new TrainDetailsHeaderVH(activity, v,lightbackground, listTrains,route);
    }

    /**
     * Visibility is set before any text, and the text is filled only when visible, so a hidden row
     * skips parsing the route's duration.
     */
    private void setDurationVisible(boolean visible) {
        trainDetailsHeaderDurationContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            setDuration();
        }
    }

    /**
     * Turns the route's duration string into a minute count and formats that count through
     * TimeUtils; route must be non-null by this point.
     */
    private void setDuration() {
        trainDetailsHeaderDuration.setText(
                TimeUtils.minutesToString(
                        TimeUtils.getMinutesCount(
                                route.getDurationXml()), false));
    }

    /**
     * listTrains must hold at least one element, since index 0 is read without a check. eReg is
     * assigned before setTrainName runs because that method reads it to decide on the prefix.
     */
    private void initInfo() {
        eReg = listTrains.get(FIRST_POSITION).getRemoteCheckIn();
        setTrainName(listTrains.get(FIRST_POSITION).getNumber(),
                listTrains.get(FIRST_POSITION).getName());
        Calendar dateStart = TimeUtils.stringToCalendarWithoutTimeZone(listTrains.get(FIRST_POSITION).getDepartureDateTime(),
                TimeUtils.DATE_FORMAT_YYYYMMDDTHHMMSS);
        setRouteStart(dateStart, listTrains.get(FIRST_POSITION).getPassengerFromCode());
        Calendar dateEnd = TimeUtils.stringToCalendarWithoutTimeZone(listTrains.get(FIRST_POSITION).getArrivalDateTime(),
                TimeUtils.DATE_FORMAT_YYYYMMDDTHHMMSS);
        setRouteEnd(dateEnd, listTrains.get(FIRST_POSITION).getPassengerToCode());
    }

    void setTrainName(String number, String name) {
        StringBuilder sb = new StringBuilder();
        // Example: number 016A, name Express and eReg true give the e_reg_symbol string followed
        // by ", 016A, Express"; with an empty name only "016A" follows the prefix. name must be
        // non-null because isEmpty is called on it.
        if (eReg) {
            sb.append(v.getContext().getString(R.string.e_reg_symbol)).append(", ");
        }
        String totalName = number;
        if (!name.isEmpty()) {
            totalName = String.format("%s, %s", number, name);
        }
        sb.append(totalName);
        trainDetailsHeaderTrainName.setText(sb);
    }

    void setRouteStart(Calendar date, String code) {
        // The station found for the code is dereferenced without a check, so the code has to
        // resolve to a station in the locations database.
        RailwayStation station = App.getInstance().model.locationsDatabaseModel.getStationByCode(code);
        trainDetailsHeaderRouteStart.setText(
                getFormattedData(date, station.getStationName()));
    }

    void setRouteEnd(Calendar date, String code) {
        // Same lookup as setRouteStart, applied to the arrival code and the end-of-route text
        // view.
        RailwayStation station = App.getInstance().model.locationsDatabaseModel.getStationByCode(code);
        trainDetailsHeaderRouteEnd.setText(
                getFormattedData(date, station.getStationName()));
    }

    /**
     * Builds "time, date, station" from two formatters held as fields of TimeUtils. Both are
     * switched to ZERO_TIMEZONE before use, so the output does not depend on the device's time
     * zone. The switch changes those shared formatter objects in place, not local copies.
     */
    private String getFormattedData(Calendar date, String point) {
        SimpleDateFormat f = TimeUtils.HUMAN_TIME_FORMAT;
        f.setTimeZone(TimeUtils.ZERO_TIMEZONE);
        String time = f.format(date.getTime());
        f = TimeUtils.DATE_FORMAT_DDMMM_SPACE_SEPARATOR;
        f.setTimeZone(TimeUtils.ZERO_TIMEZONE);
        String formatted_date = f.format(date.getTime());
        return String.format("%s, %s, %s", time, formatted_date, point);
    }

    public void showRouteFragment() {
        activity.showFragment(activity.getContainerForFragments(), true, routeViewFragment, "TrainDetailsRouteViewFragment", false, false);
    }

    @Override
    public void onClick(View v) {
        // A null category or the literal "UNKNOWN" counts as no route data; null is tested first
        // so equals is never called on null.
        String categoryStr = route.getCategory();
        if ((null == categoryStr) || categoryStr.equals("UNKNOWN")) {
            showText(v.getContext().getString(R.string.train_details_header_route_not_available));
        } else {
            showRouteFragment();
        }
    }

    private void showText(String msg) {
        // Cancelling the previous toast makes repeated clicks replace the message instead of
        // queueing several toasts.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(v.getContext(), msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    public interface ITrainDetailsHeader{
        void onRouteFragmentDestroyed();
    }
}
