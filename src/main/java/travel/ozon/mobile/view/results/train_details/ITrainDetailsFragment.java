/*
 * Callback for a completed seat choice, carrying indices, chosen seats and berth counts.
 */
package travel.ozon.mobile.view.results.train_details;

public interface ITrainDetailsFragment {

    void onSeatSelected(int seatsCount, int trainIndex, int seatSetIndex, int carriageIndex, Integer[] seats, int storeyIndex,
                        boolean isTrain, int middleCount, int lowerCount, int upperCount, int genderCoupeType, int seatsRangeIndex);

}
