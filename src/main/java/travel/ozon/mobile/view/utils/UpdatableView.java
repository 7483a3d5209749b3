package travel.ozon.mobile.view.utils;

/**
 * Interface that allow to update view and should be implemented
 * by views that expected be announced about data changes.
 */
public interface UpdatableView {
    /**
     * Update UI, interface and other view elements.
     */
    void updateView();
}
