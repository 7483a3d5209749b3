/*
 * Binds the two text views of SchaduleDateView to its fields once its layout is inflated, and sets
 * them back to null on unbind.
 */
package travel.ozon.mobile.view.start.schedule;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import travel.ozon.mobile.R;

public class SchaduleDateView$$ViewBinder<T extends travel.ozon.mobile.view.start.schedule.SchaduleDateView>
        implements
        ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // This is a required lookup, so a missing id makes the finder fail, and the quoted text
        // names the field in that error.
        view = finder.findRequiredView(source, R.id.txt_main, "field 'firstText'");
        target.firstText = finder.castView(view, R.id.txt_main, "field 'firstText'");
        view = finder.findRequiredView(source, R.id.txt_second, "field 'secondText'");
        target.secondText = finder.castView(view, R.id.txt_second, "field 'secondText'");
    }

    @Override
    public void unbind(T target) {
        target.firstText = null;
        target.secondText = null;
    }
}
