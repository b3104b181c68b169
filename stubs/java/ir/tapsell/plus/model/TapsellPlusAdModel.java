/*
 * Stand-in for the Tapsell Plus ad SDK: only the members the app calls. See TapsellPlus.
 */
package ir.tapsell.plus.model;

public class TapsellPlusAdModel {
    private final String responseId;

    public TapsellPlusAdModel(String responseId) {
        this.responseId = responseId;
    }

    public String getResponseId() {
        return responseId;
    }
}
