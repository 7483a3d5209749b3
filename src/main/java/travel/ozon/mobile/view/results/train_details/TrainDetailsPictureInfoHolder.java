/*
 * Holds a picture drawable together with the template id and type it was made for, plus a Values
 * pair of text area and text colour. compare lets a caller pick the holder matching a requested
 * template.
 */
package travel.ozon.mobile.view.results.train_details;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.PictureDrawable;

public class TrainDetailsPictureInfoHolder {
    String templateId;
    String templateType;
    PictureDrawable picture;
    Values values;

    public TrainDetailsPictureInfoHolder(String templateId, String templateType, PictureDrawable picture, Values values) {
        this.templateId = templateId;
        this.templateType = templateType;
        this.picture = picture;
        this.values = values;
    }

    public PictureDrawable getPicture() {
        return picture;
    }

    public Values getValues() {
        return values;
    }

    /**
     * The id must match exactly, but the stored type only has to contain the given one; for
     * example, a stored type "typeA_x" matches "typeA". The stored templateId and templateType
     * must be non-null.
     */
    public boolean compare(String templateId, String templateType) {
        return this.templateId.equals(templateId) && this.templateType.contains(templateType);
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getTemplateType() {
        return templateType;
    }

    public static class Values {
        private TextRect textRect;
        private int textColor;

        private Values(TextRect textRect, int textColor) {
            this.textRect = textRect;
            this.textColor = textColor;
        }

        public static Values Build(TextRect textRect, int textColor) {
            return new Values(textRect, textColor);
        }

        /**
         * Puts "#" in front before Color.parseColor, so the input is hex digits without the sign;
         * for example, "FF0000" gives opaque red. Unparseable input throws
         * IllegalArgumentException.
         */
        public static Values Build(TextRect textRect, String textColor) {
            int color = Color.parseColor("#".concat(textColor));
            return new Values(textRect, color);
        }

        public int getTextColor() {
            return textColor;
        }

        public TextRect getTextRect() {
            return textRect;
        }
    }

    public static class TextRect {
        int x;
        int y;
        int width;
        int height;

        public TextRect(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        /**
         * Converts position and size into a Rect's edges; for example, (10, 20, 30, 40) yields
         * left 10, top 20, right 40, bottom 60. A new Rect is made on each call.
         */
        public Rect getTextRect() {
            return new Rect(x, y, x + width, y + height);
        }

    }
}
