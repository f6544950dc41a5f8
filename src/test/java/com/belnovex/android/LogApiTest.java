/*
 * Checks that LogApi posts a report map to the server and returns the answer as plain text.
 */
package com.belnovex.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import app.log.LogApi;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class LogApiTest extends ServerTest {
	@Test
	public void reportPostsTheMapAndReturnsTheServersText() throws Exception {
		LogApi api = new Retrofit.Builder().baseUrl(server.url()).client(LogApi.httpClient)
			.addConverterFactory(ScalarsConverterFactory.create())
			.addConverterFactory(GsonConverterFactory.create()).build().create(LogApi.class);
		Map<String, Object> report = new HashMap<>();
		report.put("level", "error");
		report.put("message", "boom");

		// The scalars converter returns the server's text as it is, here the running count of
		// reports.
		assertEquals("log reports: 1", api.report(report).execute().body());
		assertEquals("boom", server.logReports.get(0).getString("message"));
		// The request goes to this relative path under the server's base URL.
		assertEquals("login/api/log.report", server.paths.get(0));
		// Both timeouts of the shared client are 10 seconds, matching NetworkUtility's
		// connections.
		assertEquals(10000, LogApi.httpClient.connectTimeoutMillis());
		assertEquals(10000, LogApi.httpClient.readTimeoutMillis());
	}
}
