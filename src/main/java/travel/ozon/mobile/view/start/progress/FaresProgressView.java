/*
 * Shows either a strip of coloured flight marks or a single fare, one at a time, switching only by
 * visibility. It inflates its children and hands the marks view a back-reference so it can read
 * the segment count stored here. Flight add, remove and clear calls pass straight through to that
 * view.
 */
package travel.ozon.mobile.view.start.progress;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import travel.ozon.mobile.R;
import travel.ozon.mobile.model.fares.dto.Fare;
import travel.ozon.mobile.view.results.FareView;
import travel.ozon.mobile.view.start.segments.Arc;

public class FaresProgressView extends LinearLayout {
    /**
     * Draws the marks and reads mSegmentCount back through getSegmentCount whenever it sizes
     * itself.
     */
    private FaresProgressViewStaff mFaresProgressViewStaff;
    private FareView mViewFare;
    private int mSegmentCount;


    public FaresProgressView(Context context) {
        super(context);
        init();
    }

    public FaresProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FaresProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        // attachToRoot true puts the layout's children directly inside this view, and the lookups
        // below depend on that.
        LayoutInflater.from(getContext()).inflate(R.layout.fares_progress, this, true);
        mFaresProgressViewStaff = (FaresProgressViewStaff) findViewById(R.id.view_progress_staff);
        // This must happen before anything reaches computeWidths or addFlight, because both read
        // the segment count through this reference.
        mFaresProgressViewStaff.setFaresProgressView(this);
        mViewFare = (FareView)findViewById(R.id.view_fare);
    }

    public void updateSegmentCount(int segmentCount) {
        // The count is stored first so the recomputation sees it; flights already added keep the
        // positions they were given.
        mSegmentCount = segmentCount;
        mFaresProgressViewStaff.computeWidths();
    }

    int getSegmentCount() {
        return mSegmentCount;
    }

    public void addFlight(int segmentPos, Arc.Flight arcFlight) {
        mFaresProgressViewStaff.addFlight(segmentPos, arcFlight);
    }

    public void removeFlight(Arc.Flight arcFlight) {
        mFaresProgressViewStaff.removeFlight(arcFlight);
    }

    public void clear() {
        mFaresProgressViewStaff.clear();
    }

    public void clear(int segmentPos) {
        mFaresProgressViewStaff.clear(segmentPos);
    }

    public void showFareView(Fare fare) {
        mViewFare.update(fare);
        // The strip is hidden, not cleared, so its flights show again unchanged after
        // hideFareView.
        mFaresProgressViewStaff.setVisibility(GONE);
        mViewFare.setVisibility(VISIBLE);
    }

    public void hideFareView() {
        mFaresProgressViewStaff.setVisibility(VISIBLE);
        mViewFare.setVisibility(GONE);
    }

}
