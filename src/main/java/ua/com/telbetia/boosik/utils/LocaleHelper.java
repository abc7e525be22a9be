package ua.com.telbetia.boosik.utils;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Per-app language. The code is kept under "LANGUAGE_KEY" in BoosikSP, the same key the settings
 * screen writes, and applied by wrapping a Context in a Configuration with that locale.
 */
public final class LocaleHelper {
    private static final String LANGUAGE_KEY = "LANGUAGE_KEY";

    private LocaleHelper() {
    }

    /**
     * Wraps the context with the stored language, or the device language when none is stored.
     */
    public static Context onAttach(Context context) {
        return onAttach(context, Locale.getDefault().getLanguage());
    }

    public static Context onAttach(Context context, String defaultLanguage) {
        String language = BoosikSP.getInstance(context).getString(LANGUAGE_KEY);
        return applyLocale(context, language != null ? language : defaultLanguage);
    }

    /**
     * The stored language code, or the device language when none has been chosen yet.
     */
    public static String getLanguage(Context context) {
        String language = BoosikSP.getInstance(context).getString(LANGUAGE_KEY);
        return language != null ? language : Locale.getDefault().getLanguage();
    }

    /**
     * Stores the language, makes it the process default and returns a context whose resources use
     * it.
     */
    public static Context setLocale(Context context, String language) {
        BoosikSP.getInstance(context).putString(LANGUAGE_KEY, language);
        return applyLocale(context, language);
    }

    /**
     * Makes the language the process default and returns a context whose resources use it,
     * without storing it.
     */
    public static Context applyLocale(Context context, String language) {
        Locale locale = new Locale(language, Locale.getDefault().getCountry());
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
