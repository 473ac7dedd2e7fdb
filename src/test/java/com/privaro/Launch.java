/*
 * A JUnit entry point that runs a screen inside Robolectric instead of testing it. It starts
 * AnnounceServer, gives the adapter a MAC and enables it. It then builds the activity named by the
 * system property activity, OneActivity when unset, and prints the visible text views and the
 * WebView content with a depth-first walk of the view tree.
 */
package com.privaro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import announce.AnnounceServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: opens the screen named by -Dactivity (OneActivity, TwoActivity, BDPold) in Robolectric,
 * the app's host, beside the announce server's stand-in, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

   @Test
   @SuppressWarnings("unchecked")
   public void launch() throws Exception {
      AnnounceServer.start();
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      shadowOf(adapter).setAddress("00:11:22:33:44:55");
      adapter.enable();
      // The property is appended to the package name, so it must be a simple class name, and an
      // unknown name throws ClassNotFoundException.
      Class<?> screen = Class.forName("com.privaro." + System.getProperty("activity", "OneActivity"));
      Activity activity = Robolectric.setupActivity((Class<Activity>) screen);
      if (activity instanceof OneActivity) {
         // OneActivity fills its page only after discovery ends, so this broadcast and idling the
         // looper come before printing.
         activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
         shadowOf(Looper.getMainLooper()).idle();
      }
      show(activity.getWindow().getDecorView());
   }

   private static void show(View v) {
      if (v instanceof WebView) {
         WebView web = (WebView) v;
         System.out.println("WebView: " + (shadowOf(web).getLastLoadData() != null
               ? shadowOf(web).getLastLoadData().data : shadowOf(web).getLastLoadedUrl()));
      } else if (v instanceof TextView && v.isShown()) {
         System.out.println(v.getClass().getSimpleName() + ": '" + ((TextView) v).getText() + "'"
               + (v.isEnabled() ? "" : " (disabled)"));
      } else if (v instanceof ViewGroup) {
         for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) show(((ViewGroup) v).getChildAt(i));
      }
   }
}
