/*
 * Connects to a Bluetooth device over RFCOMM off the main thread and, on success, hands the socket
 * to the shared ConnectionManager, starting its reader thread only if it has never run.
 */
package it.dallator.legocarcontroller;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class ConnectionTask extends AsyncTask<Void, Void, Void> {

    private BluetoothSocket btS = null;

    /**
     * A failure to create the socket leaves btS null, and doInBackground then returns without
     * trying to connect.
     */
    public ConnectionTask(BluetoothDevice bt, UUID id) {
        try {
            btS = bt.createRfcommSocketToServiceRecord(id);
        } catch(IOException ioEx) {

        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        boolean connectionFailed = false;
        if(btS == null) {
            return null;
        }
        try {
            // connect blocks until the link is made or fails; on failure the socket is closed and
            // the manager keeps its old channel.
            btS.connect();
        } catch (IOException ioEx) {
            try {
                btS.close();
            }
            catch(IOException ioEx2) {

            }
            connectionFailed = true;
        }
        if(!connectionFailed) {
            Log.d("legocar", "connection accepted");
            ConnectionManager cm = ConnectionManager.getInstance();
            cm.setChannel(btS);
            // ConnectionManager is a single Thread, and a Thread can be started only once: a running
            // one reads from the new channel.
            if(cm.getState() == Thread.State.NEW) {
                cm.start();
            }
        }
        return null;
    }
}
