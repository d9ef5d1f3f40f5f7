/*
 * Reads a licence text file into a version, a date and a list of reader serials, and answers
 * whether a serial is licensed. check can return 0 only after a load has succeeded, because it
 * requires the date that only a successful load sets. A failed load leaves the earlier version,
 * date and serials in place.
 */
package card;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The licence file: fields split by the separator, the version, the date (yyyy-MM-dd), then the
 * reader serials it licenses.
 */
public class CardOpener {

	private int version = 0;
	private Date date = null;
	private final List<String> serials = new ArrayList<String>();

	/**
	 * Returns 0 when the file is a licence and -1 when it is not; a missing file throws.
	 */
	public int load(String path, String separator) throws FileNotFoundException, UnsupportedEncodingException {
		StringBuilder text = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines are trimmed and joined with nothing between them, so "A;" followed by "B"
				// reads as "A;B".
				text.append(line.trim());
			}
			reader.close();
		} catch (IOException e) {
			return -1;
		}

		// The separator is matched literally, and split drops trailing empty fields. An empty file
		// yields one empty field and returns -1.
		String[] fields = text.toString().split(Pattern.quote(separator));
		if (fields.length < 2) {
			return -1;
		}
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			format.setLenient(false);
			// The date is parsed before either field is stored, so a bad version or date leaves
			// both unchanged. Non-lenient parsing rejects values such as month 13.
			Date licenceDate = format.parse(fields[1].trim());
			version = Integer.parseInt(fields[0].trim());
			date = licenceDate;
		} catch (NumberFormatException | ParseException e) {
			return -1;
		}
		serials.clear();
		// With ";" as separator, "V;D;S1;S2" stores the serials S1 and S2.
		for (int i = 2; i < fields.length; i++) {
			serials.add(fields[i].trim());
		}
		return 0;
	}

	public Date getDate() {
		return date;
	}

	public int getVersion() {
		return version;
	}

	/**
	 * 0 when the loaded licence names this reader serial, -2 otherwise.
	 */
	public int check(String serial) {
		// An exact, case-sensitive match against the trimmed serials.
		if (date != null && serial != null && serials.contains(serial)) {
			return 0;
		}
		return -2;
	}
}
