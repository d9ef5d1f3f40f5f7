/*
 * Finds a USB smart-card reader, opens it and runs card reads over the shared static reader and
 * card objects. Every read method calls checkUsb, which runs connectUsb to locate the device,
 * check permission, open or reopen the reader and start the card session. checkUsb then confirms
 * the card with readCardVersion. After text or the photo is read, closeSession releases the
 * session. connect makes a single attempt, and a failure there leads to a library install and
 * download before one retry.
 */
package app.ValtaVel;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import app.device.CardReader;
import app.device.ThaiIdCard;
import app.device.UsbCardReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Reads a card over USB. The reader and the ThaiIdCard are static, so every instance shares one open
 * device and one card session.
 */
public class UsbDeviceManager {
    public static LibraryUpdater libraryUpdater;
    Context context;
    boolean ready = true;
    /**
     * Handler() needs a Looper on the constructing thread.
     */
    Handler handler = new Handler();
    private static UsbCardReader reader = new UsbCardReader();
    private static ThaiIdCard idCard = new ThaiIdCard();
    private UsbManager usbManager;
    private PendingIntent permissionIntent;
    private String defaultInfo = "unknown########## ########## ##########";
    private String info = defaultInfo;
    String name = "unknown";
    public boolean connected = false;
    public int errorCode = 0;

    private static UsbDeviceManager instance;
    public static Thread worker;

    public UsbDeviceManager(Context context){
        this.context = context;

        // A broadcast PendingIntent is prepared below; connectUsb itself only checks hasPermission
        // and does not request it.
        usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);

        // Pending broadcast for USB permission responses
        permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
        // Filter for attach and detach events; it is not registered here
        IntentFilter usbFilter = new IntentFilter();
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);//device setup
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);//device detaching
        instance = this;

        ReaderConfig.getInstance();
    }

    public static CardReader getReader(){
        return reader;
    }

    /**
     * Returns 0 when the card session opens. Returns -1 when no reader is found, its first
     * interface is not the smart-card class, permission is missing, or open fails. Returns -2 when
     * connect fails even after the library step.
     */
    int connectUsb(Service context) {

        UsbDevice device = findUsbDevice();
        if (device == null){
            return -1;
        }
        UsbInterface intf = device.getInterface(0);
        int clz = intf.getInterfaceClass();
        if (clz != UsbConstants.USB_CLASS_CSCID){
            return -1;
        }
        UsbDevice oldDevice = reader.getDevice();
        // Permission is checked by reference: when the reader already holds this same UsbDevice
        // object, the check is skipped.
        if (oldDevice == null || oldDevice != device) {
            if (!usbManager.hasPermission(device)) {
                return -1;
            }
        }

        if (oldDevice != null){
            // Same device again: the card is unbound, the reader reopened and the session
            // restarted, and this branch returns without reaching the open below.
            if (oldDevice.equals(device)) {
                if (oldDevice != null) {
                    connected = false;
                    idCard.connect(this.context, null);
                    if (reader.open(usbManager, device)) {
                        int res = connect(context);
                        // Idle is cleared and a notification shown while the library is installed
                        // and downloaded; connect runs again only if the result is "02".
                        if (res == -2) {
                            // Find Library
                            ((MyService)context).Idle = false;
                            ((MyService)context).showNotification(9901, 0);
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
            } else {
                // A different reader: the card is unbound and the old reader reset before the new
                // one is opened below.
                connected = false;
                errorCode = 0;
                idCard.connect(this.context, null);
                reader.reset();
            }
        }
        else{
            connected = false;
            errorCode = 0;
        }

        if (reader.open(usbManager, device)) {
            int res = connect(context);
            if (res == -2) {
                // Find Library
                ((MyService)context).Idle = false;
                ((MyService)context).showNotification(9901, 0);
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
     * Reconnects on each call, then checks the card version. Example: with no reader attached,
     * connectUsb gives -1, which is mapped to -3. A -2 from connectUsb stays -2, and a nonzero
     * card version status is returned as is.
     */
    public int checkUsb(MyService ctx, Service context) {
        int connectStatus = connectUsb(context);
        if (connectStatus == 0 || connectStatus == 1){
            int readStatus = idCard.readCardVersion(ctx);

            if (readStatus != 0){
                return readStatus;
            }
        }
        else {
            if (connectStatus == -2)
                return -2;
            else
                return -3;
        }
        return 0;
    }

    int getStatus(){
        return idCard.getBatteryLevel();
    }

    /**
     * One attempt only, and every nonzero card status collapses to -2. So a result such as -3 from
     * the card also sends connectUsb into the library step.
     */
    public int connect(Service service){
        int connectStatus = idCard.connect(context, reader);
        if (connectStatus == 0){
            connected = true;
            return 0;
        }
        else{
            return -2;
        }
    }

    String readInfo(MyService context, Service service){

        int status = checkUsb(context, service);
        if ( status == 0  ){
            try {
                String AllTexts = idCard.readCardDetails(context);
                if (AllTexts == null) return "-6";
                AllTexts = AllTexts.replace("#", "#");
                // split removes trailing empty strings, so "a#b##" is rejoined as "a#b".
                String[] TextData = AllTexts.split("#");
                info = "";
                for (int i = 0; i < TextData.length; i++) {
                    if (i != TextData.length - 1) {
                        info += TextData[i] + "#";
                    } else {
                        info += TextData[i];
                    }
                }

                // The session is released after each read; a failing release turns the result into
                // "-5".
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

    /**
     * Keeps only the first '#' field after trimming; a null text throws inside the try and becomes
     * "-6".
     */
    String readFirstField(MyService context, Service service) {

        int status = checkUsb(context, service);
        if ( status == 0  ){
            try {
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
     * Scans every attached device and keeps the last one whose first interface has the smart-card
     * class. With two such readers, the later one in the map's iteration order wins. Devices whose
     * getInterface(0) throws are skipped, and the result is null when none match.
     */
    public UsbDevice findUsbDevice() {
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        UsbDevice usbDevice = null;
        for (UsbDevice _device : deviceList.values()) {
            try {
                UsbInterface intf = _device.getInterface(0);
                int clz = intf.getInterfaceClass();
                if (clz == UsbConstants.USB_CLASS_CSCID) {
                    usbDevice = _device;
                }
            }catch (Exception e){
                e.getStackTrace();
            }
        }
        return usbDevice;
    }

    /**
     * Returns the photo bytes, or {'E', code}. Codes -3, -4, -7 and -8 pass through from checkUsb;
     * -2 and all other failures are reported as -5.
     */
    byte[] readData(MyService context, Service service) {

        int status = checkUsb(context, service);
        if (status == 0){
            try{
                InputStream photoStream = idCard.getPhotoStream(context);
                if (photoStream != null){
                    ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
                    // The stream is read in 16 KiB chunks into memory until read returns -1.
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
                // On an I/O error the session is released before -5 is returned.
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
