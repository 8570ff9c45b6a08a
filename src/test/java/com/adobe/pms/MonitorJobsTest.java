/*
 * Integration tests for the monitor's scheduled and background work: baselines stored as
 * configuration, request aggregations, the hotfix update cycle, update settings, and multicast
 * heartbeats. They run against the shared server that PmsTestServer starts once per JVM. Each test
 * goes through two paths: the monitor's REST API, signed in as admin with the XSRF value, and
 * Elasticsearch directly, where the test seeds documents and checks stored ones.
 */
package com.adobe.pms;

import static com.adobe.pms.PmsTestServer.ES;
import static com.adobe.pms.PmsTestServer.PMS;
import static com.adobe.pms.PmsTestServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.pms.utils.CommonUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.http.HttpClient;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pmsupdate.UpdateFeed;

/**
 * The admin client keeps the session cookie and xsrf goes with every monitor call; ES_CLIENT has
 * no cookie handler because Elasticsearch needs no session.
 */
class MonitorJobsTest {
	static final ObjectMapper JSON = new ObjectMapper();
	static final HttpClient ES_CLIENT = HttpClient.newHttpClient();
	static HttpClient admin;
	static String xsrf;

	@BeforeAll
	static void start() throws Exception {
		PmsTestServer.start();
		admin = PmsTestServer.client();
		xsrf = PmsTestServer.login(admin, "admin", "admin");
	}

	/**
	 * Fails the test on any status but 200; an empty body gives null instead of a parse error.
	 */
	static JsonNode call(String method, String path, String body) throws Exception {
		var response = send(admin, method, PMS + path, body, xsrf);
		assertEquals(200, response.statusCode(), path + " " + response.body());
		return response.body().isEmpty() ? null : JSON.readTree(response.body());
	}

	/**
	 * No status check here, so a missing document still yields JSON (for example found false) that
	 * the caller inspects.
	 */
	static JsonNode es(String method, String path, String body) throws Exception {
		return JSON.readTree(send(ES_CLIENT, method, ES + path, body, null).body());
	}

	@Test
	void instanceBaselineIsStoredInConfiguration() throws Exception {
		// The baseline goes in the query string and the health config in the body; both end up in
		// one document keyed by the instance id.
		call("POST", "update/instance?instance_id=i1&art_baseline=500", "{\"apdex\":0.9}");
		JsonNode stored = es("GET", "configuration/instance/i1", null).path("_source");
		assertEquals(500, stored.path("art_baseline").asInt());
		assertEquals(0.9, stored.path("health_config").path("apdex").asDouble());
	}

	@Test
	void templateDetailAndSoapOverviewAggregateRequestData() throws Exception {
		long now = System.currentTimeMillis();
		String index = CommonUtil.getCurrentDayIndex() + "/request/";
		// Documents 0 and 1 belong to template t1 (100 and 300 ms); documents 2 and 3 are SOAP
		// requests of cluster c1 (200 and 400 ms), all started within the last second.
		int[] times = { 100, 300, 200, 400 };
		for (int i = 0; i < times.length; i++) {
			String doc = i < 2 ? "\"template_id\":\"t1\",\"request_type\":\"cfm\"" : "\"cluster_id\":\"c1\",\"request_type\":\"soap\"";
			es("PUT", index + "r" + i, "{" + doc + ",\"start_time\":" + (now - 1000 + i) + ",\"response_time\":" + times[i] + "}");
		}
		// The refresh makes the new documents searchable before the aggregations run.
		es("POST", "_refresh", null);
		String range = "&min_time=" + (now - 60000) + "&max_time=" + (now + 1000);

		JsonNode template = call("GET", "template/detail?template_id=t1" + range, null);
		assertEquals(2, template.path(0).path("aggregations").path("response_time").path("count").asInt());
		// The first hit of the second result is 300, the slower of t1's two requests.
		assertEquals(300, template.path(1).path("hits").path("hits").path(0).path("_source").path("response_time").asInt());

		JsonNode soap = call("GET", "soap/overview?cluster_id=c1&time_interval=1m&slow_request_count=1" + range, null);
		// The average is (200 + 400) / 2 = 300; slow_request_count=1 limits the slowest hits to
		// one.
		assertEquals(300, soap.path("aggregations").path("response_time").path("avg").asInt());
		assertEquals(1, soap.path("aggregations").path("slowest").path("hits").path("hits").size());
	}

	@Test
	void hotfixIsListedDownloadedInstalledAndUninstalled() throws Exception {
		int feedPort = PmsTestServer.freePort();
		HttpServer feed = UpdateFeed.start(feedPort, "hf-test-1", "7");
		try {
			call("POST", "updatepmt/settings", "{\"url\":\"http://127.0.0.1:" + feedPort + "/updates.xml\",\"checkPeriodically\":\"false\",\"interval\":1}");
			JsonNode update = call("GET", "updatepmt/list", null).path(0);
			assertEquals("hf-test-1", update.path("id").asText());
			call("POST", "updatepmt/download", update.toString());
			// Completion is expected to be 100 as soon as the download call returns.
			assertEquals(100, call("GET", "updatepmt/completionPercentage", null).asInt());
			call("POST", "updatepmt/install", update.toString());
			// Installing can finish after the call returns, so the installed list is polled up to
			// 100 times, 100 ms apart, about ten seconds in all.
			for (int i = 0; i < 100 && call("GET", "updatepmt/installed_list", null).size() == 0; i++) {
				Thread.sleep(100);
			}
			assertEquals("hf-test-1", call("GET", "updatepmt/level", null).path("id").asText());
			// Once installed, the update is no longer offered by the feed listing.
			assertEquals(0, call("GET", "updatepmt/list", null).size());
			// The uninstall body is the bare update id, not the JSON of the update.
			call("POST", "updatepmt/uninstall", "hf-test-1");
			assertEquals(0, call("GET", "updatepmt/installed_list", null).size());
			String log = Files.readString(PmsTestServer.HOME.resolve("hf-updates/installer.log"));
			// The installer log must record both the install and the uninstall, each run with "-i
			// silent -f".
			assertTrue(log.contains("install hf-test-1: -i silent -f") && log.contains("uninstall hf-test-1: -i silent -f"), log);
		} finally {
			feed.stop(0);
		}
	}

	@Test
	void updateSettingsKeepTheFieldsNotSent() throws Exception {
		int feedPort = PmsTestServer.freePort();
		HttpServer feed = UpdateFeed.start(feedPort, "hf-test-2", "7");
		try {
			// Only the first call sends defaultUrl and checkPeriodically is never sent, so the
			// later reads show what the later calls left untouched.
			call("POST", "updatepmt/settings", "{\"url\":\"\",\"defaultUrl\":\"http://127.0.0.1:" + feedPort + "/updates.xml\",\"interval\":1}");
			call("POST", "updatepmt/settings", "{\"url\":\"http://127.0.0.1:9104/updates.xml\",\"interval\":1}");
			call("POST", "updatepmt/settings", "{\"url\":\"\",\"interval\":1}");
			assertEquals("false", call("GET", "updatepmt/setting", null).path("checkPeriodically").asText());
			// With url empty again, the listing still reaches the feed, through the defaultUrl
			// kept from the first call.
			assertEquals("hf-test-2", call("GET", "updatepmt/list", null).path(0).path("id").asText());
		} finally {
			feed.stop(0);
		}
	}

	@Test
	void heartbeatIsIndexedAndANewNodeRaisesOneAlert() throws Exception {
		byte[] json = "{\"instanceId\":\"n1\",\"host\":\"127.0.0.1\",\"port\":8500,\"esPort\":\"0\"}".getBytes();
		// The packet is the heartbeat JSON after one leading zero byte (the new array starts
		// zeroed).
		byte[] data = new byte[json.length + 1];
		System.arraycopy(json, 0, data, 1, json.length);
		try (MulticastSocket socket = new MulticastSocket()) {
			for (int i = 0; i < 2; i++) {
				// The datagram goes to the multicast group on PORT, which PmsTestServer also
				// writes as the monitor's multicast port.
				socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("239.255.10.10"), PmsTestServer.PORT));
				Thread.sleep(500);
			}
		}
		assertEquals("n1", es("GET", "misc_data/instance-heartbeat/n1", null).path("_source").path("instanceId").asText());
		es("POST", "alerts/_refresh", null);
		// Two heartbeats from the same node must give exactly one "Instance discovered" alert.
		assertEquals(1, es("POST", "alerts/_count", "{\"query\":{\"bool\":{\"filter\":[{\"term\":{\"instanceId\":\"n1\"}},"
				+ "{\"term\":{\"name\":\"Instance discovered\"}}]}}}").path("count").asInt());
	}
}
