/*
 * Static helpers for the app's screens: building menu and picker data from string resources picked
 * by the selected language, saving settings, parsing and formatting dates, matching and styling
 * text, and handling keyboard, button and display state. Most helpers read or write the
 * MyApplication singleton, which holds the selected language and the in-memory copies of settings
 * and screen flags. Each save method writes one value to the shared preferences file
 * "SETING_TRANSLATE_KEY" and then copies it into that singleton, so a later read from the
 * singleton matches what was stored. Resource lookups all go through getStringResourceId and
 * withLanguageSuffix, so language 0 reads the "_en" variant of each string name and any other
 * language reads the bare name. The section-count and gap methods convert between positions in a
 * sectioned or gapped list and flat item indexes.
 */
package com.zalretro.book.giaotieptiengduc.utils;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.zalretro.book.giaotieptiengduc.MyApplication;
import com.zalretro.book.giaotieptiengduc.adapter.CollapsibleSectionAdapter;
import com.zalretro.book.giaotieptiengduc.adapter.DictionaryAdapter;
import com.zalretro.book.giaotieptiengduc.adapter.SectionedLearningAdapter;
import com.zalretro.book.giaotieptiengduc.config.Config;
import com.zalretro.book.giaotieptiengduc.data.TextItem;
import com.zalretro.book.giaotieptiengduc.model.entity.Category;
import com.zalretro.book.giaotieptiengduc.secu.AESCrypt;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Translate utilities helper
 */

public class TranslateUtils
{

    /**
     * Returns three translator entries in a fixed order, each a map with NAME_KEY and LINK_KEY.
     * Language 0 picks links that translate into English; any other value picks links that
     * translate into Vietnamese. A new list and new maps are built on each call, so callers may
     * change them.
     */
    public static ArrayList<Map> getTranslatorLinks() {
        ArrayList<Map> dataList = new ArrayList<Map>();
        Map m1 = new HashMap();
        Map m2 = new HashMap();
        Map m3 = new HashMap();
        int language = MyApplication.getInstance().getSelectedLanguage();
        if (language == 0) {
            m1.put("NAME_KEY", "Google");
            m1.put("LINK_KEY", "https://translate.google.com/m/translate#de/en/");
            m2.put("NAME_KEY", "Glose");
            m2.put("LINK_KEY", "https://glosbe.com/de/en/");
            m3.put("NAME_KEY", "bab.la");
            m3.put("LINK_KEY", "https://en.bab.la/dictionary/german-english/");
        } else {
            m1.put("NAME_KEY", "Google");
            m1.put("LINK_KEY", "https://translate.google.com/m/translate#de/vi/");
            m2.put("NAME_KEY", "Glose");
            m2.put("LINK_KEY", "https://glosbe.com/de/vi/");
            m3.put("NAME_KEY", "dict.com");
            m3.put("LINK_KEY", "https://www.dict.com/\u0111uc-viet/");
        }
        dataList.add(m1);
        dataList.add(m2);
        dataList.add(m3);

        return dataList;
    }

    /**
     * Returns two lists for a picker: index 0 holds 24 hourly times, index 1 holds five interval
     * titles. Both are rebuilt on every call from the singleton's current language.
     */
    public static ArrayList<ArrayList<String>> getSchedulerOptions() {
        ArrayList<String> hours = new ArrayList<String>();
        for (int i=0; i<24; i++) {
            String item;
            // Pads hours below 10 to two digits, so 5 becomes "05:00" and 12 becomes "12:00", and
            // every entry has the same width.
            if (i<10) {
                item = "0"+String.valueOf(i) + ":00";
            } else {
                item = String.valueOf(i) + ":00";
            }
            hours.add(item);
        }

        Context context = MyApplication.getInstance().getAppContext();
        int language = MyApplication.getInstance().getSelectedLanguage();

        // If a resource name is missing for the chosen language, getIdentifier returns 0 and
        // getString(0) throws Resources.NotFoundException.
        String title1 = context.getString(TranslateUtils.getStringResourceId(context, "every_one_day", language));
        String title2 = context.getString(TranslateUtils.getStringResourceId(context, "every_two_day", language));
        String title3 = context.getString(TranslateUtils.getStringResourceId(context, "every_three_day", language));
        String title4 = context.getString(TranslateUtils.getStringResourceId(context, "every_four_day", language));
        String title5 = context.getString(TranslateUtils.getStringResourceId(context, "every_five_day", language));
        ArrayList<String> intervals = new ArrayList<String>();
        intervals.add(title1);
        intervals.add(title2);
        intervals.add(title3);
        intervals.add(title4);
        intervals.add(title5);

        ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();
        data.add(hours);
        data.add(intervals);
        return data;
    }

    /**
     * Get base url website
     */
    public static String getBaseUrl(String url) {
        if (!url.contains("translate.google.com")) {
            String[] addr = url.split("//");

            url = addr[0] + "//" + addr[1].split("/")[0];
        }
        return url;
    }

    /**
     * Get width of android device
     */
    public static int getScreenWidth() {
        // Reads the system Resources, not an Activity's, so the value does not reflect any window
        // or per-context configuration. getDisplaySize queries the window manager instead.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * Get height of android device
     */
    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * Replaces accented Latin letters with their plain ASCII base letter, keeping case, one char
     * at a time. Each input char yields exactly one output char, so the result has the same length
     * as src and an index found in the plain text points at the same letter in the original.
     */
    public static String removeVietnameseAccents(String src) {
        char result[] = new char[src.length()];
        char[] tmp = src.toCharArray();
        for(int i=0;i<tmp.length;i++){
            // This range check covers four consecutive code points that all map to 'a'. The
            // lowercase branches come before the uppercase ones, but each char matches at most one
            // branch, so their order does not change the result.
            if(tmp[i]>='\u00E0' && tmp[i]<='\u00E3'){
                result[i]='a';
            }else if(tmp[i]=='\u0103' ||tmp[i]=='\u01CE' ||tmp[i]=='\u0203'){
                result[i]='a';
            }else if(tmp[i]=='\u00E8' ||tmp[i]=='\u00E9' ||tmp[i]=='\u00EA' ||tmp[i]=='\u0207'){
                result[i]='e';
            }else if(tmp[i]=='\u00EC' ||tmp[i]=='\u00ED' ||tmp[i]=='\u0129'){
                result[i]='i';
            }else if(tmp[i]=='\u00F2' ||tmp[i]=='\u00F3' ||tmp[i]=='\u00F4' ||tmp[i]=='\u00F5' ||tmp[i]=='\u01A1' ||tmp[i]=='\u020F'){
                result[i]='o';
            }else if(tmp[i]=='\u00F9' ||tmp[i]=='\u00FA' ||tmp[i]=='\u0169' ||tmp[i]=='\u01B0'){
                result[i]='u';
            }else if(tmp[i]=='\u00FD'){
                result[i]='y';
            }else if(tmp[i]=='\u00C0' ||tmp[i]=='\u00C1' ||tmp[i]=='\u00C2' ||tmp[i]=='\u00C3' ||tmp[i]=='\u0102' ||tmp[i]=='\u01CD' ||tmp[i]=='\u0202'){
                result[i]='A';
            }else if(tmp[i]=='\u00C8' ||tmp[i]=='\u00C9' ||tmp[i]=='\u00CA' ||tmp[i]=='\u0206'){
                result[i]='E';
            }else if(tmp[i]=='\u00CC' ||tmp[i]=='\u00CD' ||tmp[i]=='\u0128'){
                result[i]='I';
            }else if(tmp[i]=='\u00D2' ||tmp[i]=='\u00D3' ||tmp[i]=='\u00D4' ||tmp[i]=='\u00D5' ||tmp[i]=='\u01A0' ||tmp[i]=='\u020E'){
                result[i]='O';
            }else if(tmp[i]=='\u00D9' ||tmp[i]=='\u00DA' ||tmp[i]=='\u0168' ||tmp[i]=='\u01AF'){
                result[i]='U';
            }else if(tmp[i]=='\u00DD'){
                result[i]='Y';
            }else if(tmp[i]=='\u0110' ||tmp[i]=='\u00D0' ||tmp[i]=='\u0089'){
                result[i]='D';
            }else if(tmp[i]=='\u0111'){
                result[i]='d';
            }else if(tmp[i]=='\u1EA1'||tmp[i]=='\u1EA3'||tmp[i]=='\u1EA5'||tmp[i]=='\u1EA7'||tmp[i]=='\u1EA9'||tmp[i]=='\u1EAB'||tmp[i]=='\u1EAD'||tmp[i]=='\u1EAF'||tmp[i]=='\u1EB1'||tmp[i]=='\u1EB3'||tmp[i]=='\u1EB5'||tmp[i]=='\u1EB7'){
                result[i]='a';
            }else if(tmp[i]=='\u1EA0'||tmp[i]=='\u1EA2'||tmp[i]=='\u1EA4'||tmp[i]=='\u1EA6'||tmp[i]=='\u1EA8'||tmp[i]=='\u1EAA'||tmp[i]=='\u1EAC'||tmp[i]=='\u1EAE'||tmp[i]=='\u1EB0'||tmp[i]=='\u1EB2'||tmp[i]=='\u1EB4'||tmp[i]=='\u1EB6'){
                result[i]='A';
            }else if(tmp[i]=='\u1EB9'||tmp[i]=='\u1EBB'||tmp[i]=='\u1EBD'||tmp[i]=='\u1EBF'||tmp[i]=='\u1EC1'||tmp[i]=='\u1EC3'||tmp[i]=='\u1EC5'||tmp[i]=='\u1EC7'){
                result[i]='e';
            }else if(tmp[i]=='\u1EB8'||tmp[i]=='\u1EBA'||tmp[i]=='\u1EBC'||tmp[i]=='\u1EBE'||tmp[i]=='\u1EC0'||tmp[i]=='\u1EC2'||tmp[i]=='\u1EC4'||tmp[i]=='\u1EC6'){
                result[i]='E';
            }else if(tmp[i]=='\u1EC9' ||tmp[i]=='\u1ECB'){
                result[i]='i';
            }else if(tmp[i]=='\u1EC8' ||tmp[i]=='\u1ECA'){
                result[i]='I';
            }else if(tmp[i]=='\u1ECD' ||tmp[i]=='\u1ECF' ||tmp[i]=='\u1ED1' ||tmp[i]=='\u1ED3' ||tmp[i]=='\u1ED5' ||tmp[i]=='\u1ED7' ||tmp[i]=='\u1ED9' ||tmp[i]=='\u1EDB' ||tmp[i]=='\u1EDD' ||tmp[i]=='\u1EDF' ||tmp[i]=='\u1EE1' ||tmp[i]=='\u1EE3'){
                result[i]='o';
            }else if(tmp[i]=='\u1ECC' ||tmp[i]=='\u1ECE' ||tmp[i]=='\u1ED0' ||tmp[i]=='\u1ED2' ||tmp[i]=='\u1ED4' ||tmp[i]=='\u1ED6' ||tmp[i]=='\u1ED8' ||tmp[i]=='\u1EDA' ||tmp[i]=='\u1EDC' ||tmp[i]=='\u1EDE' ||tmp[i]=='\u1EE0' ||tmp[i]=='\u1EE2'){
                result[i]='O';
            }else if(tmp[i]=='\u1EE5' ||tmp[i]=='\u1EE7' ||tmp[i]=='\u1EE9' ||tmp[i]=='\u1EEB' ||tmp[i]=='\u1EED' ||tmp[i]=='\u1EEF' ||tmp[i]=='\u1EF1'){
                result[i]='u';
            }else if(tmp[i]=='\u1EE4' ||tmp[i]=='\u1EE6' ||tmp[i]=='\u1EE8' ||tmp[i]=='\u1EEA' ||tmp[i]=='\u1EEC' ||tmp[i]=='\u1EEE' ||tmp[i]=='\u1EF0'){
                result[i]='U';
            }else if(tmp[i]=='\u1EF3' ||tmp[i]=='\u1EF5' ||tmp[i]=='\u1EF7' ||tmp[i]=='\u1EF9'){
                result[i]='y';
            }else if(tmp[i]=='\u1EF2' ||tmp[i]=='\u1EF4' ||tmp[i]=='\u1EF6' ||tmp[i]=='\u1EF8'){
                result[i]='Y';
            }else{
                // Any char not listed is copied as it is, including digits, punctuation and
                // separate combining marks, so decomposed text keeps its marks.
                result[i]=tmp[i];
            }

        }
        String value = new String(result);
        return value;
    }

    /**
     * Hide the soft keyboard
     */
    public static void hideKeyboard(View view, Object object) {
        // The window token comes from view when one is given. Otherwise, for an Activity, it comes
        // from the decor view. With a null view and a Service, nothing is hidden.
        try {
            InputMethodManager inputMethodManager;
            if (object instanceof Activity) {
                inputMethodManager = (InputMethodManager) ((Activity) object).getSystemService(Activity.INPUT_METHOD_SERVICE);
            } else {
                // Any object that is not an Activity is cast to Service. Another type throws
                // ClassCastException here, and the catch below absorbs it.
                inputMethodManager = (InputMethodManager) ((Service) object).getSystemService(Activity.INPUT_METHOD_SERVICE);
            }
            if (view != null) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            } else if (object instanceof Activity) {
                Activity activity = (Activity)object;
                inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            // Failures are only printed, so callers get no signal that the keyboard stayed open.
            e.printStackTrace();
        }
    }

    /**
     * Unlike hideKeyboard, view must be non-null and nothing is caught, so a null view or an
     * object that is neither Activity nor Service throws to the caller.
     */
    public static void showKeyboard(View view, Object object) {
        Log.i("Utilities", "showKeyboard");
        // Focus is requested first so the input method targets this view when showSoftInput runs.
        view.requestFocus();
        InputMethodManager inputMethodManager;
        if (object instanceof Activity) {
            inputMethodManager = (InputMethodManager) ((Activity) object).getSystemService(Activity.INPUT_METHOD_SERVICE);
        } else {
            inputMethodManager = (InputMethodManager) ((Service) object).getSystemService(Activity.INPUT_METHOD_SERVICE);
        }
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static int randomNumber() {
        Random rand = new Random();
        // nextInt(5001) yields 0 to 5000, so the result lies in 5000 to 10000 inclusive.
        int n = rand.nextInt(5001) + 5000;
        return n;
    }

    /**
     * Get yesterday date
     */
    public static Date getYesterday() {
        // Calendar.add rolls month and year as needed, so the first day of a month becomes the
        // last day of the previous month. The time of day is kept.
        final Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        return cal.getTime();
    }
    /**
     * return true if the given date is today, false otherwise.
     *
     * @param date the given date
     * @return true if the given date is today, false otherwise.
     */
    public static boolean isToday(Date date) {
        // Compares only year, month and day in the default time zone and locale, so two instants
        // on the same local calendar day match whatever their times.
        Calendar todayCalendar = Calendar.getInstance();
        int todayYear = todayCalendar.get(Calendar.YEAR);
        int todayMonth = todayCalendar.get(Calendar.MONTH);
        int todayDay = todayCalendar.get(Calendar.DAY_OF_MONTH);

        Calendar otherCalendar = Calendar.getInstance();
        otherCalendar.setTime(date);

        int otherYear = otherCalendar.get(Calendar.YEAR);
        int month = otherCalendar.get(Calendar.MONTH);
        int day = otherCalendar.get(Calendar.DAY_OF_MONTH);

        return (todayYear == otherYear && todayMonth == month && todayDay == day);
    }

    /**
     * Uses the same field comparison as isToday against getYesterday(). A date late yesterday and
     * one early yesterday both match.
     */
    public static boolean isYesterday(Date date) {
        Calendar otherCalendar = Calendar.getInstance();
        otherCalendar.setTime(getYesterday());

        int otherYear = otherCalendar.get(Calendar.YEAR);
        int month = otherCalendar.get(Calendar.MONTH);
        int day = otherCalendar.get(Calendar.DAY_OF_MONTH);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        int year = calendar.get(Calendar.YEAR);
        int thisMonth = calendar.get(Calendar.MONTH);
        int thisDay = calendar.get(Calendar.DAY_OF_MONTH);

        return (year == otherYear && thisMonth == month && thisDay == day);
    }

    /**
     * Builds "Mon D, YYYY" with an English month abbreviation whatever language is selected. The
     * day is not zero-padded.
     */
    public static String formatDate(Date rawDate) {
        String result = "";
        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.setTime(rawDate);
        int dateYear = dateCalendar.get(Calendar.YEAR);
        int dateMonth = dateCalendar.get(Calendar.MONTH);
        int dateDay = dateCalendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, so January (0) becomes getMonthName(1), "Jan".
        String monthString = TranslateUtils.getMonthName(dateMonth + 1);

        result = monthString + " " +
                dateDay + ", " + dateYear;

        return result;
    }

    /**
     * Expects "year-month-day" with numeric parts separated by "-". A missing part throws
     * ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
     * Anything after the day in dates[2] must also be digits, or parseInt fails.
     */
    public static Date parseUtcDate(String utcDate) {
        String[] dates = utcDate.split("-");
        String year = dates[0];
        String month = dates[1];
        String day = dates[2];

        int yearInt = Integer.parseInt(year);
        int monthInt = Integer.parseInt(month);
        int dayInt = Integer.parseInt(day);

        // The calendar is fixed to UTC, so the returned instant is midnight UTC of that day, which
        // may fall on the previous or next day in local time. Calendar is lenient by default, so a
        // day such as 32 rolls into the next month and does not throw.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        cal.set(Calendar.DAY_OF_MONTH, dayInt);
        cal.set(Calendar.MONTH, monthInt - 1);
        cal.set(Calendar.YEAR, yearInt);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);

        return cal.getTime();
    }

    /**
     * Same parsing as parseUtcDate, but only the text before the first space is read, so
     * "year-month-day hh:mm" works. The instant is local midnight in the default time zone.
     */
    public static Date parseLocalDate(String localDate) {
        String[] dates = localDate.split(" ");
        dates = dates[0].split("-");
        String year = dates[0];
        String month = dates[1];
        String day = dates[2];

        int yearInt = Integer.parseInt(year);
        int monthInt = Integer.parseInt(month);
        int dayInt = Integer.parseInt(day);

        Calendar cal = GregorianCalendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, dayInt);
        cal.set(Calendar.MONTH, monthInt - 1);
        cal.set(Calendar.YEAR, yearInt);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);

        return cal.getTime();
    }

    /**
     * Converts a section and item index into a flat index by adding the sizes of all earlier
     * sections and then the item index. With section sizes 3 and 4, section 1 item 2 gives 3 + 2 =
     * 5. Only sections before lastClickedSectionIndex are read, and a negative section index
     * returns 0.
     */
    public static int countItemsBefore(ArrayList<CollapsibleSectionAdapter.SectionData> sections, int lastClickedSectionIndex, int lastClickedItemIndex) {
        int size = 0;
        for (int i=0; i<=lastClickedSectionIndex;i++) {
            if (i < lastClickedSectionIndex) {
                size += sections.get(i).getItems().size();
            } else {
                size += lastClickedItemIndex;
            }
        }
        return size;
    }

    /**
     * Same flat-index sum as countItemsBefore, over dictionary sections.
     */
    public static int countDictionaryItemsBefore(ArrayList<DictionaryAdapter.Section> sections, int lastClickedSectionIndex, int lastClickedItemIndex) {
        int size = 0;
        for (int i=0; i<=lastClickedSectionIndex;i++) {
            if (i < lastClickedSectionIndex) {
                size += sections.get(i).getItems().size();
            } else {
                size += lastClickedItemIndex;
            }
        }
        return size;
    }

    /**
     * Same flat-index sum as countItemsBefore, over learning sections.
     */
    public static int countLearningItemsBefore(ArrayList<SectionedLearningAdapter.Section> sections, int lastClickedSectionIndex, int lastClickedItemIndex) {
        int size = 0;
        for (int i=0; i<=lastClickedSectionIndex;i++) {
            if (i < lastClickedSectionIndex) {
                size += sections.get(i).getItems().size();
            } else {
                size += lastClickedItemIndex;
            }
        }
        return size;
    }

    /**
     * Only ever switches settings on; nothing here clears a flag. screen values other than 0, 1, 2,
     * 3, 5 and 6 change nothing. Where favoriteChanged is tested, only the listed value has an
     * effect.
     */
    public static void applyStateFlags(int screen, int favoriteChanged) {
        if (screen == 0) {
            if (favoriteChanged == 1) {
                MyApplication.getInstance().setShowHints(true);
            }
            MyApplication.getInstance().setHistoryStale(true);
        } else if (screen == 1) {
            MyApplication.getInstance().setPhraseListStale(true);
            MyApplication.getInstance().setHistoryStale(true);
        } else if (screen == 3) {
            if (favoriteChanged == 1) {
                MyApplication.getInstance().setPhraseListStale(true);
                MyApplication.getInstance().setShowHints(true);
            }
        } else if (screen == 2) {
            if (favoriteChanged == 0) {
                MyApplication.getInstance().setHistoryStale(true);
            }
        } else if (screen == 5) {
            if (favoriteChanged == 1) {
                MyApplication.getInstance().setPhraseListStale(true);
                MyApplication.getInstance().setShowHints(true);
            }
            MyApplication.getInstance().setHistoryStale(true);
        } else if (screen == 6) {
            if (favoriteChanged == 1) {
                MyApplication.getInstance().setPhraseListStale(true);
                MyApplication.getInstance().setShowHints(true);
                MyApplication.getInstance().setKeepScreenOn(true);
            }
            MyApplication.getInstance().setHistoryStale(true);
        }
    }

    /**
     * Codes here are 0 for the stale phrase list, 1 for hints and 3 for the stale history. Any
     * other code reads as false. These codes do not match the screen values of applyStateFlags.
     */
    public static boolean getStateFlag(int flag) {
        if (flag == 0) {
            return MyApplication.getInstance().isPhraseListStale();
        } else if (flag == 1) {
            return MyApplication.getInstance().isShowHints();
        } else if (flag == 3) {
            return MyApplication.getInstance().isHistoryStale();
        }
        return false;
    }

    /**
     * Uses the same codes as getStateFlag and can set a flag either way, unlike applyStateFlags.
     * Code 2 and any unlisted code do nothing.
     */
    public static void setStateFlag(int flag, boolean value) {
        if (flag == 0) {
            MyApplication.getInstance().setPhraseListStale(value);
        } else if (flag == 1) {
            MyApplication.getInstance().setShowHints(value);
        } else if (flag == 3) {
            MyApplication.getInstance().setHistoryStale(value);
        }
    }

    /**
     * Returns "" when AESCrypt.decrypt throws GeneralSecurityException, so callers cannot tell a
     * failure from an empty result. Other exception types are not caught here.
     */
    public static String decryptString(String data) {
        String decryptedString = "";

        try {
            decryptedString = AESCrypt.decrypt(data);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }

        return decryptedString;
    }

    /**
     * Create main menu information
     */
    public static ArrayList buildMainMenu(Activity activity, int language) {
        // Returns a two-element list: a map whose TITLE_KEY holds the header, then a map whose
        // CATEGORY_KEY holds four Category entries with ids 1 to 4 in display order.
        ArrayList data = new ArrayList();

        String title1 = activity.getString(getStringResourceId(activity, "title_setting", language));
        String title2 = activity.getString(getStringResourceId(activity, "title_notification", language));
        String title3 = activity.getString(getStringResourceId(activity, "title_dictionary", language));
        String title4 = activity.getString(getStringResourceId(activity, "title_repeat", language));
        String title5 = activity.getString(getStringResourceId(activity, "title_search", language));

        Map info = new HashMap();
        info.put("TITLE_KEY", title1);
        data.add(info);

        ArrayList dataList = new ArrayList();

        Category category = new Category();
        // The title is stored in the field named vietnamese whatever language was used to resolve
        // it.
        category.vietnamese = title2;
        category.categoryId = 1;
        category.icon = "ic_menu_notify";
        dataList.add(category);

        Category category1 = new Category();
        category1.vietnamese = title3;
        category1.categoryId = 2;
        category1.icon = "ic_menu_dictionary";
        dataList.add(category1);

        Category category2 = new Category();
        category2.vietnamese = title4;
        category2.categoryId = 3;
        category2.icon = "ic_menu_repeat";
        dataList.add(category2);

        Category category3 = new Category();
        category3.vietnamese = title5;
        category3.categoryId = 4;
        category3.icon = "ic_menu_search";
        dataList.add(category3);

        Map menu = new HashMap();
        menu.put("CATEGORY_KEY", dataList);
        data.add(menu);

        return data;
    }

    /**
     * Create Settings menu information
     */
    public static ArrayList buildSettingsMenu(Activity activity, int language, boolean showUpgradeButton) {
        // Same two-element shape as buildMainMenu. The category ids stay fixed, so when an entry
        // is left out, callers must tell entries apart by categoryId and not by position.
        ArrayList data = new ArrayList();

        String title1 = activity.getString(getStringResourceId(activity, "title_application", language));
        String title2 = activity.getString(getStringResourceId(activity, "title_upgrade_price", language));
        String title3 = activity.getString(getStringResourceId(activity, "title_information", language));
        String title4 = activity.getString(getStringResourceId(activity, "title_relatedapp", language));
        String title5 = activity.getString(getStringResourceId(activity, "title_rating", language));
        String title6 = activity.getString(getStringResourceId(activity, "title_feedback", language));
        String title7 = activity.getString(getStringResourceId(activity, "title_share_facebook", language));
        String title8 = activity.getString(getStringResourceId(activity, "title_share_twitter", language));
        String title9 = activity.getString(getStringResourceId(activity, "title_share_app", language));
        String title10 = activity.getString(getStringResourceId(activity, "title_english_social", language));

        Map info = new HashMap();
        info.put("TITLE_KEY", title1);
        data.add(info);

        ArrayList dataList = new ArrayList();

        // The entry with id 1 is added only when showUpgradeButton is false. The list then holds
        // nine entries; otherwise it holds eight, starting at id 2.
        if (!showUpgradeButton) {
            Category category = new Category();
            category.vietnamese = title2;
            category.categoryId = 1;
            category.icon = "ic_menu_upgrade";
            dataList.add(category);
        }

        Category category1 = new Category();
        category1.vietnamese = title3;
        category1.categoryId = 2;
        category1.icon = "ic_menu_info";
        dataList.add(category1);

        Category category2 = new Category();
        category2.vietnamese = title4;
        category2.categoryId = 3;
        category2.icon = "ic_menu_appstore";
        dataList.add(category2);

        Category category3 = new Category();
        category3.vietnamese = title5;
        category3.categoryId = 4;
        category3.icon = "ic_menu_rating";
        dataList.add(category3);

        Category category4 = new Category();
        category4.vietnamese = title6;
        category4.categoryId = 5;
        category4.icon = "ic_menu_feedback";
        dataList.add(category4);

        Category category5 = new Category();
        category5.vietnamese = title7;
        category5.categoryId = 6;
        category5.icon = "ic_menu_facebook";
        dataList.add(category5);

        Category category6 = new Category();
        category6.vietnamese = title8;
        category6.categoryId = 7;
        category6.icon = "ic_menu_twitter";
        dataList.add(category6);

        Category category7 = new Category();
        category7.vietnamese = title9;
        category7.categoryId = 8;
        category7.icon = "ic_menu_shareapp";
        dataList.add(category7);

        Category category8 = new Category();
        category8.vietnamese = title10;
        category8.categoryId = 9;
        category8.icon = "ic_menu_social";
        dataList.add(category8);

        Map menu = new HashMap();
        menu.put("CATEGORY_KEY", dataList);
        data.add(menu);

        return data;
    }

    /**
     * Each save method follows this pattern: open the one preferences file, write one key, commit
     * synchronously on the calling thread, then copy the value into the singleton. Because the
     * singleton is updated only after the commit returns, its in-memory value and the stored one
     * do not diverge on a normal return.
     */
    public static void saveLanguage(int index, Activity activity) {
        SharedPreferences pref = activity.getApplicationContext().getSharedPreferences("SETING_TRANSLATE_KEY", 0); // 0 - for private mode
        SharedPreferences.Editor editor = pref.edit();

        editor.putInt("SETING_LANGUAGE_KEY", index);
        editor.commit();
        MyApplication.getInstance().setSelectedLanguage(index);
    }

    /**
     * The int is stored under a key spelled the same as the preferences file name. They are
     * separate namespaces, so this does not clash.
     */
    public static void saveTranslateMode(int index, Activity activity) {
        SharedPreferences pref = activity.getApplicationContext().getSharedPreferences("SETING_TRANSLATE_KEY", 0); // 0 - for private mode
        SharedPreferences.Editor editor = pref.edit();

        editor.putInt("SETING_TRANSLATE_KEY", index);
        editor.commit();
        MyApplication.getInstance().setTranslatorIndex(index);
    }

    /**
     * The stored index is copied to the singleton through setLearningCount.
     */
    public static void saveLearningMode(int index, Activity activity) {
        SharedPreferences pref = activity.getApplicationContext().getSharedPreferences("SETING_TRANSLATE_KEY", 0); // 0 - for private mode
        SharedPreferences.Editor editor = pref.edit();

        editor.putInt("SETING_LEARNING_KEY", index);
        editor.commit();
        MyApplication.getInstance().setLearningCount(index);
    }

    public static void saveRepeat(boolean isRepeat, Activity activity) {
        SharedPreferences pref = activity.getApplicationContext().getSharedPreferences("SETING_TRANSLATE_KEY", 0); // 0 - for private mode
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean("SETING_REPEAT_KEY", isRepeat);
        editor.commit();
        MyApplication.getInstance().setRepeatEnabled(isRepeat);
    }

    public static void saveDictionary(boolean isDictionary, Activity activity) {
        SharedPreferences pref = activity.getApplicationContext().getSharedPreferences("SETING_TRANSLATE_KEY", 0); // 0 - for private mode
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean("SETING_DICTIONARY_KEY", isDictionary);
        editor.commit();
        MyApplication.getInstance().setDictionaryEnabled(isDictionary);
    }

    public static void saveScheduler(int index, Activity activity) {
        SharedPreferences pref = activity.getApplicationContext().getSharedPreferences("SETING_TRANSLATE_KEY", 0); // 0 - for private mode
        SharedPreferences.Editor editor = pref.edit();

        editor.putInt("SETING_SCHEDULER_KEY", index);
        editor.commit();
        MyApplication.getInstance().setSchedulerIndex(index);
    }

    /**
     * The time string is stored as given. No format is checked here.
     */
    public static void saveReminderTime(String time, Activity activity) {
        SharedPreferences pref = activity.getApplicationContext().getSharedPreferences("SETING_TRANSLATE_KEY", 0); // 0 - for private mode
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("SETING_TIME_KEY", time);
        editor.commit();
        MyApplication.getInstance().setReminderTime(time);
    }

    public static void saveMusicGame(boolean flag, Activity activity) {
        SharedPreferences pref = activity.getApplicationContext().getSharedPreferences("SETING_TRANSLATE_KEY", 0); // 0 - for private mode
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean("SETING_MUSIC_GAME_KEY", flag);
        editor.commit();
        MyApplication.getInstance().setGameMusicOn(flag);
    }

    /**
     * Both strings go into one editor and are written by a single commit, so they are stored
     * together.
     */
    public static void saveGameCenterUser(String userId, String fullName, Activity activity) {
        SharedPreferences pref = activity.getApplicationContext().getSharedPreferences("SETING_TRANSLATE_KEY", 0); // 0 - for private mode
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("GAME_CENTER_USER_ID", userId);
        editor.putString("GAME_CENTER_USER_NAME", fullName);
        editor.commit();
        MyApplication.getInstance().setPlayerId(userId);
        MyApplication.getInstance().setPlayerName(fullName);
    }

    public static void saveUnlock(boolean flag, Activity activity) {
        SharedPreferences pref = activity.getApplicationContext().getSharedPreferences("SETING_TRANSLATE_KEY", 0); // 0 - for private mode
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean("SETING_UNLOCK_KEY", flag);
        editor.commit();
        MyApplication.getInstance().setRecordingEnabled(flag);
    }

    /**
     * position 0, 1 or 2 selects one of three score and rank key pairs, and the matching singleton
     * fields. Any other position writes nothing.
     */
    public static void saveLeaderboardScore(String userId, int position, int score, int rank, Activity activity) {
        SharedPreferences pref = activity.getApplicationContext().getSharedPreferences("SETING_TRANSLATE_KEY", 0); // 0 - for private mode
        SharedPreferences.Editor editor = pref.edit();
        if (position == 0) {
            editor.putInt("GAME_CENTER_SCORE_LEADERBOARD1", score);
            MyApplication.getInstance().setChooseTrueScore(score);
            // A negative rank leaves the stored and in-memory rank unchanged, so a score can be
            // updated on its own.
            if (rank >= 0) {
                editor.putInt("GAME_CENTER_RANK_LEADERBOARD1", rank);
                MyApplication.getInstance().setChooseTrueRank(rank);
            }
        } else if (position == 1) {
            editor.putInt("GAME_CENTER_SCORE_LEADERBOARD2", score);
            MyApplication.getInstance().setChooseFalseScore(score);
            if (rank >= 0) {
                editor.putInt("GAME_CENTER_RANK_LEADERBOARD2", rank);
                MyApplication.getInstance().setChooseFalseRank(rank);
            }
        } else if (position == 2) {
            editor.putInt("GAME_CENTER_SCORE_LEADERBOARD3", score);
            MyApplication.getInstance().setTrueOrFalseScore(score);
            if (rank >= 0) {
                editor.putInt("GAME_CENTER_RANK_LEADERBOARD3", rank);
                MyApplication.getInstance().setTrueOrFalseRank(rank);
            }
        }

        // The commit runs even when no key was put, and then has nothing to write.
        editor.commit();
    }

    /**
     * Styles every case-sensitive match of filter in the view's current text with both the
     * highlight color and bold, then replaces the view's text with the styled copy. An empty
     * filter makes findOccurrences never advance, so callers must pass a non-empty one.
     */
    public static void highlightText(TextView textView, String filter, int highlightColor, int textColor){
        String key = textView.getText().toString();
        ArrayList<BaseModel> indexes = findOccurrences(key, filter);
        SpannableString spannableString = new SpannableString(key);
        // no occurrences leaves the list null
        int size = indexes != null ? indexes.size() : 0;
        for(int i = 0;i < size;i++){
            BaseModel model = indexes.get(i);
            // the spanned text with the following characteristics
            spannableString.setSpan(new ForegroundColorSpan(highlightColor), model.getStart(),
                    model.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), model.getStart(),
                    model.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        textView.setText(spannableString);
    }

    /**
     * Returns the start and length of every non-overlapping, case-sensitive occurrence of filter in
     * key. It returns null, not an empty list, when nothing matches. filter must be non-empty: a
     * zero-length match leaves the start where it was.
     */
    public static ArrayList<BaseModel> findOccurrences(String key,String filter){
        // Stays null until the first match, so an empty list is never returned.
        ArrayList<BaseModel> indexes = null;
        BaseModel model = new BaseModel(0,key.length());
        BaseModel newModel = new BaseModel(0,0);
        // model is the search window: its start marks where the next indexOf begins. For key
        // "aaaa" and filter "aa", matches are found at 0 and 2, then the start reaches 4 and the
        // loop ends.
        while(model.getStart() < key.length()){
            model.setLength(key.length() - model.getStart());
            int nextIndex = key.indexOf(filter,model.getStart());
            if(nextIndex == -1){
                break;
            }else{
                newModel = new BaseModel(nextIndex,filter.length());
                if(indexes == null){
                    indexes = new ArrayList<BaseModel>();
                }
                indexes.add(newModel);
                // The next search starts just past this match, which is why overlapping matches
                // are skipped.
                int newStart = newModel.getStart() + newModel.getLength();
                model.setStart(newStart);
            }
        }

        return indexes;
    }

    /**
     * Linear scan using equals, so matching is exact and case-sensitive. A null entry in strings
     * throws NullPointerException; a null inputString simply returns false.
     */
    public static boolean containsString(ArrayList<String> strings, String inputString){
        for (int i=0; i<strings.size(); i++) {
            String text = strings.get(i);
            if (text.equals(inputString)) return true;
        }
        return false;
    }

    public static String toBullet(String input){
        return "\u2022 " + input;
    }

    /**
     * Joins the texts with "\n" and no trailing newline, so a, b and c give "a\nb\nc". An empty
     * list returns "".
     */
    public static String joinLines(List<TextItem> texts) {
        String result = "";
        int size = texts.size();
        for (int i=0; i<size; i++) {
            String element = texts.get(i).getText();
            if (i == 0) {
                result = element;
            } else {
                result += "\n" + element;
            }
        }

        return result;
    }

    /**
     * The market scheme is handled by an installed store app. getPlayStoreUrl gives the https form
     * for when no app handles it.
     */
    public static String getMarketUrl(String packageName) {
        return "market://details?id=" + packageName;
    }

    public static String getPlayStoreUrl(String packageName) {
        return "https://play.google.com/store/apps/details?id=" + packageName;
    }

    public static boolean isValidEmail(String email) {
        String expression = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(email);

        return matcher.matches();
    }

    /**
     * Maps the release version to a name by range: values from 8.0 up to but not including 9.0
     * give "Oreo", and 9.0 and above give "Unsupported".
     */
    public static String getAndroidVersionName(){
        String androidVersionName = "";
        String version = Build.VERSION.RELEASE;
        // Keeps only the first "digits.digits" part, so "8.1.0" becomes 8.1. A release without a
        // dot, such as "9" or "10", does not match the pattern and is parsed whole as 9.0 or 10.0.
        double androidVersionNumber = Double.parseDouble(version.replaceAll("(\\d+[.]\\d+)(.*)","$1"));
        if (androidVersionNumber >= 4.1 && androidVersionNumber < 4.4) {
            androidVersionName = "Jelly Bean";
        } else if (androidVersionNumber < 5.0) {
            androidVersionName = "Kit Kat";
        } else if (androidVersionNumber < 6.0) {
            androidVersionName = "Lollipop";
        } else if (androidVersionNumber < 7.0) {
            androidVersionName = "Marshmallow";
        } else if (androidVersionNumber < 8.0) {
            androidVersionName = "Nougat";
        } else if (androidVersionNumber < 9.0) {
            androidVersionName = "Oreo";
        } else {
            androidVersionName = "Unsupported";
        }

        return androidVersionName;
    }

    /**
     * Returns the display size as reported by Display.getSize for the default display, or null
     * when context is null.
     */
    public static Point getDisplaySize(Context context) {
        if (context != null) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            return size;
        }
        return null;
    }

    /**
     * Returns 0 when there is no context, so callers never get a null point.
     */
    public static int getWindowHeight(Context context) {
        Point point = getDisplaySize(context);
        return point != null ? point.y : 0;
    }

    /**
     * Returns false both when the package is disabled and when it is not installed, because
     * NameNotFoundException is mapped to false.
     */
    public static boolean isPackageEnabled(String packageName, PackageManager pm) {
        boolean enabled = false;
        try {
            enabled = pm.getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            enabled = false;
        }
        return enabled;
    }

    /**
     * Returns count plus the number of gap slots: one slot after the first size items and after
     * every size - 1 items after that, i.e. count + (count - 1) / (size - 1). With size 5: count 7
     * gives 7 + 6 / 4 = 8. size must not be 1, because a divisor of zero throws
     * ArithmeticException.
     */
    public static int computePageCount(int size, int count) {
        int divisor = size - 1;
        return count + (count - 1) / divisor;
    }

    /**
     * Reverses addGaps by dropping one slot for every maxItems positions. With maxItems 5, 12
     * becomes 12 - 12 / 5 = 10, the value addGaps started from. Position 4 stays 4 both ways.
     */
    public static int adjustForGaps(int position) {
        return position - position / Config.maxItems;
    }

    public static int addGaps(int position, boolean hasAds) {
        // Converts an item index to a list position by adding one gap slot after the first maxItems
        // items and after every maxItems - 1 items after that. With maxItems 5, position 10 becomes
        // 10 + 9 / 4 = 12; with maxItems 10, 9 stays 9 and 10 becomes 11. When hasAds is false
        // the position passes through unchanged.
        return hasAds ? position + (position - 1) / (Config.maxItems - 1) : position;
    }

    /**
     * Removes the dots and parses the digits as one int, so "1.2.3" becomes 123. Any non-digit
     * segment throws NumberFormatException, and the int result is widened to long.
     */
    public static long parseVersionCode(String value) {
        String versionCodeStr = "";
        String[] list = value.split(Pattern.quote("."));
        for (String element : list) {
            versionCodeStr += element;
        }
        return Integer.parseInt(versionCodeStr);
    }

    /**
     * Computes the physical diagonal in inches from pixel counts and per-axis dpi. A 1080 by 1920
     * display at 400 dpi on both axes gives sqrt(2.7² + 4.8²) = sqrt(30.33) ≈ 5.51.
     */
    public static double getScreenDiagonal(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        // widthPixels is an int and xdpi is a float, so the division is done in floating point and
        // keeps the fraction.
        double x = Math.pow(metrics.widthPixels / metrics.xdpi, 2);
        double y = Math.pow(metrics.heightPixels / metrics.ydpi, 2);
        double screenInches = Math.sqrt(x + y); // diagonal in inches

        return screenInches;
    }

    /**
     * Auto-hide is switched off before hiding, so the CoordinatorLayout behavior does not show the
     * button again on its own. The button's layout params must be CoordinatorLayout.LayoutParams,
     * or the cast throws ClassCastException.
     */
    public static void hideFab(FloatingActionButton fab) {
        FloatingActionButton.Behavior behavior =
                (FloatingActionButton.Behavior) ((CoordinatorLayout.LayoutParams) fab.getLayoutParams())
                        .getBehavior();
        if (behavior != null) {
            behavior.setAutoHideEnabled(false);
        }
        fab.hide();
    }

    /**
     * Reverses hideFab in the opposite order: the button is shown first, then the behavior's
     * auto-hide is turned back on.
     */
    public static void showFab(FloatingActionButton fab) {
        fab.show();
        FloatingActionButton.Behavior behavior =
                (FloatingActionButton.Behavior) ((CoordinatorLayout.LayoutParams) fab.getLayoutParams())
                        .getBehavior();
        if (behavior != null) {
            behavior.setAutoHideEnabled(true);
        }
    }

    /**
     * Appends "_f" to the name, so "voice" becomes "voice_f".
     */
    public static String addFemaleSuffix(String name) {
        return name + "_f";
    }

    /**
     * Language 0 maps "title_setting" to "title_setting_en". Any other language keeps the name, so
     * that language uses the unsuffixed resources.
     */
    public static String withLanguageSuffix(String name, int language) {
        if (language == 0) {
            return name + "_en";
        }

        return name;
    }

    /**
     * Returns 0 when no string resource has the suffixed name; passing 0 to getString then throws.
     */
    public static int getStringResourceId(Context context, String name, int language) {
        String realName = TranslateUtils.withLanguageSuffix(name, language);
        return context.getResources().getIdentifier(realName, "string", context.getPackageName());
    }

    /**
     * Language 0 selects "en" and any other value selects "vi". updateConfiguration changes the
     * Resources of the given context in place, so strings loaded from it afterwards follow the new
     * locale. Call it after saveLanguage so the selected language it reads is current.
     */
    public static void setAppLocale(Context context) {
        String locale = "";
        if (MyApplication.getInstance().getSelectedLanguage() == 0) {
            locale = "en";
        } else {
            locale = "vi";
        }
        Locale myLocale = new Locale(locale);
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
    }

    /**
     * Takes a 1-based month, 1 to 12. Any other value falls through the switch and returns "".
     */
    public static String getMonthName(int month) {
        String result = "";
        switch (month) {
            case 1: result = "Jan"; break;
            case 2: result = "Feb"; break;
            case 3: result = "Mar"; break;
            case 4: result = "Apr"; break;
            case 5: result = "May"; break;
            case 6: result = "Jun"; break;
            case 7: result = "Jul"; break;
            case 8: result = "Aug"; break;
            case 9: result = "Sep"; break;
            case 10: result = "Oct"; break;
            case 11: result = "Nov"; break;
            case 12: result = "Dec"; break;
        }
        return result;
    }
}
