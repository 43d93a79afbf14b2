/*
 * Turns a platform number and a message into a share intent and starts it on the UI thread of a
 * stored activity, reporting the result through two native callbacks. setCurrentActivity must be
 * called before send, because sendIntent uses that activity directly. Two platforms build no
 * intent, so send does nothing for them.
 */
package jp.co.gu3.social;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class SocialKit {
    static Activity currentActivity = null;
    public static void setCurrentActivity(Activity activity){
        currentActivity = activity;
    }

    public static class Share {
        static Intent createFacebookIntent(String message) {
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.setPackage("com.facebook.katana");
            intent.putExtra(Intent.EXTRA_TEXT, message);

            return intent;
        }

        static Intent createTwitterIntent(String message) {
            StringBuilder sb = new StringBuilder();
            sb.append("http://");
            sb.append("twitter.com/share");
            // For the message "hi there", Uri.encode gives "hi%20there".
            sb.append("?text=" + Uri.encode(message));

            return new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString()));
        }

        static Intent createLineIntent(String message) {
            StringBuilder sb = new StringBuilder();
            sb.append("line://");
            sb.append("msg/text/" + Uri.encode(message));

            return new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString()));
        }

        public static void send(int place, String message)
        {
            Intent intent = null;

            // place is an ordinal of Platform, so 0 is Facebook, 1 Twitter, 2 Line, 3 GoogleX and
            // 4 Lobi; any other value throws ArrayIndexOutOfBoundsException.
            switch (Platform.values()[place]) {
                case Facebook: {
                    intent = createFacebookIntent(message);
                    break;
                }
                case GoogleX: {
                    break;
                }
                case Lobi: {
                    break;
                }
                case Line: {
                    intent = createLineIntent(message);
                    break;
                }
                case Twitter: {
                    intent = createTwitterIntent(message);
                    break;
                }
            }

            if(intent != null) {
                sendIntent(place, intent);
            }
        }

        static void sendIntent(final int place, final Intent intent) {
            // onSucceeded runs only after startActivity returns; when no installed app handles the
            // intent, ActivityNotFoundException leads to notInstalled instead.
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        currentActivity.startActivity(intent);
                        onSucceeded(place);
                    } catch (ActivityNotFoundException e) {
                        notInstalled(place);
                    }
                }
            });
        }

        native static void onSucceeded(int place);
        native static void notInstalled(int place);
    }

    /**
     * Declaration order fixes the ordinals that send relies on, so reordering changes which
     * platform each number picks.
     */
    enum Platform {
        Facebook,
        Twitter,
        Line,
        GoogleX,
        Lobi
    }

}
