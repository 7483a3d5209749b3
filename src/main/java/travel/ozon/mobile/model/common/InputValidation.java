package travel.ozon.mobile.model.common;

/**
 * Дто для валидации Email.
 */
public class InputValidation {
    /**
     * Информация об Email.
     */
    public Email Email;
}
