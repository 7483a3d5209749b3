/*
 * Serializable holder for the saved states of a passengers view and a segments view, kept together
 * as one value.
 */
package travel.ozon.mobile.view.start;

import java.io.Serializable;

import travel.ozon.mobile.view.start.passengers.PassengersView;
import travel.ozon.mobile.view.start.segments.SegmentsView;

public class MainActivitySavedState implements Serializable
{
   public PassengersView.SavedState passengersViewState;
   public SegmentsView.SavedState segmentsViewState;
}
