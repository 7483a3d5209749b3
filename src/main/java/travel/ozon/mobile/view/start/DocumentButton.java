/*
 * A compound view that inflates a light or dark layout into itself. It exposes setters for its
 * label and hint text and can hide its bottom divider. Every constructor calls init, which chooses
 * the layout from option, keeps a reference to the divider and binds the two text views. Only the
 * option constructor sets the label.
 */
package travel.ozon.mobile.view.start;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import travel.ozon.mobile.R;
import travel.ozon.mobile.view.common.RelativeLayoutEx;

public class DocumentButton extends RelativeLayoutEx {

    public enum BackgroundOption {
        lite, dark;
    }

    @Bind(R.id.text_button_name)
    TextView buttonTxt;
    @Bind(R.id.text_number_docs)
    TextView docsNumbText;
    View divider;
    BackgroundOption option;

    public DocumentButton(Context context, String mainText, BackgroundOption option) {
        super(context);
        // option must be set before init runs, because init reads it to pick the layout. The other
        // constructors leave it null and get the dark layout.
        this.option = option;
        init();
        setMainText(mainText);
    }

    public DocumentButton(Context context) {
        super(context);
        init();
    }

    public DocumentButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DocumentButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        View view;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // constructors without an option fall back to the default layout
        BackgroundOption currentOption = option != null ? option : BackgroundOption.dark;
        switch (currentOption) {
            case lite :
                // With attachToRoot true, inflate returns this view itself, so the lookups below
                // search the new children inside it.
                view = inflater.inflate(R.layout.document_button_layout_white, this, true);
                break;
            case dark :
                view = inflater.inflate(R.layout.document_button_layout, this, true);
                break;
            default :
                view = inflater.inflate(R.layout.document_button_layout, this, true);
                break;
        }
        // Looked up by hand since it has no bound field, and hideDivider relies on both layouts
        // having this id.
        divider = view.findViewById(R.id.view_bottom_divider);

        ButterKnife.bind(this, view);
    }

    private void setMainText(String text) {
        buttonTxt.setText(text);
    }

    public void setHintText(String text) {
        docsNumbText.setText(text);
    }

    public void hideDivider() {

        divider.setVisibility(View.GONE);
    }
}
