/*
 * Declares no fields or methods, so an instance carries no data beyond its type.
 */
package travel.ozon.mobile.view.common;

public class HideCustomTitleEvent {
}
