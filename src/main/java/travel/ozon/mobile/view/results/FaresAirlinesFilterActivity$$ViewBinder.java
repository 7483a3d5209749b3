/*
 * Connects the activity's filter widgets to its fields. bind looks up each view by resource id
 * inside the given source, which the activity passes as its inflated list header, and stores it in
 * the matching field. unbind clears the same eight fields, so the two methods must always cover
 * the same set for nothing bound to be left behind.
 */
package travel.ozon.mobile.view.results;

import android.view.View;

import butterknife.ButterKnife;

import travel.ozon.mobile.R;

public class FaresAirlinesFilterActivity$$ViewBinder<T extends FaresAirlinesFilterActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each lookup is required, so a missing id stops binding with an error that names the field
   * given in the quoted text. castView then converts the found view to the field's declared type,
   * such as RadioButton or RadioGroup.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.change_direct, "field 'changeDirectButton'");
    target.changeDirectButton = finder.castView(view, R.id.change_direct, "field 'changeDirectButton'");
    view = finder.findRequiredView(source, R.id.change_one, "field 'changeOneButton'");
    target.changeOneButton = finder.castView(view, R.id.change_one, "field 'changeOneButton'");
    view = finder.findRequiredView(source, R.id.change_no_importa, "field 'changeNoImportaButton'");
    target.changeNoImportaButton = finder.castView(view, R.id.change_no_importa, "field 'changeNoImportaButton'");
    view = finder.findRequiredView(source, R.id.change_time_one_layout, "field 'changeTimeOneGroup'");
    target.changeTimeOneGroup = finder.castView(view, R.id.change_time_one_layout, "field 'changeTimeOneGroup'");
    view = finder.findRequiredView(source, R.id.change_2_hours, "field 'change2HoursButton'");
    target.change2HoursButton = finder.castView(view, R.id.change_2_hours, "field 'change2HoursButton'");
    view = finder.findRequiredView(source, R.id.change_5_hours, "field 'change5HoursButton'");
    target.change5HoursButton = finder.castView(view, R.id.change_5_hours, "field 'change5HoursButton'");
    view = finder.findRequiredView(source, R.id.change_10_hours, "field 'change10HoursButton'");
    target.change10HoursButton = finder.castView(view, R.id.change_10_hours, "field 'change10HoursButton'");
    view = finder.findRequiredView(source, R.id.change_time_layout, "field 'changeTimeLayout'");
    // No cast is needed here because the target field is declared as a plain View.
    target.changeTimeLayout = view;
  }

  /**
   * Setting the fields back to null drops the activity's references to the header views.
   */
  @Override public void unbind(T target) {
    target.changeDirectButton = null;
    target.changeOneButton = null;
    target.changeNoImportaButton = null;
    target.changeTimeOneGroup = null;
    target.change2HoursButton = null;
    target.change5HoursButton = null;
    target.change10HoursButton = null;
    target.changeTimeLayout = null;
  }
}
