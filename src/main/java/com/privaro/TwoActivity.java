/*
 * Screen that publishes a user's announce text. Start validates the input, posts the text and the
 * Bluetooth address to a server on a worker thread, and makes the device discoverable under the
 * name "BDP". Stop posts a stop request for the stored id and turns Bluetooth off. currentId and
 * currentAnnounce carry the server id and the text between the click handlers, the worker threads
 * and onResume, which restores the button state while an announce is active. Network failures
 * reach the user through alert, which posts toasts on the UI thread.
 */
package com.privaro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class TwoActivity extends Activity implements View.OnClickListener {

	private static final String INPROCESS="BDP. Trying to start Bluetooth Data Point ...";
	private static final String  BLUETOOTH_ON="Your announce is visible ...";
	private static final String  BLUETOOTH_OFF="Announce your data ...";
	private static final String NO_DATA="Provide a text for your announce";
	private static final String NO_BLUETOOTH="Cannot find Bluetooth adapter";
	private static final String CANNOT_SAVE="Cannot save data";
	
	Button buttonStart, buttonStop;
	EditText mEdit;
	TextView status;
	BluetoothAdapter mBluetoothAdapter;
	ProgressDialog mProgress;

	/**
	 * When true, every adapter call is skipped and deviceMacAddress keeps its initial value.
	 */
	private boolean DEBUG=false;
	
	/**
	 * -1 means no active announce. It is set by the Start worker from the server reply and reset
	 * by the Stop worker.
	 */
	private int currentId=-1;
	private String currentAnnounce="";
    
	/**
	 * Replaced in onCreate by the adapter's address unless DEBUG is set or no adapter exists.
	 */
	String deviceMacAddress="12345678";
	
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.two);
		buttonStart = (Button) findViewById(R.id.ButtonStart);
		buttonStop = (Button) findViewById(R.id.ButtonStop);
		mEdit = (EditText)findViewById(R.id.editText1);
		status = (TextView) findViewById(R.id.Status);
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		buttonStart.setOnClickListener(this);
		buttonStop.setOnClickListener(this);
		buttonStop.setEnabled(false);
		if (!DEBUG && mBluetoothAdapter != null){
			deviceMacAddress=mBluetoothAdapter.getAddress();
		}
		currentId=-1;
		currentAnnounce="";
	}
	
	@Override
	public void onResume(){
		super.onResume();
		Log.w("BDP","OnResume:"+currentId);
		// Only a positive id counts as active, so 0 is treated like no announce.
		if (currentId > 0){
			buttonStart.setEnabled(false);
			buttonStop.setEnabled(true);
			mEdit.setText(currentAnnounce);
		}
	}
	


	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.ButtonStart) {
			String s = mEdit.getText().toString();
			if (s==null){
				s="";
			}
			s = s.trim();
			if (s.length()==0){
				alert(NO_DATA);
				return;
			}
			if (!DEBUG && mBluetoothAdapter == null) {
				alert(NO_BLUETOOTH);
				return;
			}
			// The dialog is shown before the thread starts so the worker can dismiss it on every
			// outcome, including exceptions.
			mProgress = ProgressDialog.show(TwoActivity.this, "Saving","Please wait for a moment...");
			currentAnnounce=s;
			setText(INPROCESS);
			Thread thread = new Thread(new Runnable(){
				public void run() {
					try{
						// The blocking HTTP call runs off the UI thread. A negative id also clears
						// the stored text so onResume will not restore it.
						currentId=saveData(currentAnnounce, deviceMacAddress);
						if (currentId < 0){
							mProgress.dismiss();
							currentAnnounce="";
							alert(CANNOT_SAVE);
						}
						else{
							mProgress.dismiss();
						}
					}
					catch (Exception e){
						mProgress.dismiss();
						e.printStackTrace();
					}
				}
			});

			thread.start();	
			// Runs right after the thread starts, without waiting for the server result, so the
			// buttons switch and the device becomes discoverable even if the save later fails.
			if (!DEBUG){
	            if (mBluetoothAdapter.isEnabled()){
	            	setText(BLUETOOTH_ON);
	            }
	            else{
	            	mBluetoothAdapter.enable();
	            }
	            mBluetoothAdapter.setName("BDP");
	            buttonStart.setEnabled(false);
	            buttonStop.setEnabled(true);
	            setText(BLUETOOTH_ON);
	            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
	            // A duration of 0 asks for discoverability without a timeout.
	            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0);
	            startActivity(discoverableIntent);
			}
		}
		else
			if (view.getId() == R.id.ButtonStop) {
				// currentId and currentAnnounce are reset on both the success and the exception
				// path, so even a failed stop leaves the screen idle.
				mProgress = ProgressDialog.show(TwoActivity.this, "Updating","Please wait for a moment...");
				Thread thread = new Thread(new Runnable(){
					public void run() {
						try{
							stopServiceById(currentId, deviceMacAddress);
							currentId=-1;
							currentAnnounce="";
							mProgress.dismiss();
						}
						catch (Exception e){
							currentId=-1;
							currentAnnounce="";
							mProgress.dismiss();
							e.printStackTrace();
						}
					}
				});
				
				thread.start();	
				// The adapter is disabled and the buttons reset immediately, not after the server
				// answers.
				if (!DEBUG){
					mBluetoothAdapter.disable();	
				}
				buttonStart.setEnabled(true);
				buttonStop.setEnabled(false);
				setText(BLUETOOTH_OFF);
			}		
	}


	  
	private void setText(String s){
		status.setText(s);
	}
	
	
	// may be called from worker threads, so the toast is shown on the UI thread
	private void alert(final String s){
		runOnUiThread(new Runnable(){
			public void run() {
				Toast toast=Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT); 
				toast.setGravity(Gravity.CENTER, 0, 0); 
				toast.show();
			}
		});
	}
	
	
	/**
	 * Sends form fields a=add, m=device address and c=text, UTF-8 encoded. It returns the server's
	 * reply parsed as an int, or -1 when the reply is not a number or the request fails; those
	 * failures are also alerted. The finally block shuts down this call's connection manager on
	 * every path.
	 */
	private int saveData(String s, String devAddress){
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://announce.example/bdp/bdp.jsp");
		int result=-1;	
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("a","add"));
			nameValuePairs.add(new BasicNameValuePair("m",devAddress));
			nameValuePairs.add(new BasicNameValuePair("c",s));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			String serverAnswer = EntityUtils.toString(entity);
			serverAnswer = AnnounceBean.trim(serverAnswer);
			try{
				result=Integer.parseInt(serverAnswer);
			}
			catch (Exception e){
				result=-1;
			}
		} catch (ClientProtocolException e) {
			alert("httpClientProtocolException:" + e.toString() );
		} catch (IOException e) {
			alert("httpClientIOException:" + e.toString() );
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return result;
	}	
	

	
	/**
	 * Sends a=stop with the id; the reply is not examined. Protocol and IO errors are only
	 * alerted, so the caller sees no difference between failure and success.
	 */
	private void stopServiceById(int id, String devAddress){
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://announce.example/bdp/bdp.jsp");
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("a","stop"));
			nameValuePairs.add(new BasicNameValuePair("id",""+id));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			response.getEntity();
		} catch (ClientProtocolException e) {
			alert("httpClientProtocolException:" + e.toString() );
		} catch (IOException e) {
			alert("httpClientIOException:" + e.toString() );
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}	
	
	
	/**
	 * Renders the exception's printed stack trace into a String through a StringWriter.
	 */
	private String getStackTrace(Exception ex){
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		ex.printStackTrace(printWriter);
		return result.toString();
	}
	
}
