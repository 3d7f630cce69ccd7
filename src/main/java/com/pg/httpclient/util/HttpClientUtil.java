/*
 * Returns a new request factory on each call, backed by Apache HttpClient with its default
 * settings.
 */
package com.pg.httpclient.util;

import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

public class HttpClientUtil {

	private HttpClientUtil() {
	}

	public static HttpComponentsClientHttpRequestFactory getHttpRequestFactory() {
		return new HttpComponentsClientHttpRequestFactory();
	}
}
