/*
 * Gathers the positions, tickets, hotel segments and booking costs of one client order, and
 * answers display questions about it. Most getters read the first entry of allBuyingPositions and
 * fall back to the first entry of additionalPositions when that list is null or empty. A fallback
 * on an empty additionalPositions throws IndexOutOfBoundsException. getPrice, the payment scans
 * and railwayPassengersCount read the typed lists directly, so those lists must be set before
 * these methods are called. Text shown to the user is picked by whether the locale is "ru".
 */
package travel.ozon.mobile.model.buy.dto;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.LocaleManager;
import travel.ozon.mobile.utils.TimeUtils;

public class Order {

    /**
     * The first element supplies the id, number, state and type for the whole order.
     */
    public List<OrderPosition> allBuyingPositions;
    public List<RailwayTicketEntity> railwayTickets;
    public List<RailwayOrderPosition> railwayPositions;
    public List<HotelSegmentEntity> hotelSegments;
    public List<HotelOrderPosition> hotelPositions;
    public List<AviaOrderPosition> aviaPositions;

    public RailwaySegmentEntity railwaySegment;
    public List<ClientOrderBookingCostType> bookingCosts;

    /**
     * Initialised empty, so it is never null unless it is reassigned. It is the fallback source
     * for the order-level getters.
     */
    public List<ClientOrderType> additionalPositions = new LinkedList<>();

    public String getOrderId() {
        if (allBuyingPositions != null && !allBuyingPositions.isEmpty()) {
            return allBuyingPositions.get(0).getOrderId();
        } else {
            return additionalPositions.get(0).orderId;
        }
    }

    public String getOrderNumber() {
        if (allBuyingPositions != null && !allBuyingPositions.isEmpty()) {
            return allBuyingPositions.get(0).orderPos.orderNumber;
        } else {
            return additionalPositions.get(0).orderNumber;
        }
    }

    /**
     * Checks railway first, then avia, then hotel, and returns 0 when all three are empty. All
     * three lists must be non-null. For railway, with two booking costs each of tariff 1000, taxes
     * 200 and margin 50, the result is 2500. Without booking costs, the railway price is the first
     * railway position's price.
     */
    public double getPrice() {
        double result = 0;
        if (!railwayPositions.isEmpty()) {
            if (bookingCosts != null && bookingCosts.size() > 0) {
                for (ClientOrderBookingCostType bookingCost : bookingCosts) {
                    result += bookingCost.tariffAmount + bookingCost.taxAndFeesAmount + bookingCost.marginAmount;
                }
            } else {
                result = railwayPositions.get(0).orderPos.price;
            }
        } else if (!aviaPositions.isEmpty()) {
            // This branch runs only when aviaPositions is non-empty, so it returns the first avia
            // position's price.
            result = aviaPositions.isEmpty() ? additionalPositions.get(0).price : aviaPositions.get(0).orderPos.price;
        } else if (!hotelPositions.isEmpty()) {
            result = hotelPositions.isEmpty() ? additionalPositions.get(0).price : hotelPositions.get(0).orderPos.price;
        }
        return result;
    }

    /**
     * Uses stateName under the "ru" locale and stateNameEn under any other, from the same source
     * position as getOrderId.
     */
    public String getStateName() {
        if (allBuyingPositions != null && !allBuyingPositions.isEmpty()) {
            return isRuLocale() ? allBuyingPositions.get(0).orderPos.stateName : allBuyingPositions.get(0).orderPos.stateNameEn;
        } else {
            return isRuLocale() ? additionalPositions.get(0).stateName : additionalPositions.get(0).stateNameEn;
        }
    }

    public String getStateSysName() {
        if (allBuyingPositions != null && !allBuyingPositions.isEmpty()) {
            return allBuyingPositions.get(0).orderPos.stateSysName;
        } else {
            return additionalPositions.get(0).stateSysName;
        }
    }

    public String getPosStateSysName() {
        if (allBuyingPositions != null && !allBuyingPositions.isEmpty()) {
            return allBuyingPositions.get(0).orderPos.posStateSysName;
        } else {
            return additionalPositions.get(0).posStateSysName;
        }
    }

    public ClientOrderType.OrderPositionType getOrderPosType() {
        if (allBuyingPositions != null && !allBuyingPositions.isEmpty()) {
            return allBuyingPositions.get(0).orderPos.getOrderPosType();
        } else {
            return additionalPositions.get(0).getOrderPosType();
        }
    }

    /**
     * Static, so it can test any state string without an order. It is true for refunded, exchanged
     * or cancelled railway and avia positions, and a null argument gives false.
     */
    public static boolean isPosStateSysNameEqualsStopped(String posStateSysName) {
        return "ClientOrderPositionRailwayPerformedRefund".equals(posStateSysName)
                || "ClientOrderPositionRailwayCancelled".equals(posStateSysName)
                || "ClientOrderPositionRailwayPerformedExchange".equals(posStateSysName)
                || "ClientOrderPositionAviaPerformedRefund".equals(posStateSysName)
                || "ClientOrderPositionAviaPerformedExchange".equals(posStateSysName)
                || "ClientOrderPositionAviaCancelled".equals(posStateSysName);
    }

    /**
     * Depends only on railwaySegment, not on whether railwayPositions has entries.
     */
    public boolean isRailway() {
        return railwaySegment != null;
    }

    public RailwaySegmentEntity getRailwaySegment() {
        return railwaySegment;
    }

    /**
     * Scans from the end, so among several positions awaiting payment or surcharge it returns the
     * last one. It returns null when there is none.
     */
    public AviaOrderPosition getLastExpectsPaymentAviaOrderPosition() {
        AviaOrderPosition orderPosition;
        for (int i = aviaPositions.size() - 1; i >= 0; i--) {
            orderPosition = aviaPositions.get(i);
            if ("ClientOrderPositionAviaExpectsPayment".equals(orderPosition.orderPos.posStateSysName) ||
                    "ClientOrderPositionAviaExpectsSurcharge".equals(orderPosition.orderPos.posStateSysName)) {
                return orderPosition;
            }
        }
        return null;
    }

    /**
     * Follows the same backward scan as the avia version, but with the railway state names.
     */
    public RailwayOrderPosition getLastExpectsPaymentRailwayOrderPosition() {
        RailwayOrderPosition orderPosition;
        for (int i = railwayPositions.size() - 1; i >= 0; i--) {
            orderPosition = railwayPositions.get(i);
            if ("ClientOrderPositionRailwayExpectsPayment".equals(orderPosition.orderPos.posStateSysName)
                    || "ClientOrderPositionRailwayExpectsSurcharge".equals(orderPosition.orderPos.posStateSysName)) {
                return orderPosition;
            }
        }
        return null;
    }

    /**
     * The LinkedHashSet removes duplicate descriptions and keeps the first-seen order. For
     * example, two insurance positions with the same description yield one entry.
     */
    public Collection<String> getVisibleAdditionalPositions() {
        Set<String> result = new LinkedHashSet<>();
        for (ClientOrderType additionalPosition : additionalPositions) {
            // The empty check looks only at the Russian description. Under another locale the
            // English value added below may still be empty or null.
            if (CommonUtils.isStringEmpty(additionalPosition.orderPosTypeDescription)) {
                continue;
            }

            // cancelled positions are hidden unless the whole order is cancelled
            if (!"ClientOrderCancelled".equals(additionalPosition.stateSysName)
                    && ("ClientOrderPositionInsuranceCancelled".equals(additionalPosition.posStateSysName)
                    || "ClientOrderPositionTransferCancelled".equals(additionalPosition.posStateSysName))) {
                continue;
            }

            result.add(isRuLocale() ? additionalPosition.orderPosTypeDescription : additionalPosition.orderPosTypeDescriptionEn);
        }
        return result;
    }

    private boolean isRuLocale() {
        return LocaleManager.getInstance().isCurrentLocale("ru");
    }

    /**
     * Filled only by setCreateDateString and null until that is called.
     */
    private String mCreateDateString;

    /**
     * Parses a date in the DATE_FORMAT_YYYYMMDDTHHMMSS pattern without a time zone, then stores it
     * as a human-readable date string.
     */
    public void setCreateDateString(String dateTime) {
        mCreateDateString = TimeUtils.calendarToStringHumanDateFormatLongYearShortMonth(
                TimeUtils.stringToCalendarWithoutTimeZone(dateTime, TimeUtils.DATE_FORMAT_YYYYMMDDTHHMMSS));
    }

    public String getCreateDateString() {
        return mCreateDateString;
    }

    /**
     * Returns {adult, child, infant} counts, or null when railwaySegment is null. Both
     * bookingCosts and railwayTickets must be non-null. A passengerId that is not numeric throws
     * NumberFormatException.
     */
    public int[] railwayPassengersCount() {
        int adultCount = 0, childCount = 0, infantCount = 0;
        if (!isRailway()) {
            return null;
        }

        for (ClientOrderBookingCostType bookingCost : bookingCosts) {
            for (RailwayTicketEntity ticket : railwayTickets) {
                // Every pair of booking cost and ticket with equal passenger ids counts once. For
                // example, two costs that each match one adult ticket give {2, 0, 0}.
                if (Long.parseLong(bookingCost.passengerId) == ticket.passengerID) {
                    switch (ticket.typeCode) {
                        case "PassangerAdult":
                            adultCount++;
                            break;
                        case "PassangerChild":
                            childCount++;
                            break;
                        case "PassangerInfant":
                            infantCount++;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return new int[]{adultCount, childCount, infantCount};
    }

    /**
     * Counts only insurance positions whose state is performed; every other type or state is
     * skipped.
     */
    public int countInsurances() {
        int counter = 0;
        for (ClientOrderType additionalPosition : additionalPositions) {
            if (ClientOrderType.OrderPositionType.Insurance != additionalPosition.getOrderPosType()) {
                continue;
            }

            if (!"ClientOrderPositionInsurancePerformed".equals(additionalPosition.posStateSysName)) {
                continue;
            }

            counter++;
        }

        return counter;
    }
}
