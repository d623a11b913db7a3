/*
 * Performs one HTTP call to the chat API for an operation class declared in RESTs. The constructor
 * derives the URL and the verb from the class and its annotations. invoke form-encodes the
 * parameters set through setParam and sends them either as a GET query string or as a POST body.
 * It runs the request through executeInterruptably so the timeout applies, and returns the
 * response body as text.
 */
package cn.alrino.ggs.data;

import cn.alrino.ggs.util.DebugUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class RestOperation extends BaseOperation {
	
	private String mRequestUrl;
	private boolean mHttpPost;
	
	protected RestOperation() {
		mHttpPost = false;
		// getEnclosingClass is null for a top-level class, so each operation must be nested inside
		// a service class or construction fails.
		Class<?> clazz = getClass();
		String serviceName = clazz.getEnclosingClass().getSimpleName();
		mRequestUrl = RESTs.BASE_REQUEST_URL + serviceName + "/" + getClass().getSimpleName();
		if (clazz.isAnnotationPresent(HttpMethod.class)) {
			String method = clazz.getAnnotation(HttpMethod.class).value();
			if (method.equalsIgnoreCase("POST")) {
				mHttpPost = true;
			}
		}
	}
	
	@Override
	public String invoke(long timeout, TimeUnit unit) throws IOException, InterruptedException, TimeoutException {
		return executeInterruptably(new Callable<String>() {

			@Override
			public String call() throws Exception {
				final String queryString = getQueryString();
				HttpUriRequest request;
				// POST sends as its UTF-8 body the same encoded string that GET appends after "?".
				if (mHttpPost) {
					HttpPost httpPost = new HttpPost(mRequestUrl);
					httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
					httpPost.setEntity(new EntityTemplate(new ContentProducer() {
						
						@Override
						public void writeTo(OutputStream outstream) throws IOException {
							Writer writer = new OutputStreamWriter(outstream, "UTF-8");
							writer.write(queryString);
							writer.flush();
						}
					}));
					request = httpPost;
				} else {
					request = new HttpGet(mRequestUrl + "?" + queryString);
				}

				// A new client is made for each call. Shutting its connection manager down in
				// finally frees the connection on success and on error.
				HttpClient client = new DefaultHttpClient();
				try {
					HttpResponse response = client.execute(request);
					HttpEntity entity = response.getEntity();
					StringBuilder result = new StringBuilder();
					Scanner scanner = new Scanner(entity.getContent());
					try {
						while (scanner.hasNextLine()) {
							// Each line gets a trailing newline, so a non-empty response always
							// ends with one.
							result.append(scanner.nextLine()).append("\n");
						}
					} finally {
						scanner.close();
					}
					return result.toString();
				} finally {
					client.getConnectionManager().shutdown();
				}
			}
			
		}, timeout, unit);
	}
	
	private String getQueryString() {
		String params = URLEncodedUtils.format(toNameValuePairs(), "UTF-8");
		DebugUtils.e(mRequestUrl + "?" + params);
		return params;
	}
	
	private List<NameValuePair> toNameValuePairs() {
		List<NameValuePair> result = new ArrayList<NameValuePair>();
		// Parameters come out in HashMap order, and a null value makes toString throw
		// NullPointerException.
		for (Map.Entry<String, Object> entry : mParams.entrySet()) {
			result.add(new BasicNameValuePair(entry.getKey(), entry.getValue().toString()));
		}
		return result;
	}
	
}
