/*
 * Shows the control grid and finds a bonded Bluetooth device by its fixed name at creation. On
 * each start it launches a ConnectionTask to that device. send writes each command, ending in a
 * newline, through the shared ConnectionManager.
 */
package it.dallator.legocarcontroller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.util.Set;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {

    private static final String APP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    private static final String BT_SERVER_NAME = "HC-05";
    private BluetoothAdapter btAdapter;
    private BluetoothDevice btServer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(new DrawView(this));

        btAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> btDevices = btAdapter.getBondedDevices();
        if (btDevices.size() > 0) {
            // If several bonded devices share the name, the last one iterated is kept. If none
            // does, btServer stays null and no connection is tried.
            for(BluetoothDevice bt: btDevices) {
                if(BT_SERVER_NAME.equals(bt.getName())) {
                    btServer = bt;
                    Log.d("legocar", "arduino found");
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new connection attempt is made every time the activity starts, if an HC-05 is bonded.
        if(btServer != null) {
            new ConnectionTask(btServer, UUID.fromString(APP_UUID)).execute();
        }

    }

    public void send(String command) {
        Log.d("legocar", "inviando: "+command);
        // write returns false while no channel is set. The result is ignored here, so a command
        // sent before connecting is not delivered.
        ConnectionManager.getInstance().write((command + '\n').getBytes());
    }
}
