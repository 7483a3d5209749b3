/*
 * Copies the four period layouts of an inflated view into a ScheduleFragment's fields, and clears
 * them again. bind looks up each id as a required view and casts it to LinearLayout, passing the
 * field name for error messages. unbind nulls the same four fields so the fragment holds no views
 * once they are gone.
 */
package travel.ozon.mobile.view.start;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import travel.ozon.mobile.R;

public class ScheduleFragment$$ViewBinder<T extends ScheduleFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for every lookup. A missing id or a view of the wrong type fails in the
    // finder instead of leaving a field null.
    View view;
    view = (View) finder.findRequiredView(source, R.id.schadule_morning, "field 'layoutMorning'");
    target.layoutMorning = (LinearLayout) finder.castView(view, R.id.schadule_morning, "field 'layoutMorning'");
    view = (View) finder.findRequiredView(source, R.id.schadule_day, "field 'layoutDay'");
    target.layoutDay = (LinearLayout) finder.castView(view, R.id.schadule_day, "field 'layoutDay'");
    view = (View) finder.findRequiredView(source, R.id.schadule_evening, "field 'layoutEvening'");
    target.layoutEvening = (LinearLayout) finder.castView(view, R.id.schadule_evening, "field 'layoutEvening'");
    view = (View) finder.findRequiredView(source, R.id.schadule_night, "field 'layoutNight'");
    target.layoutNight = (LinearLayout) finder.castView(view, R.id.schadule_night, "field 'layoutNight'");
  }

  @Override
  public void unbind(T target) {
    target.layoutMorning = null;
    target.layoutDay = null;
    target.layoutEvening = null;
    target.layoutNight = null;
  }
}
