/*
 * Lists the character classes FormattingTextWatcher can be configured with; Digit is the only one
 * and the one its isAllowed checks.
 */
package travel.ozon.mobile.utils.watcher;

/**
 * Character classes an input may allow, combined into a BitMask by ordinal.
 */
public enum Mask {
    Digit
}
