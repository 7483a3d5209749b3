package travel.ozon.mobile.view.utils;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewParent;

/**
 * This class contains several static shortcut methods for {@link android.support.v7.widget.RecyclerView.Adapter}.<br>
 */
public class RecyclerViewAdapterUtils {
    /**
     * Private constructor of utility class.
     */
    private RecyclerViewAdapterUtils() {
        /* do nothing */
    }

    /**
     * Finds parent {@link RecyclerView} for {@code child}.
     *
     * @param child view for which parent {@link RecyclerView} needed to be found.
     * @return found parent {@link RecyclerView} or {@code null} if it not found (was not defined).
     */
    public static RecyclerView getParentRecyclerView(View child) {
        if (child == null) {
            return null;
        }

        // Walks up recursively and stops at the nearest RecyclerView ancestor. Returns null once a
        // parent is not a View, such as the view root.
        ViewParent parent = child.getParent();
        if (parent instanceof RecyclerView) {
            return (RecyclerView) parent;
        }

        if (parent instanceof View) {
            return getParentRecyclerView((View) parent);
        }

        return null;
    }

    /**
     * Finds parent {@link ViewHolder} item's view for {@code child}&apos;s.
     *
     * @param child associated with {@link ViewHolder} item's view.
     * @return found parent {@link ViewHolder} item's view
     * or {@code null} if it not found (was not defined).
     */
    public static View getParentViewHolderItemView(View child) {
        View result = null;

        // Finds the ancestor whose direct parent is a RecyclerView, which is the item view.
        // Returns child itself when it is that item view.
        if (child != null) {
            ViewParent parent = child.getParent();
            if (!(parent instanceof RecyclerView)) {
                if (parent instanceof View) {
                    result = getParentViewHolderItemView((View) parent);
                }
            }
            else {
                result = child;
            }
        }

        return result;
    }

    /**
     * Gets {@link ViewHolder} instance associated with parent {@link RecyclerView} item.
     *
     * @param child view of {@link RecyclerView} item.
     * @return {@link ViewHolder} associated with parent {@link RecyclerView} item
     * or {@code null} if it not found (was not defined).
     */
    public static RecyclerView.ViewHolder getViewHolder(View child) {
        RecyclerView recyclerView = getParentRecyclerView(child);
        View parentChild = getParentViewHolderItemView(child);
        // Both lookups climb the same chain and stop at the same nearest RecyclerView. The result
        // is null when child sits outside any RecyclerView.
        if (recyclerView != null && parentChild != null) {
            return recyclerView.getChildViewHolder(parentChild);
        }

        return null;
    }

    /**
     * Returns current {@link ViewHolder} position if layout position is equal
     * to adapter position, otherwise returns -1.
     *
     * @param viewHolder {@link ViewHolder} for which position needed to be got.
     * @return synchronized position or {@link RecyclerView#NO_POSITION} (-1).
     */
    public static int getSynchronizedPosition(RecyclerView.ViewHolder viewHolder) {
        // Layout and adapter positions differ while adapter changes await layout. Returning -1
        // (NO_POSITION) then keeps callers off a stale index. viewHolder must not be null.
        int synchronizedPosition = viewHolder.getLayoutPosition();
        int adapterPosition = viewHolder.getAdapterPosition();
        if (synchronizedPosition != adapterPosition) {
            synchronizedPosition = -1;
        }

        return synchronizedPosition;
    }
}
