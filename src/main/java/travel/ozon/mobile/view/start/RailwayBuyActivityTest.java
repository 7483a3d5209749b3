/*
 * Activity that takes the railway and order-processor models from the shared model and subscribes
 * to order-processor state changes. It also holds a helper that builds a passenger list containing
 * one fixed adult passenger with passport details.
 */
package travel.ozon.mobile.view.start;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import travel.ozon.mobile.model.buy.OrderProcessor;
import travel.ozon.mobile.model.buy.dto.PassengerBookingType;
import travel.ozon.mobile.model.common.ModelBase;
import travel.ozon.mobile.model.railway.Railway;
import travel.ozon.mobile.view.common.BaseActivity;

public class RailwayBuyActivityTest extends BaseActivity
{
    private Railway             railway;
    private OrderProcessor      orderProcessor;

    private Calendar            departureCalendar;

    /**
     * The condition holds only once processing has finished in the Booking state without an error;
     * nothing is done in that case.
     */
    private ModelBase.Listener processorListener = new ModelBase.Listener()
    {
        @Override
        public void onStateChanged()
        {
            if (!orderProcessor.isUpdating()
                    && (orderProcessor.getState() == OrderProcessor.State.Booking)
                    && (orderProcessor.getError() == null))
            {

            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        railway = getModel().railway;
        orderProcessor = getModel().orderProcessor;
        registerModelListener(orderProcessor, processorListener);
    }


    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Returns a new list containing one passenger each time it is called. The birth date is an
     * ISO-8601 style timestamp string, and gender, document type and age type are uppercase codes.
     */
    private List<PassengerBookingType> getPassengers()
    {
        List<PassengerBookingType> resultPassengers = new ArrayList<PassengerBookingType>();
        PassengerBookingType p1 = new PassengerBookingType();
        p1.firstName = "Иван";
        p1.lastName = "Петров";
        p1.middleName = "Сергеевич";
        p1.dateOfBirth = "1980-08-08T00:00:00.0000000+00:00";
        p1.gender = "MALE";
        p1.documentType = "PASSPORT";
        p1.documentNumber = "1234567890";
        p1.citizenship = "RUS";
        p1.ageType = "ADULT";
        p1.birthplace = "fake";
        p1.nationality = "RUS";
        resultPassengers.add(p1);
        return resultPassengers;
    }

}
