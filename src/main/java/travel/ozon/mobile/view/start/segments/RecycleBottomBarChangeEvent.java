/*
 * Carries the recycle bar's new visibility when it is shown or hidden.
 */
package travel.ozon.mobile.view.start.segments;

public class RecycleBottomBarChangeEvent {
    public boolean visible = false;
    public RecycleBottomBarChangeEvent(boolean v) {
        this.visible = v;
    }
}
