/*
 * Turns the phone into a named, discoverable Bluetooth device. Start checks the typed name,
 * switches the adapter on if needed, renames the adapter to that name and asks the system to make
 * it discoverable. Stop switches the adapter off. Status messages are small HTML snippets shown in
 * a WebView.
 */
package com.privaro;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

public class BDPold extends Activity implements View.OnClickListener{

    private static final String NO_NAME = "<div style='padding-top:10px'>Please, set name for Bluetooth Data Point\n\n</div>";
    private static final String NO_BLUETOOTH = "<div style='padding-top:10px'>BDP. Cannot find Bluetooth adapter\n\n</div>";
    private static final String BLUETOOTH_ON = "<div style='padding-top:10px'>BDP. Bluetooth is ON\n\n</div>";
    private static final String INPROCESS = "<div style='padding-top:10px'>BDP. Trying to start Bluetooth Data Point\n\n</div>";

    WebView mWebView;
    Button buttonStart;
    Button buttonStop;
    EditText mEdit;

    BluetoothAdapter mBluetoothAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        buttonStart  = (Button) findViewById(R.id.ButtonStart);
        buttonStop  = (Button) findViewById(R.id.ButtonStop);
        mWebView = (WebView)findViewById(R.id.webview);
        mEdit = (EditText)findViewById(R.id.editText1);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Stop stays disabled until Start has found an adapter, so the disable() call in onClick
        // never meets a null adapter.
        buttonStop.setEnabled(false);

        buttonStart.setOnClickListener(this);
        buttonStop.setOnClickListener(this);

    }


    @Override
    public void onStop() {
        super.onStop();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    protected void onPause(){
       super.onPause();
    }
    @Override
    public void onClick(View v) {
        if ( v.getId() == R.id.ButtonStart){

            String s = mEdit.getText().toString();
            if ( s== null ) s="";
            // A name made only of whitespace counts as empty.
            if ( s.trim().length()==0 ){
                setText( NO_NAME );
            }else {

                setText( INPROCESS );

                if (mBluetoothAdapter == null) {
                   setText( NO_BLUETOOTH );
                }else{

                   if (mBluetoothAdapter.isEnabled()){
                      setText( BLUETOOTH_ON );
                   }else{
                      mBluetoothAdapter.enable();
                   }

                   mBluetoothAdapter.setName(s);

                   Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                   // A duration of 0 asks Android for discoverability with no time limit; the
                   // request opens a system dialog that the user must accept.
                   discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0);
                   startActivity(discoverableIntent);

                   buttonStop.setEnabled(true);
                   setText(BLUETOOTH_ON);
                }
            }
        }else if ( v.getId() == R.id.ButtonStop){
           mBluetoothAdapter.disable();
        }
    }

    public void setText( String s ){
        // loadData replaces the whole page, so only the last message set during one click stays
        // visible; for example, BLUETOOTH_ON replaces INPROCESS.
        mWebView.loadData(s, "text/html", "utf-8");
    }
}
