/*
 * Gives every top-level menu item's icon one colour.
 */
package travel.ozon.mobile.view.utils;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Menu;

/**
 * Tints the icons of a menu's items.
 */
public final class MenuColorizer {

    private MenuColorizer() {
    }

    public static void colorMenu(Menu menu, int color) {
        // Only the menu's own items are visited; items of submenus are not.
        for (int i = 0; i < menu.size(); i++) {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null) {
                // mutate() keeps the tint off other users of the same drawable resource.
                icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }
}
