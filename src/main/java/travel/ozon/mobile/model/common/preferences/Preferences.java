/*
 * A single enum constant gives app-wide access to named preference entries, each built from a key
 * string and a default value, where null means no value is assumed until one is stored.
 */
package travel.ozon.mobile.model.common.preferences;

import travel.ozon.mobile.model.common.dto.SimpleTravelClass;

public enum Preferences {
	INSTANCE;

	/**
	 * Starts false, so the permission prompt counts as not yet shown until this is set.
	 */
	public final BoolPreference locationPermissionAsked = new BoolPreference("locationPermissionAsked", false);

	public final StringPreference userId = new StringPreference("userId", null);

	public final StringPreference deviceId = new StringPreference("deviceId", null);

	public final StringPreference locationsPathForFaresTitleHtml = new StringPreference("locationsPathForFaresTitleHtml", null);

	public final LongPreference faresReceiveTime = new LongPreference("faresReceiveTime",null);

	/**
	 * Passenger counts default to one adult and no children or infants.
	 */
	public final IntPreference adultCount = new IntPreference("adultCount", 1);

	public final IntPreference childCount = new IntPreference("childCount", 0);

	public final IntPreference infantCount = new IntPreference("infantCount", 0);

	/**
	 * The travel class defaults to SimpleTravelClass.E until the user picks another.
	 */
	public final EnumPreference<SimpleTravelClass> travelClass = new EnumPreference<>("travelClass", SimpleTravelClass.E);

	public final StringPreference insuranceItemsCheckStates = new StringPreference("insuranceItemsCheckStates", null);

	public final StringPreference bookingFromOrdersOrder = new StringPreference("bookingFromOrdersOrder", null);

	public final StringPreference documentCurrentOrder = new StringPreference("documentCurrentOrder", null);
}
