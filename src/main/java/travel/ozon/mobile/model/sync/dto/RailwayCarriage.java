package travel.ozon.mobile.model.sync.dto;

/**
 * [Description]: Описание вагона
 */
public class RailwayCarriage {

    /**
     * Разбивка количества мест в вагоне на разные типы мест
     */
    public String TemplateData;

    /**
     * Дополнительные данные к разбивке количества мест в вагоне на разные типы мест
     */
    public String TemplateDataEx;

    /**
     * Идентификатор разбивки количества мест в вагоне на разные типы мест
     */
    public String TemplateID;

    /**
     * Тип расположения мест в вагоне
     */
    public String TemplateType;

    /**
     * Наименование локали
     */
    public String Locale;
}
