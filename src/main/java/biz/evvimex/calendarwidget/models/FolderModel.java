/*
 * Describes a calendar folder from the folder-list response. It holds nested child folders and
 * linked folders of the same type, plus color fields that are filled in after parsing.
 */
package biz.evvimex.calendarwidget.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FolderModel {
	public String id;
	public String name;
	public String rgb;
	public String folderColor;
	public String owner;
	public String zid;

	@SerializedName("folder")
	public ArrayList<FolderModel> folders;

	@SerializedName("link")
	public ArrayList<FolderModel> links;

	@SerializedName("f")
	public String flags;

	public int color;
	public int rid;

	/**
	 * A folder counts as checked only when its flags contain '#'; null or empty flags mean
	 * unchecked.
	 */
	public boolean isChecked() {
		return !TextUtils.isEmpty(flags) && flags.contains("#");
	}

	@Override
	public String toString() {
		return "id: " + id
				+ "name: " + name
				+ "folders: " + folders
				+ "links: " + links
				+ "flags: " + flags
				+ "rid: " + rid
				+ "zid: " + zid
				+ "rgb: " + rgb
				+ "folderColor: " + folderColor
				+ "owner: " + owner
				+ "color: " + color;
	}
}
