/*
 * Shows a dialog at startup that displays the app version, a web link and the date of the license
 * file loaded through CardOpener, and lets the user refresh that file. The dialog has no title and
 * cannot be cancelled. A short press on Update runs LicenseManager.fetchLicense on a background
 * thread and posts every view change back through updatehandler. A long press opens a confirmation
 * whose Yes button calls downloadLicense directly on the UI thread. Both paths then reload the
 * license and rewrite the path line, sharing licenseSettings, resultView and pathView, which are
 * set only once showAboutDialog has run.
 */
package app.ValtaVel;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import card.CardOpener;

public class MainActivity extends Activity {

	/**
	 * Holds the value of ReaderConfig.getInstance(), assigned here in showAboutDialog and again by
	 * every LicenseManager constructor; it supplies the license path, separator, download URL and
	 * base directory.
	 */
	public ReaderConfig licenseSettings;
	TextView resultView;
	TextView pathView;
	public boolean checking = false;
	public int tryit = 0;
	public String versionof = "unknown";
	private String status = "unknown" + "########## ########## ##########";
	public String statusText = status;
	private boolean dialogshow = false;
	/**
	 * Formats the license date on the path line; the not-found test in showAboutDialog uses its
	 * own dd-MM-yyyy formatter instead.
	 */
	final SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd"); // "yyyy-MM-dd"
	/**
	 * Built with the activity, so its posts run on the thread that created the activity, which
	 * lets the Update worker thread change views safely through it.
	 */
	Handler updatehandler = new Handler();
	public static Thread updatethread;

	/**
	 * Builds and shows the dialog. The layout is inflated with a null parent, so its views are
	 * reached through the layout or, after setContentView, through the dialog. Exceptions other
	 * than the three caught types propagate to onCreate.
	 */
	public void showAboutDialog() {

		try {
			TableLayout aboutlayout = (TableLayout) ((LayoutInflater) getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.activity_main, null, false);

			String versionName = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
			final Dialog dialog = new Dialog(MainActivity.this,
					R.style.AboutDialog);

			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(aboutlayout);

			String appname = (((TextView) aboutlayout
					.findViewById(R.id.tv_AppName)))
					.getText().toString();
			String copyright = (((TextView) aboutlayout
					.findViewById(R.id.tv_Copyright)))
					.getText().toString();
			TextView version = (TextView) aboutlayout
					.findViewById(R.id.versionName);
			version.setText(versionName);

			TextView weblink = (TextView) aboutlayout.findViewById(R.id.weblink);
			weblink
					.setText(Html.fromHtml("<a href=\"http://www.vendor.example\">www.vendor.example</a> "));
			weblink.setMovementMethod(LinkMovementMethod.getInstance());

			ActivityManager manager = (ActivityManager) this
					.getSystemService(ACTIVITY_SERVICE);

			// If either text field lacks its expected string, nextInt(3) + 1 yields 1 to 3, so the
			// named service is stopped on one call in three.
			if ((appname.indexOf("ValtaVel") == -1)
					|| (copyright.indexOf("Vendor Co") == -1)) {
				Random r = new Random();
				int check = r.nextInt(3) + 1;
				if (check == 3) {
					stopService(new Intent("rd.ValtaVel.MyService"));
				}
			}

			licenseSettings = ReaderConfig.getInstance();

			pathView = (TextView) dialog.findViewById(R.id.PathDLAtv);
			CardOpener dls = new CardOpener();
			// A missing license file surfaces here as FileNotFoundException; the catch at the end
			// then skips everything below, including showing the dialog.
			dls.load(licenseSettings.getDlsPath(),
					licenseSettings.getSeparator());
			Date date = dls.getDate();
			licenseSettings.setDate(dls.getDate());
			// Chooses the not-found message by comparing the date, formatted as dd-MM-yyyy text,
			// with a fixed string; the update paths test for a null date instead.
			if (new SimpleDateFormat("dd-MM-yyyy").format(date).compareTo(
					"29-11-4714") == 0)
				pathView.setText("DLS Info : License file not found.");
			else
				pathView.setText("DLS Info : <" + licenseSettings.getDlsPath()
						+ ">  " + sdf1.format(date));

			// Exit Dialog
			Button btnAbout = (Button) dialog.findViewById(R.id.btn_ok_main_about);
			// Closes the dialog and the whole activity; dialogshow is reset so a later
			// showAboutDialog can show again.
			btnAbout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					dialog.dismiss();
					MainActivity.this.finish();
					dialogshow = false;
				}
			});

			// Update Button
			resultView = (TextView) dialog.findViewById(R.id.txt_result);
			Button btnUpdate = (Button) dialog.findViewById(R.id.btn_update);
			// Runs the fetch off the UI thread because fetchLicense does network and file work.
			// The three posts run in order on the UI thread, so the button is disabled before the
			// result appears and re-enabled only after the license has been reloaded.
			btnUpdate.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					new Thread(new Runnable() {

						String result;
						Date date0;
						public void run() {
							updatehandler.post(new Runnable() {
								public void run() {
									resultView.setText("");
									btnUpdate.setEnabled(false);
								}
							});
							// Constructing LicenseManager reassigns the activity's
							// licenseSettings.
							LicenseManager l = new LicenseManager(
									MainActivity.this);
							result = l.fetchLicense();
							updatehandler.post(new Runnable() {
								public void run() {
									resultView.setText(result);
									resultView.setVisibility(View.VISIBLE);
								}
							});
							updatehandler.post(new Runnable() {
								public void run() {
									CardOpener dls = new CardOpener();
									// Load failures are only printed; getDate() is read
									// regardless, and a null date selects the not-found message.
									try {
										dls.load(licenseSettings.getDlsPath(),
												licenseSettings.getSeparator());
									} catch (FileNotFoundException fe) {
										fe.printStackTrace();
									} catch (UnsupportedEncodingException ue) {
										ue.printStackTrace();
									}
									date0 = dls.getDate();
									licenseSettings.setDate(dls.getDate());
									if (date0 == null) {
										pathView.setText("DLS Info : License file not found.");
									} else
										pathView.setText("DLS Info : <"
												+ licenseSettings.getDlsPath()
												+ ">  " + sdf1.format(date0));
									btnUpdate.setEnabled(true);
								}
							});
						}
					}).start();
				}
			});

			// The worker thread only posts back, so showUpdateDialog and its download run on the
			// UI thread. Returning true consumes the press, so the short-click listener does not
			// also fire.
			btnUpdate.setOnLongClickListener(new View.OnLongClickListener() {

				public boolean onLongClick(View v) {

					new Thread(new Runnable() {
						public void run() {
							updatehandler.post(new Runnable() {
								public void run() {
									resultView.setText("");
									showUpdateDialog();
								}
							});
						}
					}).start();
					return true;
				}
			});

			// With cancelling disabled, the back key does not dismiss the dialog; only the OK
			// button closes it.
			dialog.setCancelable(false);
			dialog.show();
			if (dialogshow)
				return;
			dialogshow = true;
			dialog.show();
		} catch (PackageManager.NameNotFoundException e) {
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks before a forced download. Yes runs downloadLicense on the UI thread, which is why that
	 * method relaxes StrictMode first. The result text reports network availability and download
	 * success, then the license is reloaded as on the short-press path. This needs resultView and
	 * pathView from showAboutDialog.
	 */
	public void showUpdateDialog() {
		new AlertDialog.Builder(MainActivity.this)
				.setTitle("Update")
				.setMessage("Force to use license file from Internet.")
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								LicenseManager l = new LicenseManager(
										MainActivity.this);
								if (l.isNetworkAvailable()) {
									if (l.downloadLicense()) {
										resultView
												.setText("New license file updated successfully.");
									} else {
										resultView
												.setText("License file download error.\n");
									}
								} else {
									resultView.setText("Can't access Internet.");
								}
								resultView.setVisibility(View.VISIBLE);
								CardOpener dls = new CardOpener();
								try {
									dls.load(licenseSettings.getDlsPath(),
											licenseSettings.getSeparator());
								} catch (FileNotFoundException fe) {
									fe.printStackTrace();
								} catch (UnsupportedEncodingException ue) {
									ue.printStackTrace();
								}
								Date date = dls.getDate();
								licenseSettings.setDate(dls.getDate());
								if (date == null) {
									pathView.setText("DLS Info : License file not found.");
								} else
									pathView.setText("DLS Info : <"
											+ licenseSettings.getDlsPath() + ">  "
											+ sdf1.format(date));
								dialog.dismiss();
							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showAboutDialog();
	}

	/**
	 * Inner class, so it reads and writes the activity's licenseSettings; activity supplies the
	 * assets and the connectivity service.
	 */
	public class LicenseManager {
		Activity activity;

		public LicenseManager(Activity activity) {
			licenseSettings = ReaderConfig.getInstance();
			this.activity = activity;
		}

		/**
		 * Copies a bundled asset to a file path, replacing any file already there.
		 */
		private void copyAsset(Context ctx, String name, String outFileName)
				throws IOException {
			InputStream in = null;
			OutputStream out = null;
			in = ctx.getAssets().open(name);

			out = new FileOutputStream(outFileName);
			copyFile(in, out);
			out.flush();
			out.close();
			in.close();
		}

		/**
		 * Copies in 5120-byte chunks and stops on the first read that returns 0 or -1.
		 */
		private void copyFile(InputStream in, OutputStream out)
				throws IOException {
			byte[] buffer = new byte[5120];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
		}

		private int bytesread;

		/**
		 * Writes the download straight over the DLS path and reports success as a boolean, logging
		 * any exception. Before reading, it records the server's last-modified time as yyyy-MM-dd
		 * HH:mm:ss.SSS in the TLS file, but only when that file is absent, so an existing record
		 * is kept.
		 */
		public boolean downloadLicense() {
			try {
				// permitAll lets network and disk work run on whatever thread calls this,
				// including the UI thread; the policy stays in effect for that thread afterwards.
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
						.permitAll().build();
				StrictMode.setThreadPolicy(policy);
				URL url = new URL(licenseSettings.getDownloadUrl());
				URLConnection connection = url.openConnection();
				long time = connection.getLastModified();
				File tempFile = new File(licenseSettings.getTlsPath());
				SimpleDateFormat simpledate = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss.SSS");
				if (tempFile.exists() == false) {
					String text = simpledate.format(time);
					FileOutputStream os = new FileOutputStream(tempFile);
					try {
						os.write(text.getBytes());
					} finally {
						os.close();
					}
				}
				connection.connect();
				InputStream raw = new BufferedInputStream(
						connection.getInputStream());
				OutputStream fos = new FileOutputStream(
						licenseSettings.getDlsPath());
				byte data[] = new byte[1024];
				while ((bytesread = raw.read(data)) != -1) {
					fos.write(data, 0, bytesread);
				}
				fos.flush();
				fos.close();
				raw.close();
				return true;
			} catch (Exception e) {
				Log.d("dowload Exception", e.toString());
				return false;
			}
		}

		/**
		 * Downloads to a side file and keeps it only if its version is strictly greater than the
		 * current file's. For example, new 7 over current 6 replaces the current file by rename,
		 * while 6 against 6 deletes the download. A download failure returns early and leaves the
		 * current file untouched.
		 */
		public String updateLicense() {
			try {
				URL url = new URL(licenseSettings.getDownloadUrl());
				URLConnection connection = url.openConnection();
				connection.connect();
				InputStream raw = new BufferedInputStream(
						connection.getInputStream());
				OutputStream fos = new FileOutputStream(
						licenseSettings.getBaseDir() + "/rdnidlib.cdls");
				byte data[] = new byte[1024];
				int read;
				while ((read = raw.read(data)) != -1) {
					fos.write(data, 0, read);
				}
				fos.flush();
				fos.close();
				raw.close();
			} catch (Exception e) {
				return "License file download error.";
			}

			CardOpener nlicense = new CardOpener();
			CardOpener clicense = new CardOpener();
			// Load errors are only printed; the versions are compared afterwards regardless.
			try {
				nlicense.load(licenseSettings.getBaseDir() + "/rdnidlib.cdls",
						licenseSettings.getSeparator());
				clicense.load(licenseSettings.getDlsPath(),
						licenseSettings.getSeparator());
			} catch (FileNotFoundException fe) {
				fe.printStackTrace();
			} catch (UnsupportedEncodingException ue) {
				ue.printStackTrace();
			}
			int cv = clicense.getVersion();
			int nv = nlicense.getVersion();
			File f = new File(licenseSettings.getDlsPath());
			File f1 = new File(licenseSettings.getBaseDir()
					+ "/rdnidlib.cdls");
			if (nv > cv) {
				f.delete();
				f1.renameTo(new File(licenseSettings.getDlsPath()));
				return "New license file updated successfully.";
			} else {
				f1.delete();
				return "Current file is the last update.";
			}
		}

		/**
		 * Returns true only when a current license file exists and its version is strictly greater
		 * than the bundled asset's, or when an exception escapes. A missing file gives false, and
		 * so do equal versions 5 and 5, in which case fetchLicense overwrites the current file
		 * with the bundled one. The asset is loaded from a temporary copy that is deleted
		 * afterwards.
		 */
		public boolean needsUpdate() {
			try {
				CardOpener clicense = new CardOpener(); //clicense == current license
				CardOpener f1license = new CardOpener(); //f1license == license bundled in the assets
				File f = new File(licenseSettings.getDlsPath());
				if (f.exists())
				{
					try {
						clicense.load(licenseSettings.getDlsPath(),
								licenseSettings.getSeparator());
						copyAsset(activity, "rdnidlib.dls", licenseSettings.getBaseDir()
								+ "/rdnidlib2.dls");
						f1license.load(licenseSettings.getBaseDir()
								+ "/rdnidlib2.dls",
								licenseSettings.getSeparator());
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					File f1 = new File(licenseSettings.getBaseDir() + "/rdnidlib2.dls");
					boolean cv = clicense.getVersion() > f1license.getVersion();

					f1.delete();
					if (!cv)
						return false;
				} else
					return false;

			} catch (Exception e) {
				return true;
			}
			return true;
		}

		/**
		 * No active network counts as unavailable; a network that is still connecting counts as
		 * available.
		 */
		public boolean isNetworkAvailable() {
			ConnectivityManager manager = (ConnectivityManager) activity
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = manager.getActiveNetworkInfo();
			if (networkInfo == null) {
				return false;
			}
			return networkInfo.isConnectedOrConnecting();
		}

		/**
		 * Resets local state before trying the network: the TLS file is deleted when the DLS file
		 * is missing, and the bundled asset replaces the DLS file whenever needsUpdate is false.
		 * It then returns the first updateLicense result other than "-18", retrying up to five
		 * more times. After the last retry it returns the download-error text.
		 */
		public String fetchLicense() {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);

			File f1 = new File(licenseSettings.getTlsPath());
			File df = new File(licenseSettings.getDlsPath());
			if (!df.exists())
			{
				f1.delete();
			}
			if (!needsUpdate()) {
				try {
					copyAsset(activity, "rdnidlib.dls",
							licenseSettings.getDlsPath());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (isNetworkAvailable()) {
				String result = updateLicense();
				for (int i = 0; i < 5; i++) {
					if (result.compareTo("-18") != 0)
						return result;
					else
						result = updateLicense();
				}
			} else
				return "Can't access Internet.";
			return "License file download error.";
		}
	}

}
