/*
 * Scans for nearby Bluetooth devices named BDP, sends their addresses to a web server and shows
 * the announcements it returns as an HTML page. onCreate registers a receiver for device-found and
 * discovery-finished events, then either starts a scan or first asks the user to switch Bluetooth
 * on; onActivityResult starts the scan once the user agrees. loadData resets the shared macs and
 * finished fields and starts discovery, and the receiver fills macs as devices are found. When
 * discovery finishes, a background thread posts the addresses, parses the reply with
 * AnnounceBean.deserializeAll, logs the ids shown and loads the page on the UI thread.
 */
package com.privaro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class OneActivity extends Activity implements View.OnClickListener {

   private static final String LOADING = "<p style='font-size:150%'><center>Loading data ...</center></p>";
   private static final String empty = "<html><body style=\"padding-top:15px\"><center><img src=\"http://bdp.example/bdp/empty.jpg\" border=\"0\" alt=\"Nothing ...\"/><p style=\"font-size:200%\">Nothing :(</p></center></body></html>";
   private static final String BROWSE = "Browse local data";
   private static final String SCANNING = "Scanning for local data ...";
   private static final String NO_BLUETOOTH = "Cannot find Bluetooth adapter";

   private static final String STYLE="font-size:120%";

   Button buttonRefresh;
   WebView browser;
   TextView status;

   BluetoothAdapter myBlueToothAdapter = null;
   Intent BtIntent = null;

   /**
    * macs is the comma-separated list of addresses found in the current scan; the receiver writes
    * it and the network thread reads it. finished records that this scan's end has already been
    * handled.
    */
   String macs = "";
   boolean finished = false;

   Context context = null; 
   ProgressDialog mProgress;
   /**
    * Called when the activity is first created.
    */
   @Override
   protected void onCreate( Bundle savedInstanceState) {

      super.onCreate(savedInstanceState);

      setContentView(R.layout.one);

      BtIntent = new Intent( BluetoothAdapter.ACTION_REQUEST_ENABLE );

      browser = (WebView) findViewById(R.id.webview);

      WebSettings webSettings = browser.getSettings();
      webSettings.setDefaultTextEncodingName("utf-8");
      webSettings.setJavaScriptEnabled(true);


      buttonRefresh  = (Button) findViewById(R.id.ButtonRefresh);
      buttonRefresh.setOnClickListener(this);

      status = (TextView) findViewById(R.id.Status);

      myBlueToothAdapter = BluetoothAdapter.getDefaultAdapter();

      IntentFilter filter = new IntentFilter();
      filter.addAction(BluetoothDevice.ACTION_FOUND);
      filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
      registerReceiver( FoundReceiver, filter);

      context = OneActivity.this;

      if (myBlueToothAdapter == null) {
         setText(NO_BLUETOOTH);
         // With no adapter the Refresh button stays disabled, so onClick never runs with a null
         // adapter.
         buttonRefresh.setEnabled(false);
      } else if (!myBlueToothAdapter.isEnabled()) {
         startActivityForResult(BtIntent, 0);
         Toast.makeText(this, "Turning on Bluetooth", Toast.LENGTH_LONG).show();
      } else {
         loadData();
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {

      // Any RESULT_OK from the enable request starts a scan; if the user refuses, nothing starts.
      if (resultCode == Activity.RESULT_OK) {
         loadData();
      }
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      if ( FoundReceiver != null){
         // Undoes the registerReceiver call from onCreate.
         unregisterReceiver(FoundReceiver);
      }
   }

   public void onClick(View v) {

      if (!myBlueToothAdapter.isEnabled()) {
         startActivityForResult(BtIntent, 0);
         Toast.makeText(this, "Turning on Bluetooth", Toast.LENGTH_LONG).show();
      } else {
         loadData();
      }
   }

   void loadData(){
      // mProgress must be set before discovery starts, because finishScanning dismisses it when
      // the scan ends.
      mProgress = ProgressDialog.show(OneActivity.this, "Scanning", "Please wait for a moment...");

      setText(SCANNING);
      buttonRefresh.setEnabled(false);

      browser.clearCache(true);
      browser.clearView();
      browser.loadUrl("about:blank");

      Toast.makeText(this, "Scanning Devices", Toast.LENGTH_LONG).show();

      // Resetting both fields lets the next discovery-finished event be handled once, with only
      // this scan's addresses.
      macs = "";
      finished = false;
      myBlueToothAdapter.startDiscovery();
   }

   private final BroadcastReceiver FoundReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();

         if (BluetoothDevice.ACTION_FOUND.equals(action)){
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Only devices whose name is exactly BDP are kept; two matches give two addresses
            // joined by one comma.
            if ( "BDP".equals( device.getName() ) ){
               if ( macs.length() > 0 ){
                  macs+=",";
               }
               macs += device.getAddress();
            }
         }else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
            // Only the first discovery-finished event of a scan acts, so the server is not queried
            // twice for one scan.
            if (!finished ){

               finished = true;

               if ( macs.length() == 0 ){
                  // nothing was found
                  showEmpty.run();
               } else {
                  // The HTTP calls run off the UI thread; any exception is only printed, and
                  // results reach the screen through runOnUiThread.
                  Thread thread = new Thread(new Runnable() {
                     public void run() {
                        try {
                           loadDataFromNetwork();
                        } catch (Exception e) {
                           e.printStackTrace();
                        }
                     }
                  });
                  thread.start();

                  // The receiver runs on the UI thread and waits a fixed second, then closes the
                  // dialog and re-enables Refresh without waiting for the network thread; the page
                  // appears whenever that thread finishes.
                  try{
                    Thread.sleep(1000);
                  }catch(InterruptedException e){
                    //ignored
                  }

                  finishScanning();
                  buttonRefresh.setEnabled(true);
               }
            }
         }
      }
   };

   // the empty page: run here when the scan finds nothing, posted from the network thread when the server has nothing
   private final Runnable showEmpty = new Runnable(){
      public void run() {
         browser.loadData(encode(empty), "text/html", "UTF-8");
         buttonRefresh.setEnabled(true);
         finishScanning();
      }
   };

   private int loadDataFromNetwork() {

      int count = 0;

      String sJSON = getNearbyData( macs );

      // An empty reply (including a failed request), a reply without brackets (a null list) and an
      // empty list all show the empty page and skip the log request.
      if ( sJSON.length() == 0 ) {
         runOnUiThread(showEmpty);
         return 0;
      }

      ArrayList ara = AnnounceBean.deserializeAll( sJSON );

      if ( ara == null ){
         runOnUiThread(showEmpty);
         return 0;
      }

      if ( ara.size() == 0 ){
         runOnUiThread(showEmpty);
         return 0;
      }

      String s = "";
      // Each announcement becomes one styled paragraph; null content becomes an empty paragraph.
      for( Iterator ai = ara.iterator(); ai.hasNext(); ){
         AnnounceBean ab = (AnnounceBean)ai.next();
         String content = ab.getContent();
         if ( content == null ) content = "";
        s += "<p style='"+STYLE+"'>"+SmartText.proceed( content )+"</p>";
        count ++;
      }

      // Sends this device's own adapter address together with the ids of the announcements shown.
      writeLog( myBlueToothAdapter.getAddress(), ara );

      final String page = "<html><body>"+s+"</body></html>";

      runOnUiThread(new Runnable(){
         public void run() {
            browser.loadData( encode(page), "text/html; charset=UTF-8", "UTF-8");
         }
      });

      return count;
   }

   private String getNearbyData( String macs ){
      HttpClient httpclient = new DefaultHttpClient();
      HttpPost httppost = new HttpPost("http://bdp.example/bdp/bdp.jsp");
      String s = "";

      try {
         // Sends a=near, the comma-separated addresses in m, and active=1 as a URL-encoded form.
         List nameValuePairs = new ArrayList(3);
         nameValuePairs.add(new BasicNameValuePair("a", "near"));
         nameValuePairs.add(new BasicNameValuePair("m", macs));
         nameValuePairs.add(new BasicNameValuePair("active", "1"));
         httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

         // Execute HTTP Post Request
         HttpResponse response = httpclient.execute(httppost);
         s = EntityUtils.toString(response.getEntity(), "UTF-8");
         s = AnnounceBean.trim(s);

      } catch (ClientProtocolException e) {
         // On either exception the alert is shown and the empty string is returned, which the
         // caller treats as nothing found; the finally block shuts the client down in every case.
         alert("httpClientProtocolException:"+e.toString());
         s = "";
      } catch (IOException e) {
         alert("httpClientIOException:"+e.toString());
         s = "";
      } finally {
         httpclient.getConnectionManager().shutdown();
      }

      return s;
   }

   private void writeLog( String mac, ArrayList ara ){

      // Joins the announcement ids with commas; ids 3 and 7 give "3,7". The server's reply is not
      // read.
      String ids = "";
      for( Iterator ai = ara.iterator(); ai.hasNext(); ){
         AnnounceBean ab = (AnnounceBean)ai.next();
         if ( ids.length() > 0 ) ids += ",";
         ids += ab.getId();
      }

      HttpClient httpclient = new DefaultHttpClient();
      HttpPost httppost = new HttpPost("http://bdp.example/bdp/bdp.jsp");

      try {
         List nameValuePairs = new ArrayList(3);
         nameValuePairs.add(new BasicNameValuePair("a", "log"));
         nameValuePairs.add(new BasicNameValuePair("m", mac ));
         nameValuePairs.add(new BasicNameValuePair("ids", ids ));
         httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

         // Execute HTTP Post Request
         httpclient.execute(httppost);

      } catch (ClientProtocolException e) {
         alert("httpClientProtocolException:"+e.toString());
      } catch (IOException e) {
         alert("httpClientIOException:"+e.toString());
      } finally {
         httpclient.getConnectionManager().shutdown();
      }
   }
   // called from the network thread, so the toast is shown on the UI thread
   private void alert( final String s ){
      runOnUiThread(new Runnable(){
         public void run() {
            Toast toast = Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
         }
      });
   }

   private void setText( String s ){
      status.setText(s);
   }

   private void finishScanning(){
      setText(BROWSE);
      // Both the receiver and showEmpty can call this in one scan, so it dismisses the dialog only
      // while it is still showing.
      if (mProgress.isShowing()){
        mProgress.dismiss();
      }
   }

   private String encode( String s ){

      // WebView.loadData reads % as the start of a percent-escape, so each % becomes an HTML
      // character reference that shows as a literal percent sign.
      return s.replaceAll("%", "&#37" );
   }
}
