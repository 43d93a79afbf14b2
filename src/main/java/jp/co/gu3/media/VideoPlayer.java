/*
 * Wraps a VideoView in a full-screen black LinearLayout and sends touch and playback events back
 * through native callbacks. setCurrentActivity must be called before any instance is made, because
 * every method reads the static activity reference and runs its work on that activity's UI thread.
 * The constructor builds the view on the UI thread and then calls attach. Later calls to
 * loadAsset, play, pause and detach are queued on the same UI thread, so they run after the player
 * and its layout exist.
 */
package jp.co.gu3.media;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

public class VideoPlayer
{
    /**
     * Weak, so holding the activity here does not keep it from being collected; every method reads
     * it again through get().
     */
    static WeakReference<Activity>  currentActivity = null;

    ViewGroup                   view    = null;
    VideoView                     player  = null;
    long                        proxy   = 0;
    
    public VideoPlayer(final long proxy)
    {
        super();
        
        this.proxy  = proxy;

        // The activity is read once here and reused inside the runnable, so the views are built
        // for the activity that was current when the constructor ran.
        final Activity  activity    = VideoPlayer.currentActivity.get();

        activity.runOnUiThread(new Runnable(){

            @Override
            public void run()
            {
                // Built on the UI thread because Android views must be created and changed there;
                // the new VideoView registers itself as touch, prepared, completion and error
                // listener and reports to this player.
                VideoPlayer.this.player   = new VideoView(VideoPlayer.this, activity);

                LinearLayout    layout  = new LinearLayout(activity);

                layout.setBackgroundColor(Color.BLACK);
                layout.setGravity(Gravity.CENTER);
                layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                layout.addView(VideoPlayer.this.player);
                
                // Puts the video surface above the window, so it draws over the rest of the
                // activity's content.
                VideoPlayer.this.player.setZOrderOnTop(true);
                VideoPlayer.this.player.setPadding(0, 0, 0, 0);
                
                VideoPlayer.this.view = layout;
                
                // When this runnable is already on the UI thread, runOnUiThread inside attach runs
                // at once, so view is assigned before attach reads it.
                VideoPlayer.this.attach();
            }
        });
    }
    
    public static void setCurrentActivity(Activity activity)
    {
        VideoPlayer.currentActivity = new WeakReference<Activity>(activity);
    }
    
    public void attach()
    {
        VideoPlayer.currentActivity.get().runOnUiThread(new Runnable(){

            @Override
            public void run()
            {
                // android.R.id.content is the frame that holds the activity's content view; adding
                // the layout there lays the player over it.
                FrameLayout content = (FrameLayout)VideoPlayer.currentActivity.get().findViewById(android.R.id.content);
                content.addView(VideoPlayer.this.view);
            }
        });
    }

    public void detach()
    {
        VideoPlayer.currentActivity.get().runOnUiThread(new Runnable(){
            
            @Override
            public void run()
            {
                // Precondition: attach must have run, because the parent is cast and used without
                // a check.
                ViewGroup   viewGroup   = (ViewGroup)VideoPlayer.this.view.getParent();
                viewGroup.removeView(VideoPlayer.this.view);
            }
        });
    }

    public void loadAsset(final String assetPath)
    {
        final Activity  activity    = VideoPlayer.currentActivity.get();

        activity.runOnUiThread(new Runnable(){
            
            @Override
            public void run()
            {
                // assetPath is a resource name in res/raw, without extension, e.g. "intro" for
                // res/raw/intro.mp4; getIdentifier returns 0 when there is no such resource.
                int resId = activity.getResources().getIdentifier(assetPath, "raw", activity.getPackageName());
                Uri video = Uri.parse("android.resource://" + activity.getPackageName() + "/" + resId);

                VideoPlayer.this.player.setVideoURI(video);
            }
        });
    }
    
    public void play()
    {
        VideoPlayer.currentActivity.get().runOnUiThread(new Runnable(){
            
            @Override
            public void run()
            {
                VideoPlayer.this.player.start();
            }
        });
    }
    
    public void pause()
    {
        VideoPlayer.currentActivity.get().runOnUiThread(new Runnable(){
            
            @Override
            public void run()
            {
                VideoPlayer.this.player.pause ();
            }
        });
    }

    
    /**
     * Implemented in native code; VideoView calls onTouch when a finger lifts, and the other three
     * on error, when prepared and on completion.
     */
    native void onTouch();
    native void didFailureLoadingAsset();
    native void didFinishLoadingAsset();
    native void didFinishPlayingAsset();
}
