/*
 * Serializable value holding a phone number, its label and a flag marking it as a Centrex
 * extension, with a getter and setter for each; equality is decided by phone number alone.
 */
package net.cysadex.android.softphone.contacts;

import java.io.Serializable;

public class PhoneEntry implements Serializable {


    private String _phoneNumber;

    /**
     * Defaults to false; only the three-argument constructor or the setter changes it.
     */
    private boolean _isCentrexExtension = false;

    private String _phoneNumberLabel;


    public PhoneEntry(String phoneNumber, String phoneNumberlabel) {
        _phoneNumber = phoneNumber;
        _phoneNumberLabel = phoneNumberlabel;

    }


    public PhoneEntry(String phoneNumber, String phoneNumberlabel, boolean isCentrexExtension){
        _phoneNumber = phoneNumber;
        _phoneNumberLabel = phoneNumberlabel;
        _isCentrexExtension = isCentrexExtension;

    }

    /**
     * Two entries are equal when the other's number is non-null and equals this one's, ignoring
     * label and flag; if the other's number is null, or obj is not a PhoneEntry, Object identity
     * decides.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PhoneEntry) {
            PhoneEntry ce = (PhoneEntry) obj;
            if (ce.getPhoneNumber() != null) {
                return ce.getPhoneNumber().equals(_phoneNumber);
            }
        }
        return super.equals(obj);
    }


    public String getPhoneNumber() {
        return _phoneNumber;
    }


    public void setPhoneNumber(String phone) {
        _phoneNumber = phone;
    }


    public String getPhoneNumberLabel() {
        return _phoneNumberLabel;
    }


    public void setPhoneNumberLabel(String label) {
        _phoneNumberLabel = label;
    }

    public void setIsCentrexExtension(boolean isCentrexExtension){
        _isCentrexExtension = isCentrexExtension;
    }

    public boolean isCentrexExtension(){
        return _isCentrexExtension;
    }

}
