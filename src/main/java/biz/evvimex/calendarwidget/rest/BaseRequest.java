/*
 * Base for POST requests to a JSON API, with the base URL and auth token read from shared
 * preferences once, at construction. submit runs the subclass's getResult on this instance's
 * single-thread executor and returns a Future. Subclasses open connections through
 * createUrlConnection, which applies the headers and request method before returning. Failures can
 * be appended to a stored JSON list through saveRequestError.
 */
package biz.evvimex.calendarwidget.rest;

import android.content.Context;
import android.util.Log;

import biz.evvimex.calendarwidget.utils.SharedPrefsUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class BaseRequest<T> {

	private static final String TAG = "CalendarBaseRequest";
	private String mApiUrl;
	/**
	 * Each request object has its own single-thread executor, so repeated submit calls on one
	 * instance run one after another.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private String mToken;
	private final Context context;

	/**
	 * URL and token are captured here, so preference changes made later do not affect an
	 * already-built request.
	 */
	BaseRequest(Context context, String apiPath) {
		this.context = context;
		initApiUrl(apiPath);
		initToken();
	}

	private void initApiUrl(String apiPath) {
		// The path is appended as is, so the stored base URL must not already end with the path
		// separator the path begins with.
		mApiUrl = baseApiUrl() + apiPath;
	}

	private void initToken() {
		mToken = SharedPrefsUtils.getString(getContext(), "auth-token");
	}

	private String baseApiUrl() {
		return SharedPrefsUtils.getString(context, "apiUrl");
	}

	protected abstract T getResult();

	public Future<T> submit() {
		return executor.submit(new Callable<T>() {

			@Override
			public T call() throws Exception {
				Log.i(TAG, "Api Url : " + mApiUrl);
				// Only whether a token is present is logged; its value is masked.
				Log.i(TAG, "Token : " + (mToken == null ? null : "***"));
				return getResult();
			}
		});
	}

	HttpURLConnection createUrlConnection() throws IOException {
		URL url = new URL(mApiUrl);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoInput(true);
		// Output is enabled so subclasses can write a JSON body; headers and method are applied
		// before the connection is handed back.
		connection.setDoOutput(true);
		setRequestHeaders(connection);
		setRequestMethod(connection);
		return connection;
	}

	protected void setRequestHeaders(HttpURLConnection connection) throws IOException {
		connection.setRequestProperty("Content-Type", "application/json");
		connection.setRequestProperty("Accept", "application/json");
		// The stored token is sent unchanged as the Authorization value; no scheme prefix is added
		// here.
		connection.setRequestProperty("Authorization", mToken);
	}

	protected void setRequestMethod(HttpURLConnection connection) throws IOException {
		connection.setRequestMethod("POST");
	}

	protected Context getContext() {
		return context;
	}

	protected void saveRequestError(Context context, String options) {
		Log.i(TAG, "saveRequestError, options: " + options);
		Gson gson = new Gson();
		String errorResultJson = SharedPrefsUtils.getString(context, "calendarWidgetFailedRequests");
		ArrayList<ErrorEntity> errorResult = null;
		// A missing stored value, or one that parses to null, starts a new list; otherwise the new
		// entry is appended after the stored ones and the whole list is written back.
		if (errorResultJson != null) {
			errorResult = gson.fromJson(errorResultJson, new TypeToken<ArrayList<ErrorEntity>>() {}.getType());
			if (errorResult == null) {
				errorResult = new ArrayList<ErrorEntity>();
			}
		} else {
			errorResult = new ArrayList<ErrorEntity>();
		}
		errorResult.add(new ErrorEntity(options));
		SharedPrefsUtils.putString(context, "calendarWidgetFailedRequests", gson.toJson(errorResult));
	}

	private class ErrorEntity {
		/**
		 * Set when the entry is created, in epoch milliseconds, and serialized alongside the
		 * options text.
		 */
		Long timeStamp = new Date().getTime();
		String options;

		public ErrorEntity(String options) {
			this.options = options;
		}
	}
}
