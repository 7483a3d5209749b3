/*
 * Static helpers over the SORM EntityManager that store, fetch and delete per-order travel data
 * (documents, fare conditions, aeroexpress records, insurances and insurance binaries), plus cards
 * with their checkbox states. init builds the manager with a configuration naming the entity
 * package; the other methods fetch it from EntityManagerFactory using only the Context. Each query
 * filters by column name, mostly CLIENT_ORDER_ID, GUID or URL. clearOnUnAuthorization empties
 * every entity table these helpers touch.
 */
package travel.ozon.mobile.model.common;

import android.content.Context;

import eu.livotov.labs.android.sorm.EntityManager;
import eu.livotov.labs.android.sorm.EntityManagerFactory;
import eu.livotov.labs.android.sorm.core.config.EntityManagerConfiguration;
import eu.livotov.labs.android.sorm.core.query.Query;

import java.util.List;

import travel.ozon.mobile.model.buy.dto.AeroexpressEntity;
import travel.ozon.mobile.model.buy.dto.BinaryFilesEntity;
import travel.ozon.mobile.model.buy.dto.FareConditionEntity;
import travel.ozon.mobile.model.buy.dto.InsuranceEntity;

public class DbUtils {

    public static void init(final Context context) {

        final EntityManagerConfiguration configuration = new EntityManagerConfiguration();
        // Entity classes are looked up under this package.
        configuration.setEntitiesPackage("travel.ozon.mobile");

        EntityManagerFactory.getEntityManager(context, configuration);
    }


    private static EntityManager getEm(final Context context) {
        return EntityManagerFactory.getEntityManager(context);
    }

    /**
     * Callers pair beginTransaction with commit to group several of the calls below.
     */
    public static void beginTransaction(final Context context) {
        getEm(context).beginTransaction();
    }

    public static void commit(final Context context) {
        getEm(context).commit();
    }

    /**
     * create inserts a new row, while updateCard uses save for a card that is already stored.
     */
    public static void saveCard(final Context context, final CardEntity card) {
        getEm(context).create(card);
    }


    public static void updateCard(final Context context, final CardEntity card) {
        getEm(context).save(card);
    }

    /**
     * Replaces the stored state for one guid/div/checkbox triple. Any existing row is deleted, and
     * a new row is written only when the state is true, so an unchecked box is stored as no row at
     * all.
     */
    public static void saveCardCheckbox(final Context context, final CheckboxStateEntity checkbox) {
        getEm(context).createQuery(CheckboxStateEntity.class)
                .where("GUID").isEqualTo(checkbox.guid)
                .and("DIV_ID").isEqualTo(checkbox.divId)
                .and("CHECKBOX_ID").isEqualTo(checkbox.checkboxId)
                .delete();

        if (checkbox.state) {
            getEm(context).create(checkbox);
        }
    }

    /**
     * A missing row means false. This matches saveCardCheckbox, which stores only true states.
     */
    public static boolean getCardCheckboxState(final Context context, final String guid, final int divId, final int checkboxId) {
        final CheckboxStateEntity entity = getEm(context).createQuery(CheckboxStateEntity.class)
                .where("GUID").isEqualTo(guid)
                .and("DIV_ID").isEqualTo(divId)
                .and("CHECKBOX_ID").isEqualTo(checkboxId)
                .loadSingle();

        if (entity != null) {
            return entity.state;
        } else {
            return false;
        }
    }

    public static void deleteCardCheckboxes(final Context context, final String guid) {
        getEm(context).createQuery(CheckboxStateEntity.class)
                .where("GUID").isEqualTo(guid)
                .delete();
    }

    /**
     * Both bounds are strict. With ACTIVE_FROM 100 and ACTIVE_TO 200, times 101 to 199 match,
     * while 100 and 200 do not.
     */
    private static Query<CardEntity> activeCardsQuery(final Context context, final long activeAtTime) {
        return getEm(context).createQuery(CardEntity.class)
                .where("ACTIVE_FROM").isLessThan(activeAtTime)
                .and("ACTIVE_TO").isGreaterThan(activeAtTime);
    }

    /**
     * Returns the active cards with the highest CARD_ID first.
     */
    public static List<CardEntity> getActiveCards(final Context context, final long activeAtTime) {
        return activeCardsQuery(context, activeAtTime)
                .orderBy("CARD_ID", "desc")
                .load();
    }

    /**
     * inRange is a point in time, used the same way as activeAtTime in getActiveCards.
     */
    public static long countActiveCards(final Context context, final long inRange) {
        return activeCardsQuery(context, inRange).loadCount();
    }

    /**
     * Returns cards not yet expired at the given time whose ALARMED value is not 1. There is no
     * lower bound on ACTIVE_FROM, so cards that start later are included.
     */
    public static List<CardEntity> getAlarmCards(final Context context, final long activeAtTime) {
        return getEm(context).createQuery(CardEntity.class)
                .where("ACTIVE_TO").isGreaterThan(activeAtTime)
                .and("ALARMED").isNotEqualTo(1)
                .load();
    }

    public static CardEntity getCard(final Context context, final long cardId) {
        return getEm(context).find(CardEntity.class, cardId);
    }

    /**
     * Also removes every checkbox state, whose rows are keyed by card GUID.
     */
    public static void deleteCards(final Context context) {
        getEm(context).deleteAll(CardEntity.class);
        getEm(context).deleteAll(CheckboxStateEntity.class);
    }

    public static CardEntity getCardByGuid(final Context context, final String cardguid) {
        return getEm(context).createQuery(CardEntity.class)
                .where("GUID").isEqualTo(cardguid)
                .loadSingle();
    }

    public static void deleteCardByGuid(final Context context, final String cardguid) {
        getEm(context).createQuery(CardEntity.class)
                .where("GUID").isEqualTo(cardguid).delete();
    }

    public static CardEntity getCardByOrderPosId(final Context context, final String orderPosId) {
        return getEm(context).createQuery(CardEntity.class).where("CLIENT_ORDER_POSITION_ID")
                .isEqualTo(orderPosId).loadSingle();
    }

    /**
     * The id is compared as a string in the CARD_ID column, unlike getCard, which looks up the
     * entity by its id.
     */
    public static CardEntity getCardByCardId(final Context context, final String cardId) {
        return getEm(context).createQuery(CardEntity.class).where("CARD_ID")
                .isEqualTo(cardId).loadSingle();
    }

    public static void saveDocument(final Context context, final DocumentsEntity document) {
        getEm(context).create(document);
    }

    public static void deleteDocumentByOrderId(final Context context, final long orderId) {
        getEm(context).createQuery(DocumentsEntity.class)
                .where("CLIENT_ORDER_ID").isEqualTo(orderId)
                .delete();
    }

    public static List<DocumentsEntity> getDocumentsByOrderId(final Context context, final long orderId) {
        return getEm(context).createQuery(DocumentsEntity.class)
                .where("CLIENT_ORDER_ID").isEqualTo(orderId)
                .load();
    }

    public static void deleteAllDocuments(final Context context) {
        getEm(context).deleteAll(DocumentsEntity.class);
    }

    /**
     * Matches on order id and document type only, so it returns every stored document of that type
     * for the order, not just the given one.
     */
    public static List<DocumentsEntity> getDocumentByIdAndType(final Context context, final DocumentsEntity document) {
        return getEm(context).createQuery(DocumentsEntity.class)
                .where("CLIENT_ORDER_ID").isEqualTo(document.orderId)
                .and("DOCUMENT_TYPE").isEqualTo(document.documentType)
                .load();
    }

    public static void saveCondition(final Context context, final FareConditionEntity entity) {
        getEm(context).create(entity);
    }

    public static void deleteConditionsByOrderId(final Context context, final long orderId) {
        getEm(context).createQuery(FareConditionEntity.class).where("CLIENT_ORDER_ID")
                .isEqualTo(orderId).delete();
    }

    public static List<FareConditionEntity> getConditionsByOrderId(final Context context, final long orderId) {
        return getEm(context).createQuery(FareConditionEntity.class).where("CLIENT_ORDER_ID")
                .isEqualTo(orderId).load();
    }

    public static void deleteAllConditions(final Context context) {
        getEm(context).deleteAll(FareConditionEntity.class);
    }

    public static void saveAeroexpress(final Context context, final AeroexpressEntity aeroexpress) {
        getEm(context).create(aeroexpress);
    }

    public static void deleteAeroexpressByOrderId(final Context context, final long orderId) {
        getEm(context).createQuery(AeroexpressEntity.class).where("CLIENT_ORDER_ID")
                .isEqualTo(orderId).delete();
    }

    public static void deleteAllAeroexpress(final Context context) {
        getEm(context).deleteAll(AeroexpressEntity.class);
    }

    public static List<AeroexpressEntity> getAroexpressesByOrderId(final Context context, final long id) {
        return getEm(context).createQuery(AeroexpressEntity.class).where("CLIENT_ORDER_ID")
                .isEqualTo(id).load();
    }

    public static void saveInsurance(final Context context, final InsuranceEntity insurnace) {
        getEm(context).create(insurnace);
    }

    public static void deleteInsuranceByOrderId(final Context context, final long orderId) {
        getEm(context).createQuery(InsuranceEntity.class)
                .where("CLIENT_ORDER_ID").isEqualTo(orderId).delete();
    }

    public static void deleteAllInsurances(final Context context) {
        getEm(context).deleteAll(InsuranceEntity.class);
    }

    public static List<InsuranceEntity> getInsurancesByOrderId(final Context context, final long id) {
        return getEm(context).createQuery(InsuranceEntity.class).where("CLIENT_ORDER_ID")
                .isEqualTo(id).load();
    }

    public static void saveInsurancePDF(final Context context, final BinaryFilesEntity bytes) {
        getEm(context).create(bytes);
    }

    /**
     * Looks up stored binary files by URL. deleteInsurancePdfsByUrl removes the same set.
     */
    public static List<BinaryFilesEntity> getInsurancesByUrl(final Context context, final String url) {
        return getEm(context).createQuery(BinaryFilesEntity.class).where("URL")
                .isEqualTo(url).load();
    }

    public static void deleteInsurancePdfsByUrl(final Context context, final String url) {
        getEm(context).createQuery(BinaryFilesEntity.class)
                .where("URL").isEqualTo(url).delete();
    }

    public static void deleteAllInsurancesPdf(final Context context) {
        getEm(context).deleteAll(BinaryFilesEntity.class);
    }

    public static void deleteInsurancePdfsByOrderId(final Context context, final long orderId) {
        getEm(context).createQuery(BinaryFilesEntity.class)
                .where("CLIENT_ORDER_ID").isEqualTo(orderId).delete();
    }

    /**
     * Removes documents, conditions, aeroexpress records, insurances, insurance binaries, cards
     * and checkbox states, in that order, each with its own delete call.
     */
    public static void clearOnUnAuthorization(final Context context) {
        deleteAllDocuments(context);
        deleteAllConditions(context);
        deleteAllAeroexpress(context);
        deleteAllInsurances(context);
        deleteAllInsurancesPdf(context);
        deleteCards(context);
    }
}
