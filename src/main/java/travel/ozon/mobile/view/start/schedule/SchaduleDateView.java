/*
 * A two-line date label that inflates its layout into itself and lets ButterKnife fill the two
 * text fields that the setters write to.
 */
package travel.ozon.mobile.view.start.schedule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import travel.ozon.mobile.R;
import travel.ozon.mobile.view.common.RelativeLayoutEx;

public class SchaduleDateView extends RelativeLayoutEx {

    @Bind(R.id.txt_main)
    TextView firstText;
    @Bind(R.id.txt_second)
    TextView secondText;

    public SchaduleDateView(Context context) {
        super(context);
        init();
    }

    /**
     * The texts are set only after init, because the fields stay null until binding.
     */
    public SchaduleDateView(Context context, String mainText, String hintText) {
        super(context);
        init();
        setMainText(mainText);
        setHintText(hintText);
    }

    public SchaduleDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SchaduleDateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init () {
        // attachToRoot true makes this view the parent, so binding against the returned view finds
        // the ids in the inflated children.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.schedule_date, this, true);
        ButterKnife.bind(this, view);
    }

    private void setMainText (String text) {
        firstText.setText(text);
    }

    private void setHintText (String text) {
        secondText.setText(text);
    }
}
