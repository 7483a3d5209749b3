/*
 * Holds a railway availability response, with its documents, ids, booking data, route and
 * insurances, and implements the booking availability check. init turns each document variant's
 * raw fields into typed expirable and age bounds, and isValidDocument reads those bounds, so init
 * must run before getAllowedDocumentTypes. getAllowedDocumentTypes matches the adult and child
 * restrictions in data against the variants in documents and returns maps keyed by document type.
 * Lookups scan documents in list order and return an empty variant on a miss, never null.
 */
package travel.ozon.mobile.model.railway.train_dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import travel.ozon.mobile.model.buy.BookingHolder;
import travel.ozon.mobile.model.buy.dto.Passenger;
import travel.ozon.mobile.model.common.dto.Insurance;
import travel.ozon.mobile.model.fares.dto.Document;

public class RailwayAvailabilityType implements BookingHolder.CheckAvailability {

    @SerializedName("Documents")
    public List<Document> documents;

    @Expose
    @SerializedName("ResponseId")
    private String responseId;
    @Expose
    @SerializedName("SearchId")
    private String searchId;
    @Expose
    @SerializedName("Data")
    private Data data;

    @Expose
    @SerializedName("Route")
    private Route route;

    @Expose
    @SerializedName("Insurances")
    private List<Insurance> insurances = new ArrayList<>();


    public List<Document> getDocuments() {
        return documents;
    }

    public void setDocuments(List<Document> documents) {
        this.documents = documents;
    }

    public String getResponseId() {
        return responseId;
    }

    public void setResponseId(String responseId) {
        this.responseId = responseId;
    }

    public String getSearchId() {
        return searchId;
    }

    public void setSearchId(String searchId) {
        this.searchId = searchId;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public List<Insurance> getInsurances() {
        return insurances;
    }

    public void setInsurances(List<Insurance> insurances) {
        this.insurances = insurances;
    }

    // The raw values may arrive either as strings or as typed JSON values
    @Override
    public void init() {
        for (Document document : documents) {
            for (Document.Variant variant : document.documents) {
                // Only the exact string "True" gives true, so "true" gives false. Non-string
                // values are cast directly and must already be Boolean, or a ClassCastException is
                // thrown.
                if (variant.Expirable instanceof String)
                    variant.expirable = "True".equals( variant.Expirable );
                else
                    variant.expirable = (Boolean) variant.Expirable;
                // An empty Min string becomes 0, meaning no lower bound. "14" parses to 14, and a
                // non-numeric string throws NumberFormatException.
                if (variant.Min instanceof String)
                    variant.minAgeYears = ((String)variant.Min).isEmpty() ? 0 : Integer.parseInt((String)variant.Min);
                else
                    variant.minAgeYears = (Integer) variant.Min;
                // An empty Max string becomes Integer.MAX_VALUE, leaving the upper bound open. Min
                // "" with Max "" therefore spans 0 to Integer.MAX_VALUE.
                if (variant.Max instanceof String)
                    variant.maxAgeYears = ((String)variant.Max).isEmpty() ? Integer.MAX_VALUE : Integer.parseInt((String)variant.Max);
                else
                    variant.maxAgeYears = (Integer) variant.Max;
            }
        }
    }

    /**
     * Returns false whatever data is loaded.
     */
    @Override
    public boolean isLatinNameAllowed() {
        return false;
    }

    /**
     * Age categories match case-insensitively, and type must match exactly. The first hit in list
     * order wins. A miss yields a new empty Variant, which getAllowedDocumentTypes recognises by
     * its null type.
     */
    private Document.Variant getDocumentsVariantByAgeAndSysName(String ageCategory, String sysName) {
        for (Document document : documents) {
            if (document.ageCategory.toLowerCase().equals(ageCategory.toLowerCase())) {
                for (Document.Variant variant : document.documents) {
                    if (variant.type.equals(sysName)) {
                        return variant;
                    }
                }
            }
        }
        return new Document.Variant();
    }

    /**
     * Same scan without the age filter. A type listed under several age categories returns its
     * first occurrence in documents.
     */
    private Document.Variant getDocumentsVariantBySysName(String sysName) {
        for (Document document : documents) {
            for (Document.Variant variant : document.documents) {
                if (variant.type.equals(sysName)) {
                    return variant;
                }
            }
        }
        return new Document.Variant();
    }

    @Override
    public DocumentTypesResult getAllowedDocumentTypes() {
        DocumentTypesResult result = new DocumentTypesResult();

        // Each allowed type name must equal a Passenger.DocumentType constant, or valueOf throws
        // IllegalArgumentException.
        for (String docType: data.getAdultRestriction().getAllowedDocTypes()) {
            Passenger.DocumentType documentType = Passenger.DocumentType.valueOf(docType);
            Document.Variant documentVariant = getDocumentsVariantByAgeAndSysName(
                    Passenger.AgeType.Adult.name(),
                    documentType.name());
            if (isValidDocument(
                    documentVariant,
                    data.getAdultRestriction().getAgeFrom(),
                    data.getAdultRestriction().getAgeTo())) {
                // Ages are overwritten in place on the variant stored in documents, so later
                // lookups see the restriction's range rather than the parsed one.
                documentVariant.maxAgeYears = data.getAdultRestriction().getAgeTo();
                documentVariant.minAgeYears = data.getAdultRestriction().getAgeFrom();
                result.documentsForAdult.put(documentType, documentVariant);
            }
        }

        for (String docType: data.getChildRestriction().getAllowedDocTypes()) {
            Passenger.DocumentType documentType = Passenger.DocumentType.valueOf(docType);
            Document.Variant documentVariant = getDocumentsVariantByAgeAndSysName(
                    Passenger.AgeType.Child.name(),
                    documentType.name());
            // No child variant found, fall back to the infant one
            if (documentVariant.type == null) {
                documentVariant = getDocumentsVariantByAgeAndSysName(
                        Passenger.AgeType.Infant.name(),
                        documentType.name());
            }

            if (isValidDocument(
                    documentVariant,
                    data.getChildRestriction().getAgeFrom(),
                    data.getChildRestriction().getAgeTo())) {

                // Only the upper bound is replaced for children. minAgeYears keeps the value set
                // by init.
                documentVariant.maxAgeYears = data.getChildRestriction().getAgeTo();

                result.documentsForChild.put(documentType, documentVariant);
            }
        }

        // Adult types are added first, then child types. A type allowed for both ages is added
        // twice.
        result.documentTypesAll.addAll(result.documentsForAdult.keySet());
        result.documentTypesAll.addAll(result.documentsForChild.keySet());

        return result;
    }

    /**
     * True when the two age spans overlap. Variant 14..MAX_VALUE against restriction 10..100
     * passes, since MAX_VALUE >= 10 and 14 < 100. Variant 0..9 fails because 9 < 10.
     */
    private boolean isValidDocument(Document.Variant documentVariant, int currentAgeMin, int currentAgeMax) {
        return documentVariant.maxAgeYears >= currentAgeMin
                && documentVariant.minAgeYears < currentAgeMax;
    }

    @Override
    public String getDocumentTypeString(Passenger.DocumentType documentType) {
        switch (documentType) {
            case PASSPORT:
                return "PASSPORT";
            case INTERNATIONAL_PASSPORT:
                return "INTERNATIONAL_PASSPORT";
            case BIRTH_CERTIFICATE:
                return "BIRTH_CERTIFICATE";
            // OTHER maps to the same code as FOREIGN_PASSPORT, and any unlisted constant returns
            // null.
            case FOREIGN_PASSPORT:
            case OTHER:
                return "FOREIGN_PASSPORT";
            default:
                return null;
        }
    }

    @Override
    public String getDocumentNameString(Passenger.DocumentType documentType) {
        // The lookup ignores age, so this returns the short name of the first variant with a
        // matching type, or of an empty Variant when none matches.
        return getDocumentsVariantBySysName(documentType.name()).getShortName();
    }
}
