package net.cysadex.android.softphone.contacts;

import java.io.Serializable;

/**
 * Représente un email entry de numéro email.
 * 
 */
public class EmailEntry implements Serializable {
	
	private String emailAddress;
	private String emailLabel;
	
	public EmailEntry(String emailAddress, String emailLabel) {

		this.emailAddress = emailAddress;
		this.emailLabel = emailLabel;
	}
	
	/**
	 * The label stays null with this constructor.
	 */
	public EmailEntry(String emailAddress) {

		this.emailAddress = emailAddress;
	}
	
	@Override
	public boolean equals(Object o) {

		// Equal when the addresses match; the label is ignored. An entry with a null address
		// throws when it is the argument.
		if (o instanceof EmailEntry)
			return ((EmailEntry)o).getEmailAddr().equals(emailAddress);

		return super.equals(o);
	}

	/**
	 * Retourne l'email.
	 * @return emailAddress
	 */
	public String getEmailAddr() {

		return emailAddress;
	}

	/**
	 * Permet de renseigner l'email.
	 * @param emailAddr
	 */
	public void setPhoneNumber(String emailAddr) {

		// Replaces the address, which is the value equals compares.
		this.emailAddress = emailAddr;
	}

	/**
	 * Retourne le label de l'email.
	 * @return emailLabel
	 */
	public String getEmailLabel() {

		return emailLabel;
	}

	/**
	 * Permet de renseigner la description du label de l'email.
	 * @param emailLabel
	 */
	public void setPhoneNumberLabel(String emailLabel) {

		this.emailLabel = emailLabel;
	}
}
