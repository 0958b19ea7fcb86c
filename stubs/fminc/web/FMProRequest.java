// Stand-in for the FMPro client library: what FMProProxy asks of the database server.
package fminc.web;

public class FMProRequest {

	String	database;
	String	layout;
	int		action;							// 1: find all records
	int		maxRecords;
	int		skipRecords;

	public void setDatabaseName(String name) {
		database = name;
	}

	public void setLayoutName(String name) {
		layout = name;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public void setMaxRecords(int max) {
		maxRecords = max;
	}

	public void setSkipRecords(int skip) {
		skipRecords = skip;
	}
}
