/*
 * Stand-ins for the hosts the back end talks to, for a run on this machine and for the tests:
 * - MongoDB: mongo-java-server, in memory, serving both the main and the local (temp) DB;
 * - the central server: GET /paracloud/load/all/cloudNames/ answers a JSON array of the cloudName
 *   of every document in the main DB's CLOUD collection.
 * Start: mvn -q test-compile exec:java@stand-ins (ports 27017 and 8081, main DB "pcbd").
 */
package com.pg.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.sun.net.httpserver.HttpServer;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

public class StandIns {

	private final MongoServer mongoServer = new MongoServer(new MemoryBackend());

	private final HttpServer centralServer;

	private final MongoClient mongoClient;

	/** Port 0 takes a free port. */
	public StandIns(int mongoPort, int centralPort, String mainDbName) throws IOException {
		mongoServer.bind("127.0.0.1", mongoPort);
		mongoClient = MongoClients.create("mongodb://127.0.0.1:" + getMongoPort());
		centralServer = HttpServer.create(new InetSocketAddress("127.0.0.1", centralPort), 0);
		centralServer.createContext("/paracloud/load/all/cloudNames/", exchange -> {
			List<String> cloudNames = new ArrayList<>();
			for (Document cloud : mongoClient.getDatabase(mainDbName).getCollection("CLOUD").find()) {
				cloudNames.add(cloud.getString("cloudName"));
			}
			byte[] body = new ObjectMapper().writeValueAsBytes(cloudNames);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		centralServer.start();
	}

	public int getMongoPort() {
		return mongoServer.getLocalAddress().getPort();
	}

	public int getCentralPort() {
		return centralServer.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		StandIns standIns = new StandIns(27017, 8081, "pcbd");
		System.out.println("MongoDB stand-in on 127.0.0.1:" + standIns.getMongoPort() + ", central server stand-in on http://127.0.0.1:" + standIns.getCentralPort());
	}
}
