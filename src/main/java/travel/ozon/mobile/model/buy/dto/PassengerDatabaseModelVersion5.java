/*
 * Plain holder of a subset of Passenger's fields, with the same names and types but without middle
 * names. It has no behaviour of its own.
 */
package travel.ozon.mobile.model.buy.dto;

import travel.ozon.mobile.model.common.dto.DateDDMMYYYYDotSeparated;

public class PassengerDatabaseModelVersion5 {

    public Passenger.GenderType gender;
    public String firstNameRu;
    public String lastNameRu;
    public String firstNameEn;
    public String lastNameEn;
    public DateDDMMYYYYDotSeparated birthDate;
    public String citizenshipCountryISO;
    public Passenger.DocumentType documentType;
    public String id;
    public String userId;
    public String documentNumber;
    public DateDDMMYYYYDotSeparated documentExpireDate;
    public boolean isVisible;
    public boolean isLocal;
    public String documentId;

}
