/*
 * Drives a Bluetooth card reader through a shared card session and returns each read as a string
 * or as bytes. connectDevice links the reader to a device and opens the session through connect,
 * which retries. When the session still cannot start, it falls back to a library download. Each
 * read method first checks the card with checkConnection, then reads, then releases the session
 * with closeSession, so reads need a prior successful connectDevice. Failures come back as
 * negative status codes: decimal strings for text reads and an 'E'-prefixed byte array for the
 * photo.
 */
package app.ValtaVel;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import app.device.BluetoothCardReader;
import app.device.CardReader;
import app.device.ThaiIdCard;
import app.device.UsbCardReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class BluetoothDeviceManager{

    public static LibraryUpdater libraryUpdater;
    Context context;
    boolean ready = true;
    /**
     * Handler() binds to the Looper of the constructing thread, so the manager must be built on a
     * thread that has one.
     */
    Handler handler = new Handler();
    /**
     * These are static, so all instances share one reader and one card session; cardReader is the
     * reader the methods here use.
     */
    private static UsbCardReader reader = new UsbCardReader();
    private static BluetoothCardReader cardReader = new BluetoothCardReader();
    private static ThaiIdCard idCard = new ThaiIdCard();
    private String defaultInfo = "unknown########## ########## ##########";
    private String info = defaultInfo;
    CardReader.ConnectionType deviceType = CardReader.ConnectionType.UNKOWN_DEVICE;
    String name = "unknown";
    ArrayList<BluetoothDevice> devices = new ArrayList<>();
    BluetoothAdapter adapter = null;
    public boolean connected = false;
    public int errorCode = 0;

    private static BluetoothDeviceManager instance;
    public static Thread worker;

    public BluetoothDeviceManager(Context context){
        this.context = context;

        instance = this;

        ReaderConfig.getInstance();
    }



    /**
     * Tries to open the card session at most twice: errorCode starts at 1 and only a -2 result
     * raises it. Example: two -2 results move errorCode to 2 then 3, the loop ends, and -2 is
     * returned with errorCode left at 3. Any other nonzero result is returned at once with
     * errorCode reset to 0.
     */
    public int connect(Service service){
        errorCode = 0x01;
        while (errorCode <= 2) {
            int connectStatus = idCard.connect(context, cardReader);
            if (connectStatus == 0) {
                errorCode = 0;
                connected = true;
                return 0;
            } else if (connectStatus == -2) {
                errorCode ++;
            } else {
                errorCode = 0;
                return connectStatus;
            }
        }

        return -2;
    }

    /**
     * Returns 0 on success, -1 for a null device or a failed link, -2 for a reused link that would
     * not reconnect, and otherwise connect's code. The Service passed must be a MyService, since
     * the library fallback casts it.
     */
    public int connectDevice(BluetoothDevice device, Service context) {

        if (device == null){
            return -1;
        }

        BluetoothDevice oldDevice = cardReader.getDevice();

        if (oldDevice != null){
            // Same reader as before: unless it reports 612, the existing link is reused and any
            // connect failure is reported as -2. On 612 the reader is closed and a fresh link is
            // made below.
            if (oldDevice.getAddress().contentEquals(device.getAddress())) {
                int status = cardReader.getBatteryLevel();
                if (status != 612) {
                    int connectStatus = connect(context);
                    if (connectStatus != 0) {
                        return -2;
                    }
                    return 0;
                }
                else {
                    cardReader.close();
                }
            } else {
                // Unbinds the card session from the old reader before shutting that reader down
                // and linking the new device.
                idCard.connect(this.context, null);
                cardReader.shutdown();
            }
        }

        if (cardReader.connect(device)) {

            int res = connect(context);
            // -2 means connect gave up after its retries. The library is installed and downloaded
            // while the service is marked not idle, and connect is retried once, only when the
            // download result is "02".
            if (res == -2) {
                // Find Library
                ((MyService)context).Idle = false;
                ((MyService)context).showNotification(9902, 1);
                libraryUpdater = new LibraryUpdater(context);
                libraryUpdater.ensureLibraryInstalled();
                String result = libraryUpdater.downloadLibrary();
                ((MyService)context).Idle = true;
                if(result.compareTo("02")==0) {
                    res = connect(context);
                }
            }
            return res;
        }
        else {
            return -1;
        }
    }

    public int checkConnection(MyService ctx, Service context, BluetoothDevice device) {
        int status = idCard.readCardVersion(ctx);

            if (status != 0) {
                return status;
            }

        return 0;
    }

    public BluetoothCardReader getReader(){
        return cardReader;
    }

    int getStatus(){
        return idCard.getBatteryLevel();
    }

    String readInfo(MyService context, Service service, BluetoothDevice device){

        int status = checkConnection(context, service, device);
        if ( status == 0  ){
            try {
                String AllTexts = idCard.readCardDetails(context);
                if (AllTexts == null) return "-6";
                AllTexts = AllTexts.replace("#", "#");
                // split drops trailing empty fields, so the rebuilt string can be shorter: "a#b##"
                // becomes "a#b".
                String[] TextData = AllTexts.split("#");
                info = "";
                for (int i = 0; i < TextData.length; i++) {
                    if (i != TextData.length - 1) {
                        info += TextData[i] + "#";
                    } else {
                        info += TextData[i];
                    }
                }
                // The session is released after each read; a release failure returns "-5" even
                // though info already holds the new text.
                status = closeSession();
                if (status != 0) return String.valueOf(status);
                return info;
            } catch (Exception e) {
                return "-6";
            }
        }
        else{
            return String.valueOf(status);
        }
    }

    int closeSession(){
        try {
            idCard.release();
            return 0;
        } catch (Exception e){
            return -5;
        }
    }


    String readFirstField(MyService context, Service service, BluetoothDevice device) {

        int status = checkConnection(context, service, device);
        if ( status == 0  ){
            try {
                // Only the first trimmed field is kept: " 1234 #A#B" yields "1234". A null from
                // readCardInfo throws inside the try and comes back as "-6".
                String AllTexts = idCard.readCardInfo(context);
                AllTexts = AllTexts.replace("#", "#");
                String[] TextData = AllTexts.split("#");
                for (int i = 0; i < TextData.length; i++) {
                    TextData[i] = TextData[i].trim();
                }
                info = TextData[0];
                status = closeSession();
                if (status != 0) return String.valueOf(status);
                return info;
            } catch (Exception e) {
                return "-6";
            }
        }
        else{
            return String.valueOf(status);
        }
    }

    /**
     * Returns the photo bytes, or {'E', code}. checkConnection codes -3, -4, -7 and -8 keep their
     * value, and every other failure is reported as -5.
     */
    byte[] readData(MyService context, Service service, BluetoothDevice device) {

        int status = checkConnection(context, service, device);
        if (status == 0){
            try{
                InputStream photoStream = idCard.getPhotoStream(context);
                if (photoStream != null){
                    ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
                    // Copies the stream in 16 KiB chunks until read returns -1 at end of stream.
                    byte[] buffer = new byte[16384];
                    int bytestream_read = 0;
                    while ((bytestream_read = photoStream.read(buffer, 0, buffer.length)) != -1) {
                        bytestream.write(buffer, 0, bytestream_read);
                    }
                    bytestream.flush();

                    status = closeSession();
                    if (status != 0) return new byte[]{'E', -5};

                    return bytestream.toByteArray();
                }
                else
                    return new byte[]{'E', -5};
            }
            catch(IOException e){
                e.printStackTrace();
                closeSession();
                return new byte[]{'E', -5};
            }
        }
        else if(status == -3) {
            return new byte[]{'E', -3};
        }
        else if(status == -4) {
            return new byte[]{'E', -4};
        }
        else if(status == -7) {
            return new byte[]{'E', -7};
        }
        else if(status == -8) {
            return new byte[]{'E', -8};
        }
        else {
            return new byte[]{'E', -5};
        }
    }

}
