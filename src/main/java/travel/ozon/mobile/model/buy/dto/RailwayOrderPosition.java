/*
 * Railway subtype of OrderPosition that adds no fields or behaviour.
 */
package travel.ozon.mobile.model.buy.dto;

public class RailwayOrderPosition extends OrderPosition {
}
