/*
 * Holds the app's current language, restores it from a saved preference and pushes changes into
 * the default Locale and the application resources. init must run after the App instance exists,
 * because changeLocale reads its base context. After each change, every registered listener is
 * called in the order it was added.
 */
package travel.ozon.mobile.utils;

import android.content.res.Configuration;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import travel.ozon.mobile.App;
import travel.ozon.mobile.model.common.preferences.StringPreference;

public class LocaleManager {


    @StringDef({LOCALE_RU, LOCALE_EN})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AvailableLocale {}
    public static final String LOCALE_RU = "ru";
    public static final String LOCALE_EN = "en";
    /**
     * Stored under current_locale; the null default means no choice was saved, and init then keeps
     * the system locale.
     */
    private final StringPreference localePref = new StringPreference("current_locale", null);


    private Locale locale = null;

    private static volatile LocaleManager instance;
    private List<LocaleChangeListener> listListeners;


    private LocaleManager() {
        listListeners = new ArrayList<>();
        // Starts as the system default until init or changeLocale replaces it.
        locale = Locale.getDefault();
    }

    public static LocaleManager getInstance() {
        // Double-checked locking: the volatile field makes a fully built instance visible to other
        // threads, and the lock is taken only while the instance is still missing.
        LocaleManager localInstance = instance;
        if (localInstance == null) {
            synchronized (LocaleManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new LocaleManager();
                }
            }
        }
        return localInstance;
    }

    public void init() {
        String locale = localePref.get();
        if (locale != null) {
            changeLocale(locale);
        }
    }

    public Locale getLocale() {
        return locale;
    }

    /** Check if locale argument is currently enabled. */
    public boolean isCurrentLocale(@Nullable @AvailableLocale String localeStr) {
        // Compares the lower-cased language code with the argument, so an en_US locale matches
        // "en" and a null argument gives false.
        return locale.getLanguage().toLowerCase().equals(localeStr);
    }


    public void changeLocale(@AvailableLocale String localeStr) {
        Locale localeTmp = new Locale(localeStr);
        // This changes Locale.getDefault for the whole process, not only for the resources updated
        // below.
        Locale.setDefault(localeTmp);
        locale = localeTmp;
        Configuration configuration = new Configuration();
        configuration.locale = localeTmp;
        localePref.set(localeStr);
        App.getInstance().getBaseContext()
                .getResources().updateConfiguration(configuration, null);
        // Listeners run synchronously on the calling thread after the resources are updated, so
        // they already read strings in the new language.
        for (LocaleChangeListener listener : listListeners) {
            listener.onLocaleChanged();
        }
    }

    public void addListener(LocaleChangeListener listener) {
        listListeners.add(listener);
    }

    /**
     * Removes all listeners at once, since there is no way to remove a single one.
     */
    public void removeListeners() {
        listListeners.clear();
    }

    public interface LocaleChangeListener {
        void onLocaleChanged();
    }
}
