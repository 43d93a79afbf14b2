/*
 * Extends the platform VideoView so that one object receives its own touch and MediaPlayer events,
 * and passes each of them to the native callbacks of its VideoPlayer. When the media is prepared,
 * it resizes itself to fit the display and keeps the video's aspect ratio.
 */
package jp.co.gu3.media;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class VideoView extends android.widget.VideoView implements  View.OnTouchListener, 
                                                                    MediaPlayer.OnCompletionListener, 
                                                                    MediaPlayer.OnErrorListener,
                                                                    MediaPlayer.OnPreparedListener
{
    VideoPlayer     player  = null;
    
    public VideoView(VideoPlayer player, Activity activity)
    {
        super(activity);
        
        this.player = player;
        
        this.setOnTouchListener(this);
        this.setOnPreparedListener(this);
        this.setOnCompletionListener(this);
        this.setOnErrorListener(this);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        this.player.didFinishPlayingAsset();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        this.player.didFailureLoadingAsset();

        // Returning true marks the error as handled, so the platform VideoView does not show its
        // own error dialog and does not call the completion listener.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        WindowManager      windowManager   = ((Activity)this.getContext()).getWindowManager();
        Display display         = windowManager.getDefaultDisplay();

        // Scales to the display width first; if the scaled height is then taller than the display,
        // it fits the height instead. Example: a 1920x1080 display and a 640x480 video give 3.0,
        // then 480*3 = 1440 > 1080, so the scale becomes 2.25 and the view is 1440x1080.
        float   scale       = (float)display.getWidth()/(float)mp.getVideoWidth();
        
        if (mp.getVideoHeight() * scale > display.getHeight())
            scale = (float)display.getHeight()/(float)mp.getVideoHeight();
        
        // The size is applied through the LinearLayout that VideoPlayer built, which centres the
        // view on black.
        this.player.view.updateViewLayout(this,  new LinearLayout.LayoutParams((int)(mp.getVideoWidth() * scale), (int)(mp.getVideoHeight() * scale)));
        mp.setScreenOnWhilePlaying(true);
        
        this.player.didFinishLoadingAsset();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_UP)
            player.onTouch();
        
        // Every touch event is consumed, so the ACTION_UP arrives; a view that returns false on
        // ACTION_DOWN gets no further events from that gesture.
        return true;
    }
}
