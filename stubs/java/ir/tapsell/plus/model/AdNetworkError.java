/*
 * Stand-in for the Tapsell Plus ad SDK: only the members the app calls. See TapsellPlus.
 */
package ir.tapsell.plus.model;

public class AdNetworkError {
    private final String errorMessage;

    public AdNetworkError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
