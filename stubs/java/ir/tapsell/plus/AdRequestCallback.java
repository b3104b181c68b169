/*
 * Stand-in for the Tapsell Plus ad SDK: only the members the app calls. See TapsellPlus.
 */
package ir.tapsell.plus;

import ir.tapsell.plus.model.TapsellPlusAdModel;

public abstract class AdRequestCallback {
    public void response(TapsellPlusAdModel tapsellPlusAdModel) {
    }

    public void error(String message) {
    }
}
