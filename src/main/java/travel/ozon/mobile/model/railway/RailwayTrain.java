/*
 * Holds one carriage template record as read from the railway database, plus the template type
 * marker for background images.
 */
package travel.ozon.mobile.model.railway;

public class RailwayTrain {
    /**
     * PicturesHolder treats a carriage whose template type contains this text as a pure background
     * image, with no text area.
     */
    public static final String BG_IMAGE_TYPE = "bgimage";
    private static final String TAG = RailwayTrain.class.getSimpleName();
    public static class RailwayCarriage{

        /**
         * svg holds the SVG markup and textRect holds a JSON string with the text rectangle and
         * colour, as PicturesHolder reads them.
         */
        String templateId, templateType, svg, textRect, Locale;
        public RailwayCarriage(String templateId, String templateType, String svg, String textRect, String Locale){
            this.templateId = templateId;
            this.templateType = templateType;
            this.svg = svg;
            this.textRect = textRect;
            this.Locale = Locale;
        }

        public String getTemplateId() {
            return templateId;
        }

        public String getTemplateType() {
            return templateType;
        }

        public String getSvg() {
            return svg;
        }

        public String getTextRect() {
            return textRect;
        }

        public String getLocale() {
            return Locale;
        }

    }
}
