/*
 * Contract for a setting that loads its value and saves from an editor view.
 */
package travel.ozon.mobile.view.common.preferences;

import android.view.View;

public abstract class PropertyBase {

    public abstract void load();

    public abstract void save(View view);
}
