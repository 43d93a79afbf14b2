/*
 * Holds the outcome of one matchesTag call: whether the tag matched and the text covered by a
 * trailing wildcard. Instances come only from the three factories; exact matches and failures
 * carry a null capture, while a "**" match with no remaining segments carries "".
 */
package jp.co.gu3;

public class SLKTagCheckingResult {
    /**
     * 捕獲した文字列を渡す
     * "*" "**"の該当した場所を渡す
     * ex.) pattern: myapp.a.* ↑matches log:
     *  myapp.a.event -> event
     *  myapp.a.foo   -> foo
     */


    private SLKTagCheckingResult(boolean matched, String capturedString) {
        this.matched = matched;
        this.capturedString = capturedString;
    }

    public static SLKTagCheckingResult failureResult() {
        return new SLKTagCheckingResult(false, null);
    }

    public static SLKTagCheckingResult successResult() {
        return new SLKTagCheckingResult(true, null);
    }

    public static SLKTagCheckingResult successResultWithCapturedString(String capturedString) {
        return new SLKTagCheckingResult(true, capturedString);
    }

    public String getCapturedString() {
        return capturedString;
    }

    public boolean getMatched() {
        return matched;
    }

    private final String capturedString;
    private final boolean matched;
}
