package travel.ozon.mobile.model.buy.dto;

/**
 * Neither field has a SerializedName, so Gson reads the JSON keys "status" and "url" exactly as
 * spelled.
 */
public class CardAuthorizeResponseType
{
    // запрос, меняет поле Status - статус 3Д Secure авторизации. Если авторизация закончилась удачно, статус "0".
    // Если авторизация не прошла, будет указана ошибка и API вернет точное сообщение об ошибке, строку.
    public String status;

    // Данное поле может быть пустым.
    // Если платеж успешно прошел 3Д Secure, то заполняется автоматически (по возвращению на указанный сайт, а не через API).
    // Если 3Д Secure платеж не прошел, заполняется строка ошибки. Если заявка на коплаер не подавалась (API не возвращало Url), то значение не заполняется.
    public String url;
}
