/*
 * Places the ScreenCanvas in a full-screen layout and runs a frame loop. A worker thread waits
 * until the canvas has a size, then initialises the canvas and Game and starts the loop on the
 * handler. Each frame runs Game.process, invalidates the canvas and schedules the next frame about
 * 40 ms later. The static oldTime stamped on each frame is also the clock ScreenCanvas uses to
 * time taps.
 */
package com.jalrorel.phrasebookdemo;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.LinearLayout;

import com.jalrorel.Util;

import java.io.InputStream;

public class Main extends Activity {
    public static ScreenCanvas libCanvas;
    private static RefreshHandler mRedrawHandler = null;
    
    static boolean isActive = true;
    
    static long oldTime;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passing null throws away any saved state, so a recreated activity starts fresh.
        super.onCreate(null);
        // The handler is static and created on the UI thread, so update() always runs there even
        // when scheduled from the worker thread. onDestroy drops it with its pending frame.
        if(mRedrawHandler == null)
        	mRedrawHandler = new RefreshHandler();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        Util.appContext = this;
        LinearLayout layout = new LinearLayout ( this  );
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT );
        layout.setLayoutParams( param );
        libCanvas = new ScreenCanvas();
       	libCanvas.setLayoutParams(param);
      	layout.addView(libCanvas);
        setContentView(layout);
        
        (new Thread(){
        	// screenWidth stays 0 until ScreenCanvas.sizeChanged runs, so the thread polls every
        	// 10 ms before init, which uses the screen size. Any exception ends the thread
        	// silently.
        	public void run() {
        		try{
        			while(ScreenCanvas.screenWidth==0) sleep(10);

        			libCanvas.init();
            		Game.init();
            		initMainLoop();
        		}catch(Exception e){}
        	}
        }).start();
    }
    
    @Override
    public  void onConfigurationChanged(Configuration config) {
   	   super.onConfigurationChanged(config);
   }

    @Override
    protected void onDestroy() {
        mRedrawHandler.removeMessages(0);
        mRedrawHandler = null;
        super.onDestroy();
    }
    
    public void update()
    {
    	  // When isActive is false, the whole process ends at the next frame.
    	  if( !isActive ) android.os.Process.killProcess( android.os.Process.myPid() );
          
    	  Game.process();
          libCanvas.invalidate();
          
    	  long currTime = System.currentTimeMillis();
          // Elapsed time counts from oldTime, which the previous update stamped at its end. After
          // 15 ms the delay is 25 ms; after 50 ms it is clamped to 1.
          long delay = 40 - (currTime - oldTime);
          
          if(delay <= 0)
              delay = 1;

          mRedrawHandler.sleep(delay);
          oldTime = System.currentTimeMillis();
    }
     
      class RefreshHandler extends Handler {
         
		  @Override
          public void handleMessage(Message msg) {
              Main.this.update();
          }
         
          public void sleep(long delayMillis) {
        	  // Removing pending what-0 messages keeps at most one frame queued.
        	  this.removeMessages(0);
              sendMessageDelayed(obtainMessage(0), delayMillis);
          }
      };
      
      /**
       * Called from the worker thread. The first frame runs 10 ms later on the handler's thread.
       */
      void initMainLoop()
      {
    	  mRedrawHandler.sleep(10);
          oldTime = System.currentTimeMillis();
      }
      
      public static final void sleep(long msec) {
    	        	  
    	  try { Thread.sleep(msec); }
          	catch (InterruptedException e) {}
      }
      
      public static InputStream getResourceAsStream(String name)
      {
    	  return Util.getResourceAsStream(name);
      }
      
      public static void logMessage(String text)
      {
    	  Log.v("PhraseBook", text);
      }
      
      public static void platformRequest(String url )
      {
    	  // Opens url in a browsable VIEW activity, then finishes this activity. Any failure, such
    	  // as no app for the url, is swallowed.
    	  try{
      		Intent intent = new Intent();
      		intent.setAction("android.intent.action.VIEW");
      		intent.addCategory(Intent.CATEGORY_BROWSABLE);
      		intent.setData(Uri.parse(url));
      		Util.appContext.startActivity(intent);
      		((Activity)Util.appContext).finish();
      	}catch(Exception e){}
      }
    
}
