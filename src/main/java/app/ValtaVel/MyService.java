/*
 * Runs a background Android service that finds a smart card reader, shows which readers are
 * connected in ongoing notifications, and answers one-line text commands from local apps over a
 * loopback TCP socket. USB readers are found by a thread that polls every three seconds. Bluetooth
 * readers are found by classic discovery, reported through a BroadcastReceiver, or by an LE scan;
 * both paths then connect through BluetoothDeviceManager or BluetoothSessionManager. These paths
 * set shared flags such as USBDeviceMatched, BTDeviceMatched, USB_OK, Bluetooth_OK, BTScanning and
 * mDevice. A notification thread reads the flags once a second, and the socket thread reads them
 * to choose a reader for each command. Card reads set Idle to false while they run, so the
 * notification thread skips its ticks during a read; onCreate must run first because it creates
 * the reader managers and the Handler the listener posts to.
 */
package app.ValtaVel;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import app.device.CardReader;
import card.CardOpener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A started service whose state lives in the plain fields below. Those fields are written and read
 * by the main thread, the broadcast receiver and the worker threads that onCreate, the socket
 * commands and connectDevice start.
 */
public class MyService extends Service {
    String logTag = "Service";

    // -----
    // variables for Notification area
    private NotificationManager mNM;
    /**
     * Last built notification and its builder; showNotification and onStartCommand rebuild both
     * from scratch on each call rather than updating the previous one.
     */
    private Notification notification;
    NotificationCompat.Builder mBuilder;

    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Current notification icon and text. showNotification keeps them between calls, so a case
     * that assigns no text changes only the icon and reuses the text of the previous call.
     */
    int NOTIFICATION_ICON = R.drawable.not_con;
    String NOTIFICATION_TEXT = "Standby, wait for smart card reader";
    /**
     * Shared configuration singleton supplying the license path, base directory, separator,
     * template path, log path, folder name and host app name used throughout this class.
     */
    ReaderConfig param = ReaderConfig.getInstance();
    CardReader reader = UsbDeviceManager.getReader();
    /**
     * Bluetooth reader in use. It is set when a connect attempt returns 0 or -2 and cleared when
     * an ACL link drops for a device with the same name. Every read path treats null as having no
     * Bluetooth reader.
     */
    BluetoothDevice mDevice = null;
    /**
     * Default adapter, set in onCreate; used for classic discovery, LE scanning and the enabled
     * checks in getReaderState and resumeDiscovery.
     */
    private BluetoothAdapter btAdapter;

    Intent registerIntent;

    /**
     * Becomes false when connecting the adopted Bluetooth reader returned -2. The reader then
     * stays matched, but read paths answer -2 or the 0xfe error bytes without reading. The
     * notification shows the cannot-use text until getCardStatus retries the connection.
     */
    boolean Bluetooth_OK = true;
    /**
     * Same meaning for the USB reader: false after connectUsb returned -2. getCardStatus drops
     * such a reader and polls for it again after a successful library update.
     */
    boolean USB_OK = true;

    /**
     * Set to 9 by the SCHN command and not reset anywhere in this class. While it is 9, the text
     * replies for card data and card id have their first character replaced by 9 before they are
     * sent.
     */
    int mFlag = 0;
    /**
     * Loopback TCP port the listener thread binds; clients on the same device connect here to send
     * commands.
     */
    int port = 26483;
    /**
     * Reassigned by startListening, startUsbMonitor and startNotificationLoop, so after onCreate
     * it refers only to the thread started last, not to the socket listener.
     */
    Thread listenThread = null;
    /**
     * Keeps the notification loop running and allows showNotification to post. SNTZE and onDestroy
     * set it false; SNTON sets it true again and starts a new loop.
     */
    boolean isRunning = true;
    /**
     * False while a card read or getDeviceState is running. The notification loop skips its work
     * during that time, and every return path of the read methods sets it back to true.
     */
    boolean Idle = true;
    /**
     * True once a Bluetooth reader has been adopted with connect result 0 or -2. While it is true,
     * resumeDiscovery starts nothing, and an LE keep-alive thread started by connectDevice keeps
     * running.
     */
    boolean BTDeviceMatched = false;
    // set when automatic Bluetooth discovery has been requested
    boolean BTAutoDiscovery = false;
    /**
     * True once connectUsb returned 0 or -2. The USB poller thread exits when it becomes true; a
     * USB detach broadcast clears it and starts a fresh poller.
     */
    boolean USBDeviceMatched = false;
    /**
     * True from the start of classic discovery or an LE scan until discovery finishes, the LE scan
     * finds a named device, or the adapter turns off. While it is set, the notification loop shows
     * the scanning animation on id 1.
     */
    boolean BTScanning = false;
    /**
     * 2 for a classic adopted reader and 4 for an LE one, chosen from BluetoothDevice.getType when
     * connecting. Every read path uses btApi unless the value is 4, in which case it uses bleApi.
     */
    private int readerType = 0;


    /**
     * Created in onCreate and shared through static fields, so they always refer to the managers
     * built by the most recent onCreate.
     */
    static UsbDeviceManager readerApi;
    static BluetoothDeviceManager btApi;
    static BluetoothSessionManager bleApi;

    /**
     * Handles the six actions registered in onCreate. The mmdevice field persists across
     * broadcasts: ACTION_FOUND stores a candidate, and ACTION_DISCOVERY_FINISHED later tries to
     * connect it and resumes discovery.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        BluetoothDevice mmdevice = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The device extra is present for the two device actions that use it; for the
            // adapter-state, discovery-finished and USB-detach actions it is not read.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if(BluetoothDevice.ACTION_FOUND.equals(action))
            {
                Log.i("ACTION_FOUND", device.getAddress());
                // Each found device that passes this name check replaces the previous candidate,
                // so the device connected when discovery ends is the last qualifying one reported.
                if((device.getBondState() == BluetoothDevice.BOND_BONDED)? ((device.getName() != null) && ((device.getName().compareTo("null") != 0) && (device.getName().indexOf("") == 0))) : ((device.getName() != null) && ((device.getName().compareTo("null") != 0) && (device.getName().indexOf("") == 0)))){
                    mmdevice = device;
                }
            }
            else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
            {
                Log.i("Discover Finish()", "Discover Finish()");
                if(mmdevice != null) {
                    Log.i("Discover Finish()", mmdevice.getAddress());
                    String time="";
                    try {
                        int ok = 0;
                        // Classic, dual-mode and unknown device types all go to btApi with
                        // readerType 2; only DEVICE_TYPE_LE goes to bleApi with readerType 4.
                        if(mmdevice.getType() != BluetoothDevice.DEVICE_TYPE_LE) {
                            readerType = 2;
                            ok = btApi.connectDevice(mmdevice, MyService.this);
                        }
                        else
                        {
                            readerType = 4;
                            ok = bleApi.connectDevice(mmdevice, MyService.this);
                        }

                        // Result 0 adopts the candidate only while no reader is matched yet, so a
                        // later discovery cycle cannot replace the reader already in use.
                        if(ok == 0 && BTDeviceMatched == false)
                        {
                            Bluetooth_OK = true;
                            mDevice = mmdevice;
                            mmdevice = null;
                            BTDeviceMatched = true;
                            time = DateFormat.getDateTimeInstance().format(new Date());
                            writeLog(time + " : connectBT");
                        }
                        // Result -2 adopts the device but marks it unusable. Every other result,
                        // including the 0 handled just above, falls into the else branch, which
                        // clears the candidate and sets Bluetooth_OK to true; a rejected candidate
                        // is simply dropped.
                        if(ok == -2)
                        {
                            Bluetooth_OK = false;
                            mDevice = mmdevice;
                            mmdevice = null;
                            BTDeviceMatched = true;
                            time = DateFormat.getDateTimeInstance().format(new Date());
                            writeLog(time + " : connectBT");
                        }
                        else
                        {
                            Bluetooth_OK = true;
                            mmdevice = null;
                        }
                    }
                    catch (Exception e)
                    {
                        e.getStackTrace();
                        // A failure while connecting only drops the candidate; the discovery
                        // cleanup below still runs, so the next cycle can start.
                        mmdevice = null;
                    }
                }

                // Discovery can still be flagged active when this broadcast arrives. It is
                // cancelled here so the next cycle starts clean, and the log line records which of
                // the two cases happened.
                if(btAdapter != null)
                {
                    String msg = "discovery mode stopped.";
                    /* Make sure we're not doing discovery anymore */
                    if (btAdapter.isDiscovering()) {
                        btAdapter.cancelDiscovery();
                        msg = "Still in discovery mode.";
                    }
                    Log.i("Discover Finish()", msg);
                }
                // Clearing BTScanning lets the notification loop drop the scanning animation.
                // resumeDiscovery then starts the next cycle only while auto discovery is on and
                // no reader is matched, so with auto discovery on, discovery repeats until a
                // reader is adopted.
                BTScanning = false;
                resumeDiscovery();
            }
            else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
            {
                // Disconnects are ignored while no Bluetooth reader is adopted.
                if(mDevice == null)
                    return;

                // The link is matched by device name, not address, so any device with the same
                // name dropping its link also releases the adopted reader and restarts discovery.
                if(mDevice.getName().equals(device.getName()))
                {
                    mDevice = null;
                    BTDeviceMatched = false;
                    BTScanning = false;
                    resumeDiscovery();
                    String time = DateFormat.getDateTimeInstance().format(new Date());
                    writeLog(time + " : " + "disconnectBT");
                }
            } else if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // Clearing the flag and starting a new poller lets the next attached USB reader be
                // picked up within about three seconds.
                USBDeviceMatched = false;
                startUsbMonitor();
                Log.i(logTag, "disconnectUSB()");
                String time = DateFormat.getDateTimeInstance().format(new Date());
                writeLog(time + " : " + "disconnectUSB");

            } else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Adapter power changes: switching off clears the scanning flag and releases an
                // adopted reader, and switching on resumes auto discovery.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                    // When the adapter goes off with a reader matched, getReaderState(3) closes
                    // the classic reader or resets the LE session before the match flag is
                    // cleared; mDevice itself keeps its value.
                    case BluetoothAdapter.STATE_OFF:
                        BTScanning = false;
                        if(BTDeviceMatched == true) {
                            getReaderState(3);
                            BTDeviceMatched = false;
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        BTScanning = false;
                        break;
                    // Discovery restarts after power-on only if auto discovery is still on and no
                    // reader is matched, the conditions resumeDiscovery checks.
                    case BluetoothAdapter.STATE_ON:
                        resumeDiscovery();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:

                        break;
                }
            }

        }
    };

    /**
     * Copies a bundled asset byte for byte to path, replacing any existing file. onStartCommand
     * uses it to install the license file, and isLicenseUpToDate uses it to make a temporary copy
     * for version comparison.
     */
    private void copyAsset(Context context, String assetName, String path) throws IOException {
        InputStream inputStream = context.getAssets().open(assetName);
        OutputStream fileOutputStream = new FileOutputStream(path);
        copyStream(inputStream, fileOutputStream);
        fileOutputStream.flush();
        fileOutputStream.close();
        inputStream.close();
    }

    /**
     * Copies in 5120-byte chunks until read signals end of stream. For a 12000-byte asset that
     * means two full chunks and one of 1760 bytes.
     */
    private void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[5120];
        while (true) {
            int read = inputStream.read(buffer);
            // read returns -1 at end of stream; a result of 0 also ends the copy here.
            if (read <= 0) {
                return;
            }
            outputStream.write(buffer, 0, read);
        }
    }

    /**
     * Returning null means clients cannot bind to the service; it is only started, and other apps
     * reach it through the loopback socket.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        String time = DateFormat.getDateTimeInstance().format(new Date());
        writeLog(time + " : " + "onBind");
        return null;
    }

    /**
     * The steps are ordered: the managers and Handler must exist before the listener can serve a
     * command, btAdapter must be set before discovery code uses it, and the receiver is registered
     * before the worker threads start.
     */
    @Override
    public void onCreate() {
        Log.d(logTag, "onCreate");
        String time = DateFormat.getDateTimeInstance().format(new Date());
        writeLog(time + " : " + "onCreate");
        // These three managers do the actual reader I/O; every read, status and connect call below
        // goes through them.
        readerApi = new UsbDeviceManager(this);
        btApi = new BluetoothDeviceManager(this);
        bleApi = new BluetoothSessionManager(this);

        // Created on the main thread, so the UiUpdateTask posts from the listener thread run on
        // the main thread.
        handler = new Handler();
        Intent intent = new Intent("com.android.example.USB_PERMISSION");
        PendingIntent.getBroadcast(this, 0, intent, 0);

        btAdapter = BluetoothAdapter.getDefaultAdapter();

        // One receiver handles discovery results, the end of discovery, ACL disconnects, adapter
        // state changes and USB detach; new USB readers are found by the poller rather than by a
        // broadcast.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The receiver is registered here; onDestroy unregisters nothing because it kills the
        // process.
        registerReceiver(mReceiver, intentFilter);

        registerIntent = new Intent(this, RegisterActivity.class);
        registerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startNotificationLoop(); // This code start Notification loop as new Thread
        startListening();   // This code start Socket Service
        startUsbMonitor();
        // On a fresh start BTAutoDiscovery is false, so this call starts nothing; discovery begins
        // once a client sends the command that calls getReaderState(2).
        resumeDiscovery();

    }

    /**
     * Start Socket Service
     */
    @SuppressLint("NewApi") private void startListening() {

        // Logs the start and then hands the server socket to one thread for the life of the
        // process.
        Log.d(logTag, "Listen");
        String time = DateFormat.getDateTimeInstance().format(new Date());
        writeLog(time + " : " + "Listen");

        // Connections are served one at a time on this thread. Each one is accepted, one command
        // line is read and answered, and then the socket is closed before the next accept.
        listenThread = new Thread(new Runnable() {
            private ServerSocket serverSocket =  null ;
            Calendar mCalendar = Calendar.getInstance();


            @Override
            public void run() {

                try {
                    // setReuseAddress must be set before bind to take effect; it lets the port be
                    // bound again while an earlier socket on it is still closing.
                    serverSocket = new ServerSocket();
                    serverSocket.setReuseAddress(true);
                    // Binding to the loopback address makes the port reachable only from the same
                    // device. If the bind fails, the thread ends, and no command is served until
                    // the process starts again.
                    serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
                } catch (Exception e) {
                    Log.i("Listen()", "Exception caught!");
                    e.printStackTrace();
                    return;
                }

                // Loops forever over connections; only an exception outside the per-command
                // handling ends it.
                while (true) {

                    try {
                        // accept...
                        final Socket socket = serverSocket.accept();
                        // Each readLine blocks at most 20 seconds. A timeout throws, the inner
                        // catch logs it, and connected stays true, so the read is tried again
                        // after the next 500 ms pause.
                        socket.setSoTimeout(20000);

                        Log.i("Listen()", "accepted.");
                        // stays true until one request line has been handled
                        boolean connected = true;

                        //"request" stream
                        final BufferedReader socketInput = new BufferedReader(
                                new InputStreamReader(socket.getInputStream()));
                        // Runs until one line or end of stream is read; a failed reply write also
                        // clears connected.
                        while (connected) {
                            try {
                                // Half-second pause before every read attempt, so no command is
                                // answered sooner than 500 ms after it was accepted.
                                Thread.sleep(500);
                                try {
                                    // Reads one newline-terminated command; the commands are
                                    // matched exactly, so trailing spaces make a line match no
                                    // case.
                                    String line = socketInput.readLine();
                                    if (line != null) {

                                        Log.i("Listen()", "Received message: "+ line);
                                        // lastMessage keeps the most recent command line received.
                                        lastMessage = line;
                                        connected = false;
                                    } else {
                                        connected = false;
                                    }

                                    // Posted for every line read; the task runs on the main thread
                                    // and only writes a log entry.
                                    handler.post(new UiUpdateTask(line));

                                    assert line != null;
                                    // A line that matches none of these cases gets no reply; the
                                    // socket is simply closed after the loop ends.
                                    switch (line) {
                                        // SCHN sends no reply. It switches later card-data and
                                        // card-id replies to the form with 9 as the first
                                        // character.
                                        case "SCHN":
                                            mFlag = 9;
                                            break;
                                        case "SV":
                                            try {
                                                // Replies with the installed versionName of this
                                                // package, without a newline; the client reads until
                                                // the socket closes.
                                                PrintWriter out = new PrintWriter(
                                                        socket.getOutputStream(), true);
                                                out.print(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                                                // print does not flush by itself, because autoflush
                                                // only covers println, printf and format. checkError
                                                // flushes the writer before it reports the error
                                                // flag, which is what actually sends the reply.
                                                if (out.checkError()) {
                                                    Log.i("Listen()", "Client disconnected.");
                                                    connected = false;
                                                }

                                            } catch (Exception ex) {
                                                connected = false;
                                                Log.i("Write()", "Exception caught!");
                                                ex.printStackTrace();
                                            }
                                            break;
                                        case "SCH":
                                            try {
                                                PrintWriter out = new PrintWriter(
                                                        socket.getOutputStream(), true);
                                                out.print("Copyright Sample Devices Inc.");
                                                if (out.checkError()) {
                                                    Log.i("Listen()", "Client disconnected.");
                                                    connected = false;
                                                }

                                            } catch (Exception ex) {
                                                connected = false;
                                                Log.i("Write()", "Exception caught!");
                                                ex.printStackTrace();
                                            }
                                            break;
                                        // The three byte commands reply with a 4-byte big-endian
                                        // length followed by the data. For example, the error
                                        // result 'E', 0xf0 is sent as 00 00 00 02 45 F0. A null
                                        // result is answered with no bytes at all.
                                        case "SNPTTW":
                                            try {
                                                // Selector 2 reads only the Bluetooth reader; SNPTON
                                                // passes 1 for USB only, and SNPTZE passes 0 to try
                                                // USB first and then Bluetooth.
                                                byte[] pictureD = readCardBytes(2);
                                                if (pictureD != null) {
                                                    int pLength = pictureD.length;
                                                    DataOutputStream dataOutputStream = new DataOutputStream(
                                                            socket.getOutputStream());
                                                    dataOutputStream.writeInt(pLength);
                                                    dataOutputStream.write(pictureD);
                                                } else {
                                                    // Writing an empty array sends nothing, so the
                                                    // client sees the connection close with no data.
                                                    byte[] ErrorOutBuf = {};
                                                    DataOutputStream dataOutputStream = new DataOutputStream(
                                                            socket.getOutputStream());
                                                    dataOutputStream.write(ErrorOutBuf);
                                                }
                                            } catch (Exception ex) {
                                                try {
                                                    // If writing the reply throws, the two bytes 'E',
                                                    // 0xff are tried instead, without a length prefix; a
                                                    // second failure ends the read loop.
                                                    byte[] ErrorOutBuf = {'E', (byte) 0xff};
                                                    DataOutputStream outputStream = new DataOutputStream(
                                                            socket.getOutputStream());
                                                    outputStream.write(ErrorOutBuf);
                                                } catch (Exception e) {
                                                    connected = false;
                                                    Log.i("Write()", "Exception caught!");
                                                    e.printStackTrace();
                                                }
                                            }
                                            break;
                                        // Same reply format as SNPTTW, reading only the USB
                                        // reader.
                                        case "SNPTON":
                                            try {
                                                byte[] pictureD = readCardBytes(1);
                                                if (pictureD != null) {
                                                    int pLength = pictureD.length;
                                                    DataOutputStream dataOutputStream = new DataOutputStream(
                                                            socket.getOutputStream());
                                                    dataOutputStream.writeInt(pLength);
                                                    dataOutputStream.write(pictureD);
                                                } else {
                                                    byte[] ErrorOutBuf = {};
                                                    DataOutputStream dataOutputStream = new DataOutputStream(
                                                            socket.getOutputStream());
                                                    dataOutputStream.write(ErrorOutBuf);
                                                }
                                            } catch (Exception ex) {
                                                try {
                                                    byte[] ErrorOutBuf = {'E', (byte) 0xff};
                                                    DataOutputStream outputStream = new DataOutputStream(
                                                            socket.getOutputStream());
                                                    outputStream.write(ErrorOutBuf);
                                                } catch (Exception e) {
                                                    connected = false;
                                                    Log.i("Write()", "Exception caught!");
                                                    e.printStackTrace();
                                                }
                                            }
                                            break;
                                        // Same reply format, trying the USB reader first and
                                        // falling back to Bluetooth.
                                        case "SNPTZE":
                                            try {
                                                byte[] pictureD = readCardBytes(0);
                                                if (pictureD != null) {
                                                    int pLength = pictureD.length;
                                                    DataOutputStream dataOutputStream = new DataOutputStream(
                                                            socket.getOutputStream());
                                                    dataOutputStream.writeInt(pLength);
                                                    dataOutputStream.write(pictureD);
                                                } else {
                                                    byte[] ErrorOutBuf = {};
                                                    DataOutputStream dataOutputStream = new DataOutputStream(
                                                            socket.getOutputStream());
                                                    dataOutputStream.write(ErrorOutBuf);
                                                }
                                            } catch (Exception ex) {
                                                try {
                                                    byte[] ErrorOutBuf = {'E', (byte) 0xff};
                                                    DataOutputStream outputStream = new DataOutputStream(
                                                            socket.getOutputStream());
                                                    outputStream.write(ErrorOutBuf);
                                                } catch (Exception e) {
                                                    connected = false;
                                                    Log.i("Write()", "Exception caught!");
                                                    e.printStackTrace();
                                                }
                                            }
                                            break;
                                        // SNTTTW, SNTTON and SNTTZE send readCardData for
                                        // selectors 2, 1 and 0 as plain text, using the same
                                        // selector rules as the byte commands.
                                        case "SNTTTW":
                                            try {
                                                PrintWriter out = new PrintWriter(
                                                        socket.getOutputStream(), true);
                                                String cardData = readCardData(2);
                                                // With mFlag 9, the first occurrence of the first
                                                // character, which is the character at index 0,
                                                // becomes 9. For example, the reply -16 is sent as
                                                // 916.
                                                if (mFlag == 9) {
                                                    cardData = cardData.replaceFirst(Character.toString(cardData.charAt(0)), "9");
                                                }
                                                out.print(cardData);
                                                if (out.checkError()) {
                                                    Log.i("Listen()", "Client disconnected.");
                                                    connected = false;
                                                }

                                            } catch (Exception ex) {
                                                connected = false;
                                                Log.i("Write()", "Exception caught!");
                                                ex.printStackTrace();
                                            }
                                            break;
                                        case "SNTTON":
                                            try {
                                                PrintWriter out = new PrintWriter(
                                                        socket.getOutputStream(), true);
                                                String cardData = readCardData(1);
                                                if (mFlag == 9) {
                                                    cardData = cardData.replaceFirst(Character.toString(cardData.charAt(0)), "9");
                                                }
                                                out.print(cardData);
                                                if (out.checkError()) {
                                                    Log.i("Listen()", "Client disconnected.");
                                                    connected = false;
                                                }

                                            } catch (Exception ex) {
                                                connected = false;
                                                Log.i("Write()", "Exception caught!");
                                                ex.printStackTrace();
                                            }
                                            break;
                                        case "SNTTZE":
                                            try {
                                                PrintWriter out = new PrintWriter(
                                                        socket.getOutputStream(), true);
                                                String cardData = readCardData(0);
                                                if (mFlag == 9) {
                                                    cardData = cardData.replaceFirst(Character.toString(cardData.charAt(0)), "9");
                                                }
                                                out.print(cardData);
                                                if (out.checkError()) {
                                                    Log.i("Listen()", "Client disconnected.");
                                                    connected = false;
                                                }

                                            } catch (Exception ex) {
                                                connected = false;
                                                Log.i("Write()", "Exception caught!");
                                                ex.printStackTrace();
                                            }
                                            break;
                                        // SNNTTW, SNNTON and SNNTZE send readCardId for selectors
                                        // 2, 1 and 0, with the same mFlag substitution as the
                                        // card-data replies.
                                        case "SNNTTW":
                                            try {
                                                PrintWriter out = new PrintWriter(
                                                        socket.getOutputStream(), true);
                                                String cardId = readCardId(2);
                                                if (mFlag == 9) {
                                                    cardId = cardId.replaceFirst(Character.toString(cardId.charAt(0)), "9");
                                                }
                                                out.print(cardId);
                                                if (out.checkError()) {
                                                    Log.i("Listen()", "Client disconnected.");
                                                    connected = false;
                                                }

                                            } catch (Exception ex) {
                                                connected = false;
                                                Log.i("Write()", "Exception caught!");
                                                ex.printStackTrace();
                                            }
                                            break;
                                        case "SNNTON":
                                            try {
                                                PrintWriter out = new PrintWriter(
                                                        socket.getOutputStream(), true);
                                                String cardId = readCardId(1);
                                                if (mFlag == 9) {
                                                    cardId = cardId.replaceFirst(Character.toString(cardId.charAt(0)), "9");
                                                }
                                                out.print(cardId);
                                                if (out.checkError()) {
                                                    Log.i("Listen()", "Client disconnected.");
                                                    connected = false;
                                                }

                                            } catch (Exception ex) {
                                                connected = false;
                                                Log.i("Write()", "Exception caught!");
                                                ex.printStackTrace();
                                            }
                                            break;
                                        case "SNNTZE":
                                            try {
                                                PrintWriter out = new PrintWriter(
                                                        socket.getOutputStream(), true);
                                                String cardId = readCardId(0);
                                                if (mFlag == 9) {
                                                    cardId = cardId.replaceFirst(Character.toString(cardId.charAt(0)), "9");
                                                }
                                                out.print(cardId);
                                                if (out.checkError()) {
                                                    Log.i("Listen()", "Client disconnected.");
                                                    connected = false;
                                                }

                                            } catch (Exception ex) {
                                                connected = false;
                                                Log.i("Write()", "Exception caught!");
                                                ex.printStackTrace();
                                            }
                                            break;
                                        // SITFI, SITFO, SITTH, SITTW, SITON and SITZE send
                                        // getDeviceInfo for types 5, 4, 3, 2, 1 and 0. A
                                        // NameNotFoundException from it ends the loop here without
                                        // a reply.
                                        case "SITFI":
                                            try {
                                                PrintWriter out = new PrintWriter(
                                                        socket.getOutputStream(), true);
                                                out.print(getDeviceInfo(5));
                                                if (out.checkError()) {
                                                    Log.i("Listen()", "Client disconnected.");
                                                    connected = false;
                                                }

                                            } catch (Exception ex) {
                                                connected = false;
                                                Log.i("Write()", "Exception caught!");
                                                ex.printStackTrace();
                                            }
                                            break;
                                        case "SITFO":
                                            try {
                                                PrintWriter out = new PrintWriter(
                                                        socket.getOutputStream(), true);
                                                out.print(getDeviceInfo(4));
                                                if (out.checkError()) {
                                                    Log.i("Listen()", "Client disconnected.");
                                                    connected = false;
                                                }

                                            } catch (Exception ex) {
                                                connected = false;
                                                Log.i("Write()", "Exception caught!");
                                                ex.printStackTrace();
                                            }
                                            break;
                                        case "SITTH":
                                            try {
                                                PrintWriter out = new PrintWriter(
                                                        socket.getOutputStream(), true);
                                                out.print(getDeviceInfo(3));
                                                if (out.checkError()) {
                                                    Log.i("Listen()", "Client disconnected.");
                                                    connected = false;
                                                }

                                            } catch (Exception ex) {
                                                connected = false;
                                                Log.i("Write()", "Exception caught!");
                                                ex.printStackTrace();
                                            }
                                            break;
                                        case "SITTW":
                                            try {
                                                PrintWriter out = new PrintWriter(
                                                        socket.getOutputStream(), true);
                                                out.print(getDeviceInfo(2));
                                                if (out.checkError()) {
                                                    Log.i("Listen()", "Client disconnected.");
                                                    connected = false;
                                                }

                                            } catch (Exception ex) {
                                                connected = false;
                                                Log.i("Write()", "Exception caught!");
                                                ex.printStackTrace();
                                            }
                                            break;
                                        case "SITON":
                                            try {
                                                PrintWriter out = new PrintWriter(
                                                        socket.getOutputStream(), true);
                                                out.print(getDeviceInfo(1));
                                                if (out.checkError()) {
                                                    Log.i("Listen()", "Client disconnected.");
                                                    connected = false;
                                                }

                                            } catch (Exception ex) {
                                                connected = false;
                                                Log.i("Write()", "Exception caught!");
                                                ex.printStackTrace();
                                            }
                                            break;
                                        case "SITZE":
                                            try {
                                                PrintWriter out = new PrintWriter(
                                                        socket.getOutputStream(), true);
                                                out.print(getDeviceInfo(0));
                                                if (out.checkError()) {
                                                    Log.i("Listen()", "Client disconnected.");
                                                    connected = false;
                                                }

                                            } catch (Exception ex) {
                                                connected = false;
                                                Log.i("Write()", "Exception caught!");
                                                ex.printStackTrace();
                                            }
                                            break;
                                        // SRTNI, SRTFO, SRTTH, SRTTW, SRTON and SRTZE send
                                        // getReaderState for types 9, 4, 3, 2, 1 and 0. Type 9
                                        // only reports, type 3 closes the Bluetooth reader, and
                                        // the others change discovery.
                                        case "SRTNI":
                                            try {
                                                PrintWriter out = new PrintWriter(
                                                        socket.getOutputStream(), true);
                                                out.print(getReaderState(9));
                                                if (out.checkError()) {
                                                    Log.i("Listen()", "Client disconnected.");
                                                    connected = false;
                                                }

                                            } catch (Exception ex) {
                                                connected = false;
                                                Log.i("Write()", "Exception caught!");
                                                ex.printStackTrace();
                                            }
                                            break;
                                        case "SRTFO":
                                            try {
                                                PrintWriter out = new PrintWriter(
                                                        socket.getOutputStream(), true);
                                                out.print(getReaderState(4));
                                                if (out.checkError()) {
                                                    Log.i("Listen()", "Client disconnected.");
                                                    connected = false;
                                                }

                                            } catch (Exception ex) {
                                                connected = false;
                                                Log.i("Write()", "Exception caught!");
                                                ex.printStackTrace();
                                            }
                                            break;
                                        case "SRTTH":
                                            try {
                                                PrintWriter out = new PrintWriter(
                                                        socket.getOutputStream(), true);
                                                out.print(getReaderState(3));
                                                if (out.checkError()) {
                                                    Log.i("Listen()", "Client disconnected.");
                                                    connected = false;
                                                }

                                            } catch (Exception ex) {
                                                connected = false;
                                                Log.i("Write()", "Exception caught!");
                                                ex.printStackTrace();
                                            }
                                            break;
                                        case "SRTTW":
                                            try {
                                                PrintWriter out = new PrintWriter(
                                                        socket.getOutputStream(), true);
                                                out.print(getReaderState(2));
                                                if (out.checkError()) {
                                                    Log.i("Listen()", "Client disconnected.");
                                                    connected = false;
                                                }

                                            } catch (Exception ex) {
                                                connected = false;
                                                Log.i("Write()", "Exception caught!");
                                                ex.printStackTrace();
                                            }
                                            break;
                                        case "SRTON":
                                            try {
                                                PrintWriter out = new PrintWriter(
                                                        socket.getOutputStream(), true);
                                                out.print(getReaderState(1));
                                                if (out.checkError()) {
                                                    Log.i("Listen()", "Client disconnected.");
                                                    connected = false;
                                                }

                                            } catch (Exception ex) {
                                                connected = false;
                                                Log.i("Write()", "Exception caught!");
                                                ex.printStackTrace();
                                            }
                                            break;
                                        case "SRTZE":
                                            try {
                                                PrintWriter out = new PrintWriter(
                                                        socket.getOutputStream(), true);
                                                out.print(getReaderState(0));
                                                if (out.checkError()) {
                                                    Log.i("Listen()", "Client disconnected.");
                                                    connected = false;
                                                }

                                            } catch (Exception ex) {
                                                connected = false;
                                                Log.i("Write()", "Exception caught!");
                                                ex.printStackTrace();
                                            }
                                            break;
                                        // Reports 01 while the notification loop flag is set and
                                        // 00 after notifications were stopped.
                                        case "SNTNI":
                                            try {
                                                PrintWriter out = new PrintWriter(
                                                        socket.getOutputStream(), true);
                                                out.print(isRunning ? "01" : "00");
                                                if (out.checkError()) {
                                                    Log.i("Listen()", "Client disconnected.");
                                                    connected = false;
                                                }
                                            } catch (Exception ex) {
                                                connected = false;
                                                Log.i("Write()", "Exception caught!");
                                                ex.printStackTrace();
                                            }
                                            break;
                                        // Starts a new loop only when notifications had been
                                        // stopped, then always answers 01.
                                        case "SNTON":  // resume notifications
                                            try {
                                                PrintWriter out = new PrintWriter(
                                                        socket.getOutputStream(), true);
                                                if (isRunning == false) {
                                                    isRunning = true;
                                                    startNotificationLoop();
                                                }
                                                out.print("01");  // response to client
                                                if (out.checkError()) {
                                                    Log.i("Listen()", "Client disconnected.");
                                                    connected = false;
                                                }
                                            } catch (Exception ex) {
                                                connected = false;
                                                Log.i("Write()", "Exception caught!");
                                                ex.printStackTrace();
                                            }
                                            break;
                                        // The loop thread exits at its next check of isRunning.
                                        // Both notification ids are cancelled right away, so the
                                        // icons disappear without waiting for that check.
                                        case "SNTZE": // stop notifications
                                            try {
                                                PrintWriter out = new PrintWriter(
                                                        socket.getOutputStream(), true);

                                                isRunning = false;
                                                mNM.cancel(0);
                                                mNM.cancel(1);
                                                out.print("00"); // response to client
                                                if (out.checkError()) {
                                                    Log.i("Listen()", "Client disconnected.");
                                                    connected = false;
                                                }
                                            } catch (Exception ex) {
                                                connected = false;
                                                Log.i("Write()", "Exception caught!");
                                                ex.printStackTrace();
                                            }
                                            break;
                                        // Runs the library update through getCardStatus(2) and
                                        // replies with its result code.
                                        case "SSTTW":
                                            try {
                                                PrintWriter out = new PrintWriter(
                                                        socket.getOutputStream(), true);
                                                out.print(getCardStatus(2));
                                                if (out.checkError()) {
                                                    Log.i("Listen()", "Client disconnected.");
                                                    connected = false;
                                                }
                                            } catch (Exception ex) {
                                                connected = false;
                                                Log.i("Write()", "Exception caught!");
                                                ex.printStackTrace();
                                            }
                                            break;
                                        // Replies 00 whether or not the write succeeded, then
                                        // stopSelf leads to onDestroy, which ends the whole
                                        // process.
                                        case "SSTZE": {
                                            try {
                                                PrintWriter out = new PrintWriter(
                                                        socket.getOutputStream(), true);
                                                out.print("00");
                                                if (out.checkError()) {
                                                    Log.i("Listen()", "Client disconnected.");
                                                }
                                                stopSelf();
                                            } catch (Exception ex) {
                                                connected = false;
                                                Log.i("Write()", "Exception caught!");
                                                ex.printStackTrace();
                                            }
                                            break;
                                        }

                                    }
                                } catch (Exception ex) {
                                    // Read timeouts and errors thrown while handling the command
                                    // arrive here. connected keeps its current value, so a timeout
                                    // leads to another read attempt.
                                    Log.i("Write()", "Exception caught!");
                                    ex.printStackTrace();
                                }
                            } catch (Exception ex) {
                                Log.i("Write()", "Exception caught!");
                                ex.printStackTrace();
                            }
                        }

                        // Closing after the loop means each connection carries at most one
                        // command; a client sends a new connection for each request.
                        socket.close();

                    } catch (Exception ex) {
                        // A failure in accept, in setting the timeout or in closing ends the
                        // listener thread for good.
                        Log.i("Listen()", "Exception caught!");
                        ex.printStackTrace();
                        return;
                    }
                }
            }
        });
        listenThread.start();

    }

    /**
     * Starts classic discovery only when auto discovery is on, no Bluetooth reader is matched and
     * the adapter is enabled. Because auto discovery is checked first, btAdapter is not touched
     * while auto discovery is off.
     */
    private void resumeDiscovery()
    {
        if(BTAutoDiscovery == true && BTDeviceMatched == false && btAdapter.isEnabled()) {

            startDiscovery();
        }
    }

    /**
     * Polls for a USB reader every three seconds until connectUsb returns 0 (usable) or -2
     * (matched but unusable); any other result keeps polling. It is started from onCreate, after
     * each USB detach, and by getCardStatus when an unusable reader should be retried.
     */
    private void startUsbMonitor() {

        listenThread=new Thread(new Runnable() {
            @Override
            public void run() {
                while(!USBDeviceMatched) {
                    try {
                        Thread.sleep(3000);
                        // The sleep comes before the first attempt, so even a reader already
                        // attached at start-up is found about three seconds later.
                        switch(readerApi.connectUsb(MyService.this))
                        {
                            case 0:
                                USB_OK = true;
                                USBDeviceMatched = true;
                                String time = DateFormat.getDateTimeInstance().format(new Date());
                                writeLog(time + " : " + "connectUSB");
                                break;
                            case -2:
                                USB_OK = false;
                                USBDeviceMatched = true;
                                time = DateFormat.getDateTimeInstance().format(new Date());
                                writeLog(time + " : " + "connectUSB");
                                break;
                        }
                    } catch(InterruptedException ex) { ex.printStackTrace(); }
                }
            }
        });
        listenThread.start();
    }

    /**
     * Once a second, while isRunning holds, this thread picks the two notifications from the
     * reader flags. It does nothing on ticks where a read or state query has set Idle to false.
     */
    private void startNotificationLoop() {

        listenThread=new Thread(new Runnable() {
            @Override
            public void run() {
                while(isRunning) {
                    try {
                        Thread.sleep(1000);

                        // Skipping the tick while a read runs leaves the icons as they were during
                        // that read.
                        if (Idle == true) {
                            // When not scanning, id 0 shows the USB state (case 501) or standby
                            // (case 504), and id 1 shows the Bluetooth state (case 502); a slot
                            // with no reader behind it is cancelled. For example, a matched USB
                            // reader and no Bluetooth reader show 501 on id 0 and cancel id 1.
                            if(BTScanning == false) {
                                if (USBDeviceMatched == true && BTDeviceMatched == false) {
                                    showNotification(501, 0);
                                    mNM.cancel(1);
                                } else if (USBDeviceMatched == false && BTDeviceMatched == true) {
                                    mNM.cancel(0);
                                    showNotification(502, 1);
                                } else if (USBDeviceMatched == true && BTDeviceMatched == true) {
                                    showNotification(501, 0);
                                    showNotification(502, 1);
                                } else if (BTScanning == false) {
                                    showNotification(504, 0);
                                    mNM.cancel(1);
                                }
                            }
                            else
                            {
                                // While scanning, id 0 shows the USB reader only if one is
                                // matched, and id 1 always shows the scanning animation of case
                                // 1503.
                                if (USBDeviceMatched == false) {
                                    mNM.cancel(0);
                                }
                                else {
                                    showNotification(501, 0);
                                }
                                showNotification(1503, 1);
                            }
                        }
                    } catch (Exception e) {
                        // An exception ends only the current tick; the loop carries on with the
                        // next one.
                        e.getStackTrace();
                    }
                }
            }
        });
        listenThread.start();
    }

    /**
     * Last command line read by the listener thread.
     */
    String lastMessage;

    /**
     * Runs the library update and reconnects readers that were not usable before.
     */
    public String getCardStatus(int type)
    {
        // Only type 2 does any work; every other type returns -13 without touching the library.
        switch(type)
        {
            case 2:
                LibraryUpdater libraryUpdater = new LibraryUpdater(MyService.this);
                libraryUpdater.ensureLibraryInstalled();
                String result = libraryUpdater.downloadLibrary();
                // Result 02 triggers a retry of readers that were adopted but unusable, so an
                // updated library can make them usable. The USB reader is retried by dropping the
                // match and polling again, and the Bluetooth reader by reconnecting mDevice in
                // place.
                if(result.compareTo("02") == 0)
                {
                    // Only an unusable USB reader is dropped; a usable one stays matched.
                    if(USBDeviceMatched == true && USB_OK == false)
                    {
                        USBDeviceMatched = false;
                        startUsbMonitor();
                        Log.i(logTag, "disconnectUSB()");
                        String time = DateFormat.getDateTimeInstance().format(new Date());
                        writeLog(time + " : " + "disconnectUSB");
                    }
                    // Only an adopted Bluetooth reader marked unusable is reconnected, with the
                    // same classic or LE choice as in the receiver.
                    if(BTDeviceMatched == true && Bluetooth_OK == false)
                    {
                        try {
                            int ok = 0;
                            if(mDevice.getType() != BluetoothDevice.DEVICE_TYPE_LE) {
                                readerType = 2;
                                ok = btApi.connectDevice(mDevice, this);
                            }
                            else
                            {
                                readerType = 4;
                                ok = bleApi.connectDevice(mDevice, this);
                            }

                            // BTDeviceMatched is true on this path, so a result of 0 skips this
                            // block and reaches the else below, which marks the reader usable. A
                            // result of -2 keeps it unusable.
                            if(ok == 0 && BTDeviceMatched == false)
                            {
                                Bluetooth_OK = true;
                                BTDeviceMatched = true;
                                String time = DateFormat.getDateTimeInstance().format(new Date());
                                writeLog(time + " : " + "connectBT");
                            }
                            if(ok == -2)
                            {
                                Bluetooth_OK = false;
                                BTDeviceMatched = true;
                                String time = DateFormat.getDateTimeInstance().format(new Date());
                                writeLog(time + " : " + "connectBT");
                            }
                            else
                                Bluetooth_OK = true;
                        }
                        catch (Exception e)
                        {
                            e.getStackTrace();
                        }
                    }
                }
                // The library update result is returned unchanged, whatever the reconnect attempts
                // did.
                return result;
            default:
                return "-13";
        }
    }

    /**
     * Get Device Status: USB reader state digit followed by Bluetooth reader state digit
     * (0 = none, 1 = no card / busy, 2 = card present, 3 = reader not usable).
     * @param type
     */
    public String getDeviceState(String type)
    {
        // Builds one state character per reader, USB first. For example, a USB status of 1 and a
        // classic Bluetooth status of 3 give 21, while no USB reader and no Bluetooth reader give
        // 00.
        String state = "0";
        // Marks the service busy for the duration of the status queries, so the notification loop
        // skips its tick.
        Idle = false;
        if(type == "9") {
            if (USBDeviceMatched == true) {
                if (USB_OK == true) {
                    int status = readerApi.getStatus();
                    state = String.valueOf(status);
                    // A USB status outside 1, 2, 3 and 612 is passed through as its own digits, so
                    // the result can be longer than two characters.
                    switch (status) {
                        case 1:
                            state = "2"; // 1 -> "2"
                            break;
                        case 2:
                        case 3:
                        case 612:
                            state = "1";
                            break;
                        default:
                            break;
                    }
                } else
                    state = "3";
            } else
                state = "0";

            // Bluetooth statuses other than 1, 2, 3 and 612 append nothing, so the result can also
            // be a single character.
            if (mDevice != null) {
                if (Bluetooth_OK == true) {
                    // For an LE reader, the status comes from bleApi.initReader rather than
                    // getStatus; the read paths make the same substitution.
                    String blueState = String.valueOf(readerType != 4 ? btApi.getStatus() : bleApi.initReader(this));
                    if (blueState.compareTo("1") == 0)
                    { // 1 -> "2"
                        state += "2";
                    }
                    else if (blueState.compareTo("2") == 0 || blueState.compareTo("3") == 0) {
                        state += "1";
                    }
                    else if (blueState.compareTo("612") == 0) {
                        state += "1";
                    }

                } else
                    state += "3";
            } else
                state += "0";
        }
        // The service is marked idle again only after both readers have been queried.
        Idle = true;

        return state;
    }
    /**
     * Show on Notification area icon and text
     */
    public void showNotification(int _case, int notificationId) {
        // _case picks the icon and text, and notificationId picks the slot that is replaced. While
        // isRunning is false, the slot is cancelled instead, which also removes anything posted
        // before notifications were stopped.
        if(isRunning) {
            // The manager is fetched again on each call, so mNM is set even if this runs before
            // onStartCommand.
            mNM = (NotificationManager) MyService.this.getSystemService(NOTIFICATION_SERVICE);
            String tickerText = "";

            // set the icon and text message according to the case.
            switch (_case) {
                // Cases 400 to 500 in steps of 10 give the USB read-progress icons for 0 to 100
                // percent; for example, 430 shows the USB 30 percent icon.
                case 400:
                    NOTIFICATION_ICON = R.drawable.uzero;
                    tickerText = "USB Data reading... 0%";
                    break;
                case 410:
                    NOTIFICATION_ICON = R.drawable.uten;
                    tickerText = "USB Data reading... 10%";
                    break;
                case 420:
                    NOTIFICATION_ICON = R.drawable.utwenty;
                    tickerText = "USB Data reading... 20%";
                    break;
                case 430:
                    NOTIFICATION_ICON = R.drawable.uthirty;
                    tickerText = "USB Data reading... 30%";
                    break;
                case 440:
                    NOTIFICATION_ICON = R.drawable.ufourty;
                    tickerText = "USB Data reading... 40%";
                    break;
                case 450:
                    NOTIFICATION_ICON = R.drawable.ufifty;
                    tickerText = "USB Data reading... 50%";
                    break;
                case 460:
                    NOTIFICATION_ICON = R.drawable.usixty;
                    tickerText = "USB Data reading... 60%";
                    break;
                case 470:
                    NOTIFICATION_ICON = R.drawable.useventy;
                    tickerText = "USB Data reading... 70%";
                    break;
                case 480:
                    NOTIFICATION_ICON = R.drawable.ueigthty;
                    tickerText = "USB Data reading... 80%";
                    break;
                case 490:
                    NOTIFICATION_ICON = R.drawable.uninety;
                    tickerText = "USB Data reading... 90%";
                    break;
                case 500:
                    NOTIFICATION_ICON = R.drawable.uhundred;
                    tickerText = "USB Data reading... 100%";
                    break;
                // Cases 200 to 300 in steps of 10 are the matching Bluetooth progress icons; for
                // example, 250 shows the Bluetooth 50 percent icon.
                case 200:
                    NOTIFICATION_ICON = R.drawable.bzero;
                    tickerText = "Blutooth Data reading... 0%";
                    break;
                case 210:
                    NOTIFICATION_ICON = R.drawable.bten;
                    tickerText = "Blutooth Data reading... 10%";
                    break;
                case 220:
                    NOTIFICATION_ICON = R.drawable.btwenty;
                    tickerText = "Blutooth Data reading... 20%";
                    break;
                case 230:
                    NOTIFICATION_ICON = R.drawable.bthirty;
                    tickerText = "Blutooth Data reading... 30%";
                    break;
                case 240:
                    NOTIFICATION_ICON = R.drawable.bfourty;
                    tickerText = "Blutooth Data reading... 40%";
                    break;
                case 250:
                    NOTIFICATION_ICON = R.drawable.bfifty;
                    tickerText = "Blutooth Data reading... 50%";
                    break;
                case 260:
                    NOTIFICATION_ICON = R.drawable.bsixty;
                    tickerText = "Blutooth Data reading... 60%";
                    break;
                case 270:
                    NOTIFICATION_ICON = R.drawable.bseventy;
                    tickerText = "Blutooth Data reading... 70%";
                    break;
                case 280:
                    NOTIFICATION_ICON = R.drawable.beigthty;
                    tickerText = "Blutooth Data reading... 80%";
                    break;
                case 290:
                    NOTIFICATION_ICON = R.drawable.bninety;
                    tickerText = "Blutooth Data reading... 90%";
                    break;
                case 300:
                    NOTIFICATION_ICON = R.drawable.bhundred;
                    tickerText = "Blutooth Data reading... 100%";
                    break;
                // Case 503 combines both readers in one notification and picks one of four icons
                // from the two usable flags.
                case 503:
                    if (USB_OK == true && Bluetooth_OK == true) {
                        NOTIFICATION_ICON = R.drawable.con_u_b;
                        tickerText = "USB and Bluetooth readers connected";
                    } else if (USB_OK == false && Bluetooth_OK == true) {
                        NOTIFICATION_ICON = R.drawable.not_re_u_con_b;
                        tickerText = "Can't use this USB reader";
                    } else if (USB_OK == true && Bluetooth_OK == false) {
                        NOTIFICATION_ICON = R.drawable.con_u_not_re_b;
                        tickerText = "Can't use this Bluetooth reader";
                    } else if (USB_OK == false && Bluetooth_OK == false) {
                        NOTIFICATION_ICON = R.drawable.not_re_u_b;
                        tickerText = "Can't use these USB and Bluetooth readers";
                    }
                    break;
                case 501:
                    if (USB_OK) {
                        NOTIFICATION_ICON = R.drawable.con_u;
                        tickerText = "USB reader connected";
                    } else {
                        NOTIFICATION_ICON = R.drawable.not_re_u;
                        tickerText = "Can't use this USB reader";
                    }
                    break;
                case 502:
                    if (Bluetooth_OK) {
                        NOTIFICATION_ICON = R.drawable.con_b;
                        tickerText = "Bluetooth reader connected";
                    } else {
                        NOTIFICATION_ICON = R.drawable.not_re_b;
                        tickerText = "Can't use this Bluetooth reader";
                    }
                    break;
                // Cases 1503 and 1504 show the scanning animation; 1504 also reflects whether the
                // USB reader can be used.
                case 1503:
                    NOTIFICATION_ICON = R.drawable.bluetoothanimate;
                    tickerText = "Bluetooth reader scanning...";
                    break;
                case 1504:
                    if (USB_OK) {
                        NOTIFICATION_ICON = R.drawable.usbbtanimate;
                        tickerText = "Bluetooth reader scanning...";
                    } else {
                        NOTIFICATION_ICON = R.drawable.nusbbtanimate;
                        tickerText = "Can't use this USB reader, Bluetooth reader scanning...";
                    }
                    break;
                // Cases 9901, 9902 and 999 show the license-update text with a USB, Bluetooth or
                // standby animation.
                case 9901:
                    NOTIFICATION_ICON = R.drawable.usbanimate;
                    tickerText = "License file is updating...";
                    break;
                case 9902:
                    NOTIFICATION_ICON = R.drawable.bluetoothanimate;
                    tickerText = "License file is updating...";
                    break;
                case 999:
                    NOTIFICATION_ICON = R.drawable.standanimate;
                    tickerText = "License file is updating...";
                    break;
                case 1501:
                    NOTIFICATION_ICON = R.drawable.usbanimate;
                    tickerText = "Discovering smart card reader";
                    break;
                case 504:
                    NOTIFICATION_ICON = R.drawable.not_con;
                    tickerText = "Standby, wait for smart card reader";
                    break;
                case 909:
                    NOTIFICATION_ICON = R.drawable.ic_launcher;
                    break;
            }
            // Cases that assign no text, such as 909 or a value not listed, keep the text from the
            // previous call and change only the icon.
            if(tickerText != "")
                NOTIFICATION_TEXT = tickerText;

            // Tapping the notification opens MainActivity. setOngoing keeps it from being swiped
            // away, and a repeated notify with the same id replaces it in place.
            PendingIntent contentIntent = PendingIntent.getActivity(MyService.this, 0, new Intent(MyService.this, MainActivity.class), 0);
            mBuilder=new NotificationCompat.Builder(MyService.this);
            mBuilder.setContentIntent(contentIntent)
                    .setSmallIcon(NOTIFICATION_ICON)
                    .setWhen(0)
                    .setOngoing(true)
                    .setContentTitle(notificationTitle)
                    .setContentText(NOTIFICATION_TEXT);

            notification = mBuilder.build();
            notification.tickerView = null;
            mNM.notify(notificationId, notification);
        }
        else
        {
            // Reached when notifications are stopped, so any caller's request only clears its
            // slot.
            mNM.cancel(notificationId);
        }
    }

    /**
     * Connects a device found by the LE scan callbacks, using the same result rules as the
     * discovery-finished branch of mReceiver. It then stops any classic discovery and resumes it
     * if auto discovery still applies.
     */
    @SuppressLint("InlinedApi")
    public void connectDevice(BluetoothDevice mmdevice)
    {
        if(mmdevice != null) {
            Log.i("Discover Finish()", mmdevice.getAddress());
            String time="";
            try {
                int ok = 0;
                if(mmdevice.getType() != BluetoothDevice.DEVICE_TYPE_LE) {
                    readerType = 2;
                    ok = btApi.connectDevice(mmdevice, MyService.this);
                }
                else
                {
                    readerType = 4;
                    ok = bleApi.connectDevice(mmdevice, MyService.this);
                }


                // Result 0 adopts the device only while no reader is matched, so a second scan
                // result cannot replace the current reader.
                if(ok == 0 && BTDeviceMatched == false)
                {
                    Bluetooth_OK = true;
                    mDevice = mmdevice;
                    BTDeviceMatched = true;
                    // For an LE reader, a thread calls bleApi.connect every 175 seconds, just
                    // under three minutes, for as long as any Bluetooth reader stays matched. It
                    // sleeps first, so the first call comes 175 seconds after connecting.
                    if(readerType == 4) {
                        // keep the BLE session alive while the reader stays matched
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                while (BTDeviceMatched) {
                                    try {
                                        Thread.sleep(175000);
                                        bleApi.connect(MyService.this);
                                    }
                                    catch(InterruptedException ex) { ex.printStackTrace(); }
                                }
                            }
                        }).start();
                    }
                    mmdevice = null;
                    time = DateFormat.getDateTimeInstance().format(new Date());
                    writeLog(time + " : " + "connectBT");
                }
                // Result -2 adopts the device but marks it unusable; any other result, including
                // 0, ends in the else branch, which sets Bluetooth_OK to true.
                if(ok == -2)
                {
                    Bluetooth_OK = false;
                    mDevice = mmdevice;
                    BTDeviceMatched = true;
                    time = DateFormat.getDateTimeInstance().format(new Date());
                    writeLog(time + " : " + "connectBT");
                }
                else
                    Bluetooth_OK = true;

            }
            catch (Exception e)
            {
                e.getStackTrace();
            }
        }

        // Same discovery cleanup as the receiver: cancel what is still running, clear the scanning
        // flag, and let resumeDiscovery decide whether a new cycle starts.
        if(btAdapter != null)
        {
            String msg = "discovery mode stopped.";
            /* Make sure we're not doing discovery anymore */
            if (btAdapter.isDiscovering()) {
                btAdapter.cancelDiscovery();
                msg = "Still in discovery mode.";
            }
            Log.i("Discover Finish()", msg);
        }
        BTScanning = false;
        resumeDiscovery();
    }

    /**
     * Check License file version
     */
    @SuppressLint("NewApi")
    public boolean isLicenseUpToDate() {
        // Returns false when the installed license file is missing or the bundled asset has a
        // higher version. Any other outcome, including an exception while loading either file,
        // returns true.
        try {
            CardOpener co = new CardOpener();
            CardOpener assetco = new CardOpener();
            File dlsFile = new File(param.getDlsPath());
            // A missing file returns false here; onStartCommand checks for the missing file itself
            // before calling this method.
            if (!dlsFile.exists()) {
                return false;
            }
            try {
                // The bundled asset is copied to a temporary file in the base directory, so
                // CardOpener can load it from a path with the same separator as the installed
                // file.
                co.load(param.getDlsPath(), param.getSeparator());
                copyAsset(this, "rdnidlib.dls", param.getBaseDir()
                        + "/rdnidlib2.dls");
                assetco.load(param.getBaseDir() + "/rdnidlib2.dls",
                        param.getSeparator());

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            File dFile = new File(param.getBaseDir() + "/rdnidlib2.dls");
            // Both versions are read before the temporary copy is deleted; the delete result is
            // not used.
            int dlsVersion = co.getVersion();
            int assetVersion = assetco.getVersion();
            boolean result = dFile.delete();
            // Example: installed version 3 and bundled version 4 give false, which makes
            // onStartCommand copy the asset over the installed file. Equal versions, or a newer
            // installed file, give true.
            if (assetVersion > dlsVersion) {
                return false;
            }
        } catch (Exception e) {
        }

        return true;
    }

    /**
     * Type 0 tries the USB reader and falls back to Bluetooth, type 1 uses only USB, and type 2 or
     * any other value uses only Bluetooth. It returns the reader's data when its status is 1, -16
     * when the status is anything else, -2 when the reader tried is matched but unusable, and -3
     * when no reader of the needed kind exists.
     */
    public String readCardData(int type)
    {
        // Idle stays false for the whole read, so the notification loop does not run during it.
        Idle = false;
        switch(type)
        {
        case 0:
            if(USBDeviceMatched == true)
            {
                if(USB_OK == true)
                {
                    int status = readerApi.getStatus();
                    if(status == 1)
                    {
                        String cardData = readerApi.readInfo(this, MyService.this);
                        Idle = true;
                        return cardData;
                    }
                    else if(mDevice != null)
                    {
                        // The USB reader has no card ready, so an adopted Bluetooth reader is
                        // tried next: getStatus for classic readers, initReader for LE readers.
                        if((readerType != 4 ? btApi.getStatus() : bleApi.initReader(this)) == 1)
                        {
                            String cardData = readerType != 4 ? btApi.readInfo(this,MyService.this, mDevice) : bleApi.readInfo(this, MyService.this, mDevice);
                            Idle = true;
                            return cardData;
                        }
                        else
                        {
                            Idle = true;
                            return "-16";
                        }
                    }
                    else
                    {
                        Idle = true;
                        return "-16";
                    }
                }
                else
                {
                    // An unusable USB reader is skipped entirely. With no Bluetooth reader, the
                    // answer is -2 rather than -3, because a USB reader is matched.
                    if(mDevice != null) {
                        if (Bluetooth_OK == true) {
                            int status = readerType != 4 ? btApi.getStatus() : bleApi.initReader(this);
                            if (status == 1) {
                                String cardData = readerType != 4 ? btApi.readInfo(this, MyService.this, mDevice) : bleApi.readInfo(this, MyService.this, mDevice);
                                Idle = true;
                                return cardData;
                            } else {
                                Idle = true;
                                return "-16";
                            }
                        } else {
                            Idle = true;
                            return "-2";
                        }
                    }
                    else {
                        Idle = true;
                        return "-2";
                    }

                }
            }
            else
            {
                // No USB reader: this is the same Bluetooth path as type 2, so the answers are
                // data, -16, -2 or -3.
                if(mDevice != null) {
                    if (Bluetooth_OK == true) {
                        int status = readerType != 4 ? btApi.getStatus() : bleApi.initReader(this);
                        if (status == 1) {
                            String cardData = readerType != 4 ? btApi.readInfo(this, MyService.this, mDevice) : bleApi.readInfo(this, MyService.this, mDevice);
                            Idle = true;
                            return cardData;
                        } else {
                            Idle = true;
                            return "-16";
                        }
                    } else {
                        Idle = true;
                        return "-2";
                    }
                }
                else {
                    Idle = true;
                    return "-3";
                }
            }

        // USB only: data when the status is 1, otherwise -16, -2 for an unusable reader, and -3
        // when none is matched.
        case 1:
            if(USBDeviceMatched == true)
            {
                if(USB_OK == true)
                {
                    int status = readerApi.getStatus();
                    if(status == 1)
                    {
                        String cardData = readerApi.readInfo(this, MyService.this);
                        Idle = true;
                        return cardData;
                    }
                    else
                    {
                        Idle = true;
                        return "-16";
                    }
                }
                else {
                    Idle = true;
                    return "-2";
                }
            }
            else {
                Idle = true;
                return "-3";
            }

        // Bluetooth only. Classic readers are checked with getStatus and LE readers with
        // initReader, and either must return 1 before readInfo is called.
        case 2:
        default:
            if(mDevice != null) {
                if (Bluetooth_OK == true) {
                    if(readerType != 4) {
                        int status = btApi.getStatus();
                        if (status == 1) {
                            String cardData = btApi.readInfo(this, MyService.this, mDevice);
                            Idle = true;
                            return cardData;
                        } else {
                            Idle = true;
                            return "-16";
                        }
                    }
                    else
                    {
                        int status = bleApi.initReader(this);
                        if (status == 1) {
                            String cardData = bleApi.readInfo(this,MyService.this, mDevice);
                            Idle = true;
                            return cardData;
                        } else {
                            Idle = true;
                            return "-16";
                        }
                    }
                } else {
                    Idle = true;
                    return "-2";
                }
            }
            else {
                Idle = true;
                return "-3";
            }
        }
    }

    /**
     * Write log
     * @param logMessage
     */
    public void writeLog(String logMessage)
    {
        // Appends one line per call to logfile.txt in the base directory, creating the file first
        // when it does not exist. I/O failures only print a stack trace, so the caller continues.
        File file = new File(param.getBaseDir() + "/logfile.txt");

        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            // The append flag keeps earlier entries; each call opens and closes the file, so no
            // writer is held between calls.
            BufferedWriter br = new BufferedWriter(new FileWriter(file, true));
            br.append(logMessage);
            br.newLine();
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Starts a BLE scan; the first named device found is connected.
     * @return
     */
    @SuppressWarnings("deprecation")
    public boolean startBleScan(){

        // From API 21 it uses BluetoothLeScanner, and before that the adapter's older LE scan. In
        // both cases, the first result with a non-null name is passed to connectDevice and the
        // scan is stopped, so no filtering by name or service takes place.
        if(Build.VERSION.SDK_INT >= 21)
        {
            final BluetoothLeScanner scanner = btAdapter.getBluetoothLeScanner();
            scanner.startScan(
                    new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {

                            if(Build.VERSION.SDK_INT >= 21) {
                                BluetoothDevice device = result.getDevice();
                                if((device.getName()) != null) {
                                    connectDevice(device);
                                    // this is the ScanCallback itself, which stopScan needs to
                                    // identify which scan to stop.
                                    scanner.stopScan(this);
                                    BTScanning = false;
                                }
                            }
                        }
                    });
        }
        else
        {

            // The older API reports results to an LeScanCallback with the same
            // stop-on-first-named-device behaviour.
            btAdapter.startLeScan(
                    new BluetoothAdapter.LeScanCallback() {
                        @Override
                        public void onLeScan(BluetoothDevice device,
                                             int rssi, byte[] scanRecord) {
                            final String name = device.getName();

                            if(name != null) {
                                connectDevice(device);
                                btAdapter.stopLeScan(this);
                                BTScanning = false;
                            }
                        }
                    });
        }
        // Marks scanning, so the notification loop shows the scanning animation until a named
        // device is found.
        BTScanning = true;

        // Always returns true; getReaderState(4) reads BTScanning rather than this value.
        return true;
    }

    /**
     * Start classic Bluetooth discovery, cancelling any discovery in progress.
     */

    void startDiscovery()
    {
        /* First of all, we need to make sure  Bluetooth is actually enabled */
        if (btAdapter.isEnabled() == true) {
            // cancelDiscovery is repeated until the adapter reports it is no longer discovering,
            // then a fresh discovery starts. Found devices and the end of discovery reach
            // mReceiver as broadcasts.
            while(btAdapter.isDiscovering())
                btAdapter.cancelDiscovery();

            Log.i("startDiscovery()", "startDiscovery()");
            btAdapter.startDiscovery();
            // Cleared again by the discovery-finished broadcast, by getReaderState 1 and 4 before
            // they restart scanning, or when the adapter turns off.
            BTScanning = true;
        }

    }

    /**
     * Read all reader data
     * @param type
     * @return
     */
    public byte[] readCardBytes(int type)
    {
        // Uses the same reader choice as readCardData, but errors come back as two bytes: 'E' and
        // then 0xf0 when the reader's status is not 1, 0xfe when the reader tried is unusable,
        // 0xfd when no reader of the needed kind exists, and 0xfb when any exception is thrown.
        try
        {
            Idle = false;
            switch(type)
            {
            case 0:
                if(USBDeviceMatched == true)
                {
                    if(USB_OK == true)
                    {
                        int status = readerApi.getStatus();
                        if(status == 1)
                        {
                            byte[] cardBytes = readerApi.readData(this, MyService.this);
                            Idle = true;
                            return cardBytes;
                        }
                        else if(mDevice != null)
                        {
                            // Fallback from a USB reader with no card ready to the adopted
                            // Bluetooth reader, with the status call chosen by readerType.
                            if((readerType != 4 ? btApi.getStatus() : bleApi.initReader(this)) == 1)
                            {
                                byte[] cardBytes = readerType != 4 ? btApi.readData(this, MyService.this, mDevice) : bleApi.readData(this, MyService.this, mDevice);
                                Idle = true;
                                return cardBytes;
                            }
                            else
                            {
                                Idle = true;
                                byte[] errorbyte = {'E',(byte)0xf0};
                                return errorbyte;
                            }
                        }
                        else
                        {
                            Idle = true;
                            byte[] errorbyte = {'E',(byte)0xf0};
                            return errorbyte;
                        }
                    }
                    else
                    {
                        // Unusable USB reader: only the Bluetooth reader is tried, and with none
                        // adopted the result is the 0xfd bytes.
                        if(mDevice != null) {
                            if (Bluetooth_OK == true) {
                                int status = readerType != 4 ? btApi.getStatus() : bleApi.initReader(this);
                                if (status == 1) {
                                    byte[] cardBytes = readerType != 4 ? btApi.readData(this, MyService.this, mDevice) : bleApi.readData(this, MyService.this, mDevice);
                                    Idle = true;
                                    return cardBytes;
                                } else {
                                    Idle = true;
                                    byte[] errorbyte = {'E',(byte)0xf0};
                                    return errorbyte;
                                }
                            } else {
                                Idle = true;
                                byte[] errorbyte = {'E',(byte)0xfe};
                                return errorbyte;
                            }
                        }
                        else {
                            Idle = true;
                            byte[] errorbyte = {'E',(byte)0xfd};
                            return errorbyte;
                        }
                    }
                }
                else
                {
                    // No USB reader: same as the Bluetooth-only path of type 2.
                    if(mDevice != null) {
                        if (Bluetooth_OK == true) {
                            int status = readerType != 4 ? btApi.getStatus() : bleApi.initReader(this);
                            if (status == 1) {
                                byte[] cardBytes = readerType != 4 ? btApi.readData(this, MyService.this, mDevice) : bleApi.readData(this, MyService.this, mDevice);
                                Idle = true;
                                return cardBytes;
                            } else {
                                Idle = true;
                                byte[] errorbyte = {'E',(byte)0xf0};
                                return errorbyte;
                            }
                        } else
                        {
                            Idle = true;
                            byte[] errorbyte = {'E',(byte)0xfe};
                            return errorbyte;
                        }
                    }
                    else {
                        Idle = true;
                        byte[] errorbyte = {'E',(byte)0xfd};
                        return errorbyte;
                    }
                }

            // USB only; 0xfe means the matched USB reader is unusable, and 0xfd means none is
            // matched.
            case 1:
                if(USBDeviceMatched == true)
                {
                    if(USB_OK == true)
                    {
                        int status = readerApi.getStatus();
                        if(status == 1)
                        {
                            byte[] cardBytes = readerApi.readData(this,MyService.this);
                            Idle = true;
                            return cardBytes;
                        }
                        else
                        {
                            Idle = true;
                            byte[] errorbyte = {'E',(byte)0xf0};
                            return errorbyte;
                        }
                    }
                    else
                    {
                        Idle = true;
                        byte[] errorbyte = {'E',(byte)0xfe};
                        return errorbyte;
                    }
                }
                else {
                    Idle = true;
                    byte[] errorbyte = {'E',(byte)0xfd};
                    return errorbyte;
                }

            // Bluetooth only, with getStatus for classic readers and initReader for LE readers.
            case 2:
            default:
                if(mDevice != null) {
                    if (Bluetooth_OK == true) {

                        if(readerType != 4) {
                            int status = btApi.getStatus();
                            if (status == 1) {
                                byte[] cardBytes = btApi.readData(this, MyService.this, mDevice);
                                Idle = true;
                                return cardBytes;
                            } else {
                                Idle = true;
                                byte[] errorbyte = {'E',(byte)0xf0};
                                return errorbyte;
                            }
                        }
                        else
                        {
                            int status = bleApi.initReader(this);
                            if (status == 1) {
                                byte[] cardBytes = bleApi.readData(this,MyService.this, mDevice);
                                Idle = true;
                                return cardBytes;
                            } else {
                                Idle = true;
                                byte[] errorbyte = {'E',(byte)0xf0};
                                return errorbyte;
                            }
                        }
                    } else
                    {
                        Idle = true;
                        byte[] errorbyte = {'E',(byte)0xfe};
                        return errorbyte;
                    }
                }
                else {
                    Idle = true;
                    byte[] errorbyte = {'E',(byte)0xfd};
                    return errorbyte;
                }
            }

        }
        catch(Exception e)
        {
            // Resets Idle, so a failed read does not keep the notification loop paused.
            Idle = true;
            byte[] errorbyte = {'E',(byte)0xfb};
            return errorbyte;
        }
    }

    /**
     * Read card only id area
     * @param type
     * @return
     */
    public String readCardId(int type)
    {
        // Uses the same reader choice and the same text error codes as readCardData, but reads
        // through readFirstField instead of readInfo.
        Idle = false;
        switch(type)
        {
            case 0:
                if(USBDeviceMatched == true)
                {
                    if(USB_OK == true)
                    {
                        int status = readerApi.getStatus();
                        if(status == 1) {
                            String cardId = readerApi.readFirstField(this, MyService.this);
                            Idle = true;
                            return cardId;
                        }
                        else if(mDevice != null)
                        {
                            // A classic reader must report getStatus 1, and an LE reader must
                            // return 1 from initReader, before readFirstField is called.
                            if(readerType != 4 ? btApi.getStatus() == 1 : bleApi.initReader(this) == 1)
                            {
                                String cardId = readerType != 4 ? btApi.readFirstField(this, MyService.this, mDevice) : bleApi.readFirstField(this, MyService.this, mDevice);
                                Idle = true;
                                return cardId;
                            }
                            else
                            {
                                Idle = true;
                                return "-16";
                            }
                        }
                        else
                        {
                            Idle = true;
                            return "-16";
                        }
                    }
                    else
                    {
                        if(mDevice != null) {
                            if (Bluetooth_OK == true) {
                                if(readerType != 4 ? btApi.getStatus() == 1 : bleApi.initReader(this) == 1)
                                {
                                    String cardId = readerType != 4 ? btApi.readFirstField(this, MyService.this, mDevice) : bleApi.readFirstField(this, MyService.this, mDevice);
                                    Idle = true;
                                    return cardId;
                                }
                                else
                                {
                                    Idle = true;
                                    return "-16";
                                }
                            } else {
                                Idle = true;
                                return "-2";
                            }
                        }
                        else {
                            Idle = true;
                            return "-2";
                        }
                    }
                }
                else
                {
                    if(mDevice != null) {
                        if (Bluetooth_OK == true) {
                            if(readerType != 4 ? btApi.getStatus() == 1 : bleApi.initReader(this) == 1)
                            {
                                String cardId = readerType != 4 ? btApi.readFirstField(this, MyService.this, mDevice) : bleApi.readFirstField(this, MyService.this, mDevice);
                                Idle = true;
                                return cardId;
                            }
                            else
                            {
                                Idle = true;
                                return "-16";
                            }
                        } else {
                            Idle = true;
                            return "-2";
                        }
                    }
                    else {
                        Idle = true;
                        return "-3";
                    }
                }

            // USB only: the id when the status is 1, otherwise -16, -2 for an unusable reader, and
            // -3 when none is matched.
            case 1:
                if(USBDeviceMatched == true)
                {
                    if(USB_OK == true)
                    {
                        int status = readerApi.getStatus();
                        if(status == 1)
                        {
                            String cardId = readerApi.readFirstField(this,MyService.this);
                            Idle = true;
                            return cardId;
                        }
                        else
                        {
                            Idle = true;
                            return "-16";
                        }
                    }
                    else {
                        Idle = true;
                        return "-2";
                    }
                }
                else {
                    Idle = true;
                    return "-3";
                }

            // Bluetooth only, with the same status checks as in the other two read methods.
            case 2:
            default:
                if(mDevice != null) {
                    if (Bluetooth_OK == true) {
                        if(readerType != 4) {
                            int status = btApi.getStatus();
                            if (status == 1) {
                                String cardId = btApi.readFirstField(this, MyService.this, mDevice);
                                Idle = true;
                                return cardId;
                            } else {
                                Idle = true;
                                return "-16";
                            }
                        }
                        else
                        {
                            int status = bleApi.initReader(this);
                            if (status == 1) {
                                String cardId = bleApi.readFirstField(this,MyService.this, mDevice);
                                Idle = true;
                                return cardId;
                            } else {
                                Idle = true;
                                return "-16";
                            }
                        }
                    } else {
                        Idle = true;
                        return "-2";
                    }
                }
                else {
                    Idle = true;
                    return "-3";
                }
        }
    }

    /**
     * On Destroy set service terminate
     */
    @Override
    public void onDestroy() {
        Log.d(logTag, "onDestroy");
        String time = DateFormat.getDateTimeInstance().format(new Date());
        writeLog(time + " : " + "onDestroy");
        // Setting isRunning false makes any later showNotification call cancel instead of post.
        isRunning = false;

        // Both slots are cleared before the process ends, so no ongoing icon is left behind.
        mNM.cancel(0);
        mNM.cancel(1);
        // killProcess ends the whole app process, so the socket listener, USB poller, notification
        // loop and keep-alive threads all stop with it.
        android.os.Process.killProcess(android.os.Process.myPid());
        readerApi = null;
    }

    /**
     * Controls Bluetooth discovery and reports its state:
     * "02" auto discovery on, "01" scanning, "00" idle, "03" disconnected, "-17" Bluetooth off.
     */
    public String getReaderState(int type)
    {

        // Each type either changes discovery and reports the result, or only reports: 02 means
        // auto discovery is on, 01 means a scan is running without auto discovery, and 00 means
        // neither.
        switch(type)
        {
            // Type 0 stops discovery and turns auto discovery off, reporting the state from before
            // the call: 02 when auto discovery was on and scanning, 01 when a manual scan was
            // running, and 00 otherwise. BTScanning is left for the discovery-finished broadcast
            // to clear.
            case 0:
                if(btAdapter.isEnabled()) {
                    btAdapter.cancelDiscovery();
                }
                if(BTAutoDiscovery == true) {
                    BTAutoDiscovery = false;
                    if(BTScanning == true) {
                        return "02";
                    }
                    else {
                        return "00";
                    }
                }
                else
                {
                    if(BTScanning == true) {
                        return "01";
                    }
                    else {
                        return "00";
                    }
                }

            // Type 1 starts one manual classic discovery. If auto discovery was on, it is turned
            // off and the running discovery is cancelled and waited for before discovery starts
            // again. The result is 01 once discovery is marked scanning, 01 without a restart when
            // a manual scan is already running, and -17 when Bluetooth is off.
            case 1:
                if(btAdapter.isEnabled()) {

                    if (BTAutoDiscovery == true) {
                        BTAutoDiscovery = false;
                        btAdapter.cancelDiscovery();
                        // Blocks the calling thread until the adapter reports that discovery has
                        // stopped, so startDiscovery does not begin while the old run is still
                        // ending.
                        while (btAdapter.isDiscovering())
                        {}
                        BTScanning = false;

                        startDiscovery();
                        if(BTAutoDiscovery == true) {
                            return "02";
                        }
                        else if(BTAutoDiscovery == false && BTScanning == false) {
                            return "00";
                        }
                        else if(BTAutoDiscovery == false && BTScanning == true) {
                            return "01";
                        }
                    }
                    else if(BTAutoDiscovery == false && BTScanning == false)
                    {
                        startDiscovery();
                        if(BTAutoDiscovery == true) {
                            return "02";
                        }
                        else if(BTAutoDiscovery == false && BTScanning == false) {
                            return "00";
                        }
                        else if(BTAutoDiscovery == false && BTScanning == true) {
                            return "01";
                        }
                    }
                    else if(BTAutoDiscovery == false && BTScanning == true) {
                        return "01";
                    }

                }
                else
                {
                    // With the adapter off, auto discovery is dropped, so it does not resume by
                    // itself when Bluetooth comes back on.
                    BTAutoDiscovery = false;
                    return "-17";
                }

            // Type 2 turns auto discovery on and starts a discovery if none is running. It always
            // returns 02, because the flag is set just before the check. From then on, each
            // discovery-finished broadcast starts the next cycle until a reader is matched.
            case 2:
                BTAutoDiscovery = true;

                if(BTAutoDiscovery == true) {
                    if(btAdapter.isDiscovering() == false)
                        resumeDiscovery();
                    return "02";
                }
                else if(BTAutoDiscovery == false && BTScanning == false) {
                    return "00";
                }
                else if(BTAutoDiscovery == false && BTScanning == true) {
                    return "01";
                }
            // Type 3 closes the classic reader or resets the LE session for mDevice, and returns
            // 03 in both cases and also when no reader is adopted. It does not clear mDevice or
            // BTDeviceMatched; the adapter-off branch of the receiver clears the match flag
            // afterwards.
            case 3:{
                if(mDevice != null)
                {
                    if(readerType != 4) {
                        btApi.getReader().close();
                    }
                    else
                    {
                        bleApi.resetDevice();
                    }
                    return "03";
                }
                else
                    return "03";
            }

            // Type 4 works like type 1 but starts an LE scan instead of classic discovery.
            case 4:
                if(btAdapter.isEnabled()) {
                    if (BTAutoDiscovery == true) {
                        BTAutoDiscovery = false;
                        btAdapter.cancelDiscovery();
                        while (btAdapter.isDiscovering())
                        {}
                        BTScanning = false;
                        // startBleScan marks scanning at once, so a scan started here returns 01.
                        startBleScan();
                        if(BTAutoDiscovery == true) {
                            return "02";
                        }
                        else if(BTAutoDiscovery == false && BTScanning == false) {
                            return "00";
                        }
                        else if(BTAutoDiscovery == false && BTScanning == true) {
                            return "01";
                        }
                    }
                    else if(BTAutoDiscovery == false && BTScanning == false)
                    {
                        startBleScan();
                        if(BTAutoDiscovery == true) {
                            return "02";
                        }
                        else if(BTAutoDiscovery == false && BTScanning == false) {
                            return "00";
                        }
                        else if(BTAutoDiscovery == false && BTScanning == true) {
                            return "01";
                        }
                    }
                    else if(BTAutoDiscovery == false && BTScanning == true) {
                        return "01";
                    }

                }
                else
                {
                    BTAutoDiscovery = false;
                    return "-17";
                }

            // Type 9 only reports: 02 while auto discovery is on, otherwise 01 if scanning and 00
            // if not.
            case 9:
                if(BTAutoDiscovery == true) {
                    return "02";
                }
                else if(BTAutoDiscovery == false && BTScanning == false) {
                    return "00";
                }
                else if(BTAutoDiscovery == false && BTScanning == true)
                {
                    return "01";
                }
        }
        // Any type not handled above returns -13.
        return "-13";
    }



    /**
     * Get device info as '#'-separated fields
     * @param type
     * @return
     * @throws PackageManager.NameNotFoundException
     */
    String[] outputFields;
    public String getDeviceInfo(int type) throws PackageManager.NameNotFoundException
    {
        CardOpener co = new CardOpener();
        try {
            // Load failures of these two kinds are only logged, and the fields below are then
            // built from the CardOpener in whatever state it was left.
            co.load(param.getDlsPath(), param.getSeparator());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Date LicenseSDate = co.getDate();
        // Every call also copies the license date into param as a side effect.
        param.setDate(co.getDate());

        String sVersion ="";
        File dlsFile = new File(param.getDlsPath());
        // The result is <path>#<date> when the file has a date, <path># when it has none, and -12
        // when the file is absent.
        if (dlsFile.exists()) {
            if(LicenseSDate == null)
                sVersion = param.getDlsPath() + "#";
            else
                sVersion = param.getDlsPath() + "#" + dateFormat.format(LicenseSDate);
        }
        else {
            sVersion = "-12";
        }

        StringBuilder sb = new StringBuilder();
        String s = "";
        for (int i = 0; i < s.length(); i += 2) {
            String byteStr = s.substring(i, i + 2);
            int val = Integer.parseInt(byteStr, 16);
            sb.append((char) val);
        }

        String sLibraryVersion = sb.toString();

        String sDeviceName = param.getAppName();

        String pathName = "";
        // Filled only when a USB reader is matched; for a usable reader, the uppercased template
        // path is rewritten according to which fixed substring it contains.
        if(USBDeviceMatched) {
            pathName = param.getTemplatePath();
            if (USB_OK) {
                pathName = pathName.toUpperCase();

                if (pathName.indexOf("2900") != -1)
                    pathName = "";
                else if (pathName.indexOf("2910") != -1)
                    pathName = "";
                else if (pathName.indexOf("") != -1)
                    pathName = "";
                else if (pathName.indexOf("301") != -1)
                    pathName = pathName + (readerType != 4 ? "BT-USB" : "");
                else {
                    pathName = "";
                }
            }
        }



        String tjson = "";
        String btName = "";
        // tjson is filled whenever a USB reader is matched, and btName whenever a Bluetooth reader
        // is adopted; with neither, both stay empty.
        if(mDevice != null && USBDeviceMatched)
        {
            tjson = pathName +" - "+param.getLogPath();

            if(Bluetooth_OK)
                btName = (readerType != 4 ? "" : "") + mDevice.getName();
            else
                btName = (readerType != 4 ? "" : "") + mDevice.getName();
        }
        else if(mDevice == null && USBDeviceMatched)
        {
            tjson = pathName +" - "+param.getLogPath();
            btName = "";
        }
        else if(mDevice != null && !USBDeviceMatched)
        {
            tjson = "";
            if(Bluetooth_OK)
                btName = (readerType != 4 ? "" : "") + mDevice.getName();
            else
                btName = (readerType != 4 ? "" : "") + mDevice.getName();
        }


        // The folder name and the installed versionName, separated by a space. getPackageInfo can
        // throw NameNotFoundException, which this method passes on to the caller.
        String sAppVersion = param.getFolderName() + " " +getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

        // Type 5 reports the base directory, which also holds the log file and the temporary
        // license copy.
        String sTemplatePath = param.getBaseDir();

        // A type outside 0 to 5 matches no case and reuses whatever array outputFields held from
        // an earlier call.
        switch(type)
        {
        case 0:
        {
            outputFields = new String[3];
            outputFields[0] = sAppVersion;
            outputFields[1] = "";
            outputFields[2] = "Copyright Sample Devices Inc.";
            break;
        }
        case 1:
        {
            outputFields = new String[1];
            outputFields[0] = sDeviceName;
            break;
        }
        case 2:
        {
            outputFields = new String[2];
            outputFields[0] = tjson;
            outputFields[1] = btName;

            break;
        }
        case 3:
        {
            outputFields = new String[1];
            outputFields[0] = getDeviceState("9");
            break;
        }
        case 4:
            outputFields = new String[1];
            outputFields[0] = sVersion;
            break;
        case 5:
            outputFields = new String[1];
            outputFields[0] = sTemplatePath;
            break;
        }
        String t = "";
        for(int i=0;i<outputFields.length;i++)
        {
            if(i != outputFields.length - 1)
            {
                // Escaping # as * in every field but the last keeps the field count intact for a
                // client that splits on #.
                outputFields[i] = outputFields[i].replace("#", "*");
                t += outputFields[i] + "#";
            }
            else t += outputFields[i];
        }
        return t;
    }

    /**
     * Title of every notification: set from the HostAppName extra in onStartCommand, or from
     * param's app name when no extra was given.
     */
    String notificationTitle;
    android.os.Handler handler;

    /**
     * Installs or refreshes the license file and shows the start notification.
     * @return returns the value Service.START_STICKY
     */
    @SuppressLint("NewApi")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Installs the bundled license asset when the file is missing, or overwrites it when
        // isLicenseUpToDate reports that the asset is newer. Copy failures are only logged.
        if(!(new File(param.getDlsPath())).exists())
        {
            try {
                copyAsset(this, "rdnidlib.dls", param.getDlsPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            if(isLicenseUpToDate() == false) {
                try {
                    copyAsset(this, "rdnidlib.dls", param.getDlsPath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The system may restart a START_STICKY service with a null intent, so the extra is read
        // only when an intent is present. The name stored in param persists for later
        // notifications and for getDeviceInfo type 1.
        if(intent != null)
        {
            if(intent.hasExtra("HostAppName"))
            {
                String str = (String)intent.getExtras().get("HostAppName");
                param.setAppName(str);
                notificationTitle = "ValtaVel for " + param.getAppName();
            }
        }

        // Fallback for starts without the extra, including sticky restarts; an earlier title is
        // kept because this only applies while it is null.
        if(notificationTitle == null)
        {
            notificationTitle = param.getAppName();
        }

        Log.d(logTag, "onStart");
        String time = DateFormat.getDateTimeInstance().format(new Date());
        writeLog(time + " : " + "onStartCommand");
        PendingIntent contentIntent = PendingIntent.getActivity(MyService.this, 0, new Intent(MyService.this, MainActivity.class), 0);

        mNM = (NotificationManager) MyService.this.getSystemService(NOTIFICATION_SERVICE);
        mBuilder=new NotificationCompat.Builder(MyService.this);
        getResources();

        // The first notification goes to id 0 with the current icon and a started text. The
        // notification loop replaces it within about a second while notifications are running.
        mBuilder.setContentIntent(contentIntent)
                .setSmallIcon(NOTIFICATION_ICON)
                .setTicker(param.appFolder+" started")
                .setWhen(0)
                .setOngoing(true)
                .setContentTitle(notificationTitle)
                .setContentText(param.appFolder+" started");

        notification = mBuilder.build();
        mNM.notify(0, notification);

        // START_STICKY asks the system to recreate the service after it is killed for memory,
        // which is why the intent can be null above.
        return Service.START_STICKY;
    }

    /* On Task Removed */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task clears both notifications but leaves the service and its threads
        // running; the loop posts them again on its next tick while isRunning is true.
        super.onTaskRemoved(rootIntent);
        Log.d(logTag, "onTaskRemoved");
        String time = DateFormat.getDateTimeInstance().format(new Date());
        writeLog(time + " : " + "onTaskRemoved");

        mNM.cancel(0);
        mNM.cancel(1);
    }

    /**
     * Task posted to the handler for every received socket message.
     */
    class UiUpdateTask implements Runnable {
        /**
         * The received line is stored, but run only writes a fixed log entry and does not use it.
         */
        private String message;

        public UiUpdateTask(String message) {
            this.message = message;
        }

        @Override
        public void run() {
            Log.i("updateUIThread()", "updateUIThread()");
        }
    }
}
