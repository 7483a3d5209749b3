/*
 * Every constant returns the one font App holds, so the typeface is shared and not chosen per
 * currency.
 */
package travel.ozon.mobile.model.common.dto;

import android.graphics.Typeface;

import travel.ozon.mobile.App;

public enum OzonCurrency {
    RUB;

    /**
     * The rouble sign's font, which App loads from assets (fonts/rouble.ttf); null before App's
     * onCreate has loaded it.
     */
    public Typeface getTypeface() {
        return App.getInstance().getCustomTypeface();
    }
}
