package com.obrinor.android.data;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import com.obrinor.android.common.Logger;
import com.obrinor.android.v2.VerveAppConfig;

/**
 * Resolves short ids through the short-URL service whose address the setting "short_url_service"
 * gives: the long URL is where the service redirects the short id.
 */
public class ShortUrlResolver {
	private static final ShortUrlResolver INSTANCE = new ShortUrlResolver();

	public static ShortUrlResolver getInstance() {
		return INSTANCE;
	}

	/**
	 * Resolves off the main thread; the listener, when there is one, is answered on the main
	 * thread.
	 */
	public void unshort(final String shortId, final ShortUrlListener listener) {
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... params) {
				try {
					return resolve(shortId);
				} catch (IOException e) {
					return e;
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				if (result instanceof Exception) {
					Logger.logWarning("Short id " + shortId + " not resolved: " + ((Exception) result).getMessage());
					if (listener != null) {
						listener.onFailed((Exception) result);
					}
				} else if (listener != null) {
					listener.onResolved((String) result);
				}
			}
		}.execute();
	}

	private static String resolve(String shortId) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(
				VerveAppConfig.getString("short_url_service", null) + shortId).openConnection();
		connection.setInstanceFollowRedirects(false);
		try {
			int code = connection.getResponseCode();
			String location = connection.getHeaderField("Location");
			if (code / 100 != 3 || location == null) {
				throw new IOException("Short-URL service answered " + code + " for " + shortId);
			}
			return location;
		} finally {
			connection.disconnect();
		}
	}
}
