/*
 * Holds one contact as a Serializable object: ID, display name, URI, phone and email lists, photo
 * URI, flags and name parts. Two entries are equal when their IDs are equal. getDisplayName falls
 * back to the first Centrex extension and then to the ID. getPhoneLabel maps a number to its
 * label, and it also accepts an extension in the company-number-prefixed form the numbers adapter
 * builds.
 */
package net.cysadex.android.softphone.contacts;

import android.net.Uri;

import java.io.Serializable;
import java.util.ArrayList;

import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.softphone.user.OPNUtils;

public class ContactEntry implements Serializable
{

    private String id;
    private String displayName;
    private Uri uri;
    /**
     * Every constructor creates the phone and email lists empty; the setters can replace them.
     */
    private ArrayList<PhoneEntry> phoneNumbers;
    /**
     * No constructor sets this list, so it stays null until setFormatedPhoneNumbers is called.
     */
    private ArrayList<String> formatedPhoneNumbers;
    private ArrayList<EmailEntry> emails;
    protected String mPhotoURI;
    protected boolean mHasPhoneNumber = true;
    protected boolean mITT;
    /**
     * Defaults to false until setFree is called.
     */
    private boolean isFree = false;
    protected String givenName;
    protected String familyName;

    public ContactEntry(String id) 
    {
        this.id = id;
        phoneNumbers = new ArrayList<PhoneEntry>();
        emails = new ArrayList<EmailEntry>();
    }

    public ContactEntry(String id, String displayName) 
    {
        this.id = id;
        this.displayName = displayName;
        
        phoneNumbers = new ArrayList<PhoneEntry>();
        emails = new ArrayList<EmailEntry>();
    }

    public ContactEntry(String id, String displayName, PhoneEntry phoneNumber) 
    {
        this.id = id;
        this.displayName = displayName;

        phoneNumbers = new ArrayList<PhoneEntry>();
        phoneNumbers.add(phoneNumber);
        emails = new ArrayList<EmailEntry>();
    }

    @Override
	public boolean equals(Object obj)
    {
		// Names and numbers are ignored in the comparison; id must be non-null.
		if(obj instanceof ContactEntry)
			return id.equals(((ContactEntry)obj).getId());
		return false;
	}

    public boolean isITT() {
        return mITT;
    }

    public void setITT(boolean mITT) {
        this.mITT = mITT;
    }

    public boolean hasPhoneNumber() {
        return mHasPhoneNumber;
    }

    public void setHasPhoneNumber(boolean mHasPhoneNumber) {
        this.mHasPhoneNumber = mHasPhoneNumber;
    }

    @Override 
    public String toString() {
        return displayName;
    }

    public String getPhotoURI() {
        return mPhotoURI;
    }

    public void setPhotoURI(String mPhotoURI) {
        this.mPhotoURI = mPhotoURI;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPhoneLabel(String phoneNumber)
    {
    	// An exact number match returns that entry's label at once. An extension also matches the
    	// company number plus a comma plus the extension: with company "5550000" and extension
    	// "1234", the query "5550000,1234" returns the extension's label. A number with no match
    	// is returned unchanged.
    	for(PhoneEntry p : getPhoneNumbers())
    	{
    		if(p.getPhoneNumber().equals(phoneNumber))
                return OPNUtils.convertIDToString(p.getPhoneNumberLabel());
    		else
    			if(p.isCentrexExtension())
    				if(phoneNumber.equals(RESTFulHelper.getInstance().getCentrexCompanyNumber()+","+p.getPhoneNumber()))
    				{
                        phoneNumber = OPNUtils.convertIDToString(p.getPhoneNumberLabel());
    					break;
    				}
    	}
    	return phoneNumber;
    }

    public String getDisplayName() {
    	// Fallback order is the set name, then the first Centrex extension number, then the ID.
    	if(displayName != null)
    	{
    		return displayName;
    	}
    	if(getPhoneNumbers().size()>0)
    	{
    		for(PhoneEntry p : getPhoneNumbers())
    		{
    			if(p.isCentrexExtension())
    				return p.getPhoneNumber();
    		}
    	}
        return id;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public PhoneEntry getPhoneNumber(int row){
    	// A row at or past the end of the list gives null instead of an exception.
    	if(phoneNumbers != null && row < phoneNumbers.size())
        	return phoneNumbers.get(row);
    	else
    		return null;
    }

    ///return the first phoneNumber which is a centrex extension
    public PhoneEntry getITTPhoneNumber(){
        if(phoneNumbers != null)
        {
            for(PhoneEntry p :phoneNumbers)
            {
                if(p.isCentrexExtension())
                    return p;
            }
        }

        return null;
    }

    public boolean isFree() {
        return isFree;
    }

    public void setFree(boolean isFree) {
        this.isFree = isFree;
    }

    public EmailEntry getEmail(int row){
        // Unlike getPhoneNumber, an out-of-range row throws IndexOutOfBoundsException.
        return emails.get(row);
    }

    public ArrayList<PhoneEntry> getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(ArrayList<PhoneEntry> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public ArrayList<String> getFormatedPhoneNumbers() {
        return formatedPhoneNumbers;
    }

    public void setFormatedPhoneNumbers(ArrayList<String> formatedPhoneNumbers) {
        this.formatedPhoneNumbers = formatedPhoneNumbers;
    }

    public ArrayList<EmailEntry> getEmails() {
        return emails;
    }

    public void setEmails(ArrayList<EmailEntry> emails) {
        this.emails = emails;
    }

    public void addEmail(EmailEntry email)
    {
        // Appends to whichever list is current, including one supplied through setEmails.
        emails.add(email);
    }

    public void addPhoneNumber(PhoneEntry phoneNumber)
    {
        // Appends to whichever list is current, including one supplied through setPhoneNumbers.
        phoneNumbers.add(phoneNumber);
    }

    public String getGivenName() {
        return givenName;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }
}
