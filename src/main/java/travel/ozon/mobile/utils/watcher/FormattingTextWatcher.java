/*
 * Filters an input's content after every change. afterTextChanged walks the Editable, keeps
 * separators and allowed characters up to the length limit, and deletes everything else in place.
 * isValid checks a text against the same character rules plus the fixed or ranged length rule. The
 * only mutable state is the mFormatting flag, which guards against the re-entrant call caused by
 * the edits.
 */
package travel.ozon.mobile.utils.watcher;

import android.text.Editable;
import android.text.TextWatcher;

import travel.ozon.mobile.utils.BitMask;

/**
 * Keeps an input to the allowed character classes and a maximum length: typed or pasted
 * characters of other classes are dropped, and the text is cut after maxLength allowed
 * characters. A separator other than '\0' is kept where typed and not counted.
 */
public class FormattingTextWatcher implements TextWatcher {
    private final boolean mFixedLength;
    private final BitMask mAllowedChars;
    private final int mMaxLength;
    private final char mSeparator;
    private boolean mFormatting;

    /**
     * @param fixedLength  true when only exactly maxLength characters are valid; false when 1 to
     *                     maxLength are
     * @param allowedChars Mask classes allowed, e.g. new BitMask(Mask.Digit)
     * @param maxLength    most characters kept, separators not counted
     * @param separator    extra character kept as typed, or '\0' for none
     */
    public FormattingTextWatcher(boolean fixedLength, BitMask allowedChars, int maxLength, char separator) {
        mFixedLength = fixedLength;
        mAllowedChars = allowedChars;
        mMaxLength = maxLength;
        mSeparator = separator;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Editing s below calls this method again; that call has nothing to do.
        if (mFormatting) {
            return;
        }
        mFormatting = true;
        int count = 0;
        // i advances only when a character is kept. After a delete, the next character shifts into
        // position i and is checked on the next pass without being skipped.
        for (int i = 0; i < s.length(); ) {
            char c = s.charAt(i);
            if (mSeparator != '\0' && c == mSeparator) {
                i++;
            } else if (isAllowed(c) && count < mMaxLength) {
                count++;
                i++;
            } else {
                s.delete(i, i + 1);
            }
        }
        mFormatting = false;
    }

    public boolean isValid(Editable text) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (mSeparator != '\0' && c == mSeparator) {
                continue;
            }
            if (!isAllowed(c)) {
                return false;
            }
            count++;
        }
        // Separators count for nothing, so a text of only separators has count 0 and fails both
        // rules. With max 4, "1234" passes either way, while "123" passes only when the length is
        // not fixed.
        return mFixedLength ? count == mMaxLength : count > 0 && count <= mMaxLength;
    }

    private boolean isAllowed(char c) {
        // Only ASCII '0' to '9' pass, and only when the mask has the Digit flag; without it, every
        // character but the separator is rejected.
        return c >= '0' && c <= '9' && mAllowedChars.checkFlag(Mask.Digit);
    }
}
