/*
 * Persists a chosen language code in the "data" SharedPreferences and applies it to the default
 * Locale and to the app's resource configuration. initLocale reads the saved code, or the device
 * language if none is saved, normalises it through findLanguageCode, then saves and applies it.
 * applySavedLanguage reapplies the stored code without saving it again. Both methods update the
 * shared static currentLanguage. createLanguageAdapter builds a spinner list that starts with the
 * label for the current language, and toLanguageCode maps a label back to a code.
 */
package com.obmetra.news.tech.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import com.obmetra.news.tech.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocaleHelper {

    /**
     * Holds the code last applied by initLocale or applySavedLanguage.
     */
    public static String currentLanguage = "";
    /**
     * The order matters, because findLanguageCode returns the first entry that matches.
     */
    public static final String[] supportedLanguages = {"", "", "", "", "", "", ""};
    public static boolean localeApplied;

    /**
     * Reads the same file and key that saveLanguage writes, and falls back to defaultLanguage when
     * the context or the preferences are null.
     */
    public static String getSavedLanguage(Context context, String defaultLanguage) {
        if (context != null){
            SharedPreferences prefs = context.getSharedPreferences("data", Context.MODE_PRIVATE);
            if(prefs!=null){
                return prefs.getString("Locale.Helper.Selected.Language", defaultLanguage);
            } else {
                return defaultLanguage;
            }
        } else {
            return defaultLanguage;
        }
    }

    public static void initLocale(Context context){
        // The device language is used only when nothing has been saved yet, and the result is
        // normalised before use.
        String lang = findLanguageCode(getSavedLanguage(context,Locale.getDefault().getLanguage()), context);

        // The code is written back even if it is unchanged, so the normalised value becomes the
        // stored one.
        setLanguage(context, lang);
        currentLanguage = lang;
    }

    public static void setLanguage(Context context, String language) {
        // The context must be non-null here, because saveLanguage dereferences it without a check.
        saveLanguage(context, language);
        applyLocale(context, language);
    }

    private static void applyLocale(Context context, String language){
        Locale locale = new Locale(language);
        // Locale.setDefault affects the whole process and runs even when the context is null.
        Locale.setDefault(locale);
        if (context == null) return;
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        // Updating the configuration changes the strings that this context's Resources resolve
        // from now on.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static String getCountryCode(Context context) {
        String countryCode = "all";
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The network country is preferred, and the SIM country is used only when the network
            // value is null or empty.
            countryCode = tm.getNetworkCountryIso();
            if (countryCode == null || countryCode.length() <= 0) {
                countryCode = tm.getSimCountryIso();
            }
        } catch (Exception e){
            // If the TelephonyManager call throws, countryCode keeps its starting value of "all".
            ErrorReporter.reportException(e, context);
        }

        // This catches an empty value from both sources, so callers never receive null or an empty
        // string.
        if (TextUtils.isEmpty(countryCode)){
            countryCode = "all";
        }
        return countryCode;
    }

    /**
     * Unlike setLanguage, this neither saves the code nor changes Locale.setDefault, and any
     * failure is reported and swallowed.
     */
    public static void applySavedLanguage(Context context) {
        if (context != null) {
            try {

                String lang = getSavedLanguage(context, "");
                Locale locale = new Locale(lang);
                currentLanguage = lang;

                Resources resources = context.getResources();
                Configuration config = resources.getConfiguration();

                config.locale = locale;

                resources.updateConfiguration(config, resources.getDisplayMetrics());
            } catch (Exception e){

                ErrorReporter.reportException(e, context);

                e.printStackTrace();
            }
        }
    }

    private static void saveLanguage(Context context, String language) {
        SharedPreferences.Editor editor = context.getSharedPreferences("data",Context.MODE_PRIVATE).edit();
        editor.putString("Locale.Helper.Selected.Language", language);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a later getSavedLanguage call already sees the new value.
        editor.apply();
    }

    public static String toLanguageCode(String label, Context context) {
        // Without a context, no localized labels can be loaded to compare against.
        if (context == null) return "";

        String hi = context.getResources().getString(R.string.hi);
        String ru = context.getResources().getString(R.string.ru);
        String in = context.getResources().getString(R.string.in);
        String ko = context.getResources().getString(R.string.ko);
        String ar = context.getResources().getString(R.string.ar);
        String pt = context.getResources().getString(R.string.pt);
        String es = context.getResources().getString(R.string.es);
        String zh = context.getResources().getString(R.string.zh);
        String fr = context.getResources().getString(R.string.fr);
        String ja = context.getResources().getString(R.string.ja);
        String de = context.getResources().getString(R.string.de);
        String nl = context.getResources().getString(R.string.nl);
        String ta = context.getResources().getString(R.string.ta);
        String el = context.getResources().getString(R.string.el);
        String no = context.getResources().getString(R.string.no);
        String bn = context.getResources().getString(R.string.bn);
        String tr = context.getResources().getString(R.string.tr);
        String te = context.getResources().getString(R.string.te);
        String it = context.getResources().getString(R.string.it);
        String fa = context.getResources().getString(R.string.fa);
        String pl = context.getResources().getString(R.string.pl);
        // The label is tested in this fixed order, the first equal label wins, and a label that
        // matches nothing falls through to the last value.
        return  label.equals(hi) ? "" :
                label.equals(ru) ? "" :
                label.equals(zh) ? "" :
                label.equals(ar) ? "" :
                label.equals(pt) ? "" :
                label.equals(ko) ? "" :
                label.equals(in) ? "" :
                label.equals(fr) ? "" :
                label.equals(ja) ? "" :
                label.equals(es) ? "" :
                label.equals(nl) ? "" :
                label.equals(de) ? "" :
                label.equals(el) ? "" :
                label.equals(ta) ? "" :
                label.equals(no) ? "" :
                label.equals(bn) ? "" :
                label.equals(tr) ? "" :
                label.equals(te) ? "" :
                label.equals(pl) ? "" :
                label.equals(fa) ? "" :
                        label.equals(it) ? "" : "";
    }


    public static String findLanguageCode(String string, Context context){
        // A null or empty input skips the search entirely.
        if (string != null && string.length() != 0) {
            for (int i = 0; i < supportedLanguages.length; i ++){
                try {
                    // This is a substring test, so an input that contains an entry anywhere, such
                    // as a region-tagged form, still matches the first such entry.
                    if (string.indexOf(supportedLanguages[i]) != -1){
                        return supportedLanguages[i];
                    }
                } catch (Exception e){
                    ErrorReporter.reportException(e, context);
                }
            }

            return "";
        } else {
            return "";
        }
    }


    public static SpinnerAdapter createLanguageAdapter(Context context, boolean useSettingsSpinner){
        String languageCode = null;
        List<String> list = new ArrayList<>();

        try{
            // The current configuration's language is normalised, and if this fails languageCode
            // stays null.
            languageCode = context.getResources().getConfiguration().locale.getLanguage();
            languageCode = findLanguageCode(languageCode, context);
        } catch (Exception ex){
            ex.printStackTrace();
            ErrorReporter.reportException(ex, context);
        }

        List<String> languageNames = new ArrayList<>();
        languageNames.add(context.getResources().getString(R.string.en));
        languageNames.add(context.getResources().getString(R.string.hi));
        languageNames.add(context.getResources().getString(R.string.bn));
        languageNames.add(context.getResources().getString(R.string.ta));
        languageNames.add(context.getResources().getString(R.string.pt));
        languageNames.add(context.getResources().getString(R.string.ar));
        languageNames.add(context.getResources().getString(R.string.tr));

        // getIdentifier returns 0 when no string resource is named after the code, and in that
        // case firstLanguage falls back to a blank entry.
        int resId = context.getResources().getIdentifier(languageCode,"string",context.getPackageName() );
        String firstLanguage = (resId == 0) ? "" : context.getResources().getString(resId);

        list.add(firstLanguage);

        // The entry equal to the first label is skipped so it does not appear twice. For example,
        // if the current label equals the hi label, the list becomes that label followed by en,
        // bn, ta, pt, ar and tr.
        for (String string: languageNames) {
            if (!string.equals(firstLanguage))list.add(string);
        }
        // The flag selects the layout for the closed spinner, while the dropdown rows always use
        // locale_spinner.
        ArrayAdapter<String> navSpinnerAdapter = new ArrayAdapter<>(context, useSettingsSpinner ? R.layout.spinner_settings_item : R.layout.spinner_item, list);
        navSpinnerAdapter.setDropDownViewResource(R.layout.locale_spinner);
        return navSpinnerAdapter;
    }

}
