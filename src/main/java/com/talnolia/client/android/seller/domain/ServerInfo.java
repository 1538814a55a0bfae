/*
 * Holds the server's protocol, IP, port and URL start, all as strings, so the port is never
 * checked as a number. These are the same four values that InitActivity reads from
 * config.properties.
 */
package com.talnolia.client.android.seller.domain;

public class ServerInfo {

	private String serverProtocol;
	private String serverIP;
	private String serverPort;
	private String serverUrlStart;

	public String getServerProtocol() {
		return serverProtocol;
	}

	public void setServerProtocol(String serverProtocol) {
		this.serverProtocol = serverProtocol;
	}

	public String getServerIP() {
		return serverIP;
	}

	public void setServerIP(String serverIP) {
		this.serverIP = serverIP;
	}

	public String getServerPort() {
		return serverPort;
	}

	public void setServerPort(String serverPort) {
		this.serverPort = serverPort;
	}

	public String getServerUrlStart() {
		return serverUrlStart;
	}

	public void setServerUrlStart(String serverUrlStart) {
		this.serverUrlStart = serverUrlStart;
	}
}
