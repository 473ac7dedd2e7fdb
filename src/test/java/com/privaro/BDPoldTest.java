/*
 * Robolectric tests for BDPold, which names the Bluetooth adapter after the typed text. A blank
 * name only shows a warning in the WebView and leaves Stop disabled. A real name renames and
 * enables the adapter, requests discoverability and enables Stop, and Stop then turns the adapter
 * off.
 */
package com.privaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 6: the old data point. */
@RunWith(RobolectricTestRunner.class)
public class BDPoldTest {

   private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
   /**
    * JUnit makes a new test instance per method, so each test gets a fresh activity.
    */
   private final BDPold point = Robolectric.setupActivity(BDPold.class);

   private String page() {
      // Throws if nothing has been loaded into the WebView, so call it only after an action that
      // writes the page.
      return shadowOf((WebView) point.findViewById(R.id.webview)).getLastLoadData().data;
   }

   @Test
   public void startNeedsAName() {
      ((EditText) point.findViewById(R.id.editText1)).setText("  ");
      point.findViewById(R.id.ButtonStart).performClick();
      assertTrue(page(), page().contains("Please, set name for Bluetooth Data Point"));
      assertFalse(point.findViewById(R.id.ButtonStop).isEnabled());
   }

   @Test
   public void startNamesThePointAndStopTurnsBluetoothOff() {
      ((EditText) point.findViewById(R.id.editText1)).setText("Kiosk 7");
      point.findViewById(R.id.ButtonStart).performClick();
      assertEquals("Kiosk 7", adapter.getName());
      assertTrue(adapter.isEnabled());
      assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(point).getNextStartedActivity().getAction());
      assertTrue(point.findViewById(R.id.ButtonStop).isEnabled());

      point.findViewById(R.id.ButtonStop).performClick();
      assertFalse(adapter.isEnabled());
   }
}
