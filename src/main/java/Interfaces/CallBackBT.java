/*
 * Callback pair: onSuccess with a result object, onError with text.
 */
package Interfaces;

public interface CallBackBT {
    void onSuccess(Object obj);

    void onError(String message);
}
