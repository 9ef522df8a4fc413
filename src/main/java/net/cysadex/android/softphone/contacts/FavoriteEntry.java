package net.cysadex.android.softphone.contacts;

import java.io.Serializable;

/**
 * Représente un favorite entry de numéro de téléphone.
 * 
 */
public class FavoriteEntry implements Serializable {
	
	public String mPhoneNumber;
	public String mLabel;
	/**
	 * Stays 0 until setOrder is called, since the constructor leaves it unset.
	 */
	public int mOrder;

	/**
	 * Order is not part of construction and must be assigned separately.
	 */
	public FavoriteEntry(String phoneNumber, String phoneLabel) {

		this.mPhoneNumber = phoneNumber;
		this.mLabel = phoneLabel;
	}

	/**
	 * Retourne le numéro de téléphone.
	 * @return mPhoneNumber
	 */
	public String getPhoneNumber() {

		return mPhoneNumber;
	}

	/**
	 * Retourne la description du label de téléphone (Home, Work, Mobile, etc.).
	 * @return mLabel
	 */
	public String getLabel() {

		return mLabel;

	}

	public int getOrder() {

		return mOrder;
	}

	public void setOrder(int order) {

		this.mOrder = order;
	}
}
