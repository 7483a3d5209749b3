package travel.ozon.mobile.model.sync.dto;

import com.google.gson.annotations.SerializedName;

/**
 * [Description] Тип запроса с email
 */
public class EmailRequestType
{
	/**
	 * Email пользователя
	 */
	@SerializedName("EmailAddress")
	public String address;

}
