/*
 * Stores OrderGatewayType objects through the generic SimpleObjectDatabaseModel. The constructor
 * passes the mapped class, and getTableName supplies the OrderGateway table name.
 */
package travel.ozon.mobile.model.buy;

import travel.ozon.mobile.model.buy.dto.OrderGatewayType;
import travel.ozon.mobile.model.common.SimpleObjectDatabaseModel;

public class OrderGatewayDatabaseModel extends SimpleObjectDatabaseModel<OrderGatewayType> {

	private static final String TABLE_ORDER_GATEWAY = "OrderGateway";

	public OrderGatewayDatabaseModel() {
		super(OrderGatewayType.class);
	}

	@Override
	protected String getTableName() {
		return TABLE_ORDER_GATEWAY;
	}

}
