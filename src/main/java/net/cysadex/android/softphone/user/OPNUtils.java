/*
 * Translates between five fixed label ids and their display texts in the app's string resources.
 * convertStringToID compares the text with each resource string in turn and returns the first
 * matching id, otherwise the text unchanged. convertIDToString does the reverse. Both depend on
 * getString, which resolves the resource by name at run time through the app context held by
 * LifeCycleHelper.
 */
package net.cysadex.android.softphone.user;

import java.io.Serializable;

import net.cysadex.android.helpers.LifeCycleHelper;

public class OPNUtils implements Serializable{

	public static String convertStringToID(String tmpString) {
		// The comparison is exact and case-sensitive, and a null argument throws here.
		if (tmpString.equals(OPNUtils.getString("homeLabelId"))) {
			return "homeLabelId";
		} else if (tmpString.equals(OPNUtils.getString("workLabelId"))) {
			return "workLabelId";
		} else if (tmpString.equals(OPNUtils.getString("cellLabelId"))) {
			return "cellLabelId";
		} else if (tmpString.equals(OPNUtils.getString("otherLabelId"))) {
			return "otherLabelId";
		} else if (tmpString.equals(OPNUtils.getString("mainLabelId"))) {
			return "mainLabelId";
		} else {
			// Text that matches none of the five labels is returned as is.
			return tmpString;
		}
	}

	public static String convertIDToString(String tmpID) {
		// Null or empty ids are returned unchanged without any resource lookup.
		if (tmpID != null && !tmpID.isEmpty()) {
			if (tmpID.equals("homeLabelId")) {
				return OPNUtils.getString("homeLabelId");
			} else if (tmpID.equals("workLabelId")) {
				return OPNUtils.getString("workLabelId");
			} else if (tmpID.equals("cellLabelId")) {
				return OPNUtils.getString("cellLabelId");
			} else if (tmpID.equals("otherLabelId")) {
				return OPNUtils.getString("otherLabelId");
			} else if (tmpID.equals("mainLabelId")) {
				return OPNUtils.getString("mainLabelId");
			} else {
				return tmpID;
			}
		}
		return tmpID;
	}

	public static String getString(String name) {
		int id = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(name, "string", LifeCycleHelper.getInstance().getAppContext().getPackageName());
		// A missing resource yields the text "Not found" rather than an exception.
		if (id == 0)
			return "Not found";
		else
			return LifeCycleHelper.getInstance().getAppContext().getResources().getString(id);
	}

}
