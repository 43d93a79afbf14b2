/*
 * Stands for the game's activity: it hands itself to the plug-in, and hands activity results to
 * PaymentKit (a purchase flow launched in LAUNCH_MAIN_ACTIVITY mode ends here).
 */
package game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.co.gu3.Ggx;
import jp.co.gu3.media.VideoPlayer;
import jp.co.gu3.payment.PaymentKit;
import jp.co.gu3.social.SocialKit;

public class HostActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ggx.setCurrentActivity(this);
        VideoPlayer.setCurrentActivity(this);
        SocialKit.setCurrentActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        PaymentKit.handleActivityResult(requestCode, resultCode, data);
    }
}
