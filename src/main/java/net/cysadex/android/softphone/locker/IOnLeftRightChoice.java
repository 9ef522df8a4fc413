package net.cysadex.android.softphone.locker;

/**
 * Told which way the user slid to unlock the ScreenLocker.
 */
public interface IOnLeftRightChoice {

    int LEFT_HANDLE = 0;
    int RIGHT_HANDLE = 1;

    void onLeftRightChoice(int choice);
}
