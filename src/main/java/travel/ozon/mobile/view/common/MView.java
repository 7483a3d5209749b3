/*
 * Builds a native Android view tree from a Card model. setCard stores the card and walks its body
 * Div depth-first, creating a nested LinearLayout for each Div and a text view, separator, button,
 * image or checkbox for each leaf, each appended to the layout of its enclosing Div. Child widths
 * follow the parent's orientation, and margins or paddings come from element values in dp. The tap
 * listener must be set before setCard whenever a Div, button or image carries a navigate action,
 * because the walk calls it directly. Colors and gravity come from the nested style helper, and
 * label text may hold countdown placeholders that refresh every second.
 */
package travel.ozon.mobile.view.common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import travel.ozon.mobile.R;
import travel.ozon.mobile.model.common.CheckboxStateEntity;
import travel.ozon.mobile.model.common.DbUtils;
import travel.ozon.mobile.model.common.ozon360.Action;
import travel.ozon.mobile.model.common.ozon360.BaseElement;
import travel.ozon.mobile.model.common.ozon360.Body;
import travel.ozon.mobile.model.common.ozon360.ButtonElement;
import travel.ozon.mobile.model.common.ozon360.Card;
import travel.ozon.mobile.model.common.ozon360.CheckboxElement;
import travel.ozon.mobile.model.common.ozon360.Div;
import travel.ozon.mobile.model.common.ozon360.Image;
import travel.ozon.mobile.model.common.ozon360.Label;
import travel.ozon.mobile.model.common.ozon360.Separator;
import travel.ozon.mobile.model.common.ozon360.ViewElement;
import travel.ozon.mobile.utils.CommonUtils;
import travel.ozon.mobile.utils.TimeUtils;

public class MView extends LinearLayout {
    private final static String TAG = "MView";
    /**
     * Spacing in dp used for any side whose element padding is negative, that is, unset.
     */
    private final static int DEFAULT_PADDING = 5;

    /**
     * Kept after setCard so checkbox handlers can key their saved state by the card's guid.
     */
    private Card card;
    private OnTapListener onTapListener;
    private MViewStyle style = new MViewStyle();

    public MView(Context context) {
        super(context);
        init();
    }

    public MView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Turns element paddings into outer margins for leaf views. A negative side falls back to 5
     * dp, while zero is kept as zero: paddingTop -1 gives 5 dp, paddingTop 0 gives 0 px.
     */
    private void setParamPadding(MarginLayoutParams t, ViewElement element) {
        int defaultPaddingPx = CommonUtils.dpToPx(this.getContext(), DEFAULT_PADDING);

        int paddingTopPx = defaultPaddingPx;
        if (element.paddingTop >=0) {
            paddingTopPx = CommonUtils.dpToPx(this.getContext(), element.paddingTop);
        }

        int paddingBottomPx = defaultPaddingPx;
        if (element.paddingBottom >=0) {
            paddingBottomPx = CommonUtils.dpToPx(this.getContext(), element.paddingBottom);
        }

        int paddingLeftPx = defaultPaddingPx;
        if (element.paddingLeft >=0) {
            paddingLeftPx = CommonUtils.dpToPx(this.getContext(), element.paddingLeft);
        }

        int paddingRightPx = defaultPaddingPx;
        if (element.paddingRight >=0) {
            paddingRightPx = CommonUtils.dpToPx(this.getContext(), element.paddingRight);
        }

        t.setMargins(paddingLeftPx, paddingTopPx, paddingRightPx, paddingBottomPx);
    }

    /**
     * Applies the same negative-means-default rule, but as inner padding of a nested Div layout
     * rather than as margins.
     */
    private void setParamPadding(LinearLayout t, ViewElement element) {
        int defaultPaddingPx = CommonUtils.dpToPx(this.getContext(), DEFAULT_PADDING);

        int paddingTopPx = defaultPaddingPx;
        if (element.paddingTop >=0) {
            paddingTopPx = CommonUtils.dpToPx(this.getContext(), element.paddingTop);
        }

        int paddingBottomPx = defaultPaddingPx;
        if (element.paddingBottom >=0) {
            paddingBottomPx = CommonUtils.dpToPx(this.getContext(), element.paddingBottom);
        }

        int paddingLeftPx = defaultPaddingPx;
        if (element.paddingLeft >=0) {
            paddingLeftPx = CommonUtils.dpToPx(this.getContext(), element.paddingLeft);
        }

        int paddingRightPx = defaultPaddingPx;
        if (element.paddingRight >=0) {
            paddingRightPx = CommonUtils.dpToPx(this.getContext(), element.paddingRight);
        }

        t.setPadding(paddingLeftPx, paddingTopPx, paddingRightPx, paddingBottomPx);
    }

    /**
     * Views are only appended, never removed, so a second call adds a second copy of the content
     * below the first.
     */
    public void setCard(Card card) {
        this.card = card;
        traverseCard(card, this);
    }

    public Card getCard() {
        return card;
    }

    /**
     * Only the card's body is rendered; the walk starts there with this view as the root parent.
     */
    private void traverseCard(Card c, LinearLayout parent) {
        traverseDiv(c.body, parent);
    }

    /**
     * Children of a horizontal parent wrap their content so they can sit side by side; in a
     * vertical parent they fill the width.
     */
    private int whichWidthParam(LinearLayout parent)
    {
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        if(parent.getOrientation() == LinearLayout.HORIZONTAL)
        {
            width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        return width;
    }

    /**
     * The Body Div always gets the card background and a vertical layout, and its own paddings are
     * ignored. Other Divs take padding and orientation from alignType, and any value other than
     * Horizontal, including null, gives vertical. The layout is added to its parent before its
     * children are walked, so they land inside it in element order.
     */
    private void traverseDiv(Div element, LinearLayout parent) {
        LinearLayout l = new LinearLayout(this.getContext());
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(whichWidthParam(parent), ViewGroup.LayoutParams.WRAP_CONTENT);

        if (element instanceof Body) {
            l.setBackgroundResource(R.drawable.card_bg);
            l.setOrientation(LinearLayout.VERTICAL);
        }
        else {
            setParamPadding(l, element);
            if (Div.AlignType.Horizontal.equals(element.alignType)) {
                l.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                l.setOrientation(LinearLayout.VERTICAL);
            }
        }
        l.setLayoutParams(params);

        // A tap handler is attached only when the action has a navigate target.
        if (element.action != null && element.action.navigate != null) {
            onTapListener.setOnTap(l, element.action);
        }
        parent.addView(l);

        for (BaseElement e: element.getViewElements()) {
            traverse(e, l);
        }
    }

    /**
     * Text goes through setLabel so countdown placeholders are expanded; without a font color the
     * default text color is used.
     */
    private void traverseLabel(Label l, LinearLayout parent) {
        MTextView t = new MTextView(this.getContext());
        LayoutParams params = new LayoutParams(whichWidthParam(parent), ViewGroup.LayoutParams.WRAP_CONTENT);
        setParamPadding(params, l);
        t.setLayoutParams(params);

        t.setLabel(l.text);
        t.setGravity(style.getAlign(l.align));

        if (l.fontColor != null) {
            t.setTextColor(style.getColor(getResources(), l.fontColor));
        } else {
            t.setTextColor(style.getColor(getResources(), ViewElement.Color.DefaultText));
        }

        if (l.backgroundColor != null) {
            t.setBackgroundColor(style.getColor(getResources(), l.backgroundColor));
        }

        if (l.fontSize != null) {
            t.setTextSize(l.fontSize.toSp(getContext()));
        }

        if (l.fontWeight != null) {
            t.setTypeface(l.fontWeight.getTypeFace());
        }

        parent.addView(t);
    }

    /**
     * A separator is normally a 1 dp line with the usual margins. When both top and bottom
     * paddings are positive and bottom exceeds top, they are read as a span instead: paddingTop 4
     * and paddingBottom 10 give a 6 dp tall line with a 4 dp top margin, fixed 5 dp sides and no
     * bottom margin.
     */
    private void traverseSeparator(Separator e, LinearLayout parent) {
        View v = new View(this.getContext());
        int height = CommonUtils.dpToPx(this.getContext(),1);
        final float pTop = e.paddingTop;
        final float pBot = e.paddingBottom;
        boolean pExist = (pTop>0 && pBot>0 && pBot>pTop);

        if (pExist) {
            height = CommonUtils.dpToPx(this.getContext(),pBot-pTop);
        }
        LayoutParams params = new LayoutParams(whichWidthParam(parent), height);
        int paddingPx = CommonUtils.dpToPx(this.getContext(),5);
        if (pExist) {
            params.setMargins(paddingPx, CommonUtils.dpToPx(this.getContext(),pTop), paddingPx, 0);
        } else {
            setParamPadding(params, e);
        }
        v.setLayoutParams(params);

        if (e.backgroundColor != null) {
            v.setBackgroundColor(style.getColor(getResources(), e.backgroundColor));
        } else {
            // Without an explicit color the separator uses the light label color.
            v.setBackgroundColor(style.lightLabel(getResources()));
        }

        parent.addView(v);
    }

    /**
     * Pressed state shows only a 2 dp outline in the main color with no fill; normal state is
     * filled with it. The empty state set matches every state and StateListDrawable picks the
     * first match, so the pressed entry must be added first.
     */
    private void setButtonBackground(Button button, int mainColor){
        GradientDrawable shapePressed = new GradientDrawable();
        shapePressed.setShape(GradientDrawable.RECTANGLE);
        shapePressed.setStroke(CommonUtils.dpToPx(this.getContext(), 2), mainColor);

        GradientDrawable shapeNormal = new GradientDrawable();
        shapeNormal.setShape(GradientDrawable.RECTANGLE);
        shapeNormal.setColor(mainColor);

        StateListDrawable listDrawable = new StateListDrawable();
        listDrawable.addState(new int[] {android.R.attr.state_pressed}, shapePressed);
        listDrawable.addState(new int[] {}, shapeNormal);

        button.setBackgroundDrawable(listDrawable);
    }

    /**
     * colors[0] is used while pressed and colors[1] otherwise; callers pass the button's main
     * color for pressed so the caption matches the outline drawn over the unfilled body.
     */
    private void setButtonTextColor(Button button, int colors[]){
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_pressed}, // pressed
                new int[] {} // default
        };

        ColorStateList myList = new ColorStateList(states, colors);
        button.setTextColor(myList);
    }

    /**
     * Reached only through traverse, which has already checked that the action has a non-blank
     * navigate URL.
     */
    private void traverseButton(ButtonElement element, LinearLayout parent) {
        Button button = new Button(this.getContext());

        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 1 is LinearLayout.VERTICAL, so buttons are centered horizontally inside vertical parents
        // only.
        if(1 == parent.getOrientation()) {
            params.gravity = Gravity.CENTER_HORIZONTAL;
        }

        setParamPadding(params, element);
        button.setLayoutParams(params);


        button.setText(element.text);
        button.setGravity(style.getAlign(element.align));

        int mainButtonColor;
        if (element.backgroundColor != null) {
            mainButtonColor = style.getColor(getResources(), element.backgroundColor);
        } else {
            mainButtonColor = style.buttonBackground(getResources());
        }
        setButtonBackground(button, mainButtonColor);

        if (element.fontColor != null) {
            setButtonTextColor(button, new int[]{mainButtonColor, style.getColor(getResources(), element.fontColor)});
        } else {
            setButtonTextColor(button, new int[]{mainButtonColor, style.buttonCaption(getResources())});
        }

        if (element.fontSize != null) {
            button.setTextSize(element.fontSize.toSp(getContext()));
        }

        if (element.fontWeight != null) {
            button.setTypeface(element.fontWeight.getTypeFace());
        }

        if (element.action != null && element.action.navigate != null) {
            onTapListener.setOnTap(button, element.action);
        }

        parent.addView(button);
    }

    private void traverseImage(Image e, LinearLayout parent) {
        ImageView img = new ImageView(this.getContext());
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if(1 == parent.getOrientation()) {
            params.gravity = Gravity.CENTER_HORIZONTAL;
        }
        setParamPadding(params, e);
        img.setLayoutParams(params);

        if(e.href.contains("internal")){
            if (e.href.split("//").length > 1) {
                try {
                    String resource = e.href.split("//")[1];
                    int nPoint = resource.lastIndexOf(".");
                    if (nPoint != -1) {
                        resource = resource.substring(0, nPoint);
                    }
                    Resources resources = getContext().getResources();
                    final int resourceId = resources.getIdentifier(resource, "drawable", getContext().getPackageName());
                    img.setImageDrawable(resources.getDrawable(resourceId));
                } catch(Exception ex){
                    ex.printStackTrace();
                    Log.e(TAG, "error when setting internal img" + ex.getMessage());
                }
            }
        } else {
            Picasso.with(getContext())
                    .load(e.href)
                    .into(img);
        }

        if (e.action != null && e.action.navigate != null) {
            onTapListener.setOnTap(img, e.action);
        }

        parent.addView(img);
    }

    /**
     * Checked state is persisted per card guid, parent element id and element id. The listener is
     * attached before the stored state is restored, so restoring a checked box fires it and writes
     * the same value back.
     */
    private void traverseCheckbox(final CheckboxElement e, LinearLayout parent) {
        CheckBox ch = new CheckBox(this.getContext());
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setParamPadding(params, e);
        ch.setLayoutParams(params);

        ch.setText(e.text);
        ch.setGravity(style.getAlign(e.align));
        if (e.fontColor != null) {
            ch.setTextColor(style.getColor(getResources(), e.fontColor));
        } else {
            ch.setTextColor(style.getColor(getResources(), ViewElement.Color.DefaultText));
        }
        if (e.backgroundColor != null) {
            ch.setBackgroundColor(style.getColor(getResources(), e.backgroundColor));
        }
        if (e.fontSize != null) {
            ch.setTextSize(e.fontSize.toSp(getContext()));
        }

        // Applied after the explicit color and size, so values defined in this style can override
        // them; API 23 and later use the overload without a context.
        if(CommonUtils.androidApiGreaterEqual(23)) {
            ch.setTextAppearance(R.style.CheckBoxOzon_LightBg);
        }else{
            ch.setTextAppearance(getContext(), R.style.CheckBoxOzon_LightBg);
        }
        ch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DbUtils.saveCardCheckbox(getContext(), new CheckboxStateEntity(card.guid, e.parent.elementId, e.elementId, isChecked));
            }
        });
        boolean isChecked = DbUtils.getCardCheckboxState(getContext(), card.guid, e.parent.elementId, e.elementId);
        ch.setChecked(isChecked);

        parent.addView(ch);
    }

    /**
     * Dispatches on element type, checking Div first. Buttons without a non-blank navigate URL are
     * dropped entirely, and element types not listed here are skipped without a view.
     */
    private void traverse(BaseElement e, LinearLayout parent) {
        if (e instanceof Div) {
            traverseDiv((Div) e, parent);
        } else if (e instanceof Label) {
            traverseLabel((Label) e, parent);
        } else if (e instanceof Separator) {
            traverseSeparator((Separator) e, parent);
        } else if (e instanceof ButtonElement) {
            ButtonElement button = (ButtonElement) e;
            if (button.action != null &&
                    button.action.navigate != null &&
                    button.action.navigate.url != null &&
                    !button.action.navigate.url.trim().isEmpty()) {

                traverseButton((ButtonElement) e, parent);
            }
        } else if (e instanceof Image) {
            traverseImage((Image) e, parent);
        } else if (e instanceof CheckboxElement) {
            traverseCheckbox((CheckboxElement) e, parent);
        }
    }

    public void setOnTapListener(OnTapListener onTapListener) {
        this.onTapListener = onTapListener;
    }

    /**
     * Receives each tappable view with its action and is expected to attach the click handling
     * itself.
     */
    public interface OnTapListener {
        void setOnTap(View view, Action action);
    }

    /**
     * Maps model colors to color resources. Only the eight colors listed resolve; any other key
     * yields null from the map, which fails when unboxed.
     */
    static class MViewStyle {
        protected final ImmutableMap<ViewElement.Color, Integer> COLORS = ImmutableMap.<ViewElement.Color, Integer>builder()
                .put(ViewElement.Color.DefaultText, R.color.card_text)
                .put(ViewElement.Color.CardBackground, R.color.card_background)
                .put(ViewElement.Color.MText, R.color.card_mtext)
                .put(ViewElement.Color.LightLabel, R.color.card_light_label)
                .put(ViewElement.Color.HText, R.color.card_htext)
                .put(ViewElement.Color.StrongLabel, R.color.card_strong_label)
                .put(ViewElement.Color.ButtonBackground, R.color.card_button_background)
                .put(ViewElement.Color.ButtonCaption, R.color.card_button_caption)
                .build();

        int cardBackground(Resources r) {
            return r.getColor(COLORS.get(ViewElement.Color.CardBackground));
        }

        int mText(Resources r) {
            return r.getColor(COLORS.get(ViewElement.Color.MText));
        }

        int lightLabel(Resources r) {
            return r.getColor(COLORS.get(ViewElement.Color.LightLabel));
        }

        int hText(Resources r) {
            return r.getColor(COLORS.get(ViewElement.Color.HText));
        }

        int strongLabel(Resources r) {
            return r.getColor(COLORS.get(ViewElement.Color.StrongLabel));
        }

        int buttonBackground(Resources r) {
            return r.getColor(COLORS.get(ViewElement.Color.ButtonBackground));
        }

        int buttonCaption(Resources r) {
            return r.getColor(COLORS.get(ViewElement.Color.ButtonCaption));
        }

        int getColor(Resources r, ViewElement.Color color) {
            return r.getColor(COLORS.get(color));
        }

        /**
         * L and R align to that side and center vertically; null or any other value centers in
         * both directions.
         */
        int getAlign(ViewElement.Align align) {
            int grav = Gravity.CENTER;
            if (align != null) {
                switch (align) {
                    case L:
                        grav = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                        break;
                    case R:
                        grav = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                        break;
                }
            }
            return grav;
        }
    }

    /**
     * Shows a label template in which each {SUB|countdown|timestamp} placeholder is replaced with
     * the remaining hours and minutes, re-rendering itself once a second while a timer is still
     * running.
     */
    static class MTextView extends TextView {
        private boolean isUpdating;
        private String template;
        private ArrayList<Long> times;

        private final int MSEC = 1000;
        /**
         * The lazy group captures the timestamp up to the first closing brace, so several
         * placeholders in one text are matched separately.
         */
        private final String timerRegex = "\\{SUB\\|countdown\\|(.+?)\\}";
        private Pattern timerPattern = Pattern.compile(timerRegex);

        public MTextView(Context context) {
            super(context);
        }

        public MTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * A null text is ignored and the previous text stays. Target times are collected in order
         * of appearance, and unparseable timestamps add none. isUpdating is overwritten on each
         * match, so the last parsed timer alone decides whether refreshing starts.
         */
        public void setLabel(String text) {
            if (text != null) {
                isUpdating = false;
                this.template = text;
                times = new ArrayList<>();

                final Matcher matcher = timerPattern.matcher(text);
                while(matcher.find()) {
                    final Calendar c = TimeUtils.stringToCalendar(matcher.group(1), TimeUtils.DATE_FORMAT_YYYYMMDDTHHMMSSZZZZZ, false);
                    if (c != null) {
                        long diffMSec = c.getTimeInMillis() - new Date().getTime();
                        times.add(c.getTimeInMillis());
                        isUpdating = diffMSec > 0;
                    }
                }
                if (isUpdating) {
                    // The first refresh is scheduled one second out, while update below renders
                    // immediately.
                    postDelayed(runnable, MSEC);
                }
                update();
            }
        }

        // Refreshes the countdown text once a second while timers are active
        private final Runnable runnable =
                new Runnable() {
                    public void run() {
                        update();
                        if (isUpdating) {
                            postDelayed(this, MSEC);
                        }
                    }
                };


        /**
         * Rebuilds from the template on every call, each stored time filling the leftmost
         * remaining placeholder. With 3 h 25 min 40 s left, hours is 3 and minutes 25, giving "3
         * <hours> 25 <min>"; seconds are dropped and the hours part appears only when positive.
         * Past times clamp to zero and show "0 <min>". updating is overwritten per time, so
         * refreshing continues only while the last timer has at least one whole minute left; at 59
         * s it stops.
         */
        private void update() {
            String updated = template;
            boolean updating = false;
            for(long timeMSec: times) {
                long diffMSec = timeMSec - new Date().getTime();

                StringBuilder sb = new StringBuilder();
                if (diffMSec < 0) {
                    diffMSec = 0;
                }

                final long hours = diffMSec/(60*60*1000);
                final long minutes = (diffMSec%(60*60*1000))/(60*1000);

                if (hours > 0) {
                    sb.append(hours).append(" ").append(getContext().getString(R.string.common_time_hours)).append(" ");
                }
                sb.append(minutes).append(" ").append(getContext().getString(R.string.common_time_min));
                updating = hours > 0 || minutes > 0;

                updated = updated.replaceFirst(timerRegex, sb.toString());
            }
            isUpdating = updating;
            setText(updated);
        }
    }
}
