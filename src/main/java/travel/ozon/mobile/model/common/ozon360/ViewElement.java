/*
 * Base for every visual node in a card layout. Its constructor decodes the shared presentation
 * attributes (alignment, padding, colors, font size and weight) from SAX attributes, turning
 * missing values into defaults or an unset marker. The nested enums and FontWeight turn those
 * values into Android dimension resources and typefaces. parent and elementId are filled in by the
 * containing Div, and setupActions is the hook that elements with actions override.
 */
package travel.ozon.mobile.model.common.ozon360;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Map;

import org.xml.sax.Attributes;

import travel.ozon.mobile.R;
import travel.ozon.mobile.utils.CommonUtils;

public abstract class ViewElement extends BaseElement {

    public enum Align {C, L, R}

    public enum FontSize {
        XXSmall, XSmall, Small, Medium, Large, XLarge, XXLarge;

        /**
         * Looks up the dimension resource for this size, reads its pixel size for the context's
         * display and converts that to sp through CommonUtils.pxToSp.
         */
        public int toSp(Context context) {
            int resId = 0;
            switch (FontSize.valueOf(name())) {
                case XXSmall: resId = R.dimen.text_size_tiny; break;
                case XSmall: resId = R.dimen.text_size_small; break;
                case Small: resId = R.dimen.text_size_medium; break;
                case Medium: resId = R.dimen.text_size_normal; break;
                case Large: resId = R.dimen.text_size_large; break;
                case XLarge: resId = R.dimen.notif_text_x_large; break;
                case XXLarge: resId = R.dimen.notif_text_xx_large; break;
            }
            return CommonUtils.pxToSp(context, context.getResources().getDimensionPixelSize(resId));
        }
    }

    public enum Color {
        DefaultText, FeedBackground, CardBackground, ButtonBackground, ButtonCaption,
        MText, LightLabel, HText, StrongLabel
    }

    public static class FontWeight {
        public final int weight;
        /**
         * Named weights map onto the 100-900 scale, so "semibold" gives 600. Null gives 400. Any
         * other string is read as a number, and a non-numeric one throws NumberFormatException.
         */
        FontWeight(String value) {
            if (value != null) {
                switch (value) {
                    case "thin": weight = 100; break;
                    case "ultralight": weight = 200; break;
                    case "light": weight = 300; break;
                    case "normal": weight = 400; break;
                    case "medium": weight = 500; break;
                    case "semibold": weight = 600; break;
                    case "bold": weight = 700; break;
                    case "heavy": weight = 800; break;
                    case "black": weight = 900; break;
                    default: weight = Integer.parseInt(value); break;
                }
            } else {
                weight = 400;
            }
        }

        public Typeface getTypeFace() {
            // Only two faces exist: weights up to 400 render regular and anything heavier renders
            // bold, so "medium" (500) already renders bold.
            return (weight <= 400)?Typeface.DEFAULT:Typeface.DEFAULT_BOLD;
        }
    }

    public Align align;
    /**
     * Integer.MIN_VALUE in a padding field marks that side as unset, which is distinct from an
     * explicit 0.
     */
    public float paddingLeft;
    public float paddingRight;
    public float paddingTop;
    public float paddingBottom;
    public Color fontColor;
    public Color backgroundColor;
    public FontSize fontSize;
    public FontWeight fontWeight;

    public ViewElement parent;
    public int elementId;

    /**
     * Empty text means 0; text that Float.parseFloat rejects yields the Integer.MIN_VALUE unset
     * marker instead.
     */
    private float parsePadding(String s) {
        float value;
        if (CommonUtils.isStringEmpty(s)) {
            value = 0;
        } else {
            value = Integer.MIN_VALUE;
            try {
                value = Float.parseFloat(s);
            } catch (NumberFormatException e) {
                // unparsable padding keeps the "unset" marker
            }
        }
        return value;
    }

    /**
     * Null and unlisted values return null, leaving the color unset.
     */
    private Color parseColor(String value) {
        if (value != null) {
            switch (value) {
                case "feed_background": return Color.FeedBackground;
                case "card_background": return Color.CardBackground;
                case "button_caption": return Color.ButtonCaption;
                case "button_background": return Color.ButtonBackground;
                case "m_text": return Color.MText;
                case "light_label": return Color.LightLabel;
                case "h_text": return Color.HText;
                case "strong_label": return Color.StrongLabel;
            }
        }
        return null;
    }

    ViewElement(String namespaceUri, Attributes attr) {
        String value = attr.getValue(namespaceUri, "align");
        // A missing or unrecognized align value falls back to centered.
        if (value == null) {
            align = Align.C;
        }
        else {
            switch (value) {
                case "l": align = Align.L; break;
                case "r": align = Align.R; break;
                case "c":
                default: align = Align.C; break;
            }
        }
        value = attr.getValue(namespaceUri, "padding");
        if (value != null) {
            // Parts are left, right, top, bottom, and missing parts become 0, so "4,8" gives 4, 8,
            // 0, 0. split also drops trailing empty parts, so "4,,," gives 4, 0, 0, 0.
            String[] strings = value.split(",");
            paddingLeft = parsePadding((strings.length > 0) ? strings[0] : "");
            paddingRight = parsePadding((strings.length > 1) ? strings[1] : "");
            paddingTop = parsePadding((strings.length > 2) ? strings[2] : "");
            paddingBottom = parsePadding((strings.length > 3) ? strings[3] : "");
        }
        else {
            // With no padding attribute at all, every side is marked unset rather than 0.
            paddingLeft = paddingRight = paddingTop = paddingBottom = Integer.MIN_VALUE;
        }
        fontColor = parseColor(attr.getValue(namespaceUri, "font_color"));
        backgroundColor = parseColor(attr.getValue(namespaceUri, "bg_color"));
        value = attr.getValue(namespaceUri, "font_size");
        if (value == null) {
            fontSize = FontSize.Medium;
        }
        else {
            // Several sizes accept two spellings; a value matching no case leaves fontSize null.
            switch (value) {
                case "xx-small":
                case "2-small":
                    fontSize = FontSize.XXSmall;
                    break;
                case "x-small":
                case "1-small":
                    fontSize = FontSize.XSmall;
                    break;
                case "small":
                    fontSize = FontSize.Small;
                    break;
                case "medium":
                    fontSize = FontSize.Medium;
                    break;
                case "large":
                    fontSize = FontSize.Large;
                    break;
                case "x-large":
                case "1-large":
                    fontSize = FontSize.XLarge;
                    break;
                case "xx-large":
                case "2-large":
                    fontSize = FontSize.XXLarge;
                    break;
            }
        }
        fontWeight = new FontWeight(attr.getValue(namespaceUri, "font_scale"));
    }

    /**
     * Does nothing by default; elements carrying an action GUID override it to resolve the GUID,
     * and Div overrides it to number and recurse into its children.
     */
    void setupActions(Map<String, Action> actionsByGuids) {
    }
}
