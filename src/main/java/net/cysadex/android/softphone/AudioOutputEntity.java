/*
 * Value object pairing an audio output type with the display name that AudioOutputAdapter shows
 * for it.
 */
package net.cysadex.android.softphone;

import java.util.Objects;

import net.cysadex.android.helpers.PhoneHelper;

public class AudioOutputEntity {
    public PhoneHelper.EAudioOuput mOutputType;
    public String mOutputName;

    public AudioOutputEntity(PhoneHelper.EAudioOuput outputType, String outputName) {
        mOutputType = outputType;
        mOutputName = outputName;
    }

    public PhoneHelper.EAudioOuput getOutputType() {
        return mOutputType;
    }

    public String getOutputName() {
        return mOutputName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AudioOutputEntity that = (AudioOutputEntity) o;
        // Entries are equal only when both type and name match, with names compared null-safely;
        // hashCode hashes the same two fields so equal entries land in the same hash bucket.
        return mOutputType == that.mOutputType && Objects.equals(mOutputName, that.mOutputName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mOutputType, mOutputName);
    }
}
