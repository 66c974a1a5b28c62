/*
 * Blocking HTTP helper bound to one URL and one timeout. Each call runs its request on a new
 * thread and joins it, so the caller gets a plain return value, and the synchronized block lets
 * only one call per instance run at a time. Failures become a null body or status 0, and an
 * exception's cause, when it has one, goes to NmssSa's reportJavaException.
 */
package nmss.app.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import nmss.app.NmssSa;

public class NmssNetworkClient {
	private final String targetUrl;
	/**
	 * Milliseconds, used for both connect and read; HttpURLConnection treats 0 as no timeout.
	 */
	private final int timeout;

	public NmssNetworkClient(String targetUrl, int timeout) {
		this.targetUrl = targetUrl;
		this.timeout = timeout;
	}

	// Performs a GET on a worker thread and waits for it; returns the body or null on failure
	public byte[] download() {
		synchronized (this) {
		AtomicReference<byte[]> result = new AtomicReference<>(null);
		Thread thread = new Thread(() -> {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			HttpURLConnection conn = null;
			try {
				URL url = new URL(targetUrl);
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(timeout);
				conn.setReadTimeout(timeout);
				conn.connect();

				// Any status other than 200, including other 2xx codes, gives null without reading
				// the body.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					result.set(null);
					return;
				}

				try (InputStream inputStream = conn.getInputStream()) {
					byte[] buffer = new byte[65536];
					int read;
					while ((read = inputStream.read(buffer)) != -1) {
						byteArrayOutputStream.write(buffer, 0, read);
					}
				}

				result.set(byteArrayOutputStream.toByteArray());
			} catch (Exception e) {
				if(e.getCause() != null) {
					NmssSa.getInstObj().reportJavaException(e.getCause().toString());
				}
				result.set(null);
			} finally {
				if (conn != null) {
					try {
						conn.disconnect();
					} catch (Exception ignore) {
					}
				}
			}
		});
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException ignore) {
		}
		return result.get();
		}
	}

	// Performs a form-encoded POST on a worker thread and waits for it; returns the status code or 0 on failure
	public int postForResponseCode(String body) {
		synchronized (this) {
		AtomicInteger statusCode = new AtomicInteger(0);
		Thread thread = new Thread(() -> {
			HttpURLConnection conn = null;
			try {
				URL url = new URL(targetUrl);
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setDoOutput(true);
				conn.setConnectTimeout(timeout);
				conn.setReadTimeout(timeout);
				conn.connect();
				try (OutputStream os = conn.getOutputStream()) {
					// The body is sent as its UTF-8 bytes exactly as given, so the caller must
					// form-encode it.
					byte[] input = body.getBytes("utf-8");
					os.write(input, 0, input.length);
					os.flush();
				}
				// The status is returned whatever its value, so 4xx and 5xx reach the caller
				// as-is; 0 marks only a thrown exception.
				statusCode.set(conn.getResponseCode());

			} catch (Exception e) {
				if(e.getCause() != null) {
					NmssSa.getInstObj().reportJavaException(e.getCause().toString());
				}
				statusCode.set(0);
			} finally {
				if (conn != null) {
					try {
						conn.disconnect();
					} catch (Exception ignore) {
					}
				}
			}
		});
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		return statusCode.get();
		}
	}
}
