/*
 * Robolectric tests drive TwoActivity and OneActivity against AnnounceServer over real HTTP.
 * Announcing stores a record and makes the device discoverable. Stopping sets the record's end
 * date and turns Bluetooth off. Browsing after discovery fetches the announces of the found
 * devices and shows them escaped in the WebView. setUp starts the server, and start returns early
 * if it is already running. AnnounceServer.announces is static, so records from earlier tests
 * remain, and each test uses its own MAC. The HTTP work finishes off the main thread, so the
 * checks poll with await.
 */
package com.privaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import announce.AnnounceServer;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 1 to 3: announce and stop on TwoActivity, browse on OneActivity, against the announce server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AnnounceTest {

   /**
    * Robolectric's default adapter. Its shadow sets the local MAC that each test uses as the
    * announcer or browser address.
    */
   private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

   @Before
   public void setUp() throws Exception {
      AnnounceServer.start();
   }

   /**
    * Polls up to 500 rounds of 20 ms, about 10 seconds in all. Each round idles the main looper so
    * that work posted back from background threads runs. If the condition is still false at the
    * end, the test fails.
    */
   private static void await(BooleanSupplier done) throws InterruptedException {
      for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
         Thread.sleep(20);
         shadowOf(Looper.getMainLooper()).idle();
      }
      assertTrue(done.getAsBoolean());
   }

   /**
    * Opens TwoActivity under the given MAC, types the text and presses Start. It then waits until
    * the latest dialog is dismissed, which marks the end of the server round trip.
    */
   private ActivityController<TwoActivity> announce(String mac, String text) throws InterruptedException {
      shadowOf(adapter).setAddress(mac);
      ActivityController<TwoActivity> two = Robolectric.buildActivity(TwoActivity.class).setup();
      ((EditText) two.get().findViewById(R.id.editText1)).setText(text);
      two.get().findViewById(R.id.ButtonStart).performClick();
      await(() -> !ShadowDialog.getLatestDialog().isShowing());
      return two;
   }

   private static String status(Activity a) {
      return ((TextView) a.findViewById(R.id.Status)).getText().toString();
   }

   /**
    * Joins the content of every stored announce for this MAC that has no end date, so an empty
    * result means no announce is active.
    */
   private static String near(String mac) {
      StringBuilder s = new StringBuilder();
      for (AnnounceBean ab : AnnounceServer.announces) {
         if (mac.equals(ab.getMAC()) && ab.getEnd() == null) s.append(ab.getContent());
      }
      return s.toString();
   }

   @Test
   public void announceIsStoredAndVisible() throws Exception {
      ActivityController<TwoActivity> two = announce("00:00:00:00:00:01", " Fresh bread ");
      TwoActivity a = two.get();

      // The stored content is the typed text trimmed of its surrounding spaces.
      assertEquals("Fresh bread", near("00:00:00:00:00:01"));
      // BDP is the same name that browse gives to found devices.
      assertEquals("BDP", adapter.getName());
      assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(a).getNextStartedActivity().getAction());
      assertEquals("Your announce is visible ...", status(a));

      ((EditText) a.findViewById(R.id.editText1)).setText("");
      // The field is cleared before the pause and resume, so the asserts show that resuming
      // restores the announce text and the button states.
      two.pause().resume();
      assertEquals("Fresh bread", ((EditText) a.findViewById(R.id.editText1)).getText().toString());
      assertFalse(a.findViewById(R.id.ButtonStart).isEnabled());
      assertTrue(a.findViewById(R.id.ButtonStop).isEnabled());
   }

   @Test
   public void announceNeedsTextAndAServer() throws Exception {
      TwoActivity a = Robolectric.setupActivity(TwoActivity.class);
      a.findViewById(R.id.ButtonStart).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals("Provide a text for your announce", ShadowToast.getTextOfLatestToast());

      // With the server stopped, the POST fails, but the dialog must still close for announce to
      // return. The failure is reported by this toast.
      AnnounceServer.stop();
      announce("00:00:00:00:00:02", "Lost");
      assertEquals("Cannot save data", ShadowToast.getTextOfLatestToast());
   }

   @Test
   public void stopEndsTheAnnounce() throws Exception {
      TwoActivity a = announce("00:00:00:00:00:03", "Garage sale").get();
      a.findViewById(R.id.ButtonStop).performClick();
      await(() -> !ShadowDialog.getLatestDialog().isShowing());

      // Stop sends the announce's id, and the server stamps an end date on it, so near finds
      // nothing active.
      assertEquals("", near("00:00:00:00:00:03"));
      assertEquals("Announce your data ...", status(a));
      assertFalse(adapter.isEnabled());
      assertTrue(a.findViewById(R.id.ButtonStart).isEnabled());
   }

   /**
    * Turns the adapter off so that OneActivity asks to enable it, then grants that request. Each
    * MAC is reported as a found device named BDP. Finally discovery is signalled as finished and
    * pending main-thread work runs. The browser's own MAC differs from every announcer's.
    */
   private OneActivity browse(String... found) {
      shadowOf(adapter).setAddress("00:00:00:00:00:99");
      adapter.disable();
      OneActivity one = Robolectric.setupActivity(OneActivity.class);
      Intent enable = shadowOf(one).getNextStartedActivity();
      assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
      adapter.enable();
      shadowOf(one).receiveResult(enable, Activity.RESULT_OK, null);
      for (String mac : found) {
         BluetoothDevice device = adapter.getRemoteDevice(mac);
         shadowOf(device).setName("BDP");
         one.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
      }
      one.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
      shadowOf(Looper.getMainLooper()).idle();
      return one;
   }

   private static String page(OneActivity one) {
      // Before the WebView has been loaded there is no load data, so the empty string lets await
      // keep polling.
      ShadowWebView.LoadData data = shadowOf((WebView) one.findViewById(R.id.webview)).getLastLoadData();
      return data == null ? "" : data.data;
   }

   @Test
   public void browseShowsNearAnnounces() throws Exception {
      announce("00:00:00:00:00:04", "Tom's cafe & bar http://cafe.example/menu?day=1&lang=en");
      // The server numbers ids from one, so the newest announce's id equals the list size.
      int id = AnnounceServer.announces.size();

      OneActivity one = browse("00:00:00:00:00:04");
      await(() -> page(one).contains("Tom"));

      // Plain text is HTML-escaped, so the apostrophe and the ampersand become entities, and the
      // link's href below is escaped too.
      assertTrue(page(one), page(one).contains("Tom&#39;s cafe &amp; bar"));
      assertTrue(page(one), page(one).contains("<a href='http://cafe.example/menu?day=1&amp;lang=en'>"));
      // After showing the page, the app logs the browsing MAC together with the ids it was shown.
      assertTrue(AnnounceServer.log.contains("00:00:00:00:00:99 " + id));
      assertEquals("Browse local data", status(one));
   }

   @Test
   public void browseWithoutAnnouncesOrServer() throws Exception {
      assertTrue(page(browse()).contains("Nothing :("));

      AnnounceServer.stop();
      ByteArrayOutputStream err = new ByteArrayOutputStream();
      PrintStream stderr = System.err;
      // stderr is captured so that the check below can see whether that exception was printed. The
      // finally block restores stderr even if a wait fails.
      System.setErr(new PrintStream(err, true));
      try {
         OneActivity one = browse("00:00:00:00:00:05");
         // The failed request must show a toast whose text starts with this exception label, and
         // then the empty page.
         await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("httpClientIOException"));
         await(() -> page(one).contains("Nothing :("));
      } finally {
         System.setErr(stderr);
      }
      // the page is shown from the UI thread, not the network thread
      assertFalse(err.toString(), err.toString().contains("CalledFromWrongThreadException"));
   }
}
