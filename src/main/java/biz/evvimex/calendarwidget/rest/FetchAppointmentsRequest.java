/*
 * Fetches appointments in a date range for the folders the user has checked, by posting a search
 * query to the searchRequest endpoint. On a 200 response the body is parsed, each appointment
 * takes its folder's color, and the raw body is cached in preferences. Other status codes and
 * exceptions fall back to parsing that cached body instead. When no folder is checked, an empty
 * list is returned without any network call.
 */
package biz.evvimex.calendarwidget.rest;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import biz.evvimex.calendarwidget.models.Appointment;
import biz.evvimex.calendarwidget.models.FolderModel;
import biz.evvimex.calendarwidget.utils.FolderUtils;
import biz.evvimex.calendarwidget.utils.SharedPrefsUtils;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

public class FetchAppointmentsRequest extends BaseRequest<ArrayList<Appointment>>{

	private static final String TAG = "CalendarFetchAppointmentsRequest";
	private final long startDate;
	private final long endDate;
	/**
	 * Used both to build the query from checked folders and to look up each appointment's color by
	 * folder id.
	 */
	private final ArrayList<FolderModel> existFolders;

	public FetchAppointmentsRequest(Context context, long start, long end, ArrayList<FolderModel> folders) {
		super(context, "/searchRequest");
		startDate = start;
		endDate = end;
		existFolders = folders;
	}

	@Override
	public ArrayList<Appointment> getResult() {
		try {
			String query = getQuery();
			// When no folder is checked, the stored offline result is cleared to "".
			// getOfflineResult treats that as empty, so later offline reads also return nothing.
			if (TextUtils.isEmpty(query)) {
				saveOfflineResult("");
				return new ArrayList<Appointment>();
			}

			JSONObject postData = new JSONObject();
			// Adding 86399999 ms (one day minus one millisecond) extends the end to the last
			// millisecond of the end day when endDate is that day's start; for example, an end of
			// 0 becomes 86399999.
			postData.put("calExpandInstEnd", String.valueOf(endDate + 86399999));
			postData.put("calExpandInstStart", String.valueOf(startDate));
			// Only the first 500 matches are requested; no further pages are fetched.
			postData.put("limit", 500);
			postData.put("offset", 0);
			postData.put("query", query);
			postData.put("sortBy", "none");
			postData.put("types", "appointment");
			Log.i(TAG, "postData : " + postData);
			//get url connection
			HttpURLConnection connection = createUrlConnection();
			OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
			out.write(postData.toString());
			out.flush();
			out.close();
			int statusCode = connection.getResponseCode();
			Log.i(TAG, "Server response, statusCode: " + statusCode);
			// Codes above 400 log the error body and record the request; 400 itself and any other
			// non-200 code go straight to the cached result.
			if (statusCode > 400) {
				Log.i(TAG, "Server errorResponse: " + connection.getResponseMessage());
				BufferedReader errorReader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
				StringBuffer errorResponse = new StringBuffer();
				String line;
				while ((line = errorReader.readLine()) != null) {
					errorResponse.append(line);
				}
				errorReader.close();
				Log.i(TAG, "Server error errorResponse: " + errorResponse.toString());
				saveRequestError(getContext(), postData.toString());
			} else if (200 == statusCode) {
				StringBuilder responseBuff = new StringBuilder();
				InputStream is = new BufferedInputStream(connection.getInputStream());
				BufferedReader br = new BufferedReader(new InputStreamReader(is));

				String inputLine = "";
				while ((inputLine = br.readLine()) != null) {
					responseBuff.append(inputLine);
				}
				is.close();
				Log.i(TAG, "Server RESPONCE: " + responseBuff.toString());
				// Parsing runs before caching, so a body that fails to parse throws into the catch
				// below and leaves the earlier cache in place.
				ArrayList<Appointment> result = new ArrayList<>(getResultFromJson(responseBuff.toString()));
				saveOfflineResult(responseBuff.toString());
				return result;
			}
			return getOfflineResult();
		} catch (Exception e) {
			// The exception message is both logged and stored as the error entry, then the cached
			// result is returned below.
			Log.i(TAG, e.getLocalizedMessage());
			saveRequestError(getContext(), e.getLocalizedMessage());
		}
		return getOfflineResult();
	}

	/**
	 * Joins checked folder ids with " OR " and trims the trailing four characters; with folders 1
	 * and 5 checked, "inid:1 OR inid:5 OR " becomes "inid:1 OR inid:5". No checked folders yields
	 * "".
	 */
	private String getQuery() {
		StringBuilder builder = new StringBuilder();
		for (FolderModel folder : existFolders) {
			if (folder.isChecked()) {
				builder.append("inid:").append(folder.id).append(" OR ");
			}
		}
		if (TextUtils.isEmpty(builder.toString())) {
			return "";
		} else {
			return builder.substring(0, builder.length() - 4);
		}
	}

	private void saveOfflineResult(String result) {
		// null is ignored; an empty string is stored and later reads back as no appointments.
		if (result == null) {
			return;
		}
		SharedPrefsUtils.putString(getContext(), "offlineAppointmentsParam", result);
	}

	private ArrayList<Appointment> getOfflineResult() {
		ArrayList<Appointment> result = new ArrayList<Appointment>();
		String json = SharedPrefsUtils.getString(getContext(), "offlineAppointmentsParam");
		// A missing or empty cache gives an empty list, and a cached body that fails to parse is
		// printed and also gives an empty list.
		if (TextUtils.isEmpty(json)) {
			return result;
		}
		try {
			result = getResultFromJson(json);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private ArrayList<Appointment> getResultFromJson(String json) {
		ArrayList<Appointment> result = new ArrayList<Appointment>();
		Gson gson = new Gson();
		AppointmentsResult appointmentsResult =
				gson.fromJson(json, AppointmentsResult.class);

		ArrayList<Appointment> appointments = appointmentsResult.appointments;
		if (appointments != null && !appointments.isEmpty()) {
			for (Appointment appointment : appointments) {
				// Replaces any colorHash from the JSON with the color of the folder whose id
				// matches folderId.
				appointment.colorHash = FolderUtils.getFolderColorById(appointment.folderId, existFolders);
			}
			result.addAll(appointments);
		}
		return result;
	}
}
