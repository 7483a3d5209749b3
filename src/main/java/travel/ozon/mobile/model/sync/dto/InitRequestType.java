package travel.ozon.mobile.model.sync.dto;

import com.google.gson.annotations.SerializedName;

/**
 * [Description] Тип запроса проинициализировать устройство
 */
public class InitRequestType
{
	/**
	 * Идентификатор устройства
	 */
	@SerializedName("DeviceUDID")
	public String deviceId;

	/**
	 * Тип устройства
	 */
	@SerializedName("DeviceType")
	public String deviceType;

	/**
	 * Тип операционной системы
	 */
	@SerializedName("OSType")
	public String osType = "Android";

	/**
	 * Версия операционной системы
	 */
	@SerializedName("OSVersion")
	public String osVersion;

	/**
	 * Версия приложения
	 */
	@SerializedName("AppVersion")
	public String appVersionName;

	/**
	 * Дата последней синхронизации
	 */
	@SerializedName("LastSync")
	public String lastSyncDate;

	/**
	 * Идентификатор для приема Push-сообщений
	 */
	@SerializedName("PushXGUID")
	public String deviceToken;

}
