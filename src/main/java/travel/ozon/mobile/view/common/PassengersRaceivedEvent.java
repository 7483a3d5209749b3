/*
 * Declares an empty event class with no fields or behavior.
 */
package travel.ozon.mobile.view.common;

public class PassengersRaceivedEvent {
}
