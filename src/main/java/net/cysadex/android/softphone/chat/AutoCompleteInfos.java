/*
 * Holds one autocomplete candidate: the text searched against, the name shown, a contact id and a
 * phone number, with identity set by the id.
 */
package net.cysadex.android.softphone.chat;

public class AutoCompleteInfos
{
    // Champs recherchés, avec les # possibles
    public String _searchableStr;

    // Affichage normal
    public String _displayName;

    // Id contact
    public String _id;

    // Pour les résultats centrex avec un composite
    public String mPhoneNumber;

    public AutoCompleteInfos(String searchableStr, String displayName, String id, String phoneNumber)
    {
        _searchableStr = searchableStr;
        _displayName = displayName;
        // A null display name falls back to the phone number, so toString, which returns the
        // display name, still has text to show.
        if (_displayName == null)
            _displayName = phoneNumber;
        _id = id;
        mPhoneNumber = phoneNumber;
    }

    @Override
    public String toString()
    {
        return _displayName;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj != null && obj instanceof AutoCompleteInfos)
        {
            return _id.equals(((AutoCompleteInfos)obj)._id);
        }
        else
            return super.equals(obj);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same _id that equals compares, so equal entries share a hash, and a null id
        // hashes to 0.
        return _id == null ? 0 : _id.hashCode();
    }
}
