// Stand-in for the FMPro client library: the database server's answer, read from its plain text form:
// a line with the number of records found, a tab-separated header row of field names, then one row a record.
package fminc.web;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FMProResponse {

	private int				recordCount;
	private List<String>	fields;
	private List<String[]>	records = new ArrayList<>();

	FMProResponse(BufferedReader in) throws IOException {
		recordCount = Integer.parseInt(in.readLine());
		fields = Arrays.asList(in.readLine().split("\t", -1));
		for (String line; (line = in.readLine()) != null; ) {
			records.add(line.split("\t", -1));
		}
	}

	public String[] getFieldValue(int record, String field) throws FMProFieldNotFoundExcept {
		// a field missing from the header or from the record's row, or a record not in the answer
		try {
			return new String[] { records.get(record)[fields.indexOf(field)] };
		} catch (IndexOutOfBoundsException e) {
			throw new FMProFieldNotFoundExcept(field);
		}
	}

	public int getReturnedCount() {
		return records.size();
	}

	public int getRecordCount() {
		return recordCount;
	}
}
