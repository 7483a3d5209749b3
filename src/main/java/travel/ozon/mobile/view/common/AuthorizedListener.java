package travel.ozon.mobile.view.common;

/**
 * Слушатель успешной авторизации.
 */
public interface AuthorizedListener {
    /**
     * Implementers react to the signed-in state here; no result data is passed.
     */
    void onAuthorized();
}
