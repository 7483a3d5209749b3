package travel.ozon.mobile.model.sync.dto;

import com.google.gson.annotations.SerializedName;

/**
 * [Description] Тип ответа инициализации устройства
 */
public class InitResponseType 
{
    /**
     * Идентификатор устройства
     */
    @SerializedName("DeviceId") 
    public String deviceId;
    
    /**
     * Признак синхронизации
     */
    @SerializedName("Sync") 
    public boolean sync;
}
