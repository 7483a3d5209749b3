/*
 * Static helpers shared across the app's Android code: price, time, plural and phone formatting,
 * dp/px/sp conversion, bitmap decoding with downsampling and tinting, keyboard and focus control,
 * view lookup, WebView setup, JSON stream parsing and null-tolerant emptiness checks. The class
 * keeps no instance state; what is shared is a price formatter, a Gson parser, a Handler for
 * posted work and a counter for generateViewId. Bitmap loading takes two passes: getBitmapSize
 * reads only the dimensions, calculateInSampleSize picks a power-of-two reduction from them, and a
 * second decode on the same options produces the pixels. Several helpers log a failure through
 * logE and return a default value instead of throwing, while encodeUrl and encodeBase64 wrap their
 * checked exception in a RuntimeException.
 */
package travel.ozon.mobile.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import travel.ozon.mobile.App;
import travel.ozon.mobile.model.common.dto.OzonLanguage;
import travel.ozon.mobile.view.common.BaseActivity;

public class CommonUtils {
    /**
     * Grouping pattern without decimals, so getPrice rounds away any fractional part and groups
     * digits in threes.
     */
    private static final DecimalFormat HUMAN_PRICE_FORMAT = new DecimalFormat("#,###");
    private static JsonParser sJsonParser = new JsonParser();
    /**
     * The Handler binds to the Looper of the thread that initialises this class, so the
     * postOnMainThread methods reach the main thread only if the class is first loaded there.
     */
    private final static Handler sHandler = new Handler();
    /**
     * Counter used by generateViewId below API 17; it starts at 1 so that 0 is never handed out as
     * an id.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    public final static String STRING_ASTERISK = "*";
    public final static String STRING_DASH = "—";
    public final static String STRING_BULLET = "•";
    public final static String STRING_NBSP = "\u00a0";
    public final static String STRING_ARROW = "→";
    private static final String TAG = "CommonUtils";

    /**
     * In locales whose grouping separator is a comma, the commas become spaces, e.g. 1234567.0
     * gives "1,234,567" and then "1 234 567"; DecimalFormat's default half-even rounding turns
     * 1234.5 into "1 234".
     */
    public static String getPrice(double price) {
        return HUMAN_PRICE_FORMAT.format(price).replace(",", " ");
    }

    /**
     * Reads the default display size into a Point; y is the height in pixels.
     */
    public static int getDisplayHeight(final Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    public static int getDisplayWidth(final Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * Returns "" only when the package lookup fails; when the key is absent from the meta-data
     * Bundle, the result is whatever Bundle.getString gives for it, which is null.
     */
    public static String getAppMetaData(final Context context, final String metaDataName) {
        String value = "";
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            value = bundle.getString(metaDataName);
        } catch (PackageManager.NameNotFoundException e) {
            CommonUtils.logE(TAG, e.getMessage());
        }
        return value;
    }

    public static void logD(final String tag, final String text) {
    }

    public static void logI(final String tag, final String text) {
        Log.i(tag, text);
    }

    public static void logE(final String tag, final String text) {
        // Substitutes the literal "null" so that an exception without a message still produces a
        // log line.
        Log.e(tag, text != null ? text : "null");
    }

    /**
     * Null or empty input returns defaultValue without parsing; unparsable text such as "12a" is
     * logged and also yields defaultValue.
     */
    public static int stringToInt(final String str, final int defaultValue) {
        int value = defaultValue;
        if (str != null && str.length() > 0) {
            try {
                value = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                CommonUtils.logE(TAG, e.getMessage());
            }
        }
        return value;
    }

    public static String getString(final String str, String defStr) {
        return str != null ? str : defStr;
    }

    /**
     * Skips null and empty arguments, appends the delimiter after each kept one, then cuts the
     * final delimiter, e.g. (",", "a", null, "", "b") gives "a,b"; when nothing is kept the result
     * is "".
     */
    public static String smartJoinStrings(final String delim, String... args) {
        StringBuilder sb = new StringBuilder();
        boolean insertedSmth = false;
        for (String arg : args) {
            if (arg != null && arg.length() > 0) {
                sb.append(arg).append(delim);
                insertedSmth = true;
            }
        }
        if (insertedSmth) {
            sb.setLength(sb.length() - delim.length());
        }
        return sb.toString();
    }

    public static int dpToPx(final Context context, final float dp) {
        final float DENSITY = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest for positive values, e.g. 3 dp at
        // density 1.5 gives 4.5 + 0.5 = 5.
        return (int) (DENSITY * dp + 0.5);
    }

    public static int pxToDp(final Context context, final int px) {
        final float DENSITY = context.getResources().getDisplayMetrics().density;
        return (int) (px / DENSITY + 0.5);
    }

    public static int pxToSp(final Context context, final int px) {
        // Uses scaledDensity, which includes the user's font-size setting, unlike the density used
        // by pxToDp.
        final float DENSITY = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (px / DENSITY + 0.5);
    }

    public static int getStandardSize(final Context context) {
        return CommonUtils.dpToPx(context, 48);
    }

    public static int getStandardGap(final Context context) {
        return CommonUtils.dpToPx(context, 8);
    }

    /**
     * Picks a power-of-two subsampling factor from the raw size in options (filled by
     * getBitmapSize) and the requested size; a negative request for one side ignores that side.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // For a 4000x3000 image and a 1000x1000 request, min(0.25, 0.333) is 0.25,
        // log(0.25)/log(0.5) = 2, so the factor is 2^2 = 4; rounding the exponent means the
        // decoded size can fall below the request, e.g. a ratio of 0.3 gives exponent 1.74,
        // rounded to 2, factor 4.
        if (height > reqHeight || width > reqWidth) {
            final double ratioW = reqWidth < 0 ? 1 : (double)reqWidth / width;
            final double ratioH = reqHeight < 0 ? 1 : (double)reqHeight / height;
            inSampleSize = (int)Math.pow(2, (int)Math.round(Math.log(Math.min(ratioW,
                    ratioH)) / Math.log(0.5)));
        }
        return inSampleSize;
    }

    /**
     * Decodes at full size, since getBitmapSize leaves inSampleSize at its default; switching
     * inJustDecodeBounds back off is what makes this second decode allocate pixels.
     */
    public static synchronized Bitmap getBitmapFromFile(String path) {
        BitmapFactory.Options options = CommonUtils.getBitmapSize(path);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Holds the class lock like the other file-based decoders, so file decodes through these
     * synchronized methods run one at a time; the resource variant below takes no lock.
     */
    public static synchronized Bitmap getSampledBitmapFromFile(String path, int reqWidth, int reqHeight, Bitmap.Config config) {
        BitmapFactory.Options options = CommonUtils.getBitmapSize(path);
        // Calculate inSampleSize
        options.inSampleSize = CommonUtils.calculateInSampleSize(options, reqWidth, reqHeight);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = config;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap getSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight, Bitmap.Config config) {
        BitmapFactory.Options options = CommonUtils.getBitmapSize(res, resId);
        options.inSampleSize = CommonUtils.calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = config;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * With inJustDecodeBounds set, decodeFile fills only outWidth, outHeight and the MIME type and
     * allocates no pixels; callers reuse the returned options for the real decode.
     */
    public static synchronized BitmapFactory.Options getBitmapSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    public static BitmapFactory.Options getBitmapSize(Resources res, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        return options;
    }

    /**
     * Picks a plural resource id by Russian-style rules on the last one and two digits: 11 to 20
     * (remainder 5 to 20 by 100) use id5; in Russian, 21 or 31 use id1; endings 2 to 4 such as 3
     * or 22 use id2; everything else, e.g. 25, stays id5. For other languages only n == 1 gives
     * id1, so 21 falls to id5.
     */
    public static int getPlural(double n, int id1, int id2, int id5) {
        double tmp1 = n % 10.0;
        double tmp2 = n % 100.0;
        int id = id5;
        if (tmp2 > 4 && tmp2 < 21) {
            id = id5;
        } else if (n != 1 && (tmp1 != 1 || App.getInstance().getLanguage() != OzonLanguage.ru)) {
            if (tmp1 > 1 && tmp1 < 5) {
                id = id2;
            }
        } else {
            id = id1;
        }
        return id;
    }

    /**
     * Same selection as the int overload, returning one of three strings instead of resource ids,
     * e.g. 3 with the Russian language selects s2.
     */
    public static String getPlural(double n, String s1, String s2, String s5) {
        double tmp1 = n % 10.0;
        double tmp2 = n % 100.0;
        String s = s5;
        if (tmp2 > 4 && tmp2 < 21) {
            s = s5;
        } else if (n != 1 && (tmp1 != 1 || App.getInstance().getLanguage() != OzonLanguage.ru)) {
            if (tmp1 > 1 && tmp1 < 5) {
                s = s2;
            }
        } else {
            s = s1;
        }
        return s;
    }

    /**
     * Hours are left unpadded and minutes padded to two digits, e.g. 125 gives "2:05".
     */
    public static String minutesToHumanString(final int minutes) {
        return String.valueOf(minutes / 60)
                + ":"
                + (minutes % 60 > 9 ? "" : "0")
                + String.valueOf(minutes % 60);
    }

    /**
     * Pads the hour to two digits as well, e.g. 65 gives "01:05".
     */
    public static String minutesToHumanStringWithZeroHour(final int minutes) {
        return (minutes / 60 < 10 ? "0" : "") + String.valueOf(minutes / 60)
                + ":"
                + (minutes % 60 > 9 ? "" : "0")
                + String.valueOf(minutes % 60);
    }

    public static String colorToHex(final int color) {
        // Masking with 0xFFFFFF drops the alpha byte, so 0x80FF0000 becomes "#FF0000".
        return String.format("#%06X", (0xFFFFFF & color));
    }

    public static <T> boolean arrayContains(T val, T[] arr) {
        return CommonUtils.arrayIndexOf(val, arr) != -1;
    }

    /**
     * Walks backwards from the last element and returns the last matching index, or -1 once i
     * drops below zero, e.g. searching a in {a, b, a} returns 2; equals is called on each element,
     * so elements must be non-null.
     */
    public static <T> int arrayIndexOf(T val, T[] arr) {
        int i = arr.length;
        while (i-- > 0 && !arr[i].equals(val)) {
            // Intentionally left blank
        }
        return (i);
    }

    /**
     * The result array takes A's runtime component type, so B's elements must be assignable to it,
     * or System.arraycopy throws an ArrayStoreException.
     */
    public static <T> T[] concatenate (T[] A, T[] B) {
        int aLen = A.length;
        int bLen = B.length;

        @SuppressWarnings("unchecked")
        T[] C = (T[]) Array.newInstance(A.getClass().getComponentType(), aLen+bLen);
        System.arraycopy(A, 0, C, 0, aLen);
        System.arraycopy(B, 0, C, aLen, bLen);

        return C;
    }

    /**
     * Bounds at intrinsic size are needed before drawing a drawable directly, e.g. as a compound
     * drawable set without automatic bounds.
     */
    public static void setDefaultDrawableBounds(final Drawable drawable) {
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight());
    }

    /**
     * Showing requests SHOW_IMPLICIT for this field; hiding goes through the field's window token,
     * so it closes the input method for that whole window.
     */
    public static void setSoftKeyboardVisibility(final EditText edit, final boolean isVisible) {
        InputMethodManager imm = (InputMethodManager) edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (isVisible) {
            imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
        }
    }

    public static void showSoftKeyboard(final EditText edit) {
        // Focus is taken first because the input method only shows for the view that holds focus.
        edit.requestFocus();
        setSoftKeyboardVisibility(edit, true);
    }

    /**
     * Runs the show 200 ms later on the view's own thread via postDelayed, so it happens after the
     * current frame's work is processed.
     */
    public static void postShowSoftKeyboard(final EditText edit) {
        edit.postDelayed(new Runnable() {
            @Override
            public void run() {
                showSoftKeyboard(edit);
            }
        }, 200);
    }

    public static void clearFocus(final Activity activity) {
        View v = activity.getCurrentFocus();
        if (v != null) {
            v.clearFocus();
        }
    }

    /**
     * Acts only when the focused view is an EditText; other focused views leave the keyboard as it
     * is.
     */
    public static void hideKeyboard(final Activity activity) {
        View v = activity.getCurrentFocus();
        if (v != null && v instanceof EditText) {
            CommonUtils.setSoftKeyboardVisibility((EditText) v, false);
        }
    }

    public static boolean isStringEmpty(final String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isListEmpty(final List<?> l) {
        return l == null || l.isEmpty();
    }

    public static boolean isTextViewEmpty(final TextView t) {
        return t == null || t.getText() == null ||  t.getText().length() == 0;
    }

    /**
     * Also treats text made only of whitespace as empty, e.g. "   ".
     */
    public static boolean isEditTextEmptyTrimmed(final EditText e) {
        return e == null ||
               e.getText() == null ||
               e.getText().length() == 0 ||
               e.getText().toString().trim().length() == 0;
    }

    public static String getTextViewText(final TextView e) {
        return e != null && e.getText() != null ? e.getText().toString() : "";
    }

    public static String getTextViewTextTrimmed(final TextView e) {
        return e != null && e.getText() != null ? e.getText().toString().trim() : "";
    }

    public static int getTextViewInt(final TextView e) {
        int result = 0;
        try {
            // Empty, signed-space or non-numeric text makes Integer.valueOf throw, and the catch
            // leaves the result at 0.
            if (e != null && e.getText() != null && !e.getText().equals("")) {
                result = Integer.valueOf(e.getText().toString());
            }
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }

        return result;
    }

    public static boolean isObjectsBothNullOrEquals(final Object o1, final Object o2) {
        // Two nulls count as equal; one null and one value do not.
        return (o1 == null && o2 == null) || (o1 != null && o2 != null && o1.equals(o2));
    }

    /**
     * Drops every character before the first '<', '{' or '[', so leading junk ahead of XML or JSON
     * is removed; text without any of these three characters, and the empty string, come back
     * unchanged.
     */
    public static String removeBOM(final String str) {
        String result = str;
        if (result.length() > 0) {
            if (result.charAt(0) != '<' && result.charAt(0) != '{' && result.charAt(0) != '[') {
                for (int i = 1; i < result.length(); ++i) {
                    if (result.charAt(i) == '<' || result.charAt(i) == '{' || result.charAt(i) == '[') {
                        result = result.substring(i);
                        break;
                    }
                }
            }
        }

        return result;
    }

    public static void closeQuietly(final Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                CommonUtils.logE(TAG, e.getMessage());
            }
        }
    }

    /**
     * Parses the whole stream as one JSON value and closes both the reader and the stream in all
     * cases; an IO failure yields null, while a JsonSyntaxException from Gson is not caught and
     * propagates after the finally block runs.
     */
    public static JsonElement inputStreamToJsonElement(final InputStream s) {
        JsonReader reader = null;
        JsonElement result = null;
        try {
            reader = new JsonReader(new InputStreamReader(s));
            result = sJsonParser.parse(reader);
        } catch (JsonIOException e) {
            CommonUtils.logE(TAG, e.getMessage());
        } finally {
            CommonUtils.closeQuietly(reader);
            CommonUtils.closeQuietly(s);
        }

        return result;
    }

    public static boolean isNetworkAvailable(final Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // A missing ConnectivityManager or no active network both report false.
        NetworkInfo netInfo = cm == null ? null : cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    public static void sleep(final long time) {
        try {
            // An interruption ends the sleep early and is only logged; the caller sees a normal
            // return.
            Thread.sleep(time);
        } catch (InterruptedException e) {
            CommonUtils.logE(TAG, e.getMessage());
        }
    }

    public static void postOnMainThread(Runnable r) {
        sHandler.post(r);
    }

    public static void postOnMainThread(Runnable r, long delay) {
        sHandler.postDelayed(r, delay);
    }

    /**
     * Removes only callbacks posted through sHandler, i.e. by the postOnMainThread methods.
     */
    public static void removeCallbacksOnMainThread(Runnable r) {
        sHandler.removeCallbacks(r);
    }

    public static boolean isRunningOnMainThread() {
        // Threads without a Looper get null from myLooper and therefore report false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Calculates the vertical position of the view inside its enclosing scrollview.
     */
    public static float getViewInScrollPosition(final View view) {
        // Adds getTop plus translation of the view and of each ancestor, stopping once the parent
        // is a ScrollView, so the result is relative to the scroll content and ignores the current
        // scroll offset; a ScrollView ancestor is required for the loop to end.
        View v = view;
        float result = 0.0F;
        if (v == null) {
            return result;
        }
        do {
            result += v.getTop() + v.getTranslationY();
            v = (ViewGroup) v.getParent();
        } while (!(v instanceof ScrollView));
        return result;
    }

    public static void colorizeBitmap(final Bitmap bitmap, final int color) {
        // The Canvas constructor needs a mutable bitmap; drawing on it changes the bitmap in
        // place.
        Canvas canvas = new Canvas(bitmap);

        // set color
        colorizeCanvas(canvas, color, 0.0F, 0.0F, canvas.getWidth(), canvas.getHeight());
    }

    public static void colorizeCanvas(final Canvas canvas, final int color) {
        colorizeCanvas(canvas, color, 0.0F, 0.0F, canvas.getWidth(), canvas.getHeight());
    }

    public static void colorizeCanvas(final Canvas canvas, final int color, float left, float top, float right, float bottom) {
        Paint paint = new Paint();
        paint.setColor(color);
        // SRC_ATOP paints the colour only where the destination already has pixels and keeps their
        // alpha, so an icon's shape is tinted while transparent areas stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        paint.setAntiAlias(true);
        canvas.drawRect(left, top, right, bottom, paint);
    }

    /**
     * Blends each ARGB channel linearly and truncates: amount 0 gives color1, 1 gives color2, and
     * 0.5 between black and white gives 127 per colour channel.
     */
    public static int interpolateColor(int color1, int color2, float amount) {
        int a = (int) (Color.alpha(color1) + ((Color.alpha(color2) - Color.alpha(color1)) * amount));
        int r = (int) (Color.red(color1) + ((Color.red(color2) - Color.red(color1)) * amount));
        int g = (int) (Color.green(color1) + ((Color.green(color2) - Color.green(color1)) * amount));
        int b = (int) (Color.blue(color1) + ((Color.blue(color2) - Color.blue(color1)) * amount));

        return Color.argb(a, r, g, b);
    }

    /**
     * Computes and applies the padding but does not set the drawable, so the caller decides where
     * to use it.
     */
    public static Drawable getCompoundDrawable(final int drawableId, final int padding,
                                               final int shiftTopPx, final boolean floatRight, final TextView textView) {
        return compoundDrawableStaff(drawableId, padding, shiftTopPx, floatRight, textView, false);
    }

    public static void setCompoundDrawable(final int drawableId, final int padding,
                                           final int shiftTopPx, final boolean floatRight, final TextView textView) {
        compoundDrawableStaff(drawableId, padding, shiftTopPx, floatRight, textView, true);
    }

    /**
     * Places an icon as the TextView's background, aligned left or right and centred vertically,
     * and widens the text padding so text does not overlap it; the resource must be a bitmap
     * drawable because of the cast, and mutate keeps these changes off other users of the same
     * resource.
     */
    private static Drawable compoundDrawableStaff(final int drawableId, final int padding,
                                                  final int shiftTopPx, final boolean floatRight, final TextView textView, boolean setToTextView) {
        // get drawable from resources
        BitmapDrawable drawable = (BitmapDrawable) textView.getResources().getDrawable(drawableId).mutate();
        int desiredWidth = drawable.getIntrinsicWidth();
        int desiredHeight = drawable.getIntrinsicHeight();

        //calculate additional top offset for drawable
        int topOffset = textView.getPaddingTop() - shiftTopPx;

        drawable.setGravity((floatRight ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);

        int lineHeight = textView.getLineHeight();
        // With MATCH_PARENT height no padding is changed at all; the view must already have layout
        // parameters.
        boolean isMatchParent = textView.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT;
        if (!isMatchParent) {
            if (lineHeight < desiredHeight) {
                topOffset += (desiredHeight - lineHeight) / 2;
            }

            //calculate and set padding for text by drawable size
            int leftPadding   = floatRight ? 0 : desiredWidth + padding;
            int rightPadding  = !floatRight ? 0 : desiredWidth + padding;
            textView.setPadding(textView.getPaddingLeft() + leftPadding,
                    topOffset,
                    textView.getPaddingRight() + rightPadding,
                    textView.getPaddingBottom());
        }
        if (setToTextView)
            textView.setBackgroundDrawable(drawable);
        return drawable;
    }

    /**
     * Uppercases the first character and lowercases the rest with the default locale, e.g. "hELLO"
     * becomes "Hello"; null returns null and "" returns "".
     */
    public static String capitalize(final String str) {
        if (str != null) {
            if(str.isEmpty()) return "";

            char firstChar = str.charAt(0);
            String result = String.valueOf(Character.toUpperCase(firstChar));

            if (str.length() > 1) {
                result += str.substring(1).toLowerCase();
            }
            return result;
        }
        return null;
    }

    public static boolean isIntentCanBeHandledByActivity(final Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        // An empty list from the PackageManager means no activity resolves the intent, so starting
        // it would fail.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        return !activities.isEmpty();
    }

    public static boolean isIntentCanBeHandledByService(final Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> services = packageManager.queryIntentServices(intent, 0);
        return !services.isEmpty();
    }

    /**
     * Checks only the direct children of v, which must be a ViewGroup; deeper descendants are not
     * searched.
     */
    public static View findViewByIdOneLevel(final View v, final int id) {
        ViewGroup vg = (ViewGroup)v;
        for (int index = 0; index < vg.getChildCount(); index++) {
            View viewAtInd = vg.getChildAt(index);
            if (viewAtInd.getId() == id) {
                return viewAtInd;
            }
        }
        return null;
    }

    public static View findViewByIdOneLevel(final Activity activity, final int id) {
        // The search covers only the direct children of the activity's content frame, i.e. the
        // root views placed by setContentView.
        ViewGroup vg = (ViewGroup)activity.findViewById(android.R.id.content);
        return findViewByIdOneLevel(vg, id);
    }

    public static String getProp(String prop) {
        String propValue = "";
        try {
            // Runs the system getprop tool with stderr merged into stdout and keeps the last line
            // read; no output or an IOException leaves "".
            Process process = new ProcessBuilder("/system/bin/getprop", prop).redirectErrorStream(true).start();
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                propValue = line;
            }
            process.destroy();
        } catch (IOException e) {
            CommonUtils.logE(TAG, e.getMessage());
        }
        return propValue;
    }

    public static String formatPhoneNumber(final String phoneNumber) {
        String result = phoneNumber;

        // Inserts non-breaking spaces right to left for numbers longer than 11 characters, e.g.
        // "+79161234567" becomes "+7 916 123 45 67" with NBSP; each later cut position counts the
        // spaces already inserted, hence 2, 5, 9 and 13.
        if (phoneNumber.length() > 11) {
            String subString = phoneNumber.substring(0, phoneNumber.length() - 2);
            subString += "\u00A0";
            subString += phoneNumber.substring(phoneNumber.length() - 2, phoneNumber.length());
            result = subString;

            subString = result.substring(0, result.length() - 5);
            subString += "\u00A0";
            subString += result.substring(result.length() - 5, result.length());
            result = subString;

            subString = result.substring(0, result.length() - 9);
            subString += "\u00A0";
            subString += result.substring(result.length() - 9, result.length());
            result = subString;

            subString = result.substring(0, result.length() - 13);
            subString += "\u00A0";
            subString += result.substring(result.length() - 13, result.length());
            result = subString;
        }

        return result;
    }

    public static void sendMotionEvent(final int event, final View view, float x, float y) {
        // Down time and event time are both the current uptime and meta state is 0; event is a
        // MotionEvent action code such as ACTION_DOWN.
        MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                event, x, y, 0);
        view.dispatchTouchEvent(motionEvent);
    }

    public static void vibrate(final Context context, final boolean longMode) {
        Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            // Vibrates for 100 ms in short mode and 200 ms in long mode, only on devices that
            // report a vibrator.
            vibrator.vibrate(!longMode ? 100 : 200);
        }
    }

    public static void loadData(final String htmlData, final WebView webView) {
        // The MIME type carries the UTF-8 charset so that the HTML string decodes correctly.
        webView.loadData(htmlData, "text/html; charset=UTF-8", "utf-8");
    }

    public static void loadData(String htmlData, final WebView webView, final int scale) {
        webView.loadData(htmlData, "text/html; charset=UTF-8", "utf-8");
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void prepareWebView(final WebView webView, final boolean needZoom, final WebViewClient client) {
        // JavaScript is always on; with zoom requested, pinch zoom works while the on-screen zoom
        // buttons stay hidden.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(needZoom);
        if (needZoom) {
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
        }
        // Without a client argument, the default client needs the WebView's context to be a
        // BaseActivity, or the cast fails.
        webView.setWebViewClient(client == null ? new DefaultWebClient((BaseActivity) webView.getContext()) : client);

        // Builds a mobile browser user agent from the release, locale and Build.MODEL, with the
        // country before the language, e.g. "US-en"; the dash appears only when both parts are
        // non-empty.
        String userAgent = "Mozilla/5.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; ";
        String country = Locale.getDefault().getCountry();
        String language = Locale.getDefault().getLanguage();
        userAgent += country;

        if (!"".equals(country)  && !"".equals(language)) {
            userAgent += "-";
        }

        userAgent += language + "; " + Build.MODEL + " AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";
        webView.getSettings().setUserAgentString(userAgent);
    }

    public static void prepareWebView(final WebView webView, final boolean needZoom) {
        CommonUtils.prepareWebView(webView, needZoom, null);
    }

    public static String encodeUrl(final String url) {
        try {
            // Form-encodes the whole string, so a space becomes "+" and "/" becomes "%2F"; UTF-8
            // is always available, and the catch only satisfies the checked exception.
            return URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("encodeUrl \"" + url + "\" error", e);
        }
    }

    public static String encodeBase64(final String str) {
        try {
            byte[] data = str.getBytes("UTF-8");
            // Base64.DEFAULT adds line breaks, so even short input ends with a newline, e.g. "hi"
            // gives "aGk=\n".
            return Base64.encodeToString(data, Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("encodeBase64 \"" + str + "\" error", e);
        }
    }

    // Monotonic time since boot, for measuring durations
    public static long getCurrentTimeMillisForDuration() {
        // elapsedRealtime keeps counting during deep sleep and is unaffected by changes to the
        // wall clock.
        return SystemClock.elapsedRealtime();
    }

    public static String getClassName(Class<?> cls) {
        // Returns the name without its package; anonymous classes yield an empty string.
        return cls.getSimpleName();
    }

    // Equivalent of View.generateViewId() that also works below API 17
    @SuppressLint("NewApi")
    public static int generateViewId() {
        if (androidApiGreaterEqual(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
            return View.generateViewId();
        }

        // A compare-and-set retry loop lets concurrent callers each receive a distinct id;
        // generated values stay in the range 1 to 0x00FFFFFF.
        for (;;) {
            final int result = sNextGeneratedId.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
    /**
     * True when the running platform's SDK_INT is at least the given API level.
     */
    public static boolean androidApiGreaterEqual(int build_version_code) {
        return Build.VERSION.SDK_INT >= build_version_code;
    }
}
