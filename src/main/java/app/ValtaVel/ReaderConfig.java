/*
 * Holds app-wide paths and fixed strings in one lazily created instance. The first getInstance
 * call builds baseDir from the external storage root plus the app folder and creates that folder.
 * The path getters append fixed file names to baseDir, while the log, data and template paths stay
 * null until their setters run.
 */
package app.ValtaVel;

import android.os.Environment;

import java.io.File;
import java.util.Date;

public class ReaderConfig {
    static  ReaderConfig instance;
    String appFolder = "ValtaVel";
    String appName = "ValtaVel";
    String folderPath = "/"+appFolder;
    String baseDir;
    String downloadUrl = "https://docs.google.com/uc?export=download&id=DOWNLOAD_FILE_ID";
    String dlsPath = "/rdnidlib.dls";
    String tlsPath = "/rdnidlib.tls";

    String logPath;
    String dataPath;
    String templatePath;
    String separator = ",MS";
    String manualPath = "/AThaiIDManual.pdf";
    String templateFile = "/Template/nid_2b_rl_bb_rc.pngx";
    boolean initialized = false;
    boolean busy = false;
    int stateCode = 0;
    /**
     * Two fixed sample records; each splits on '#' into 27 fields.
     */
    String sampleRecordA = "1234567890123#นาย#ตัวอย่าง#นามรอง#สาธิตสกุล#Mr.#Sample#MiddleName#Satitsakul#1/11#" +
            "หมู่ที่ 1#ตรอกปฐม#ซอยสุขุมวิท 1#ถนนสุขุมวิท#แขวงคลองเตยเหนือ#เขตพระโขนง#กรุงเทพมหานคร#1#25080330#ท้องถิ่นเขตพระโขนง/กรุงเทพมหานคร#25501231#25560329#001#12345678912/12312345#1234567891234#01#12345678912345";
    String sampleRecordB = "1234567890121#นาย#กรุงเทพมหานคร#อมรรัตนโกสินทร์#มหินทรายุธยา#Mr.#Sample#MiddleName#Satitsakul#1/11#" +
            "หมู่ที่ 1#ตรอกปฐม#ซอยสุขุมวิท 1#ถนนสุขุมวิท#แขวงคลองเตยเหนือ#เขตพระโขนง#นนทบุรี#1#25490619#ท้องถิ่นเขตพระโขนง/กรุงเทพมหานคร#25501231#25571231#001#12345678912/12312345#1234567891234#01#12345678912345";
    Date date;

    private ReaderConfig(){/* created only through getInstance */}
    /**
     * The first call creates the instance and runs init once; later calls return the same object.
     */
    public static ReaderConfig getInstance(){
        if(instance==null){
            instance = new ReaderConfig();
            instance.init();
        }
        return instance;
    }

    public void setDate(Date date){this.date = date;}
    public String getFolderName(){return appFolder;}
    public void setAppName(String name){
        this.appName = name;
    }
    public String getAppName(){return appName;}
    public void setLogPath(String logPath){
        this.logPath = logPath;
    }
    public String getLogPath(){return logPath;}

    public String getDownloadUrl(){return this.downloadUrl;}
    public void setDataPath(String path){
        dataPath = path;
    }

    /**
     * The file paths start with '/'. With storage at /storage/emulated/0 this gives
     * /storage/emulated/0/ValtaVel/rdnidlib.dls.
     */
    public String getDlsPath()
    {return this.baseDir+ dlsPath;}
    public void setTemplatePath(String path){ templatePath = path; }
    /**
     * Returns true when the folder, taken relative to external storage, already exists or mkdirs
     * makes it. If mkdirs fails it is tried once more, but false is returned either way.
     */
    static boolean ensureDir(String folder){
        File path = new File(Environment.getExternalStorageDirectory(), folder);
        if(!path.exists()) {
            if(!path.mkdirs()){// Make the path
                // something went wrong
                path.mkdirs();
                return false;
            }
        }
        return true;
    }
    private void init(){
        // baseDir is set before ensureDir runs and its result is not checked, so the getters
        // return paths under it even when the folder could not be made.
        baseDir = Environment.getExternalStorageDirectory() + folderPath;
        ensureDir(folderPath);
    }

    /**
     * Example: with storage at /storage/emulated/0 this returns
     * /storage/emulated/0/ValtaVel/rdnidlib.tls.
     */
    public String getTlsPath(){return this.baseDir + tlsPath;}
    public String getSeparator(){return this.separator;}
    public String getBaseDir() {
        return baseDir;
    }
    public String getTemplatePath(){return this.templatePath;}

    /**
     * A single JSON object literal of default settings. Flags are booleans, threshold and path
     * fields are empty strings, register fields hold the text NULL, and the rg_ fields are
     * integers.
     */
    String defaultSettings = "{  \"AutoSaveCard\":true, \"AutoSaveData\":true, \"AutoSaveCSV\":true, "
            +"\"AutoSaveText\":false, \"AutoSavePhoto\":true, \"AutoSaveLastOnly\":true, "
            +"\"ONBluetooth\":true, \"OffBluetooth\":false, \"Photo\":true, \"Sound\":true, "
            +"\"AlertAge1\":false, \"lessAge\":\"\", \"AlertAge2\":false, \"elessAge\":\"\", "
            +"\"AlertAge3\":false, \"equelAge\":\"\", \"AlertAge4\":false, \"moreAge\":\"\", "
            +"\"AlertAge5\":false, \"emoreAge\":\"\", \"Alert1\":false, \"beforeDate\":\"\", "
            +"\"Alert2\":false, \"ebeforeDate\":\"\", \"Alert3\":false, \"equal\":\"\", "
            +"\"Alert4\":false, \"eafter\":\"\", \"Alert5\":false, \"after\":\"\", "
            +"\"Alert6\":false, \"Alert7\":false, \"bexpire\":\"\", \"Alert8\":false, "
            +"\"Alert9\":false, \"Alert10\":false, \"AddressIN\":\"\", \"Alert11\":false, "
            +"\"AddressOUT\":\"\", \"Alert12\":false, \"First_PID\":\"\", "
            +"\"Alert13\":false, \"Sex\":\"\", \"Path_csv\":\"\", \"RegisterCode\":\"NULL\", "
            +"\"RegisterDescription\":\"NULL\", \"Currentdevice\":\"NULL\", \"rg_bt\":0, "
            +"\"rg_display\":3, \"rg_csv\":1, \"rg_connectType\":2, \"rg_NIDName\":2 }";

}
