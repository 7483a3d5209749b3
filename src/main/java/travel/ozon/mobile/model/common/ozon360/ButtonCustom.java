/*
 * Compound button view: a horizontal, vertically centred LinearLayout that inflates the button_web
 * layout into itself and keeps its image, title and subtitle views for the setters. When built
 * from XML, the ozon_title and ozon_subtitle attributes fill the two text lines. The code-only
 * constructor leaves them as the layout defines them.
 */
package travel.ozon.mobile.model.common.ozon360;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import travel.ozon.mobile.R;

/**
 * My custom button
 *
 */
public class ButtonCustom extends LinearLayout implements android.view.View.OnClickListener{

    // Instance variables
    private ImageView imageView;
    private TextView title;
    private TextView subtitle;

    /**
     * init must run first, because setTitle and setSubTitle write into views that init looks up.
     */
    public ButtonCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

        // Load attributes
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ButtonCustom, 0, 0
        );

        // Getting attributes
        String titleStr = a.getString(R.styleable.ButtonCustom_ozon_title);
        String subtitleStr = a.getString(R.styleable.ButtonCustom_ozon_subtitle);

        // Setting attributes
        setTitle(titleStr);
        setSubTitle(subtitleStr);

        // Returns the TypedArray to the shared pool, so it must not be read after this.
        a.recycle();
    }

    public ButtonCustom(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {

        // inflate xml-file
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns this layout itself, so the lookups below search
        // the freshly inflated children.
        View mButtonView = inflater.inflate(R.layout.button_web,this, true);

        // Getting views
        imageView = (ImageView) mButtonView.findViewById(R.id.imageView);
        title = (TextView) mButtonView.findViewById(R.id.title);
        subtitle = (TextView) mButtonView.findViewById(R.id.subtitle);
    }

    @Override
    public void onClick(View view) {

    }

    public void setImageVisible(boolean visible){
        // GONE, unlike INVISIBLE, also gives up the image's space, so the text lines shift over.
        imageView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setTitle(String title){
        this.title.setText(title);
    }

    public void setSubTitle(String subTitle){
        this.subtitle.setText(subTitle);
    }
}
