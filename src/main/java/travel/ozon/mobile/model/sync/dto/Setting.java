package travel.ozon.mobile.model.sync.dto;

import com.google.gson.annotations.SerializedName;

/**
 * [Description] Класс, описывающий настройку
 */
public class Setting
{
	/**
	 * ИД настройки
	 */
	@SerializedName("SettingID")
	public String settingId;
	
	/**
	 * Значение настройки
	 */
	@SerializedName("SettingValue")
	public String settingValue;
	
	/**
	 * JSON данные
	 */
	@SerializedName("SettingData")
	public String settingData;
}
