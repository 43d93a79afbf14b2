/*
 * Stands for the game's native code: one Robolectric shadow for each plug-in class with native
 * methods (the senders' shadows extend Robolectric's AsyncTask shadow, as their classes extend
 * AsyncTask). Each call is printed on one line and added to calls, which tests read.
 */
package game;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.gu3.gacct.VerifyData;
import jp.co.gu3.payment.ProductData;
import jp.co.gu3.payment.PurchaseData;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Each nested class is a Robolectric shadow named by class, so when the plug-in calls one of its
 * native methods the shadow method runs instead and records the call.
 */
public class NativeSide {
    /**
     * Synchronized because entries arrive from sender tasks and test threads; the list is static
     * and lives for the whole run, so DeviceTest clears it before each test.
     */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Every shadow funnels through here: the line is printed and appended in arrival order.
     */
    static void call(String line) {
        System.out.println("native " + line);
        calls.add(line);
    }

    /** The calls so far that start with the prefix. */
    public static List<String> callsOf(String prefix) {
        // Returns a fresh list, so calls added later do not change what the caller holds.
        List<String> found = new ArrayList<String>();
        // Iterating a synchronizedList is not locked by the list itself, so the loop holds its
        // lock to avoid clashing with concurrent adds.
        synchronized (calls) {
            for (String line : calls) {
                // Plain prefix match: "VerifySender." picks both VerifySender.onSucceeded(...) and
                // VerifySender.onFailure(...) lines.
                if (line.startsWith(prefix)) found.add(line);
            }
        }
        return found;
    }

    /**
     * Extends the paused AsyncTask shadow so the sender still runs as an AsyncTask, while the two
     * methods below stand in for its native callbacks.
     */
    @Implements(className = "jp.co.gu3.gacct.AgeSender")
    public static class AgeSender extends ShadowPausedAsyncTask<Object, Integer, JSONObject> {
        @Implementation
        public void onSucceeded() {
            call("AgeSender.onSucceeded()");
        }

        @Implementation
        public void onFailure(int status, String reasons) {
            call("AgeSender.onFailure(" + status + ", " + reasons + ")");
        }
    }

    @Implements(className = "jp.co.gu3.gacct.ChargeLimitSender")
    public static class ChargeLimitSender extends ShadowPausedAsyncTask<Object, Integer, JSONObject> {
        @Implementation
        public void onSucceeded(int age, double[] acceptPrices, double[] rejectPrices) {
            // Arrays.toString prints doubles with a decimal, e.g. [120.0, 4800.0].
            call("ChargeLimitSender.onSucceeded(" + age + ", " + Arrays.toString(acceptPrices) + ", " + Arrays.toString(rejectPrices) + ")");
        }

        @Implementation
        public void onFailure(int status, String reasons) {
            call("ChargeLimitSender.onFailure(" + status + ", " + reasons + ")");
        }
    }

    @Implements(className = "jp.co.gu3.gacct.VerifySender")
    public static class VerifySender extends ShadowPausedAsyncTask<Object, Integer, JSONObject> {
        @Implementation
        public void onSucceeded(int currentFreeCoin, int currentPaidCoin, int additionalFreeCoin, int additionalPaidCoin, VerifyData data) {
            // Only productId and orderId of the VerifyData are printed, and data is dereferenced,
            // so a null data would throw here.
            call("VerifySender.onSucceeded(" + currentFreeCoin + ", " + currentPaidCoin + ", " + additionalFreeCoin + ", " + additionalPaidCoin
                    + ", {productId=" + data.productId + ", orderId=" + data.orderId + "})");
        }

        @Implementation
        public void onFailure(int status, String reasons) {
            call("VerifySender.onFailure(" + status + ", " + reasons + ")");
        }
    }

    @Implements(className = "jp.co.gu3.payment.Delegate")
    public static class Delegate {
        @Implementation
        public static void callbackMessage(String message, int type) {
            // type is used as an ordinal into DelegateType.values(): 0 names the first constant,
            // and a value at or past the constant count throws.
            call("Delegate.callbackMessage(" + message + ", " + jp.co.gu3.payment.DelegateType.values()[type] + ")");
        }

        @Implementation
        public static void purchaseFinished(boolean isSuccess) {
            call("Delegate.purchaseFinished(" + isSuccess + ")");
        }

        @Implementation
        public static void purchaseSucceeded(PurchaseData[] purchases) {
            StringBuilder line = new StringBuilder("Delegate.purchaseSucceeded([");
            // Entries are appended back to back with no separator, e.g. ([{...}{...}]); an empty
            // array gives ([]).
            for (PurchaseData p : purchases) {
                line.append("{orderId=").append(p.orderId).append(", productId=").append(p.productId)
                        .append(", signature=").append(p.signature).append(", data=").append(p.data).append("}");
            }
            call(line.append("])").toString());
        }

        @Implementation
        public static void updateProductDetails(ProductData[] products) {
            StringBuilder line = new StringBuilder("Delegate.updateProductDetails([");
            for (ProductData p : products) {
                line.append("{localizedTitle=").append(p.localizedTitle).append(", localizedDescription=").append(p.localizedDescription)
                        .append(", localizedPrice=").append(p.localizedPrice).append(", price=").append(p.price)
                        .append(", id=").append(p.id).append(", currency=").append(p.currency).append("}");
            }
            call(line.append("])").toString());
        }
    }

    /**
     * Shares its simple name with jp.co.gu3.media.VideoPlayer, which Host imports; this one is
     * only the shadow.
     */
    @Implements(className = "jp.co.gu3.media.VideoPlayer")
    public static class VideoPlayer {
        @Implementation
        public void onTouch() {
            call("VideoPlayer.onTouch()");
        }

        @Implementation
        public void didFailureLoadingAsset() {
            call("VideoPlayer.didFailureLoadingAsset()");
        }

        @Implementation
        public void didFinishLoadingAsset() {
            call("VideoPlayer.didFinishLoadingAsset()");
        }

        @Implementation
        public void didFinishPlayingAsset() {
            call("VideoPlayer.didFinishPlayingAsset()");
        }
    }

    /**
     * "$Share" is the binary name of the nested SocialKit.Share class, which the shadow needs to
     * find it.
     */
    @Implements(className = "jp.co.gu3.social.SocialKit$Share")
    public static class Share {
        @Implementation
        public static void onSucceeded(int place) {
            call("SocialKit.Share.onSucceeded(" + place + ")");
        }

        @Implementation
        public static void notInstalled(int place) {
            call("SocialKit.Share.notInstalled(" + place + ")");
        }
    }
}
