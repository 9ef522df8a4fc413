/*
 * Holds a serializable record of a primary key, a label and a number. A user counts as validated
 * once a primary key is set. setOPNNumber adds a leading 1 to a non-empty number that lacks one,
 * while the three-argument constructor stores the number unchanged.
 */
package net.cysadex.android.softphone.user;

import java.io.Serializable;

public class OPNUser implements Serializable{

	private String mOPNPrimaryKey;
	private String mOPNLabel;
	private String mOPNNumber;
	
	public OPNUser(){}

	public OPNUser(String opnPrimaryKey, String opnLabel, String opnNumber) {
		mOPNPrimaryKey = opnPrimaryKey;
		mOPNLabel = opnLabel;
		mOPNNumber = opnNumber;
	}

	public String getOPNPrimaryKey() {
		return mOPNPrimaryKey;
	}

	public void setOPNPrimaryKey(String mOPNPrimaryKey) {
		this.mOPNPrimaryKey = mOPNPrimaryKey;
	}

	public String getOPNLabel() {
		return mOPNLabel;
	}

	public void setOPNLabel(String mOPNLabel) {
		this.mOPNLabel = mOPNLabel;
	}

	public String getOPNNumber() {
		return mOPNNumber;
	}

	public void setOPNNumber(String phoneNumber) {
		// Example: "234" becomes "1234", an empty string stays empty, and a null argument throws
		// NullPointerException.
		if (!phoneNumber.isEmpty() && !phoneNumber.startsWith("1"))
			phoneNumber = "1" + phoneNumber;
		this.mOPNNumber = phoneNumber;
	}

	public boolean isValidated() {
		return mOPNPrimaryKey != null;
	}

}
