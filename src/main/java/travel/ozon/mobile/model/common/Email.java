package travel.ozon.mobile.model.common;

/**
 * DTO с правилами проверки Email.
 */
public class Email {
    /**
     * Ошибка при отсутствии Email.
     */
    public String ErrorEmpty;

    /**
     * Ошибка при невалидности Email.
     */
    public String ErrorIncorrect;

    /**
     * Паттерн проверки Email при вводе.
     */
    public String PatternTyping;

    /**
     * Паттерн проверки Email при отправке.
     */
    public String PatternSubmit;
}
