/*
 * Loads the user's appointment folders by posting a view of "appointment" to the getFolderList
 * endpoint. On a 200 response, the folders and linked folders of the first result entry are
 * parsed, each is given a computed color, and the raw body is cached. On other statuses or
 * exceptions, the cached body is parsed instead. Status handling follows the appointment fetch,
 * but parse errors are caught inside getResultFromJson rather than reaching getResult.
 */
package biz.evvimex.calendarwidget.rest;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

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

public class GetFoldersRequest extends BaseRequest<ArrayList<FolderModel>> {

	private static final String TAG = "CalendarGetFoldersRequest";

	public GetFoldersRequest(Context context) {
		super(context, "/getFolderList");
	}

	@Override
	public ArrayList<FolderModel> getResult()  {
		try {
			JSONObject postData = new JSONObject();
			postData.put("view", "appointment");
			Log.i(TAG, "postData : " + postData);
			//get url connection
			HttpURLConnection connection = createUrlConnection();
			OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
			out.write(postData.toString());
			out.flush();
			out.close();
			int statusCode = connection.getResponseCode();
			Log.i(TAG, "Server response, statusCode: " + statusCode);
			// Codes above 400 are logged and recorded; 400 and other non-200 codes fall through to
			// the cached list.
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
				// getResultFromJson catches its own errors, so a non-empty 200 body that fails to
				// parse still replaces the cache, and an empty list is returned.
				ArrayList<FolderModel> result = new ArrayList<FolderModel>(getResultFromJson(responseBuff.toString()));
				saveOfflineResult(responseBuff.toString());
				return result;
			}
			return getOfflineResult();
		} catch (Exception e) {
			Log.i(TAG, e.getLocalizedMessage());
			saveRequestError(getContext(), e.getLocalizedMessage());
		}
		return getOfflineResult();
	}

	private void saveOfflineResult(String json) {
		// An empty body never overwrites the stored folders, so the previous cache survives.
		if (TextUtils.isEmpty(json)) {
			return;
		}
		SharedPrefsUtils.putString(getContext(), "offlineFoldersParam", json);
	}

	private ArrayList<FolderModel> getOfflineResult() {
		ArrayList<FolderModel> result = new ArrayList<FolderModel>();
		String json = SharedPrefsUtils.getString(getContext(), "offlineFoldersParam");
		if (TextUtils.isEmpty(json)) {
			return result;
		}
		// No try is needed here because getResultFromJson catches its own exceptions; a bad cache
		// simply yields an empty list.
		result.addAll(getResultFromJson(json));
		return result;
	}

	private ArrayList<FolderModel> getResultFromJson(String json) {
		ArrayList<FolderModel> result = new ArrayList<FolderModel>();
		try {
			Gson gson = new Gson();
			FoldersListResult foldersList = gson.fromJson(json, FoldersListResult.class);
			// Only the first result entry is read; a missing or empty result array throws into the
			// catch and leaves the list empty.
			ArrayList<FolderModel> folderLists = foldersList.result.get(0).folders;
			if (folderLists != null && !folderLists.isEmpty()) {
				for (FolderModel folderModel : folderLists) {
					// Only top-level entries get a color; each folder's own nested folders list is
					// not walked here.
					folderModel.folderColor = FolderUtils.getColor(folderModel);
				}
				result.addAll(folderLists);
			}
			// Links are appended after the owned folders, so owned folders always come first in
			// the returned list.
			ArrayList<FolderModel> folderLinks = foldersList.result.get(0).links;
			if (folderLinks != null && !folderLinks.isEmpty()) {
				for (FolderModel folderModel : folderLinks) {
					folderModel.folderColor = FolderUtils.getColor(folderModel);
				}
				result.addAll(folderLinks);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
