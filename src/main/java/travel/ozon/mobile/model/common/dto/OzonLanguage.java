/*
 * Both constants pass true, so isSupported holds for each. A language code with no matching
 * constant has no entry here.
 */
package travel.ozon.mobile.model.common.dto;

/**
 * Constant names are the lowercase codes of Locale.getLanguage().
 */
public enum OzonLanguage {
    ru(true),
    en(true);

    private final boolean mSupported;

    OzonLanguage(boolean supported) {
        mSupported = supported;
    }

    public boolean isSupported() {
        return mSupported;
    }
}
