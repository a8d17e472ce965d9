/*
 * Opens an RFCOMM connection to one Bluetooth device and returns a BluetoothSocketWrapper for
 * reading and writing. connect first cancels discovery and tries a socket created for the service
 * UUID. If that throws, it closes that socket, waits 500 ms and tries a socket obtained from the
 * device's createRfcommSocket method through reflection. Both wrapper classes expose the same
 * stream, name, address and close operations over a BluetoothSocket. FallbackException marks the
 * case where the reflective socket could not be built at all.
 */
package com.velbetra.mobile.printing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothConnector {

    private BluetoothSocketWrapper bluetoothSocket;
    private BluetoothDevice _device;
    private BluetoothAdapter adapter;
    /**
     * Default service UUID, replaced only when the constructor receives a non-null one.
     */
    private UUID _uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public BluetoothConnector(BluetoothDevice device, BluetoothAdapter m_bluetoothAdapter, UUID uuid) {
        _device = device;
        adapter = m_bluetoothAdapter;
        if (uuid != null) {
            _uuid = uuid;
        }
    }

    /**
     * Returns whatever socket connect assigned last: null before any attempt, and possibly a
     * socket whose connection failed.
     */
    public BluetoothSocketWrapper getCurrentSocket() {
        return bluetoothSocket;
    }

    /**
     * Returns the connected wrapper, or throws: FallbackException when the reflective socket
     * cannot be created, InterruptedException when the wait is interrupted, and IOException when
     * the fallback connect also fails.
     */
    public BluetoothSocketWrapper connect() throws Exception {
        boolean success = false;

        //stop search devices
        adapter.cancelDiscovery();

        NativeBluetoothSocket nativeSocket = null;
        try {
            bluetoothSocket = nativeSocket = new NativeBluetoothSocket(_device, _uuid);
            Log.d("MnPrint", "Start native bluetooth socket. Device: " + _device.getName());
            bluetoothSocket.connect();
            success = true;
            Log.i("MnPrint", "Native bluetooth socket connected success to device: " + _device.getName());
        } catch (Exception e1) {
            // nativeSocket stays null when its constructor itself threw, so only a socket that was
            // actually created gets closed.
            if (nativeSocket != null) {
                try {
                    nativeSocket.close();
                } catch (IOException closeError) {
                    Log.w("MnPrint", "Could not close native bluetooth socket.", closeError);
                }
            }
            try {
                Log.e("MnPrint", "Native bluetooth socket connection failed for device: " + _device.getName());

                Log.d("MnPrint", "Start fallback bluetooth socket. Device: " + _device.getName());
                bluetoothSocket = new FallbackBluetoothSocket(_device);
                // Waits 500 ms between the failed native attempt and the fallback attempt.
                Thread.sleep(500);
                bluetoothSocket.connect();
                Log.i("MnPrint", "Fallback bluetooth socket connected success to device: " + _device.getName());

                success = true;
            } catch (FallbackException e2) {
                Log.e("MnPrint", "Could not initialize FallbackBluetoothSocket classes.", e1);
                throw e2;
            }
            catch (InterruptedException e2) {
                Log.e("MnPrint", e2.getMessage(), e2);                
                throw e2;
            }
            catch (IOException e3) {
                // A failed fallback connect is logged and closed rather than rethrown, leaving
                // success false so the IOException below is thrown.
                Log.e("MnPrint", "Fallback failed. Cancelling.", e3);
                try {
                    bluetoothSocket.close();
                } catch (IOException closeError) {
                    Log.w("MnPrint", "Could not close fallback bluetooth socket.", closeError);
                }
            }
        }

        if(!success) throw new IOException("Could not connect to device: "+ _device.getAddress());

        return bluetoothSocket;
    }

    /**
     * Common surface over both socket kinds, so callers use the result the same way whichever path
     * connected.
     */
    public interface BluetoothSocketWrapper {

        InputStream getInputStream() throws IOException;

        OutputStream getOutputStream() throws IOException;

        String getRemoteDeviceName();

        void connect() throws IOException;

        String getRemoteDeviceAddress();

        void close() throws IOException;
    }

    /**
     * Wraps a socket from createRfcommSocketToServiceRecord for the chosen UUID; it stays
     * unconnected until connect is called.
     */
    public class NativeBluetoothSocket implements BluetoothSocketWrapper {


        private BluetoothSocket socket;
        private BluetoothDevice _device;

        public NativeBluetoothSocket(BluetoothDevice device, UUID uuid) throws IOException {
            this._device = device;
            socket = device.createRfcommSocketToServiceRecord(uuid);
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return socket.getInputStream();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return socket.getOutputStream();
        }

        @Override
        public String getRemoteDeviceName() {
            return _device.getName();
        }

        @Override
        public void connect() throws IOException {
            socket.connect();
        }

        @Override
        public String getRemoteDeviceAddress() {
            return _device.getAddress();
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    public class FallbackBluetoothSocket implements BluetoothSocketWrapper {

        private BluetoothSocket fallbackSocket;
        private BluetoothDevice _device;

        /**
         * Looks up the public createRfcommSocket(int) method on the device's runtime class and
         * invokes it with 1. Any failure in the lookup, the invocation or the cast is wrapped in
         * FallbackException, so connect can tell it apart from connection IOExceptions.
         */
        public FallbackBluetoothSocket(BluetoothDevice device) throws FallbackException {
            this._device = device;
            try
            {
                Class<?> clazz = device.getClass();
                Class<?>[] paramTypes = new Class<?>[] {int.class};

                Method m = clazz.getMethod("createRfcommSocket", paramTypes);
                Object[] params = new Object[] {1};

                fallbackSocket = (BluetoothSocket) m.invoke(device, params);
            }
            catch (Exception e)
            {
                throw new FallbackException(e);
            }
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return fallbackSocket.getInputStream();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return fallbackSocket.getOutputStream();
        }

        @Override
        public void connect() throws IOException {
            fallbackSocket.connect();
        }

        @Override
        public void close() throws IOException {
            fallbackSocket.close();
        }

        @Override
        public String getRemoteDeviceName() {
            return _device.getName();
        }

        @Override
        public String getRemoteDeviceAddress() {
            return _device.getAddress();
        }
    }


    /**
     * Checked wrapper whose cause is the reflection failure that stopped the fallback socket from
     * being built.
     */
    public static class FallbackException extends Exception {

        private static final long serialVersionUID = 1L;

        public FallbackException(Exception e) {
            super(e);
        }
    }
}
