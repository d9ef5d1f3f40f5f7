/*
 * Manages a Bluetooth card reader session through BluetoothCardReader2, whose connect also takes
 * the stored context. connectDevice links the reader and opens the card session through connect,
 * with a library download as fallback. readInfo, readFirstField and readData each verify the card,
 * read, and then release the session. initReader reads the reader status and puts back any session
 * that was open. resetDevice tears the link down. All instances share the static reader and card
 * objects.
 */
package app.ValtaVel;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import app.device.BluetoothCardReader2;
import app.device.ThaiIdCard;
import app.device.UsbCardReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class BluetoothSessionManager {
    public static LibraryUpdater libraryUpdater;
    Context context;
    private static UsbCardReader reader = new UsbCardReader();
    /**
     * Static: every instance drives the same reader and card session.
     */
    private static BluetoothCardReader2 cardReader = new BluetoothCardReader2();
    private static ThaiIdCard idCard = new ThaiIdCard();
    private String defaultInfo = "unknown########## ########## ##########";
    private String info = defaultInfo;
    ArrayList<BluetoothDevice> devices = new ArrayList<>();
    BluetoothAdapter adapter = null;
    public boolean connected = false;
    private static BluetoothSessionManager instance;
    public int errorCode = 0;

    public static Thread worker;

    public BluetoothSessionManager(Context context){
        this.context = context;

        instance = this;

        ReaderConfig.getInstance();
    }



    /**
     * At most two connect attempts: errorCode counts attempts from 1 and rises only on -2, so two
     * -2 results leave it at 3 and return -2. Other failures return immediately with errorCode
     * cleared. The card is connected with the stored context, not the Service argument.
     */
    public int connect(Service service){
        errorCode = 0x01;
        while (errorCode <= 2) {
            int connectStatus = idCard.connect(this.context, cardReader);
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
     * The Service argument is cast to MyService in the fallback path, so it must be one. Returns 0
     * when linked, -1 for a null device or failed link, -2 for a reused link that would not
     * reconnect, and otherwise connect's code.
     */
    public int connectDevice(BluetoothDevice device, Service context) {

        if (device == null){
            return -1;
        }

        BluetoothDevice oldDevice = cardReader.getDevice();

        if (oldDevice != null){
            // The reuse check compares address strings, not object identity, so a newly obtained
            // BluetoothDevice for the same reader still matches.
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
                // Clears the card's reader binding before the old reader is shut down.
                idCard.connect(this.context, null);
                cardReader.shutdown();
            }
        }

        if (cardReader.connect(device, this.context)) {

            int res = connect(context);
            // Only -2 triggers the library step. The notification and the Idle flag bracket the
            // blocking download, and a second connect runs only when the result is "02".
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

    /**
     * Returns the battery level from the card object. Example: with a session open, it is
     * released, the level is read, and readCardVersion reopens the session. That reopen status is
     * dropped, so the caller sees only the level.
     */
    int initReader(MyService ctx){
        boolean sessionOpen = false;
        // an open session is released before the status is read
        if (idCard.isConnected()){
            closeSession();
            sessionOpen = true;
        }
        int status = idCard.getBatteryLevel();
        if (sessionOpen){
            idCard.readCardVersion(ctx);
        }
        return status;
    }

    public int checkConnection(MyService ctx, Service context, BluetoothDevice device) {

        // A nonzero card version status is handed back as is; 0 means the card answered.
        int status = idCard.readCardVersion(ctx);

        if (status != 0) {
            return status;
        }

        return 0;
    }

    String readInfo(MyService context, Service service, BluetoothDevice device){

        int status = checkConnection(context, service, device);

        if ( status == 0  ){
            try {
                String AllTexts = idCard.readCardDetails(context);
                if (AllTexts == null) return "-6";
                AllTexts = AllTexts.replace("#", "#");
                // Trailing empty fields vanish in split, so "x#y#" is rebuilt as "x#y".
                String[] TextData = AllTexts.split("#");
                info = "";
                for (int i = 0; i < TextData.length; i++) {
                    if (i != TextData.length - 1) {
                        info += TextData[i] + "#";
                    } else {
                        info += TextData[i];
                    }
                }
                // Release happens after the text is stored in info, so a -5 release failure still
                // leaves info updated.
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
        try { idCard.release(); return 0; }
        catch (Exception e){ return -5;}
    }


    /**
     * Connects with a null device before close, using the stored context.
     */
    public void resetDevice(){
        cardReader.connect(null, this.context);
        cardReader.close();
    }


    String readFirstField(MyService context, Service service, BluetoothDevice device) {

        int status = checkConnection(context, service, device);

        if ( status == 0  ){
            try {

                // A null result throws on replace and is caught as "-6". Otherwise the first
                // trimmed field is returned; for " 42 #a" that is "42".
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
     * Success returns the raw photo bytes. Failure returns {'E', code}, where code is -3, -4, -7
     * or -8 from checkConnection and -5 for everything else, including a null stream or a failed
     * release.
     */
    byte[] readData(MyService context, Service service, BluetoothDevice device) {

        int status = checkConnection(context, service, device);

        if (status == 0){
            try{
                InputStream photoStream = idCard.getPhotoStream(context);
                if (photoStream != null){
                    ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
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
                // On an I/O error the session is still released before the error array is
                // returned.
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
