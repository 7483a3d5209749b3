package travel.ozon.mobile.view.utils;

/**
 * Implemented by code that must act once a filtering pass completes.
 */
public interface OnFilteringFinishedListener {
    /**
     * Event fired when filtering of data is completed
     */
    void onFinishFilter();
}
