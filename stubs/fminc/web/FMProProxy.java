// Stand-in for the FMPro client library: sends requests over HTTP to the database server at the host
// and port of the page that loaded the applet, and loads the pictures that records name from it.
package fminc.web;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import static java.nio.charset.StandardCharsets.UTF_8;

public class FMProProxy {

	private URL		server;

	public FMProProxy(URL documentBase) throws MalformedURLException {
		server = new URL(documentBase, "/");
	}

	public FMProResponse processRequest(FMProRequest request) throws FMProResponseException, IOException {
		HttpURLConnection connection = (HttpURLConnection) at("db", request.database,
			"layout", request.layout, "action", request.action,
			"max", request.maxRecords, "skip", request.skipRecords).openConnection();

		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new FMProResponseException(new String(connection.getErrorStream().readAllBytes(), UTF_8));
		}
		try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), UTF_8))) {
			return new FMProResponse(in);
		}
	}

	public Image getImage(String database, String pictureValue) throws MalformedURLException {
		return Toolkit.getDefaultToolkit().getImage(at("db", database, "picture", pictureValue));
	}

	private URL at(Object... parameters) throws MalformedURLException {
		StringBuilder query = new StringBuilder("?");
		for (int i = 0; i < parameters.length; i += 2) {
			query.append(parameters[i]).append('=').append(URLEncoder.encode(String.valueOf(parameters[i + 1]), UTF_8)).append('&');
		}
		return new URL(server, query.toString());
	}
}
