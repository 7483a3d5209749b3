/*
 * Stores OrderBookingType objects through the generic SimpleObjectDatabaseModel, passing the
 * mapped class to its constructor and naming the OrderResponse table via getTableName.
 */
package travel.ozon.mobile.model.buy;

import travel.ozon.mobile.model.buy.dto.OrderBookingType;
import travel.ozon.mobile.model.common.SimpleObjectDatabaseModel;

public class OrderBookingDatabaseModel extends SimpleObjectDatabaseModel<OrderBookingType> {

	private static final String TABLE_ORDER = "OrderResponse";

	public OrderBookingDatabaseModel() {
		super(OrderBookingType.class);
	}

	@Override
	protected String getTableName() {
		return TABLE_ORDER;
	}

}
