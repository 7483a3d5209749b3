/*
 * Holds the result of a fare availability check as parsed from JSON, and answers the booking
 * flow's questions about it: which name charset, which booking system and which passenger document
 * types apply. init must run after parsing, because it turns each document variant's loosely typed
 * Min, Max and Expirable values into the typed fields that getAllowedDocumentTypes later reads
 * through isValidDocument. Allowed documents are split into adult and child maps using the age
 * limits held by the app's settings model. The nested transfer, schedule and location classes only
 * carry parsed data.
 */
package travel.ozon.mobile.model.fares.dto;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

import travel.ozon.mobile.App;
import travel.ozon.mobile.model.buy.BookingHolder;
import travel.ozon.mobile.model.buy.dto.Passenger;
import travel.ozon.mobile.model.common.InputValidation;
import travel.ozon.mobile.model.common.SettingsDatabaseModel;
import travel.ozon.mobile.model.common.dto.Insurance;

public class CheckAvailabilityType implements BookingHolder.CheckAvailability {

    @SerializedName("AvailabilityResponseId")
    public String availabilityResponseId;

    @SerializedName("ResponseId")
    public String responseId;

    @SerializedName("IsAvailable")
    public boolean isAvailable;

    /**
     * Parsed from the JSON key "Tariff".
     */
    @SerializedName("Tariff")
    public Terms terms;

    @SerializedName("Documents")
    public List<Document> documents;

    @SerializedName("Insurances")
    public List<Insurance> insurances;

    @SerializedName("AirlineRules")
    public List<AirlineRule> airlineRules;

    @SerializedName("InputValidation")
    public InputValidation inputValidation;

    @SerializedName("Upt")
    public String termsInfo;

    @SerializedName("BonusMessage")
    public String bonusMessage;

    @SerializedName("TransferInfo")
    public List<TransferType> transfers;

    /**
     * Walks every variant of every document and fills its expirable, minAgeYears and maxAgeYears
     * fields from the raw Object fields; until this runs, those fields keep their Java defaults.
     */
    @Override
    public void init () {
        for (Document document : documents) {
            for (Document.Variant variant : document.documents) {
                // the server sends these values either as strings or as typed values
                if (variant.Expirable instanceof String) {
                    // Only the exact string "True" gives true; "true", "False" or an empty string
                    // all give false.
                    variant.expirable = "True".equals(variant.Expirable);
                } else {
                    variant.expirable = (Boolean) variant.Expirable;
                }

                if (variant.Min instanceof String) {
                    String minStr = (String) variant.Min;
                    // An empty Min string means no lower bound and becomes 0; a non-numeric string
                    // throws NumberFormatException.
                    variant.minAgeYears = minStr.isEmpty() ? 0 : Integer.parseInt(minStr);
                } else {
                    variant.minAgeYears = (Integer) variant.Min;
                }

                if (variant.Max instanceof String) {
                    String maxStr = (String) variant.Max;
                    // An empty Max string means no upper bound and becomes Integer.MAX_VALUE, so
                    // isValidDocument never cuts the variant off from above.
                    variant.maxAgeYears = maxStr.isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(maxStr);
                } else {
                    variant.maxAgeYears = (Integer) variant.Max;
                }
            }
        }
    }

    public static class Terms {

        @SerializedName("Charset")
        public String charset;

        @SerializedName("Gds")
        public String gds;

        @SerializedName("Prices")
        public List<Price> prices;

        /**
         * Has no SerializedName, so it is read from the JSON key "segments".
         */
        public List<Segment> segments;
    }

    public static class AirlineRule {

        @SerializedName("Text")
        public String message;
    }

    @Override
    public boolean isLatinNameAllowed() {
        // True only when charset is exactly "LAT"; terms and its charset must be non-null.
        return terms.charset.equals("LAT");
    }

    public GdsType getGdsType() {
        // "SIRENA2000" maps to Sirena and "AMADEUS" to Amadeus; any other value, null included,
        // falls through to Sabre.
        return "SIRENA2000".equals(terms.gds) ? GdsType.Sirena :
            "AMADEUS".equals(terms.gds) ? GdsType.Amadeus :
            GdsType.Sabre;
    }

    @Override
    public String getDocumentTypeString(Passenger.DocumentType documentType) {
        // Converts the app's document type into the string code the server uses. FOREIGN_PASSPORT
        // and OTHER both send "OTHER". A constant with no case here leaves result null.
        String result = null;
        switch (documentType) {
            case PASSPORT:
                result = "PASSPORT";
                break;
            case BIRTH_CERTIFICATE:
                result = "BIRTH_CERTIFICATE";
                break;
            case INTERNATIONAL_PASSPORT:
                result = "INTERNATIONAL_PASSPORT";
                break;

            case FOREIGN_PASSPORT:
            case OTHER:
                result = "OTHER";
                break;
        }
        return result;
    }

    @Override
    public String getDocumentNameString(Passenger.DocumentType documentType){
        // Looks up the first variant whose SysName equals the enum constant's name. When nothing
        // matches, the lookup returns an empty Variant, so the short name comes back null.
        Document.Variant variant = getDocumentsVariantBySysName(documentType.name());
        return variant.getShortName();
    }


    @Override
    public BookingHolder.CheckAvailability.DocumentTypesResult getAllowedDocumentTypes() {
        // Builds the allowed document types for adults and for children. Each server document
        // group picks a target map and an age window from the settings, and every variant whose
        // age range overlaps that window is stored under its document type.
        DocumentTypesResult result = new DocumentTypesResult();

        SettingsDatabaseModel settingsModel = App.getInstance().model.settingsDatabaseModel;
        int minAgeChild = settingsModel.getMinAgeChild();
        int minAgeAdult = settingsModel.getMinAgeAdult();
        int minAgeInfant = settingsModel.getMinAgeInfant();
        int maxAgeChild = settingsModel.getMaxAgeChild();
        int maxAgeAdult = settingsModel.getMaxAgeAdult();
        int maxAgeInfant = settingsModel.getMaxAgeInfant();

        for (Document document : documents) {
            Map<Passenger.DocumentType, Document.Variant> destMap;
            int minAge;
            int maxAge;
            // INFANT and CHILD both fill documentsForChild, each with its own age window. Every
            // other category string goes to the adult map.
            switch (document.ageCategory) {
                case "INFANT":
                    destMap = result.documentsForChild;
                    minAge = minAgeInfant;
                    maxAge = maxAgeInfant;
                    break;
                case "CHILD":
                    destMap = result.documentsForChild;
                    minAge = minAgeChild;
                    maxAge = maxAgeChild;
                    break;
                default:
                    destMap = result.documentsForAdult;
                    minAge = minAgeAdult;
                    maxAge = maxAgeAdult;
                    break;
            }

            for (Document.Variant item : document.documents) {
                    // Within one map, a later variant of the same type overwrites an earlier one.
                    // Any SysName other than the three checked here is stored as FOREIGN_PASSPORT.
                    if (isValidDocument(item, minAge, maxAge)) {
                        if (item.type.equals("PASSPORT")) {
                            destMap.put(Passenger.DocumentType.PASSPORT, item);
                        } else if (item.type.equals("INTERNATIONAL_PASSPORT")) {
                            destMap.put(Passenger.DocumentType.INTERNATIONAL_PASSPORT, item);
                        } else if (item.type.equals("BIRTH_CERTIFICATE")) {
                            destMap.put(Passenger.DocumentType.BIRTH_CERTIFICATE, item);
                        } else {
                            destMap.put(Passenger.DocumentType.FOREIGN_PASSPORT, item);
                        }
                    }
            }
        }

        // documentTypesAll receives the keys of both maps, adult keys first.
        result.documentTypesAll.addAll(result.documentsForAdult.keySet());
        result.documentTypesAll.addAll(result.documentsForChild.keySet());
        return result;
    }

    /**
     * The ranges must truly overlap, and both tests are strict. A variant aged 14 to MAX_VALUE
     * against a child window of 2 to 12 fails, because 14 < 12 is false. A variant whose maximum
     * equals the window's minimum, for example 12 against 12, is also excluded.
     */
    private boolean isValidDocument(Document.Variant item, int minAge, int maxAge){
        return item.maxAgeYears > minAge && item.minAgeYears < maxAge;
    }

    private Document.Variant getDocumentsVariantBySysName(String sysName){
        // Searches linearly in document order and returns the first variant whose type matches.
        for (Document documents : documents) {
            for (Document.Variant variant : documents.documents) {
                if (variant.type.equals(sysName))
                    return variant;
            }
        }
        return  new Document.Variant();
    }

    public Optional<ImmutableList<String>> getAirlineMessages() {
        // Always returns a present Optional. When airlineRules is null, the list is empty. Each
        // rule text must be non-null, because ImmutableList rejects null elements.
        List<String> result = Lists.newArrayList();
        if (airlineRules != null) {
            result = Lists.newArrayList();
            for (AirlineRule rule : airlineRules) {
                result.add(rule.message);
            }
        }

        return Optional.of(ImmutableList.copyOf(result));
    }

    /**
     * The values getGdsType chooses between.
     */
    public enum GdsType {
        Sirena, Amadeus, Sabre
    }

    /**
     * One period of a transfer timeline with its departure and arrival times.
     */
    public static class TransferSchedule {

        @SerializedName("DayPeriod")
        public String dayPeriod;

        @SerializedName("Times")
        public List<Times> times;
    }

    public static class Times {
        /**
         * The JSON keys here are the short "d" and "a".
         */
        @SerializedName("d")
        public String departure;
        @SerializedName("a")
        public String arrival;
    }

    public static class TransferLocationType {
        /**
         * Unlike the other classes, this one uses lowercase JSON keys.
         */
        @SerializedName("typeName")
        public String type;

        @SerializedName("name")
        public String name;

    }

    /**
     * One transfer offer from the "TransferInfo" list, with its date, endpoints, timeline and
     * price.
     */
    public static class TransferType {
        @SerializedName("Id")
        public int id;
        @SerializedName("Date")
        public String date;
        @SerializedName("From")
        public TransferLocationType from;
        @SerializedName("To")
        public TransferLocationType to;
        @SerializedName("Timeline")
        public List<TransferSchedule> transferSchedules;
        @SerializedName("Price")
        public double price;
    }

}
