/*
 * Holds one traveller's Latin and Cyrillic names, gender, birth date and identity document. An
 * instance is filled in one of three ways: from a server passenger plus one of its documents, by
 * copying another Passenger, or as an empty record with a chosen document type. documentId joins
 * the server passenger id and document id with one space, and the two getters split it back at
 * that space. contentEquals compares the editable data with null treated as empty. checkTransLit
 * fills names missing in one alphabet from the other. Copies made by clone are shallow.
 */
package travel.ozon.mobile.model.buy.dto;

import java.io.Serializable;

import travel.ozon.mobile.model.common.dto.DateDDMMYYYYDotSeparated;
import travel.ozon.mobile.utils.TranslitUtils;

public class Passenger implements Cloneable, Serializable {

    /**
     * Matches a whole string of one or more Latin letters, spaces or hyphens, with no digits or
     * other signs.
     */
    public static final String LATIN_NAME_PATTERN = "^[a-zA-Z \\-]+$";
    /**
     * Same rule as the Latin pattern, but for Cyrillic letters, including both cases of ё.
     */
    public static final String CYRILLIC_NAME_PATTERN = "^[а-яёА-ЯЁ \\-]+$";

    public enum GenderType {
        M,
        F
    }

    public enum DocumentType {
        PASSPORT,
        INTERNATIONAL_PASSPORT,
        FOREIGN_PASSPORT,
        BIRTH_CERTIFICATE,
        OTHER
    }

    public enum AgeType {
        None,
        Adult,
        Child,
        Infant
    }

    public String id;
    public String userId;

    // контактная информация
    public String firstNameEn;
    public String lastNameEn;
    public String middleNameEn;
    public String firstNameRu;
    public String lastNameRu;
    public String middleNameRu;
    public GenderType gender;

    public DateDDMMYYYYDotSeparated birthDate;

    // документ
    public DocumentType documentType;
    /**
     * номер документа
     */
    public String documentNumber;
    /**
     * дата окончания действия документа
     */
    public DateDDMMYYYYDotSeparated documentExpireDate;
    /**
     * ISO-код страны гражданства
     */
    public String citizenshipCountryISO;

    /**
     * Composite key in the form built by PassengerFromServer.getDocumentId. It stays null in
     * passengers made by createEmptyPassenger.
     */
    public String documentId;

    public boolean isLocal;

    public boolean isVisible;

    public Passenger() {
    }

    public Passenger(PassengerFromServer ps, Document doc) {
        setData(ps, doc);
    }

    /**
     * Takes first and last names in both alphabets from the document, but not middle names, so
     * those keep whatever they held before. ps.birthDate and doc.type must be non-null, because
     * both are dereferenced.
     */
    public void setData(PassengerFromServer ps, Document doc) {
        documentId = ps.getDocumentId(doc);

        firstNameEn = doc.firstNameEn;
        lastNameEn = doc.lastNameEn;
        firstNameRu = doc.firstNameRu;
        lastNameRu = doc.lastNameRu;

        // Server code -1 gives null, 1 gives M, and any other value (for example 0) gives F.
        gender = ps.gender == -1 ? null : ps.gender == 1 ? GenderType.M : GenderType.F;
        birthDate = new DateDDMMYYYYDotSeparated(ps.birthDate.getCalendar());

        // A type string outside these four leaves documentType with its previous value; it is not
        // set to OTHER.
        if (doc.type.equals("InternalPassport"))
            documentType = DocumentType.PASSPORT;
        else if(doc.type.equals("InternationalPassport"))
            documentType = DocumentType.INTERNATIONAL_PASSPORT;
        else if(doc.type.equals("CertificateBirth"))
            documentType = DocumentType.BIRTH_CERTIFICATE;
        else if(doc.type.equals("ForeignPassport"))
            documentType = DocumentType.FOREIGN_PASSPORT;

        documentNumber = doc.documentNumber;
        // Dates are rebuilt from their calendars into the dot-separated date type. A missing
        // expiry date stays null.
        documentExpireDate = doc.expireDate == null ? null : new DateDDMMYYYYDotSeparated(doc.expireDate.getCalendar());

        citizenshipCountryISO = doc.citizenshipCountryISO;
    }

    /**
     * Copies contact and document fields only; id, userId, documentId, isLocal and isVisible are
     * left as they were. The two date objects are shared with p, not copied.
     */
    public void setData(Passenger p) {

        // контактная информация
        firstNameEn = p.firstNameEn;
        lastNameEn = p.lastNameEn;
        middleNameEn = p.middleNameEn;
        firstNameRu = p.firstNameRu;
        lastNameRu = p.lastNameRu;
        middleNameRu = p.middleNameRu;
        gender = p.gender;

        birthDate = p.birthDate;

        // документ
        documentType = p.documentType;
        documentNumber = p.documentNumber;
        documentExpireDate = p.documentExpireDate;
        citizenshipCountryISO = p.citizenshipCountryISO;
    }

    public static Passenger createEmptyPassenger(DocumentType docType) {
        Passenger p = new Passenger();
        p.documentType = docType;
        // A new passenger starts with citizenship "RU" and all names null.
        p.citizenshipCountryISO = "RU";
        return p;
    }

    /**
     * Ignores id, userId, documentId, isLocal and isVisible. Names and the document number are
     * trimmed, and null counts as "", so "Ivan " equals "Ivan" and null equals "". Enums are
     * compared by ordinal, with null as -1. Dates are compared through toString, where a null date
     * and a date with a null calendar both count as "". Citizenship is compared without trimming.
     */
    public boolean contentEquals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Passenger)) return false;

        Passenger p = (Passenger)o;

        return
            (firstNameEn == null ? "" : firstNameEn.trim()).equals(p.firstNameEn == null ? "" : p.firstNameEn.trim()) &&
            (firstNameRu == null ? "" : firstNameRu.trim()).equals(p.firstNameRu == null ? "" : p.firstNameRu.trim()) &&
            (lastNameEn == null ? "" : lastNameEn.trim()).equals(p.lastNameEn == null ? "" : p.lastNameEn.trim()) &&
            (lastNameRu == null ? "" : lastNameRu.trim()).equals(p.lastNameRu == null ? "" : p.lastNameRu.trim()) &&
            (middleNameRu == null ? "" : middleNameRu.trim()).equals(p.middleNameRu == null ? "" : p.middleNameRu.trim()) &&
            (middleNameEn == null ? "" : middleNameEn.trim()).equals(p.middleNameEn == null ? "" : p.middleNameEn.trim()) &&
            (gender == null ? -1 : gender.ordinal()) == (p.gender == null ? -1 : p.gender.ordinal()) &&
            (birthDate == null ? "" : birthDate.getCalendar() == null ? "" : birthDate.toString()).equals(p.birthDate == null ? "" : p.birthDate.getCalendar() == null ? "" : p.birthDate.toString()) &&
            (documentType == null ? -1 : documentType.ordinal()) == (p.documentType == null ? -1 : p.documentType.ordinal()) &&
            (documentNumber == null ? "" : documentNumber.trim()).equals(p.documentNumber == null ? "" : p.documentNumber.trim()) &&
            (documentExpireDate == null ? "" : documentExpireDate.getCalendar() == null ? "" : documentExpireDate.toString()).equals(p.documentExpireDate == null ? "" : p.documentExpireDate.getCalendar() == null ? "" : p.documentExpireDate.toString()) &&
            (citizenshipCountryISO == null ? "" : citizenshipCountryISO).equals(p.citizenshipCountryISO == null ? "" : p.citizenshipCountryISO);
    }

    /**
     * For "123 456" this returns "123". A non-null documentId with no space gives indexOf -1, and
     * substring(0, -1) throws StringIndexOutOfBoundsException.
     */
    public String getServerPassengerId() {
        return documentId == null ? null : documentId.substring(0, documentId.indexOf(" "));
    }

    /**
     * For "123 456" this returns "456". With no space, indexOf -1 plus 1 is 0, so the whole string
     * is returned.
     */
    public String getServerDocumentId() {
        return documentId == null ? null : documentId.substring(documentId.indexOf(" ") + 1);
    }

    /**
     * Object.clone copies the fields one by one, so the copy and the original share their String
     * and date objects.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * The direction depends only on lastNameRu. When it is null, Russian names are filled from
     * English ones; otherwise English names are filled from Russian ones. Fields that already have
     * a value are never overwritten. So if lastNameRu is set, firstNameRu is null and firstNameEn
     * is set, firstNameRu stays null.
     */
    public void checkTransLit() {
        boolean fromEnToRu = lastNameRu == null;
        if (fromEnToRu) {
            if (lastNameEn != null) lastNameRu = TranslitUtils.translitENRU(lastNameEn);
            if (firstNameRu == null && firstNameEn != null) firstNameRu = TranslitUtils.translitENRU(firstNameEn);
            if (middleNameRu == null && middleNameEn != null) middleNameRu = TranslitUtils.translitENRU(middleNameEn);
        } else {
            if (firstNameEn == null && firstNameRu != null) firstNameEn = TranslitUtils.translitRUEN(firstNameRu);
            if (lastNameEn == null && lastNameRu != null) lastNameEn = TranslitUtils.translitRUEN(lastNameRu);
            if (middleNameEn == null && middleNameRu != null) middleNameEn = TranslitUtils.translitRUEN(middleNameRu);
        }
    }
}
