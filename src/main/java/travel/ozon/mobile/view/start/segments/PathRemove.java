/*
 * A PathBase whose precision settings come from a RemoveManager.
 */
package travel.ozon.mobile.view.start.segments;

public class PathRemove extends PathBase {
    PathRemove(RemoveManager removeManager) {
        super(removeManager);
    }
}
