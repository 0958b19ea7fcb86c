// Stand-in for the FMPro client library: a field that the server's answer lacks.
package fminc.web;

public class FMProFieldNotFoundExcept extends Exception {

	public FMProFieldNotFoundExcept(String field) {
		super(field);
	}
}
