// Stand-in for the FMPro client library: an error answer from the database server.
package fminc.web;

public class FMProResponseException extends Exception {

	public FMProResponseException(String message) {
		super(message);
	}
}
