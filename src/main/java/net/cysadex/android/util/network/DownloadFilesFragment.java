/*
 * Runs one file download in a headless fragment. getInstance stores the command and target folder
 * as arguments and adds the fragment. onCreate reads them back and starts a DownloadFilesTask, and
 * onDestroy cancels that task. The host activity gets results only if it implements
 * DownloadCallback, because onAttach, which runs before onCreate, is the only place the callback
 * is taken.
 */
package net.cysadex.android.util.network;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

public class DownloadFilesFragment extends Fragment {

    // Fragment tag
    public static final String TAG = "DownloadFilesFragment";
    private static final String COMMAND = "COMMAND";
    private static final String FOLDER = "FOLDER";

    // Host implementing the callback
    private DownloadCallback<ArrayList<String>> mCallback;

    // To know which command will execute
    private String mCommand;

    // To know where to save files
    private String mFolderToSaveIn;

    private DownloadFilesTask downloadTask;

    public static DownloadFilesFragment getInstance(FragmentManager fragmentManager, String command, String folderToSaveIn) {
        DownloadFilesFragment downloadFilesFragment = new DownloadFilesFragment();

        Bundle args = new Bundle();
        args.putString(COMMAND, command);
        args.putString(FOLDER, folderToSaveIn);
        downloadFilesFragment.setArguments(args);

        // commitAllowingStateLoss lets the fragment be added even after the host's state was
        // saved; the transaction runs later, so onCreate and the download start after getInstance
        // has returned.
        fragmentManager.beginTransaction().add(downloadFilesFragment, TAG).commitAllowingStateLoss();
        return downloadFilesFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCommand = getArguments().getString(COMMAND);
        mFolderToSaveIn = getArguments().getString(FOLDER);
        startDownload();

    }

    // Fragment lifecycle
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // To Activity implement DownloadCallback interface.
        if (context instanceof DownloadCallback) {
            mCallback = (DownloadCallback<ArrayList<String>>) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clear reference to host
        mCallback = null;
    }

    @Override
    public void onDestroy() {
        // Cancel task if it's running
        cancelDownload();
        super.onDestroy();
    }

    /**
     * Make async task and download data
     */
    public void startDownload() {
        cancelDownload();
        // The task keeps its own copy of the callback reference taken here, so clearing mCallback
        // in onDetach does not stop a running task from calling the old host.
        downloadTask = new DownloadFilesTask(mCallback);
        downloadTask.execute(mCommand, mFolderToSaveIn);
    }

    /**
     * Cancel task if it's running
     */
    public void cancelDownload() {
        if (downloadTask != null)
            downloadTask.cancel(true);
    }

}
