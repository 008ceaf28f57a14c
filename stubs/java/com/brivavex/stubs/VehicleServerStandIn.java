package com.brivavex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/*
 * Stand-in for the vendor's vehicle server, which can't be had here: a small HTTP server on 127.0.0.1 serving
 * the vehicle files kept in a folder (stubs/vehicles) and their list, /update.json, made from that folder with
 * each entry's url pointing back at this server. start() sets the system properties that VehicleDataSource reads
 * in place of the vendor's list addresses.
 */
public class VehicleServerStandIn {

	private final File folder;
	private HttpServer server;

	public VehicleServerStandIn() {
		this(new File("stubs/vehicles"));
	}

	public VehicleServerStandIn(File folder) {
		this.folder = folder;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::serve);
		server.start();
		String list = base() + "update.json";
		System.setProperty("iquad.vehicleListUrl", list);
		System.setProperty("iquad.vizionListUrl", list);
	}

	public void stop() {
		server.stop(0);
	}

	private String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private void serve(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(1);
		byte[] body = null;
		if (name.equals("update.json")) {
			StringBuilder list = new StringBuilder("[");
			String[] files = folder.list();
			Arrays.sort(files);
			for (String file : files) {
				list.append(list.length() > 1 ? "," : "").append("{\"url\":\"").append(base()).append(file).append("\"}");
			}
			body = list.append("]").toString().getBytes(StandardCharsets.UTF_8);
		} else if (new File(folder, name).isFile()) {
			body = Files.readAllBytes(new File(folder, name).toPath());
		}
		exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
		if (body != null) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}
}
