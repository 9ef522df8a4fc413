/*
 * Loads a list of call-through numbers from an app-private file and caches it in memory. It
 * reloads from the file when the cache is empty, no update time is known, or the data is older
 * than _maxUpdatedListDay days. The file is reached through the context held by LifeCycleHelper,
 * and clearListFile wipes both the cache and the file.
 */
package net.cysadex.android.helpers;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.ArrayList;

public class CallThroughHelper {
	private CallThroughHelper(){}
	private static CallThroughHelper INSTANCE;
	public static CallThroughHelper getInstance(){
		if(INSTANCE == null){
			INSTANCE = new CallThroughHelper();
		}
		return INSTANCE;
		
	}
	private static final String _callThroughNumberListFilename = "callthroughNumbers";
	
	/**
	 * Resetting _lastUpdate to -1 forces the next getCallThroughNumbers call to read the file
	 * again; errors from deleting the file are only printed.
	 */
	public void clearListFile() {
		_callThroughNumberList = null;
		_lastUpdate = -1;
		try{
			LifeCycleHelper.getInstance().getAppContext().deleteFile(_callThroughNumberListFilename);
		}catch(Exception e){e.printStackTrace();}
	}
	
	public String getActivatedCallThroughNumber() {
		return null;
	}
	
	
	
	public String getCallThroughNIP() {
		return null;
	}
	public void setActivatedCallThroughNumber(String number) {
	}
	
	ArrayList<String> _callThroughNumberList;
	long _maxUpdatedListDay =3;
	long _lastUpdate = -1;

	
	/**
	 * A missing file makes openFileInput throw to the caller; read errors are only printed, and
	 * whatever was read before the error is still parsed.
	 */
	private ArrayList<String> getCallThroughNumbersFromLocalFile() throws Exception  {
		FileInputStream fis = LifeCycleHelper.getInstance().getAppContext().openFileInput(_callThroughNumberListFilename);

		byte[] buffer = new byte[4096];
		ByteArrayOutputStream temp = new ByteArrayOutputStream();
		int read;

		try {
			while((read = fis.read(buffer)) != -1){
			    temp.write(buffer, 0, read);
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}finally{
			try{
				fis.close();
			}catch(Exception e){e.printStackTrace();}
		}

		String fromFile = temp.toString("UTF-8");
		temp.close();
		System.out.println("fromFile:"+fromFile);
		return fromSTR(fromFile);
	}
	
	// Splits the file content into lines; a "lastUpdate:" line sets the update time, the others are numbers
	private ArrayList<String> fromSTR(String numberStr){
		ArrayList<String> to_ret = new ArrayList<String>();
		int last =0;
		int f=0;
		while((f =numberStr.indexOf("\n", last))!=-1){
			String next = numberStr.substring(last,f);
			if(next.startsWith("lastUpdate:")){
				System.out.println("OK last update: "+next.substring(11));
				try{
					_lastUpdate = Long.valueOf(next.substring(11));
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			else{
				to_ret.add(next);
			}
			last = f+1;
		}
		// Text after the last newline is kept, e.g. "a\nlastUpdate:5\nb" yields [a, b] with
		// _lastUpdate set to 5; an empty string yields an empty list.
		if(last!= numberStr.length()) to_ret.add(numberStr.substring(last));
		return to_ret;
	}
	
	public ArrayList<String> getCallThroughNumbers(){
		System.out.println(System.currentTimeMillis()-_lastUpdate+" > "+((_maxUpdatedListDay*24*60*60*1000)));
		ArrayList<String> tmp_ret=null;
		// The limit is 3*24*60*60*1000 = 259,200,000 ms, computed as a long because
		// _maxUpdatedListDay is a long. If the file has no lastUpdate line, _lastUpdate stays -1
		// and every call rereads the file.
		if(_callThroughNumberList==null||_lastUpdate==-1 ||  (System.currentTimeMillis()-_lastUpdate > (_maxUpdatedListDay*24*60*60*1000))){
			try{
				tmp_ret = getCallThroughNumbersFromLocalFile();
				System.out.println(System.currentTimeMillis()-_lastUpdate+" 2> "+((_maxUpdatedListDay*24*60*60*1000)));
				long t1 = System.currentTimeMillis(); 
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		else{
			tmp_ret = _callThroughNumberList;
		}
		// When loading fails, an empty list is returned and the cache keeps its previous value.
		if(tmp_ret==null){
			tmp_ret = new ArrayList<String>();
		}
		else{
			_callThroughNumberList = tmp_ret;
		}
		return tmp_ret;
	}
}
