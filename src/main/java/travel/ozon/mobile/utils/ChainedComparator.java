/*
 * Orders objects by a list of comparators in turn, so later comparators only break ties left by
 * earlier ones.
 */
package travel.ozon.mobile.utils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ChainedComparator<T>
    implements Comparator<T>
{
    private final List<Comparator<T>> mSimpleComparators;

    public ChainedComparator(Comparator<T>... simpleComparators) {
        mSimpleComparators = Arrays.asList(simpleComparators);
    }

    @Override
    public int compare(T o1, T o2) {
        int compare;
        for (Comparator<T> comparator : mSimpleComparators) {
            compare = comparator.compare(o1, o2);
            if (compare != 0) {
                return compare;
            }
        }
        // Reached when every comparator returns 0, and at once when none were given.
        return 0;
    }
}
