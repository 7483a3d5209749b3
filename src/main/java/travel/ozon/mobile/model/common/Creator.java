/*
 * Factory with one method, create, that returns a T.
 */
package travel.ozon.mobile.model.common;

/**
 * Object factory.
 */
public interface Creator<T> {
    T create();
}
