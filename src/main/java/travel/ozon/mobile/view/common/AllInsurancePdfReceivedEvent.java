package travel.ozon.mobile.view.common;

/**
 * Событие о получении всех PDF-файлов страховых полисов.
 *
 */
public class AllInsurancePdfReceivedEvent {
}
