/*
 * Helpers for server error lists, flight class labels and email checks. Email checks come in two
 * tiers. isEmailValidSimple uses a pattern carried by an Email object, with its surrounding
 * slashes removed by getPatternWithoutBoundarySlashes, or a loose fallback when there is none.
 * isEmailValidFull uses a pattern from resources.
 */
package travel.ozon.mobile.utils;

import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import travel.ozon.mobile.App;
import travel.ozon.mobile.R;
import travel.ozon.mobile.model.common.Email;
import travel.ozon.mobile.model.common.dto.ErrorType;

public class OzonUtils {
    private static final String TAG = "OzonUtils";

    public static final boolean[] BOOLEANS = {true, false};

    /*
    * Search for receiving Error
    *  @param errors- list of incoming errors from server
    *  @param code- reason of error
    * */
    public static boolean containsError(List<ErrorType> errors, int code) {
        if (errors != null) {
            for (ErrorType error : errors) {
                // The code is compared as decimal text with error.code, so 404 matches "404" but
                // not "0404"; a null list gives false.
                if (Integer.toString(code).equals(error.code)) {
                    return true;
                }
            }
        }
        return false;
    }

    @StringRes
    public static int getFlightClassStringRes(String flightClass) {
        // Matching is exact and case-sensitive, so "economy" and unknown classes fall back to
        // economy; a null flightClass throws NullPointerException.
        if (flightClass.equals("ECONOMY")) {
            return R.string.avia_travel_class_economy;
        } else if (flightClass.equals("BUSINESS")) {
            return R.string.avia_travel_class_business;
        } else if (flightClass.equals("FIRST")) {
            return R.string.avia_travel_class_first;
        }
        return R.string.avia_travel_class_economy;
    }


    public static String getPatternWithoutBoundarySlashes(String pattern) {
        // Drops the leading slash and everything from the last slash on, so "/^a+$/i" becomes
        // "^a+$". With no closing slash, as in "/abc", lastIndex is 0 and the pattern stays
        // unchanged; an empty pattern makes charAt throw.
        if (pattern.charAt(0) == '/') {
            int lastIndex = pattern.lastIndexOf('/');
            if (lastIndex != 0) {
                pattern = pattern.substring(1, lastIndex);
            }
        }

        return pattern;
    }

    /**
     * Simple check for received Email
     *
     * @param emailToCheck
     * @param email        object {@link Email} with {@link Email#PatternSubmit}
     * @return
     */
    public static boolean isEmailValidSimple(String emailToCheck, @Nullable Email email) {
        boolean isCorrect;
        if ((email != null) && (email.PatternSubmit != null)) {

            String pattern = getPatternWithoutBoundarySlashes(email.PatternSubmit);

            // String.matches succeeds only when the whole address matches, as if the pattern were
            // anchored at both ends.
            isCorrect = emailToCheck.matches(pattern);
        } else {
            isCorrect = !emailToCheck.contains(" ") && emailToCheck.contains(".") && emailToCheck.indexOf("@") > 0;
        }
        return isCorrect;
    }


    /**
     * Use regex from resources R.string.common_email_regex_pattern to check email
     *
     * @param emailToCheck
     * @return
     */
    public static boolean isEmailValidFull(String emailToCheck) {
        String patternToCompile = App.getInstance().getString(R.string.common_email_regex_pattern);
        // The pattern is compiled on every call and ignores case, and matches() again requires the
        // entire string to match.
        Pattern emailPattern = Pattern.compile(patternToCompile, Pattern.CASE_INSENSITIVE);
        Matcher matcher = emailPattern.matcher(emailToCheck);
        return matcher.matches();
    }

}
