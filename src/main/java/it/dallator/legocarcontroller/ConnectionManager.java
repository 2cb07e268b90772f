package it.dallator.legocarcontroller;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Process-wide Bluetooth link, shared by every caller through getInstance(); its own thread reads
 * newline-terminated temperature values from the socket.
 */
public class ConnectionManager extends Thread {

    private static ConnectionManager instance = null;
    private BluetoothSocket btS;
    private volatile InputStream inputStream;
    private OutputStream outputStream;
    private float tempSens = 0;
    private boolean stop = true;

    private ConnectionManager() {

    }

    /**
     * The instance is created on the first call; later calls return the same object until its
     * thread has ended, as a Thread can be started only once.
     */
    public static synchronized ConnectionManager getInstance() {
        if(instance == null || instance.getState() == Thread.State.TERMINATED) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    /**
     * Must run before start(): stop starts true, so run() would exit at once.
     */
    public void setChannel(BluetoothSocket s) {
        btS = s;
        try {
            inputStream = btS.getInputStream();
            outputStream = btS.getOutputStream();
        }
        catch(IOException ioEx) {

        }
        stop = false;

    }

    @Override
    public void run() {
        String msgRcv = "";
        // Chunks are appended until one ends in '\n', and the last line is read. Float.valueOf trims
        // the whitespace, so "23." then "5\n" parse as 23.5. A line that is not a number is dropped.
        while(!stop) {
            try {
                int numBytes = inputStream.available();
                if (numBytes > 0) {
                    byte[] buf = new byte[numBytes];
                    inputStream.read(buf);
                    msgRcv += new String(buf, "US-ASCII");
                    if (buf[buf.length-1] == '\n') {
                        Log.d("legocar", msgRcv);
                        tempSens = Float.valueOf(msgRcv.substring(msgRcv.lastIndexOf('\n', msgRcv.length() - 2) + 1));
                        msgRcv = "";
                    }
                }
            } catch (IOException ioEx) {
                // A read error ends the thread.
                break;
            } catch (NumberFormatException nfEx) {
                msgRcv = "";
            }
        }
    }

    /**
     * Returns false when no channel is set or the write throws.
     */
    public boolean write(byte[] buf) {
        boolean successful = false;
        if(outputStream != null) {
            try {
                outputStream.write(buf);
                successful = true;
                Log.d("legocar", "inviato");
            } catch (IOException ioEx) {
            }
        }
        return successful;
    }

    public void close() {
        try {
            btS.close();
        } catch (IOException ioEx) {

        }
    }

    public float getTempSens() {
        return tempSens;
    }
}
