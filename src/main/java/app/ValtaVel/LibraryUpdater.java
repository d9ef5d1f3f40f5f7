/*
 * Keeps an on-device card-reading library file current by comparing the version in the installed
 * file at the configured dls path against a newer candidate, either a fresh download or a copy of
 * the bundled asset, and replacing the installed file only when the candidate's version is
 * strictly higher. downloadLibrary checks connectivity and retries updateLibrary, reporting the
 * outcome as a string code. ensureLibraryInstalled falls back to the bundled asset when the
 * installed file is missing or older. All paths and the separator come from the shared
 * ReaderConfig singleton, and the files written under the base dir are scratch copies deleted
 * after comparison.
 */
package app.ValtaVel;

import android.app.Service;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StrictMode;

import card.CardOpener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;

public class LibraryUpdater {

	Service service;
	ReaderConfig config = ReaderConfig.getInstance();

	/**
	 * Instanciar classe de atualização da biblioteca de leitura
	 * 
	 * @param service
	 */
	public LibraryUpdater(Service service) {
		this.service = service;
    }

	private void copyAsset(Context context, String srcPath, String dstPath)	throws IOException
    {
		try (InputStream asset = context.getAssets().open(srcPath);
				FileOutputStream file = new FileOutputStream(dstPath)) {
			copyStream(asset, file);
			file.flush();
		}
    }
    
    /**
     * Copies until read reports no bytes; the caller owns and closes both streams.
     */
    private void copyStream(InputStream input, OutputStream output) throws IOException
    {
		byte[] buffer = new byte[5120];
		
		for (;;) {
			int n = input.read(buffer);
			if (n <= 0)
				break;
			output.write(buffer, 0, n);
		}
    }
    
    /**
     * Returns "-18" when any step of the download throws and "02" once the comparison has run,
     * whether or not the installed file was replaced.
     */
    public String updateLibrary() {
        try {
	        URL url = new URL(config.getDownloadUrl());
	        URLConnection conection = url.openConnection();
	        conection.connect();
	
	        // download the file
	        try (InputStream input = new BufferedInputStream(conection.getInputStream());
	             OutputStream output = new FileOutputStream(config.getBaseDir() + "/rdnidlib.cdls")) {
	
	            byte data[] = new byte[1024];
	
	            int count;
	
	            while ((count = input.read(data)) != -1) {
	                output.write(data, 0, count);
	            }
	
	            output.flush();
	        }
        } catch (Exception e) {
        	return "-18";
        }
        
        CardOpener sFileOpener = new CardOpener();
        CardOpener sFileOpenerL = new CardOpener();

        try {
            sFileOpener.load(config.getBaseDir() + "/rdnidlib.cdls", config.getSeparator());
            sFileOpenerL.load(config.getDlsPath(), config.getSeparator());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    	// value2 belongs to the installed file, value1 to the downloaded one.
    	int value2 = sFileOpenerL.getVersion();
    	int value1 = sFileOpener.getVersion();
    	
    	File libOld = new File(config.getDlsPath());
    	File libNew = new File(config.getBaseDir() + "/rdnidlib.cdls");

    	// Only a strictly higher version replaces the installed file; with equal versions the
    	// download is discarded.
    	if (value1 > value2) {

    		libOld.delete();
    		libNew.renameTo(new File(config.getDlsPath()));
    	} else {
    		// descarta a bibliteca baixada
    		libNew.delete();
    	}
    	return "02";
    }

    /**
     * Checar se a biblioteca de leitura está atualizada
     */
    public boolean isLibraryUpToDate() {

    	try {
	    	CardOpener sFileOpenerL = new CardOpener();
	    	CardOpener sFileOpener = new CardOpener();
	    	File libBase = new File(config.getDlsPath());
	    
	    	// A missing installed file counts as outdated, so ensureLibraryInstalled will copy the
	    	// bundled asset.
	    	if (!libBase.exists()) 
	    		return false;
	    	
			try {
				sFileOpenerL.load(config.getDlsPath(), config.getSeparator());
				// The bundled asset is extracted to a temporary file because the opener loads from
				// a path.
				copyAsset(this.service, "rdnidlib.dls", config.getBaseDir() + "/rdnidlib2.dls");
				sFileOpener.load(config.getBaseDir() + "/rdnidlib2.dls", config.getSeparator());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

	        File libUnzip = new File(config.getBaseDir() + "/rdnidlib2.dls");

	    	int value1 = sFileOpener.getVersion();
	    	int value2 = sFileOpenerL.getVersion();
	    	
	    	// delete the temporary copy of the bundled library
	    	libUnzip.delete();

	    	// Outdated only when the bundled copy is newer than the installed one; any exception
	    	// in this block falls through to true.
	    	if (value1 > value2) {
	    		return false;
	    	}
    	} catch (Exception e) {
    		// ignore
    	}

    	return true;
    }

	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) this.service.getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	 }
	
	/**
	 * Download library
	 */
	public String downloadLibrary() {
		String sRet;

        // Lifting all StrictMode checks on the calling thread lets updateLibrary's blocking
        // network I/O run there without being flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        if(isNetworkAvailable()) {
			sRet = updateLibrary();
	        // The first attempt plus up to five retries gives at most six calls to updateLibrary.
	        for(int i = 0; i < 5; i++) {
				if(sRet.compareTo("-18") == 0) {
	        		sRet = updateLibrary();
	        	} else {
	        		break;
	        	}
	        }

			if(sRet.compareTo("-18") == 0) {
	    		return "-18";
	    	}
        } else {
        	// "-15" is returned without attempting any download.
        	return "-15";
    	}
        return sRet;
	}

    /**
     * Garantir que a biblioteca de leitura está instalada
     */
    public void ensureLibraryInstalled() {
    	// remove the old library file when the current one is missing
    	File libOld = new File(config.getTlsPath());
    	// The file at the tls path is removed only when the dls file is absent.
    	if(!new File(config.getDlsPath()).exists()) {
    		libOld.delete();
    	}
		if (!isLibraryUpToDate()) {
			try {
				copyAsset(this.service, "rdnidlib.dls", config.getDlsPath());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    }
}
