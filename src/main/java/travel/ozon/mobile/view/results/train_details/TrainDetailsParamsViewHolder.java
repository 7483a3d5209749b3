/*
 * Wraps the seat-parameter panel of a train details page. The constructor binds the views and
 * attaches the caller's listener to the range bar, and callers then push counts, a range and
 * visibility flags through the setters. Count and range texts use string resources as format
 * patterns, so each resource must accept the argument passed to it.
 */
package travel.ozon.mobile.view.results.train_details;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import travel.ozon.mobile.R;
import travel.ozon.mobile.view.results.info.UFSView;

public class TrainDetailsParamsViewHolder {

    @Bind(R.id.train_details_params_free_seats)
    TextView trainDetailsParamsFreeSeats;
    @Bind(R.id.train_details_params_range_container)
    LinearLayout trainDetailsParamsRangeContainer;
    @Bind(R.id.train_details_params_lower_seats)
    TextView trainDetailsParamsLowerSeats;
    @Bind(R.id.train_details_params_middle_seats)
    TextView trainDetailsParamsMiddleSeats;
    @Bind(R.id.train_details_params_upper_seats)
    TextView trainDetailsParamsUpperSeats;
    @Bind(R.id.train_details_params_range_seats)
    TextView trainDetailsParamsRangeSeats;
    @Bind(R.id.train_details_params_range)
    RangeSeekBar<Integer> trainDetailsParamsRange;
    @Bind(R.id.train_details_params_pick_level_container)
    LinearLayout trainDetailsParamsPickLevelContainer;
    @Bind(R.id.train_details_params_ufs_view)
    UFSView trainDetailsParamsUFSView;
    View v;

    /**
     * The listener is handed straight to the range bar, and the holder keeps no reference of its
     * own.
     */
    public TrainDetailsParamsViewHolder(View v, RangeSeekBar.OnRangeSeekBarChangeListener<Integer> listener) {
        ButterKnife.bind(this, v);
        this.v = v;
        if (trainDetailsParamsRange != null) {
            trainDetailsParamsRange.setOnRangeSeekBarChangeListener(listener);
        }

    }

    public void setFreeSeatsText(int freeSeatsCount) {
        // The resource is a format pattern taking one integer, and the lower and upper seat
        // setters work the same way with their own resources.
        trainDetailsParamsFreeSeats.setText(String.format(
                v.getContext().getString(R.string.train_details_params_free_seats), freeSeatsCount));
    }

    public void setLowerSeatsText(int lowerSeatsCount) {
        trainDetailsParamsLowerSeats.setText(String.format(
                v.getContext().getString(R.string.train_details_params_lower_seats), lowerSeatsCount));
    }

    public void setUpperSeatsText(int upperSeatsCount) {
        trainDetailsParamsUpperSeats.setText(String.format(
                v.getContext().getString(R.string.train_details_params_upper_seats), upperSeatsCount));
    }

    /**
     * INVISIBLE keeps the hidden texts' space in the layout, unlike the range and pick-level
     * containers, which use GONE and collapse.
     */
    public void setUpperLowerVisibility(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        trainDetailsParamsLowerSeats.setVisibility(visibility);
        trainDetailsParamsUpperSeats.setVisibility(visibility);
    }

    public void setMiddleSeatVisibility(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        trainDetailsParamsMiddleSeats.setVisibility(visibility);
    }

    public void setRangeVisibility(boolean visibile) {
        int visibility = visibile ? View.VISIBLE : View.GONE;
        trainDetailsParamsRangeContainer.setVisibility(visibility);
    }

    /**
     * Returns its argument unchanged, so a caller can show or hide the pick-level container and
     * use the same flag in one expression.
     */
    public boolean ifCheckedMustBeVisibile(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        trainDetailsParamsPickLevelContainer.setVisibility(visibility);
        return visible;
    }

    /**
     * Sets the end labels and bounds from the same two numbers, then resets the selection. For
     * example, 1 and 54 give the labels "1" and "54" and bounds 1 to 54.
     */
    public void setRangeInit(int start, int end) {
        trainDetailsParamsRange.setStartRangeText(Integer.toString(start));
        trainDetailsParamsRange.setEndRangeText(Integer.toString(end));
        trainDetailsParamsRange.setRangeValues(start, end);
        trainDetailsParamsRange.resetSelectedValues();
    }

    public void setRange(int start, int end) {
        // Example: start 3 and end 17 give "3 - 17", which is then passed as a string argument
        // into the range_seats pattern.
        String range = String.format("%d - %d", start, end);
        trainDetailsParamsRangeSeats.setText(String.format(v.getContext().getString(R.string.train_details_params_range_seats), range));
    }
}
