/*
 * A Parcelable holder for one seat selection: train, seat set, carriage, storey, chosen seats, a
 * seat range, berth counts and a gender-coupe type. While a non-empty seats array is set, the
 * setters for train, seat set, carriage index, carriage number and storey are ignored, which locks
 * the selection context; clearSelection() unlocks it. build() assigns most fields at once and
 * bypasses that lock. The parcel constructor and writeToParcel must read and write the fields in
 * the same order.
 */
package travel.ozon.mobile.view.results.train_details;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class SeatsInfo implements Parcelable {

    public static final int FIRST = 0b01;
    public static final int SECOND = 0b10;
    private int trainIndex;
    private int carriageNumber;
    private int seatSetIndex;
    private int carriageIndex;
    private int[] seats;
    private int[] seatsRange;
    private int storey;
    private int lowerCount;
    private int upperCount;
    private int middleCount;
    /**
     * -1 until a type is supplied through build() or read from a parcel.
     */
    private int genderCoupeType = -1;

    public SeatsInfo() {
    }

    protected SeatsInfo(Parcel in) {
        trainIndex = in.readInt();
        carriageNumber = in.readInt();
        seatSetIndex = in.readInt();
        carriageIndex = in.readInt();
        seats = in.createIntArray();
        seatsRange = in.createIntArray();
        storey = in.readInt();
        lowerCount = in.readInt();
        upperCount = in.readInt();
        middleCount = in.readInt();
        genderCoupeType =  in.readInt();
    }

    public static final Creator<SeatsInfo> CREATOR = new Creator<SeatsInfo>() {
        @Override
        public SeatsInfo createFromParcel(Parcel in) {
            return new SeatsInfo(in);
        }

        @Override
        public SeatsInfo[] newArray(int size) {
            return new SeatsInfo[size];
        }
    };

    /**
     * An empty array counts as no selection, the same as null.
     */
    private boolean isSeatsSelected() {
        return (seats != null && seats.length > 0);
    }

    /**
     * Only the seats are dropped; the indices, counts and range keep their values.
     */
    public void clearSelection() {
        seats = null;
    }

    /**
     * Ignored while seats are selected; for example, after build(..., new int[]{5}, ...) a call to
     * setStorey(SECOND) leaves storey unchanged until clearSelection() runs.
     */
    public void setStorey(@Storey int storey) {
        if (!isSeatsSelected()) {
            this.storey = storey;
        }
    }

    public void setSeatSetIndex(int seatSetIndex) {
        if (!isSeatsSelected()) {
            this.seatSetIndex = seatSetIndex;
        }
    }

    public void setTrainIndex(int trainIndex) {
        if (!isSeatsSelected()) {
            this.trainIndex = trainIndex;
        }
    }

    public void setCarriageIndex(int carriageIndex) {
        if (!isSeatsSelected()) {
            this.carriageIndex = carriageIndex;
        }
    }

    public void setCarriageNumber(int carriageNumber) {
        if (!isSeatsSelected()) {
            this.carriageNumber = carriageNumber;
        }
    }

    /**
     * The count and range setters have no selection check and always apply.
     */
    public void setLowerCount(int lowerCount) {
        this.lowerCount = lowerCount;
    }

    public void setUpperCount(int upperCount) {
        this.upperCount = upperCount;
    }

    public void setMiddleCount(int middleCount) {
        this.middleCount = middleCount;
    }

    public void setSeatsRange(int[] seatsRange) {
        this.seatsRange = seatsRange;
    }

    /**
     * Replaces the given fields even when seats are already selected; carriageNumber and
     * seatsRange are not touched here.
     */
    public void build(int trainIndex, int seatSetIndex, int carriageIndex,
                      int[] seats, int storey, int lowerCount, int upperCount, int middleCount, int genderCoupeType) {
        this.trainIndex = trainIndex;
        this.seatSetIndex = seatSetIndex;
        this.carriageIndex = carriageIndex;
        this.seats = seats;
        this.storey = storey;
        this.lowerCount = lowerCount;
        this.upperCount = upperCount;
        this.middleCount = middleCount;
        this.genderCoupeType = genderCoupeType;
    }

    public int getTrainIndex() {
        return trainIndex;
    }

    public int getMiddleCount() {
        return middleCount;
    }

    public int getCarriageNumber() {
        return carriageNumber;
    }

    public int getSeatSetIndex() {
        return seatSetIndex;
    }

    public int getCarriageIndex() {
        return carriageIndex;
    }

    public int[] getSeats() {
        return seats;
    }

    public int[] getSeatsRange() {
        return seatsRange;
    }

    public int getStorey() {
        return storey;
    }

    public int getLowerCount() {
        return lowerCount;
    }

    public int getUpperCount() {
        return upperCount;
    }

    public int getGenderCoupeType() {
        return genderCoupeType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(trainIndex);
        dest.writeInt(carriageNumber);
        dest.writeInt(seatSetIndex);
        dest.writeInt(carriageIndex);
        // A null array is written as a length of -1, and createIntArray reads it back as null, so
        // an empty selection survives parcelling.
        dest.writeIntArray(seats);
        dest.writeIntArray(seatsRange);
        dest.writeInt(storey);
        dest.writeInt(lowerCount);
        dest.writeInt(upperCount);
        dest.writeInt(middleCount);
        dest.writeInt(genderCoupeType);
    }

    /**
     * Source-only marker limiting setStorey arguments to FIRST or SECOND at lint time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({FIRST, SECOND})
    @interface Storey {}

}
