/*
 * Serializable snapshot of the railway search form: station codes and names, the date as display
 * text, passenger counts and booking depth. RailwayFragment builds it from its views, writes it to
 * the instance bundle and internal storage, and reads it back from the bundle or from fragment
 * arguments.
 */
package travel.ozon.mobile.view.start;

import java.io.Serializable;

public class RailwayFragmentSavedState implements Serializable
{
  private final String fromLocationCode;
  private final String toLocationCode;
  /**
   * Not final, so the date text can be replaced through setDate.
   */
  private String date;
  private final String fromName;
  private final String toName;
  private final int adultCount;
  private final int childCount;
  private final int infantCount;
  private final int railwayBookingDepth;
  /**
   * Starts false; when a state passed in the arguments has it set, the fragment starts a search
   * while creating its view and then resets it.
   */
  private boolean isSearchMustStart;

  public RailwayFragmentSavedState(String fromLocationCode, String toLocationCode, String date, String fromName,
                                   String toName, int adultCount, int childCount, int infantCount, int railwayBookingDepth)
  {
    this.fromLocationCode = fromLocationCode;
    this.toLocationCode = toLocationCode;
    this.date = date;
    this.fromName = fromName;
    this.toName = toName;
    this.adultCount = adultCount;
    this.childCount = childCount;
    this.infantCount = infantCount;
    this.railwayBookingDepth = railwayBookingDepth;
    this.isSearchMustStart = false;
  }

  public int getRailwayBookingDepth()
  {
    return railwayBookingDepth;
  }

  public boolean isSearchMustStart()
  {
    return isSearchMustStart;
  }

  public void setSearchMustStart(boolean searchMustStart)
  {
    isSearchMustStart = searchMustStart;
  }

  public void setDate(String date)
  {
    this.date = date;
  }

  public String getFromLocationCode()
  {
    return fromLocationCode;
  }

  public String getToLocationCode()
  {
    return toLocationCode;
  }

  public String getDate()
  {
    return date;
  }

  public String getFromName()
  {
    return fromName;
  }

  public String getToName()
  {
    return toName;
  }

  public int getAdultCount()
  {
    return adultCount;
  }

  public int getChildCount()
  {
    return childCount;
  }

  public int getInfantCount()
  {
    return infantCount;
  }
}
