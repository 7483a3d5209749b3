/*
 * Describes the passenger documents accepted for one age category. Each Variant carries Min, Max
 * and Expirable values whose JSON type may vary. CheckAvailabilityType.init converts them into the
 * transient typed fields.
 */
package travel.ozon.mobile.model.fares.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Document {

    @SerializedName("AgeCategory")
    public String ageCategory;

    @SerializedName("Documents")
    public List<Variant> documents;

    public static class Variant {

        @SerializedName("ShortWebName")
        public String shortName;

        @SerializedName("Pattern")
        public String pattern;

        @SerializedName("ErrorText")
        public String patternErrorText;

        @SerializedName("Tip")
        public String tip;

        @SerializedName("Min")
        public Object Min;

        @SerializedName("Max")
        public Object Max;

        @SerializedName("SysName")
        public String type;
        
        @SerializedName("Expirable")
        public Object Expirable;

        /**
         * Transient fields are skipped by Gson, so they stay false or 0 until
         * CheckAvailabilityType.init sets them.
         */
        public transient boolean expirable;

        public transient int minAgeYears;

        public transient int maxAgeYears;

        public String getShortName () {
            return shortName;
        }
    }
}
