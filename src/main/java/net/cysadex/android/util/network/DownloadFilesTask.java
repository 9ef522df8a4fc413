/*
 * Downloads a batch of files over a TLS connection. The command is encrypted, Base64-encoded and
 * sent as one line. The reply starts with a header of "name|size" lines ended by an empty line,
 * and the file bytes follow back to back in header order. Each file is written under a temporary
 * name in the target folder and renamed over the old file only when exactly its size arrived.
 * onPostExecute passes the list of completed names, or null on any exception, to the callback and
 * then calls finishDownloading.
 */
package net.cysadex.android.util.network;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Debug;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.helpers.PushAppHelper;
import net.cysadex.android.util.EncryptorTripleDes;
import net.cysadex.sip.Base64;

public class DownloadFilesTask extends AsyncTask<String, Integer, DownloadFilesTask.Result> {

    // Keep a reference to the activity's Callback
    private DownloadCallback<ArrayList<String>> mCallback;

    // Wrapper class that serves as a union of a result value and an exception
    class Result {
        /**
         * Exactly one of these two fields is set, by whichever constructor is used; onPostExecute
         * checks mException first.
         */
        public ArrayList<String> mFilesNameList;
        public Exception mException;

        public Result(ArrayList<String> filesNameList) {
            mFilesNameList = filesNameList;
        }

        public Result(Exception exception) {
            mException = exception;
        }
    }


    // Constructor
    DownloadFilesTask(DownloadCallback<ArrayList<String>> callback) {
        setCallback(callback);
    }

    // Set the callback
    void setCallback(DownloadCallback<ArrayList<String>> callback) {
        mCallback = callback;
    }

    /**
     * Before starting background thread,
     * check if connected to internet
     */
    @Override
    protected void onPreExecute() {
        // A null callback skips the network check and the task runs anyway. The network must be
        // connected and of Wi-Fi or mobile type; otherwise the host gets updateFromDownload(null)
        // and the task is cancelled, and finishDownloading is not called on this path.
        if (this.mCallback != null) {
            boolean connected = true;

            NetworkInfo networkInfo = mCallback.getActiveNetworkInfo();

            if (networkInfo == null ||
                    !networkInfo.isConnected() ||
                    (networkInfo.getType() != ConnectivityManager.TYPE_WIFI && networkInfo.getType() != ConnectivityManager.TYPE_MOBILE)) {
                connected = false;
            }
            if (!connected) {
                mCallback.updateFromDownload(null);
                cancel(true);
            }
        }
    }

    /**
     * Background task which takes download request
     *
     */
    @Override
    protected Result doInBackground(String... strings) {
        if (Debug.isDebuggerConnected())
            Debug.waitForDebugger();

        // The command must be at index 0 and the folder at index 1; with fewer strings, or after
        // onPreExecute cancelled the task, null is returned and onPostExecute reports nothing.
        if (isCancelled() || strings == null || strings.length <= 1)
            return null;

        String commandToExecute = strings[0];
        String folderToSaveIn = strings[1];


        Socket socket = null;
        try {
            String userName = PreferenceHelper.getInstance().getStringPreference("username", null);
            if (userName == null) {
                return new Result(new Exception("UserName is empty"));
            }

            // Only a user name that ends in "@" and is longer than that one character is passed to
            // setDevEnv; any other leaves the environment as it was.
            if (userName.endsWith("@") && userName.length() > 1){
                PushAppHelper.getInstance().setDevEnv(userName);
            }

            String CERT_PASSPHRASE = "<KEYSTORE_PASSWORD>";

            KeyStore clientKeyStore;
            InputStream inputStream = null;
            try {
                // The BKS keystore is read from a raw resource with the passphrase and feeds both
                // the key manager and trust manager factories below; the stream is closed even if
                // loading fails.
                clientKeyStore = KeyStore.getInstance("BKS");
                inputStream = LifeCycleHelper.getInstance().getAppContext().getResources().openRawResource(PushAppHelper.getID("raw", "bbtelsbc_client"));
                clientKeyStore.load(inputStream, CERT_PASSPHRASE.toCharArray());
            } finally {
                if (inputStream != null) inputStream.close();
            }

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(clientKeyStore, CERT_PASSPHRASE.toCharArray());

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(clientKeyStore);

            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());

            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            SSLSocket socket2 = null;

            socket = new Socket();

            socket.setSoTimeout(10000);
            // The plain socket connects with a 10-second timeout and is then wrapped in TLS;
            // autoClose true means closing the TLS socket also closes this one.
            socket.connect(new InetSocketAddress(PushAppHelper.getInstance().getPushAppHostName(), PushAppHelper.getInstance().getPushAppPortSSL()), 10000);

            socket2 = (SSLSocket) factory.createSocket(socket, PushAppHelper.getInstance().getPushAppHostName(), PushAppHelper.getInstance().getPushAppPortSSL(), true);
            socket2.setTcpNoDelay(true);
            socket2.startHandshake();
            PushAppHelper.verifyHostName(socket2, PushAppHelper.getInstance().getPushAppHostName());

            DataInputStream dataInputStream;

            EncryptorTripleDes encryptorTripleDes = new EncryptorTripleDes();
            PreferenceHelper.getInstance().getStringPreference("vmid", null);


            // The command is encrypted, Base64-encoded and ended with CRLF so the server can read
            // it as a single line.
            String enc = Base64.encodeBytes(encryptorTripleDes.encrypt(commandToExecute), false) + "\r\n";

            byte[] bytes = enc.getBytes();

            //Now we need to send this request
            socket2.getOutputStream().write(bytes);
            socket2.getOutputStream().flush();

            socket2.setSoTimeout(10000);
            dataInputStream = new DataInputStream(socket2.getInputStream());

            // The read buffer holds 1 MiB and the header accumulator 10 MiB; a longer header makes
            // put throw BufferOverflowException, which the outer catch turns into a failed Result.
            byte[] buffer = new byte[1048576];
            ByteBuffer bb = ByteBuffer.allocate(1048576 * 10);
            int n;
            byte[] left = null;
            int found = -1;
            byte lastn[] = "\n".getBytes();
            byte ln = lastn[0];
            int totalN = 0;

            // The header ends with two consecutive newlines; bytes read past it are kept in "left"
            searchHeader:
            while ((n = dataInputStream.read(buffer)) != -1) {
                int pos;
                for (pos = 0; pos < n; pos++) {
                    // totalN counts consecutive newlines and carries across reads; any other byte,
                    // including '\r', resets it, so the end marker is two bare '\n' bytes in a
                    // row. On the second one the bytes before it go to bb and the bytes after it,
                    // the start of the file data, go to left. Example: chunk "a|3\n\nxyz" has the
                    // second newline at pos 4, so bb gets "a|3\n" and left gets "xyz".
                    if (buffer[pos] == ln) {
                        if (totalN == 0) {
                            totalN = totalN + 1;
                        } else {
                            if (n > pos) {
                                bb.put(buffer, 0, pos);
                                if (n > pos + 1) {
                                    pos = pos + 1;
                                    left = new byte[n - pos];
                                    System.arraycopy(buffer, pos, left, 0, left.length);
                                }
                            }
                            found = 1;
                        }
                    } else {
                        totalN = 0;
                    }
                    if (found != -1) {
                        break searchHeader;
                    }
                }
                // Reached only for chunks without the end marker; the whole chunk is appended and
                // scanning goes on with the next read.
                bb.put(buffer, 0, n);
            }
            // The whole backing array is decoded, unused zero bytes included; trim removes them
            // because '\0' is below space, and it also strips the last header newline.
            String h = new String(bb.array(), "UTF-8");
            h = h.trim();

            // If the stream ends before two consecutive newlines, the task fails with "Header not
            // found".
            if (found == -1) {
                dataInputStream.close();
                return new Result(new IOException("Header not found"));
            }
            String[] headers = h.split("\n");
            ArrayList<String> headerss = new ArrayList<String>(Arrays.asList(headers));
            ArrayList<String> filesNameToShow = new ArrayList<>();

            int localtotal = 0;
            for (String head : headerss) {

                head = head.trim();
                if (head.equals(""))
                    continue;

                File folder = new File(folderToSaveIn);
                if (!folder.exists())
                    folder.mkdirs();

                // Each header line is "name|size"
                String[] array = head.split("\\|");
                String name = array[0];
                // A line without "|" fails here, and a non-numeric size fails on the next line;
                // either exception aborts the whole task through the outer catch, while files
                // already renamed into place stay.
                String sizeSTR = array[1];
                int size = Integer.valueOf(sizeSTR);

                localtotal = 0;

                // Canonical paths resolve ".." and symbolic links, so a name such as "../x" that
                // points outside the folder is rejected, and this also aborts the whole task.
                if (!isInsideFolder(folder, new File(folder + File.separator + name))) {
                    throw new IOException("Invalid file name: " + name);
                }

                // Data goes to a temporary name with a random suffix first, so an incomplete
                // download never replaces an existing file.
                File mFile = new File(folder + File.separator + name+".tmp"+generateRandomId());

                FileOutputStream os = new FileOutputStream(mFile);
                try {
                    boolean needRead = true;
                    // left holds bytes already read past the previous file. Example: with 100
                    // bytes in left and size 40, 40 are written, the other 60 stay in left and no
                    // read is needed; with size 150, all 100 are written and the loop reads the
                    // rest.
                    if (left != null) {
                        if (size <= left.length) {
                            localtotal = localtotal + size;
                            os.write(left, 0, size);
                            byte[] aux = new byte[left.length - size];
                            System.arraycopy(left, size, aux, 0, left.length - size);
                            needRead = false;
                            left = aux;
                        } else {
                            localtotal = localtotal + left.length;
                            os.write(left, 0, left.length);
                            left = null;
                        }
                    }

                    readfile:
                    while (needRead && (n = dataInputStream.read(buffer)) != -1) {
                        // When a read overshoots, only size minus localtotal bytes are written and
                        // the rest becomes left for the next file. Example: localtotal 100, size
                        // 150 and n 80 write 50 and keep 30. The guard skips the write when an
                        // earlier read ended exactly at size, and then the whole read goes to
                        // left.
                        if (n + localtotal > size) {
                            if (localtotal < size)
                                os.write(buffer, 0, size - localtotal);
                            int remaining = size - localtotal;
                            int leftLength = n - remaining;
                            left = new byte[leftLength];
                            System.arraycopy(buffer, remaining, left, 0, leftLength);
                            localtotal = localtotal + remaining;
                            break readfile;
                        } else {
                            localtotal = n + localtotal;
                            os.write(buffer, 0, n);
                        }
                    }

                } finally {


                    os.close();
                }

                // A short file, where the stream ended early, has its temporary file deleted and
                // is left out of the list; the loop continues, and later files then read no more
                // data.
                if (localtotal == size) {
                    filesNameToShow.add(name);
                    //we need to switch the filename
                    File mFileOld = new File(folder + File.separator + name);
                    if (mFileOld.exists()) {
                        try {
                            File mFileExchange = new File(folder + File.separator + name+".rename"+generateRandomId());
                            mFileOld.renameTo(mFileExchange);
                            mFileExchange.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    mFile.renameTo(mFileOld);

                } else {
                    System.out.println("Problem with " + name + " " + localtotal + " should be:" + size);
                    mFile.delete();
                }
            }

            dataInputStream.close();

            return new Result(filesNameToShow);
        } catch (Exception e) {
            return new Result(e);
        } finally {
            // Only the plain socket is shut down and closed here, after success or failure; errors
            // while doing so are ignored.
            if (socket != null)
                try {
                    socket.shutdownInput();
                    socket.shutdownOutput();
                    socket.close();
                } catch (Exception e) {
                }
        }
    }

    /**
     * The base path gets a trailing separator, so a sibling such as "/data/files2" does not pass
     * as inside "/data/files", and a name that resolves to the folder itself is rejected as well.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * nextInt(100000) returns 0 to 99999 and never -1, so the loop body runs once; the value only
     * keeps temporary names apart.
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
     * Finished downloading process. Gives result to
     * callback activity
     *
     * @param result
     */
    @Override
    protected void onPostExecute(Result result) {
        // A null result, from too few arguments, reaches neither method; an exception is reported
        // as a null list, and finishDownloading follows either outcome.
        if (result != null && mCallback != null) {
            if (result.mException != null) {
                mCallback.updateFromDownload(null);
            } else if (result.mFilesNameList != null) {
                mCallback.updateFromDownload(result.mFilesNameList);
            }
            mCallback.finishDownloading();
        }

    }

    /**
     * AsyncTask calls this instead of onPostExecute after cancel, for example from the fragment's
     * onDestroy, so the host then gets no result.
     */
    @Override
    protected void onCancelled(Result result) {
    }

}
