/*
 * Sends each given command over its own TLS connection and collects the full reply to each as one
 * string, in command order. The command key set at construction is passed back with every callback
 * so the host can tell tasks apart. onPreExecute stops the task without a Wi-Fi or mobile
 * connection, and doInBackground does the network work. onPostExecute hands the list, or null if
 * any command failed, to updateFromCommands before calling finishCommands.
 */
package net.cysadex.android.util.network;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Random;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.helpers.PushAppHelper;
import net.cysadex.android.util.EncryptorTripleDes;
import net.cysadex.sip.Base64;

public class ExecuteCommandsTask extends AsyncTask<String, Integer, ExecuteCommandsTask.Result> {

    // Keep a reference to the activity's Callback
    private CommandsCallback<ArrayList<String>> mCallback;
    private String mCommandKey;
    /**
     * When true, every command goes to the "prod" environment whatever user name is stored; it is
     * read in doInBackground on each pass.
     */
    private boolean forceToProd = false;

    public boolean isForceToProd() {
        return forceToProd;
    }

    public void setForceToProd(boolean forceToProd) {
        this.forceToProd = forceToProd;
    }

    // Wrapper class that serves as a union of a result value and an exception
    class Result {
        public ArrayList<String> mResultList;
        public Exception mException;

        public Result(ArrayList<String> resultList) {
            mResultList = resultList;
        }

        public Result(Exception exception) {
            mException = exception;
        }
    }


    // Constructor
    public ExecuteCommandsTask(String commandKey, CommandsCallback<ArrayList<String>> callback) {
        setCallback(callback);
        setCommandKey(commandKey);
    }

    private void setCommandKey(String commandKey) {
        mCommandKey = commandKey;
    }

    // Set the callback
    void setCallback(CommandsCallback<ArrayList<String>> callback) {
        mCallback = callback;
    }

    /**
     * Before starting background thread,
     * check if connected to internet
     */
    @Override
    protected void onPreExecute() {
        // A null callback skips the check. On this no-network path the host gets a null result and
        // finishCommands before the task is cancelled.
        if (this.mCallback != null) {
            boolean connected = true;

            NetworkInfo networkInfo = mCallback.getActiveNetworkInfo();

            if (networkInfo == null ||
                    !networkInfo.isConnected() ||
                    (networkInfo.getType() != ConnectivityManager.TYPE_WIFI && networkInfo.getType() != ConnectivityManager.TYPE_MOBILE)) {
                connected = false;
            }
            if (!connected) {
                mCallback.updateFromCommands(mCommandKey, null);
                mCallback.finishCommands();
                cancel(true);
            }
        }
    }

    /**
     * Background task which sends each command and collects the responses
     *
     *
     * @param strings
     */
    @Override
    protected Result doInBackground(String... strings) {
        if (Debug.isDebuggerConnected())
            Debug.waitForDebugger();

        ArrayList<String> resultListStr = new ArrayList<>();
        Exception failure = null;
        // With no commands an empty list is returned rather than null, so the host still gets
        // updateFromCommands with an empty list.
        if (isCancelled() || strings == null || strings.length <= 0)
            return new Result(resultListStr);

        // Each command opens and closes its own connection, and the environment is chosen again on
        // every pass.
        for (String commandToExecute : strings) {
            Socket socket = null;
            DataInputStream dataInputStream = null;


            SSLSocket socket2 = null;
            BufferedReader reader = null;
            try {
                String userName = PreferenceHelper.getInstance().getStringPreference("username", null);
                // A missing user name or forceToProd selects "prod"; otherwise the user name
                // itself is passed to setDevEnv.
                if (userName == null || forceToProd) {
                    PushAppHelper.getInstance().setDevEnv("prod");
                } else {
                    PushAppHelper.getInstance().setDevEnv(userName);
                }

                SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                socket = new Socket();

                socket.setSoTimeout(10000);
                // Connect and read timeouts are both 10 seconds; autoClose true on the TLS wrapper
                // ties its close to this plain socket.
                socket.connect(new InetSocketAddress(PushAppHelper.getInstance().getPushAppHostName(), PushAppHelper.getInstance().getPushAppPortSSL()), 10000);

                socket2 = (SSLSocket) factory.createSocket(socket, PushAppHelper.getInstance().getPushAppHostName(), PushAppHelper.getInstance().getPushAppPortSSL(), true);
                socket2.setTcpNoDelay(true);
                socket2.startHandshake();
                PushAppHelper.verifyHostName(socket2, PushAppHelper.getInstance().getPushAppHostName());

                EncryptorTripleDes encryptorTripleDes = new EncryptorTripleDes();
                PreferenceHelper.getInstance().getStringPreference("vmid", null);


                String enc = Base64.encodeBytes(encryptorTripleDes.encrypt(commandToExecute), false) + "\r\n";

                byte[] bytes = enc.getBytes();

                //Now we need to send this request
                socket2.getOutputStream().write(bytes);
                socket2.getOutputStream().flush();

                socket2.setSoTimeout(10000);
                dataInputStream = new DataInputStream(socket2.getInputStream());

                reader = new BufferedReader(new InputStreamReader(dataInputStream));
                String line;
                String readed = "";
                // The reply is read until the server closes the stream, and each line ends in "\n"
                // even if the server sent "\r\n" or no final newline; a 10-second pause throws a
                // timeout, which counts as a failure.
                while ((line = reader.readLine()) != null) {
                    readed += line + "\n";
                }
                reader.close();
                // Only successful replies are added, so on success index i of the list answers
                // command i.
                resultListStr.add(readed);
            } catch (Exception e) {
                // A failed command fails the whole task; the later commands are still sent
                failure = e;
            } finally {
                // Any of these may still be null if an earlier step failed; the resulting
                // NullPointerException is swallowed like the other close errors.
                try {
                    socket.close();
                } catch (Exception e) {
                }
                try {
                    socket2.close();
                } catch (Exception e) {

                }
                try {
                    dataInputStream.close();
                } catch (Exception e) {

                }
                try {
                    reader.close();
                } catch (Exception e) {

                }
            }
        }

        // Only the last exception is kept, and a single failure replaces the whole list with an
        // error result.
        return failure != null ? new Result(failure) : new Result(resultListStr);
    }

    /**
     * nextInt(100000) never returns -1, so the loop body runs once.
     */
    private int generateRandomId() {
        int idResult=-1;
        while(idResult==-1){
            Random random=new Random();
            idResult=random.nextInt (100000);
        }
        return idResult;
    }

    /**
     * Finished executing commands. Gives result to
     * callback activity
     *
     * @param result
     */
    @Override
    protected void onPostExecute(Result result) {
        // A failed run reaches the host as a null list, and finishCommands follows in both cases.
        if (result != null && mCallback != null) {
            if (result.mException != null) {
                mCallback.updateFromCommands(mCommandKey, null);
            } else if (result.mResultList != null) {
                mCallback.updateFromCommands(mCommandKey, result.mResultList);
            }
            mCallback.finishCommands();
        }

    }

    /**
     * AsyncTask calls this instead of onPostExecute after cancel, so a task cancelled by the
     * fragment reports nothing to the host.
     */
    @Override
    protected void onCancelled(Result result) {
    }

}
