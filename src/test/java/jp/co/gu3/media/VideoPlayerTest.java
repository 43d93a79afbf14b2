/*
 * Checks in one flow that a VideoPlayer attaches its views to the activity content, loads and
 * plays an asset, and fits the video to the screen width on prepare. It also checks that
 * completion, error and touch events are forwarded to NativeSide in order and that detach removes
 * the view.
 */
package jp.co.gu3.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import game.HostActivity;
import game.NativeSide;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    private static MotionEvent touch(int action) {
        // A single pointer event at (1, 1) with no meta state.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0);
    }

    @Test
    public void playerIsShownPlaysAndReportsItsEvents() {
        Activity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        NativeSide.calls.clear();
        // The constructor hangs player.view under the content view and player.player under
        // player.view.
        VideoPlayer player = new VideoPlayer(7L);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(content, player.view.getParent());
        assertSame(player.view, player.player.getParent());

        player.loadAsset("opening");
        ShadowVideoView video = shadowOf(player.player);
        // Loading by asset name yields an android.resource URI for the app package.
        assertEquals("android.resource://jp.co.gu3.punkww/0", video.getVideoURIString());
        player.play();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        player.pause();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());

        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        // The video is twice the screen width wide and one screen width high (2:1), so fitting it
        // to the screen gives width = screen width and height = width / 2.
        MediaPlayer media = new MediaPlayer() {
            @Override
            public int getVideoWidth() {
                return width * 2;
            }

            @Override
            public int getVideoHeight() {
                return width;
            }
        };
        video.getOnPreparedListener().onPrepared(media);
        // Layout params are read only after the main looper has run its pending work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(width, player.player.getLayoutParams().width);
        assertEquals(width / 2, player.player.getLayoutParams().height);

        video.getOnCompletionListener().onCompletion(media);
        // Returning true from onError means the error was handled, so MediaPlayer does not go on
        // to call onCompletion.
        assertTrue(video.getOnErrorListener().onError(media, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        // A down/up pair is recorded as a single onTouch call.
        player.player.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        player.player.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        assertEquals(Arrays.asList("VideoPlayer.didFinishLoadingAsset()", "VideoPlayer.didFinishPlayingAsset()",
                "VideoPlayer.didFailureLoadingAsset()", "VideoPlayer.onTouch()"), NativeSide.calls);

        player.detach();
        assertNull(player.view.getParent());
    }
}
