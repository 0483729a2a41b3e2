package cz.drabevex.util.csv;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.Vector;

public class CSVFormat {

	/**
	 * Example: {a, b} with ';' and '"' gives "a";"b"; an empty array gives an empty row. A text
	 * delimiter inside a value is doubled: {a"b} gives "a""b".
	 */
	public static String createRow(String[] data, String dataDelim, String textDelim) {
		
		StringBuffer row = new StringBuffer();
		for(int i = 0; i < data.length; i++) {
			row.append(textDelim);
			row.append(String.valueOf(data[i]).replace(textDelim, textDelim + textDelim));
			row.append(textDelim);
			if (i + 1 < data.length) {
				row.append(dataDelim);
			}
		}
		return row.toString();
	}

	public static void createFile(Vector rows, String fileName, String path) {

		String fullCsvFileName = path + "/" + fileName;
		try {
			// Encoded as windows-1250; println ends each row with the platform line separator.
			PrintWriter out = new PrintWriter(new OutputStreamWriter(
					new FileOutputStream(fullCsvFileName), "windows-1250"));

			Iterator i = rows.iterator();
			while (i.hasNext()) {
				out.print((String)i.next());
				out.println();
			}
			out.close();
		}
		catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}
}
