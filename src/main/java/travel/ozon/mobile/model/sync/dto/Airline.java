/*
 * Gson-mapped airline record from sync data: id, name, IATA, ICAO and CRT codes, plus the
 * Operation flag read from JSON "Operation".
 */
package travel.ozon.mobile.model.sync.dto;

import com.google.gson.annotations.SerializedName;

public class Airline
{
	@SerializedName("AirlineID") public String airlineId;

	@SerializedName("AirlineName") public String airlineName;

	@SerializedName("IATACode") public String iataCode;

	@SerializedName("ICAOCode") public String icaoCode;

	@SerializedName("CRTCode") public String crtCode;

	@SerializedName("Operation") public boolean operation; // модификатор
}
