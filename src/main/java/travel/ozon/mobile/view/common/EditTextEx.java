/*
 * Extends EditText with an optional Listener that receives editor actions, text changes, focus
 * changes, taps on the right compound drawable and state restores. It also supplies three stock
 * behaviours: a no-op listener, a clear button and a password visibility toggle. The view
 * registers itself as its own TextWatcher and key listener in init. As a result, afterTextChanged
 * decides whether the listener hears about a change, and it records in mTextChanged that the text
 * was edited, which survives save and restore. Validity comes from an optional
 * FormattingTextWatcher, while setValidity only swaps the text colour between the colours captured
 * at construction and mInvalidTextColor.
 */
package travel.ozon.mobile.view.common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import travel.ozon.mobile.R;
import travel.ozon.mobile.utils.watcher.FormattingTextWatcher;

public class EditTextEx extends EditText implements TextWatcher, View.OnKeyListener
{
    /**
     * Callbacks the view forwards to; the result of onEditorAction is passed back as the
     * editor-action listener's result, so returning true consumes the action.
     */
    public static interface Listener
    {
        boolean onEditorAction(EditTextEx editText, int actionId);

        void onTextChanged(EditTextEx editText);

        void onFocusChanged(EditTextEx editText, boolean hasFocus);

        void onRightIconClick(EditTextEx editText);

        void onRestoreState(EditTextEx editText);
    }

    /**
     * Ignores every callback and returns false from onEditorAction, so editor actions keep their
     * default handling.
     */
    public static class SimpleListener implements Listener
    {
        @Override
        public boolean onEditorAction(EditTextEx editText, int actionId) { return false; }

        @Override
        public void onTextChanged(EditTextEx editText) { }

        @Override
        public void onFocusChanged(EditTextEx editText, boolean hasFocus) { }

        @Override
        public void onRightIconClick(EditTextEx editText) { }

        @Override
        public void onRestoreState(EditTextEx editText) { }
    }

    /**
     * Shows a clear icon at the right while the field has text, and empties the field when that
     * icon is tapped.
     */
    public static class ClearableListener implements Listener
    {
        /**
         * Mutated so the grey colour filter applies only to this copy and not to other users of
         * the same drawable resource.
         */
        private final Drawable mClear;

        public ClearableListener(EditTextEx editText)
        {
            mClear = editText.getResources().getDrawable(R.drawable.clear).mutate();
            mClear.setColorFilter(editText.getResources().getColor(R.color.ic_gray), PorterDuff.Mode.MULTIPLY);
        }

        private void setClearVisibility(EditTextEx editText, boolean visible)
        {
            // Keeps the existing left drawable, drops top and bottom, and sets or removes the
            // clear icon on the right, where onTouchEvent looks for it.
            Drawable[] drawables = editText.getCompoundDrawables();
            editText.setCompoundDrawablesWithIntrinsicBounds(drawables[0], null, visible ? mClear : null, null);
        }

        @Override
        public boolean onEditorAction(EditTextEx editText, int actionId) { return false; }

        @Override
        public void onTextChanged(EditTextEx editText)
        {
            // Visibility follows text length alone here, without checking focus.
            setClearVisibility(editText, editText.length() > 0);
        }

        @Override
        public void onFocusChanged(EditTextEx editText, boolean hasFocus)
        {
            // Losing focus always hides the icon; gaining it shows the icon only if text is
            // present.
            setClearVisibility(editText, hasFocus && editText.length() > 0);
        }

        @Override
        public void onRightIconClick(EditTextEx editText)
        {
            // Clearing fires afterTextChanged, which calls onTextChanged above and hides the icon
            // again.
            editText.clear();
        }

        @Override
        public void onRestoreState(EditTextEx editText)
        { }
    }

    /**
     * Toggles between masked and visible password input with an eye icon at the right; the
     * constructor applies the masked state and attaches itself as the field's listener.
     */
    public static class PasswordListener implements Listener
    {
        private static final int InputTypeTextPassword =
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        /**
         * The visible type also sets the no-suggestions flag, so the keyboard is asked not to
         * offer suggestions for the plain text.
         */
        private static final int InputTypeTextVisible =
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

        /**
         * False by default, so a new listener starts masked.
         */
        private boolean mIsPasswordVisible;
        private final Drawable mPasswordVisible;
        private final Drawable mPasswordHidden;


        public PasswordListener(EditTextEx editText)
        {
            mPasswordVisible = editText.getResources().getDrawable(R.drawable.password_visible).mutate();
            mPasswordHidden = editText.getResources().getDrawable(R.drawable.password_hidden).mutate();
            mPasswordVisible.setColorFilter(editText.getResources().getColor(R.color.ic_gray), PorterDuff.Mode.MULTIPLY);
            mPasswordHidden.setColorFilter(editText.getResources().getColor(R.color.ic_gray), PorterDuff.Mode.MULTIPLY);
            setPasswordVisibility(editText);
        }

        public void setPasswordVisibility(EditTextEx editText)
        {
            Drawable[] drawables = editText.getCompoundDrawables();
            // Detached while the input type and drawables change, so any text callbacks those
            // changes cause do not re-enter this method; reattaching at the end also reinstalls
            // the editor-action bridge.
            editText.setListener(null);
            int type = InputTypeTextPassword;
            if (mIsPasswordVisible)
                type = InputTypeTextVisible;
            // The type is only changed when it differs; setting it can move the cursor, so the old
            // end position is restored, clamped to the current length.
            if (editText.getInputType() != type)
            {
                int pos = editText.getSelectionEnd();
                editText.setInputType(type);
                editText.setSelection(Math.min(pos, editText.length()));
            }
            editText.setCompoundDrawablesWithIntrinsicBounds(drawables[0], null, mIsPasswordVisible ? mPasswordVisible : mPasswordHidden, null);
            editText.setListener(this);
        }

        @Override
        public boolean onEditorAction(EditTextEx editText, int actionId) { return false; }

        @Override
        public void onTextChanged(EditTextEx editText)
        {
            // Reapplies the type and icon on each text change, keeping them in line with
            // mIsPasswordVisible.
            setPasswordVisibility(editText);
        }

        @Override
        public void onFocusChanged(EditTextEx editText, boolean hasFocus)
        { }

        @Override
        public void onRightIconClick(EditTextEx editText)
        {
            // Flips the mode on each tap of the right icon and applies it at once.
            mIsPasswordVisible = !mIsPasswordVisible;
            setPasswordVisibility(editText);
        }

        @Override
        public void onRestoreState(EditTextEx editText)
        {
        }
    }

    /**
     * TextWatcher adapter that funnels afterTextChanged into a no-argument onTextChanged for
     * subclasses to override.
     */
    public static class DefaultTextWatcher implements TextWatcher
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            onTextChanged();
        }

        public void onTextChanged()
        {
        }
    }


    /**
     * Receiver of all Listener callbacks; null means none are delivered.
     */
    private Listener mListener;
    private boolean mEnterKeyDisabled;
    /**
     * Set through setFormattingTextWatcher and consulted by isValid; null counts as valid.
     */
    private FormattingTextWatcher mWatcher;
    private int mInvalidTextColor;
    /**
     * Captured in init; when null, mValidTextColor holds the single colour used instead.
     */
    private ColorStateList mValidTextColors;
    private int mValidTextColor;
    /**
     * Becomes true on the first afterTextChanged once a watcher is registered, and is kept across
     * save and restore.
     */
    private boolean mTextChanged;

    /**
     * Cleared by setTextWithoutNotify for exactly one afterTextChanged call, which then sets it
     * back to true.
     */
    private boolean mTextChangedByUser = true;
    /**
     * Set by every addTextChangedListener call, including the one in init, so it is already true
     * for any change this view's afterTextChanged sees.
     */
    private boolean mTextChangeByUserIsPossible;

    private boolean mIsClick; //do we have the first click of both clicks(down and up events) on clear button?

    {
        // Default invalid colour, replaceable through setInvalidTextColor.
        mInvalidTextColor = Color.RED;
    }

    public EditTextEx(Context context)
    {
        super(context);
        init();
    }
    public EditTextEx(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }
    public EditTextEx(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs after the superclass constructor, so the watcher, key listener and captured colours
     * apply from here on.
     */
    private void init()
    {
        addTextChangedListener(this);
        setOnKeyListener(this);
        mValidTextColors = getTextColors();
        if (mValidTextColors == null)
            mValidTextColor = getCurrentTextColor();
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        InputConnection conn = super.onCreateInputConnection(outAttrs);
        // Clearing the flag makes the soft keyboard show the IME action on its enter key even
        // where it would otherwise be suppressed, such as multi-line input.
        outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        return conn;
    }

    @Override
    public Parcelable onSaveInstanceState()
    {
        Bundle bundle = new Bundle();
        // Superclass state is nested under "super" so onRestoreInstanceState can unwrap it; that
        // method casts to Bundle, so it expects state produced here.
        bundle.putParcelable("super", super.onSaveInstanceState());
        bundle.putBoolean("textChanged", mTextChanged);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        super.onRestoreInstanceState(((Bundle)state).getParcelable("super"));
        mTextChanged = ((Bundle)state).getBoolean("textChanged");
        // Called after both the superclass state and mTextChanged are restored, so the listener
        // sees the restored text and flag.
        if (mListener != null)
            mListener.onRestoreState(this);
    }

    public void setTextWithoutNotify(CharSequence text)
    {
        // Suppresses the listener's onTextChanged for this one setText, but mTextChanged still
        // becomes true; the cursor is then moved to the end.
        mTextChangedByUser = false;
        setText(text);
        setSelection(text.length());
    }

    public boolean getTextChanged()
    {
        return mTextChanged;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
    {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (mListener != null)
            mListener.onFocusChanged(this, focused);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        // Returning true consumes the Enter key only while it is disabled; other keys, and Enter
        // when enabled, pass through.
        return keyCode == KeyEvent.KEYCODE_ENTER && mEnterKeyDisabled;
    }

    public boolean isValid()
    {
        return mWatcher == null || mWatcher.isValid(getText());
    }

    public void setFormattingTextWatcher(FormattingTextWatcher watcher)
    {
        mWatcher = watcher;
        // Each call adds another watcher to the view, but only the latest is kept for isValid.
        addTextChangedListener(watcher);
    }

    public void setEnterKeyDisabled(boolean disabled)
    {
        mEnterKeyDisabled = disabled;
    }

    public void setInvalidTextColor(int invalidTextColor)
    {
        mInvalidTextColor = invalidTextColor;
    }

    /**
     * Only recolours the text; it does not consult isValid.
     */
    public void setValidity(boolean valid)
    {
        if (valid)
        {
            if (mValidTextColors == null)
                setTextColor(mValidTextColor);
            else
                setTextColor(mValidTextColors);
        }
        else
            setTextColor(mInvalidTextColor);
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher)
    {
        // Marks that a watcher now exists; this view's afterTextChanged uses the flag when setting
        // mTextChanged.
        super.addTextChangedListener(watcher);
        mTextChangeByUserIsPossible = true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable s)
    {
        // The listener is skipped when the change came from setTextWithoutNotify; the flag is
        // reset afterwards, so the next change notifies again.
        if (mListener != null && mTextChangedByUser)
            mListener.onTextChanged(this);

        mTextChangedByUser = true;

        if (mTextChangeByUserIsPossible)
            mTextChanged = true;
    }

    public void clear()
    {
        // Empties the editable text and resets key meta state, which goes through afterTextChanged
        // like a user edit.
        TextKeyListener.clear(getEditableText());
    }

    public void setListener(Listener listener)
    {
        mListener = listener;
        setOnEditorActionListener(listener == null ? null : new OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Reads mListener at call time rather than the argument; setListener(null) removes
                // this bridge, so it is not reached with a null listener.
                return mListener.onEditorAction(EditTextEx.this, actionId);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // When enabled, every touch is reported as handled, even in the icon zone where super
        // never sees it.
        boolean result = true;
        if (!isEnabled())
        {
            result = super.onTouchEvent(event);
        }
        else
        {
            final float x = event.getX();
            final int width = getWidth();

            Drawable drawable = getCompoundDrawables()[2];
            // The tap zone is 1.6 times the icon's intrinsic width, measured from the right edge.
            // For example, a 24 px icon on a 400 px wide view gives 38.4, truncated to 38, so
            // touches with x above 362 count as icon taps.
            int fuzz = drawable == null ? 0 : (int) (1.6f * drawable.getIntrinsicWidth());

            // Touches in the zone never reach super, so they skip normal text handling such as
            // cursor placement.
            if (drawable != null && x > (width - fuzz))
            {
                // A click needs both DOWN and UP in the zone; an UP there without a preceding DOWN
                // in the zone is ignored.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mIsClick = true;
                } else if(event.getAction() == MotionEvent.ACTION_UP && mIsClick && mListener != null) {
                    mListener.onRightIconClick(this);
                }
            }
            else
            {
                super.onTouchEvent(event);
            }

            // Reset on every UP or CANCEL, inside the zone or not, so a pending click never
            // carries into the next gesture.
            if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                    mIsClick = false;
        }
        return result;
    }
}
