/*
 * Placeholder pushed for tags no parent accepts, so their end tags still pop the stack.
 */
package travel.ozon.mobile.model.common.ozon360;

public class InvalidElement extends BaseElement {
}
