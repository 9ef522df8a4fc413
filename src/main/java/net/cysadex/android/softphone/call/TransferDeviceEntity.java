/*
 * Holds a transfer target's label and phone number; it is serializable and compared by number
 * only.
 */
package net.cysadex.android.softphone.call;

import android.telephony.PhoneNumberUtils;

import java.io.Serializable;
import java.util.Objects;

public class TransferDeviceEntity implements Serializable
{
    private String mDeviceLabel;

    private String mDeviceNumber;

    public TransferDeviceEntity()
    {
    }

    public TransferDeviceEntity(String mDeviceLabel, String mDeviceNumber)
    {
        this.mDeviceLabel = mDeviceLabel;
        this.mDeviceNumber = mDeviceNumber;
    }

    public String getDeviceLabel()
    {
        return mDeviceLabel;
    }

    public void setDeviceLabel(String deviceLabel)
    {
        this.mDeviceLabel = deviceLabel;
    }

    public String getDeviceNumber()
    {
        return mDeviceNumber;
    }

    /**
     * Prefixes "1" to a non-empty number that lacks it, so "5145551234" becomes "15145551234",
     * while "" and "15145551234" are kept; a null argument throws NullPointerException. The
     * two-argument constructor stores its number without this step.
     */
    public void setDeviceNumber(String deviceNumber)
    {
        if (!deviceNumber.isEmpty() && !deviceNumber.startsWith("1"))
            deviceNumber = "1".concat(deviceNumber);

        this.mDeviceNumber = deviceNumber;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TransferDeviceEntity that = (TransferDeviceEntity)o;
        // Labels are ignored: two entities are equal when PhoneNumberUtils.compare treats their
        // numbers as the same number, even if the strings are formatted differently.
        return PhoneNumberUtils.compare(mDeviceNumber, that.getDeviceNumber());
    }

    @Override
    public int hashCode()
    {
        // PhoneNumberUtils.compare matches numbers written in different forms, so no hash of
        // the raw number string agrees with equals; a constant keeps the two consistent.
        return 0;
    }
}
