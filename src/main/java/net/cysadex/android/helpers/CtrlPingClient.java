/*
 * Measures network quality by sending numbered UDP packets to the push server on a random port and
 * timing the echoes. A listener thread stores each echo with its arrival time while the test
 * thread sends. The test thread then matches echoes to sent packets by exact content and computes
 * loss and minimum, maximum and median delay. _testStarted guards against overlapping runs and
 * ends both loops early when cleared by forceStopQualityTest or setDiabledTemporarily(true). Every
 * outcome goes through _fireResult, which stores it as the last result and passes it to registered
 * listeners.
 */
package net.cysadex.android.helpers;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

public class CtrlPingClient {

	private static final String THIS_FILE = "PingClient";
	/**
	 * Receive timeout in ms, so the listener loop wakes regularly to recheck its exit conditions.
	 */
	private static final int UDPTIMEOUT = 2000;//ms
	/**
	 * Padding appended after each sequence number; the full string is also the key in the
	 * sent-packet map, so an echo must return it unchanged to be matched.
	 */
	private final static String dummyData = "OoOOOOooOOoOooOoOOooOooOOoOoOOOOooOOoOooOoOOooOooOOoOoOOOOooOOoOooOoOOooOooOOoOoOOOOooOOoOooOoOOooOooOOoOoOOOOooOOoOooOoOOooOooOOoOoOOOOooOOoOooOoOOoOOOOooOOoOooOoOooOo";
	
	private static CtrlPingClient _instance = new CtrlPingClient();
	private boolean _disabledTemporarily = false;
	/**
	 * -1 until the first result, then the wall-clock time in ms of the last result, not an elapsed
	 * time.
	 */
	private long _timeSinceLastResult = -1;
	private CtrlPingClientResult _LastResult = null;
	private List<CtrlPingClientListener> _listeners = new ArrayList<CtrlPingClientListener>();
	private boolean _testStarted = false;
	private DatagramSocket _socket;
	/**
	 * Shared by the listener thread and the test thread; additions and stopPingClient synchronize
	 * on the list itself.
	 */
	private ArrayList<PingDataNetPacket> _receivedOrder = new ArrayList<PingDataNetPacket>();
	/**
	 * Picks the middle of the sorted delays; with 10 delays the index is 5.
	 */
	private final static double _percentileMeansValue = 0.50;
	/**
	 * The listener thread keeps running only while this field refers to it.
	 */
	private Thread _thPingClient;
	
	public void setDiabledTemporarily(boolean disabled) {
		// Disabling also stops a test already in progress.
		_disabledTemporarily = disabled;
		if(_disabledTemporarily)
			forceStopQualityTest();
	}
	
	public boolean isDisabledTemporarily() {
		return _disabledTemporarily;
	}
	
	public long getTimeSinceLastResult() {
		return _timeSinceLastResult;
	}
	
	public CtrlPingClientResult getLastResult() {
		return _LastResult;
	}
	
	public static CtrlPingClient getInstance(){
		return _instance;
	}

	/**
	 * Register a listener for ping test results
	 */
	public synchronized void addListContactsListener(CtrlPingClientListener listener)
	{
		_listeners.add(listener);
	}

	/**
	 * Remove a registered listener
	 */
	public synchronized void removeListContactsListener(CtrlPingClientListener listener)
	{
		_listeners.remove(listener);
	}
	
	class PingDataNetPacket
	{
		/**
		 * Set when the object is built, which for echoes is right after receive returns.
		 */
		public long _timeStamp = System.currentTimeMillis();
		public DatagramPacket _data;
		
		public PingDataNetPacket(DatagramPacket data)
		{
			_data = data;
		}
	}
	
	class PingDataPacket
	{
		/**
		 * Set just before the packet is sent, so delay = arrival stamp minus this stamp.
		 */
		public long _timeStamp = System.currentTimeMillis();
		public byte[] _data;
		
		public PingDataPacket(byte[] data)
		{
			_data = data;
		}
	}

	public boolean isTestInProgress() {
		return _testStarted;
	}
	
	private CtrlPingClient() {
	}
	
	public void startQualityTest(final int nbrData) {
		// When disabled, listeners get an error result at once and no test runs.
		if(_disabledTemporarily) {
			_fireResult(new CtrlPingClientResult("Disabled Temporarily"));
			return;
		}
		
		// A second start while a test runs is ignored without firing any result.
		if(_testStarted) {
			return;
		}
		
		Log.i(THIS_FILE, "Ping test started");
		
		_testStarted = true;
		(new Thread(new Runnable() {
		@Override
		public void run() {
			try
			{
				// Math.random() * 21 gives 0 to 20 after truncation, so the port is 19980 to
				// 20000.
				int port = 19980 + (int)( Math.random()  * 21 );
				
				Log.i(THIS_FILE, "startQualityTest on port: " + port);
				InetAddress pingServerAdress = InetAddress.getByName(PushAppHelper.getInstance().pushAppServerHostname);
				CtrlPingClientResult ret = startPingClient(pingServerAdress, port, nbrData);
				_fireResult(ret);
			}
			catch(Exception ex) {
				ex.printStackTrace();
				_fireResult(new CtrlPingClientResult(ex.getMessage()));
				
				Log.i(THIS_FILE, "Ping test error: " + ex.getMessage());
			}
			finally
			{
				// Cleared even after an error, so a new test can start.
				_testStarted	= false;
				Log.i(THIS_FILE, "Ping test finished");
			}
		}
	})).start();
	}
	
	private synchronized void _fireResult(CtrlPingClientResult result) {
		_timeSinceLastResult = System.currentTimeMillis();
		_LastResult = result;
		// Iterates a copy so listeners may add or remove themselves during the callback; one
		// listener's exception does not stop the others.
		Iterator<CtrlPingClientListener> it = new ArrayList<CtrlPingClientListener>(_listeners).iterator();
		while (it.hasNext()) {
			try
			{
				CtrlPingClientListener listener = it.next();
				listener.pingResult(result);
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	private CtrlPingClientResult startPingClient(InetAddress ipAddress, int port, int nbrData) throws Exception {
		// A non-null socket means an earlier run has not finished its cleanup.
		if(_socket != null){
			throw new Exception("Not ready!");
		}
		
		HashMap<String, PingDataPacket> map = new HashMap<String, PingDataPacket>();
		
		List<PingDataPacket> sendedList = new ArrayList<PingDataPacket>();
		_receivedOrder.clear();
		
		_socket = new DatagramSocket();
		try
		{
			_socket.setSoTimeout(UDPTIMEOUT);
			
			_thPingClient = new Thread(new Runnable() {
				
				@Override
				public void run() {
					Log.i(THIS_FILE, "Thread Ping Client Listening Ready");
					while(_thPingClient == Thread.currentThread() && _testStarted)
					{
						try{
							byte[] data = new byte[200];
							DatagramPacket packet =new DatagramPacket(data, data.length);
							// The 2000 ms timeout throws an IOException that is swallowed, so the
							// loop simply checks its conditions again.
							_socket.receive(packet);
							synchronized(_receivedOrder) {
								// Once stopPingClient has run, late echoes are dropped so the list
								// stays fixed while it is read.
								if(_thPingClient == Thread.currentThread())
									_receivedOrder.add(new PingDataNetPacket(packet));
							}
						}
						catch(IOException ioe) { }
						catch(Exception ex){ex.printStackTrace();}
					}
					Log.i(THIS_FILE, "Thread Ping Server Listening exited");
				}
			});
			
			_thPingClient.setName("Ping Server ListenSocket");
			_thPingClient.start();
			
			int networkType = 0;
			try
			{
				networkType = ConnectionHelper.getInstance().getActiveNetworkInfo().getType();
			}
			catch(Exception ex){}

			try
			{
				// Sequence numbers start at 1000; nbrData = 50 sends 1000 to 1049.
				final int startPing = 1000;
				int nextPing = startPing;
				while(nextPing < (nbrData + startPing) && _testStarted)
				{
					String data = Integer.toString(nextPing) + dummyData;
					byte[] buffer = data.getBytes("UTF-8");
					PingDataPacket pp = new PingDataPacket(buffer);
					DatagramPacket dataToSend = new DatagramPacket(pp._data, pp._data.length, ipAddress, port);
					_socket.send(dataToSend);
					map.put(data, pp);
					sendedList.add(pp);
					// About 19 ms between sends, so 50 packets take close to one second.
					LockSupport.parkNanos(19000000L);
					nextPing++;
				}
			}
			catch(Exception ex)
			{
				// A send error ends sending early; the map then holds fewer than nbrData entries
				// and the result is "unreachable".
				ex.printStackTrace();
			}
			
			if(_testStarted)
			{
				// Waits up to 10 × 500 ms = 5 s for all echoes.
				for(int i=0; i < 10 && _receivedOrder.size() !=  sendedList.size(); i++)
				{ 
					Thread.sleep(500);
				}
			
				stopPingClient();
				int missingCount = 0;
	
				ArrayList<Long> listDelai = new ArrayList<Long>();
				for (PingDataNetPacket pdnp : _receivedOrder ){
					byte[] dst = new byte[pdnp._data.getLength()];
					System.arraycopy(pdnp._data.getData(), 0, dst, 0, pdnp._data.getLength());
					String string = new String(dst, "UTF-8");
					// An echo whose text matches no sent packet is counted as missing.
					PingDataPacket pp = map.get(string);
					if(pp == null){
						Log.i(THIS_FILE, "missing data: " + string);
						missingCount++;
					}else{
						long aDelai = pdnp._timeStamp - pp._timeStamp;
						listDelai.add(aDelai);
					}
				}
				
				Collections.sort(listDelai);
				
				// When the counts differ this replaces the count above; 50 sent and 47 received
				// gives 3.
				if(_receivedOrder.size() != sendedList.size())
					missingCount = sendedList.size() - _receivedOrder.size(); 
				
				if(map.size() != nbrData || listDelai.size() == 0)
				{
					_receivedOrder.clear();
					map.clear();
					sendedList.clear();
					return new CtrlPingClientResult("unreachable");
				}
				else
				{
					_receivedOrder.clear();
					map.clear();
					sendedList.clear();
				}
				
				// With 47 delays the index is (int) 23.5 = 23.
				int placeAtPercentileMeans = (int) (listDelai.size() * _percentileMeansValue);
				return new CtrlPingClientResult(nbrData, missingCount, listDelai.get(0), listDelai.get(listDelai.size() - 1), listDelai.get(placeAtPercentileMeans), networkType);						
			}
			else
			{
				// A test stopped early returns an empty result, which getQuality reports as
				// FAILED.
				return new CtrlPingClientResult();
			}
		}
		finally
		{
			try
			{
				_socket.close();
			}
			catch(Exception ex){};
			// Nulled so the next startPingClient passes its readiness check.
			_socket = null;
		}
	}

	public void forceStopQualityTest() {
		// Only clears the flag; the sender stops at its next loop check and the listener stops
		// within one receive timeout.
		_testStarted = false;
	}
	
	private void stopPingClient() {
		synchronized(_receivedOrder) {
			// Makes the listener loop exit and blocks further additions to _receivedOrder.
			_thPingClient = null;
		}
	}
}
