/*
 * Connects to one Bluetooth device on its own thread and later streams prepared page files to it.
 * run connects through BluetoothConnector, keeps the socket and its streams, and posts one of the
 * caller's runnables to the UI handler for success, fallback failure or I/O failure. printPCL
 * writes only after a successful run; it sends every page's raw file the requested number of
 * times, waits, then closes everything. close releases the streams and socket and can post the
 * disconnect runnable.
 */
package com.velbetra.mobile.printing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.util.Log;

import com.velbetra.mobile.printing.ReportRendering.PageHandle;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class ConnectedThread extends Thread {

    private BluetoothDevice _device;

    private final Handler _connectedHandler;
    private final Runnable _updaterSuccess;
    private final Runnable _updaterUIAfterDisconnectSocket;
    private final Runnable _errorConnection;
    private final Runnable _updateAfterFallbackException;

    /**
     * Set once connect obtains a socket and cleared by close or by any failure in run; printPCL
     * refuses to write while it is false.
     */
    private boolean isSuccessConnect = false;

    private BluetoothConnector.BluetoothSocketWrapper _socket;
    private InputStream mBTInputStream;
    private OutputStream mBTOutputStream;

    public ConnectedThread(BluetoothDevice device, Handler uiThreadHandler,
                           final Runnable successUpdater,final Runnable updateUIAfterDisconnectSocket, final Runnable errorConnection, Runnable updateAfterFallbackException) {
        _device = device;
        _connectedHandler = uiThreadHandler;
        _updaterSuccess = successUpdater;
        _updaterUIAfterDisconnectSocket = updateUIAfterDisconnectSocket;
        _errorConnection = errorConnection;
        _updateAfterFallbackException = updateAfterFallbackException;
    }

    public OutputStream getOutputStream(){
        return mBTOutputStream;
    }

    public InputStream getInputStream(){
        return mBTInputStream;
    }

    public BluetoothDevice getDevice(){
        return _device;
    }

    public String getDeviceName(){
        return _device != null
                ? _device.getName()
                : null;
    }

    public String getDeviceMacAddress(){
        return  _device != null
                ? _device.getAddress()
                : null;
    }

    /**
     * Returns false without trying when no device was given. It uses the default adapter and
     * passes a null UUID so the connector's default applies; connection failures propagate as
     * thrown by BluetoothConnector.connect.
     */
    private boolean connect() throws Exception {

        if(_device == null) return false;

        BluetoothConnector connector =
                new BluetoothConnector( _device,  BluetoothAdapter.getDefaultAdapter(), null);

        _socket = connector.connect();
        isSuccessConnect = true;
        mBTOutputStream = _socket.getOutputStream();
        mBTInputStream = _socket.getInputStream();

        return true;
    }

    @Override
    public void run() {
        super.run();

        try{
            Log.d("MnPrint", "Try start connecting");
            connect();
            Log.e("MnPrint", "Connect with device "+ _device.getName() + " success");
            //после подключения обновляем UI
            if(_connectedHandler != null && _updaterSuccess != null)
                _connectedHandler.post(_updaterSuccess);

        }
        catch(BluetoothConnector.FallbackException ex)
        {
            isSuccessConnect = false;
            Log.e("MnPrint", "Exception: " + ex.getMessage());
            _connectedHandler.post(_updateAfterFallbackException);
        }
        catch(IOException ex)
        {
            isSuccessConnect = false;
            Log.e("MnPrint", "Exception: " + ex.getMessage());
            _connectedHandler.post(_errorConnection);
        }
        catch (Exception ex){
            // Other failures, including InterruptedException from the connector's wait, only reset
            // the flag and log; no runnable is posted.
            isSuccessConnect = false;
            Log.e("MnPrint", "Exception: " + ex.getMessage());
        }
    }

    /**
     * Returns false without writing when not connected, when copyQuantity is zero or negative, or
     * when pages is null or empty. Copies go out as whole runs of all pages: with 2 copies and
     * pages A and B the order is A, B, A, B. Each file is copied unchanged in 8192-byte chunks.
     * After the 3000 ms wait the connection is closed and the disconnect runnable is posted, so
     * the next job needs a new connection.
     */
    public boolean printPCL(List<PageHandle> pages, int copyQuantity) throws Exception {
        boolean isSuccessPrint = false;

        if(!isSuccessConnect || copyQuantity <= 0 || pages == null || pages.size() == 0) return isSuccessPrint;

        Log.d("MnPrint", "Start printing");

        for (int printIndex = 0; printIndex < copyQuantity; printIndex++)
            for (PageHandle pageHandle : pages) {

                //send file
                InputStream iStream = new BufferedInputStream(new FileInputStream(pageHandle.rawPath));
                try {
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = iStream.read(buf)) >= 0) {
                        mBTOutputStream.write(buf, 0, len);
                    }
                } finally {
                    iStream.close();
                }
            }

        //wait before closing the connection
        Thread.sleep( 3000, 0);
        close();
        Log.d("MnPrint", "End printing");

        isSuccessPrint = true;

        return isSuccessPrint;
    }

    public void close() {
        close(true);
    }

    /**
     * Each resource is closed separately so one failing close does not stop the rest. The fields
     * are nulled, so a repeat call closes nothing and only posts the runnable again.
     */
    public void close(boolean isUpdateUIAfterDisconnected){
        isSuccessConnect = false;
        if (mBTOutputStream != null) {
            try {
                mBTOutputStream.close(); } catch (Exception e) {Log.e("MnPrint", e.getMessage());}
            mBTOutputStream = null;
            Log.d("MnPrint", "Output stream close");
        }

        if (mBTInputStream != null) {
            try {
                mBTInputStream.close(); } catch (Exception e) {Log.e("MnPrint", e.getMessage());}
            mBTInputStream = null;
            Log.d("MnPrint", "Input stream close");
        }

        if (_socket != null) {
            try {
                _socket.close(); } catch (Exception e) {Log.e("MnPrint", e.getMessage());}
            _socket = null;
            Log.d("MnPrint", "Socket close");
        }

        if(isUpdateUIAfterDisconnected && _connectedHandler != null && _updaterUIAfterDisconnectSocket != null){
            Log.d("MnPrint", "Before UI update after disconnect socket from device: "+_device.getName());
            _connectedHandler.post(_updaterUIAfterDisconnectSocket);
        }
    }

}
