/*
 * Callback that receives each ping test result, including immediate errors.
 */
package net.cysadex.android.helpers;

public interface CtrlPingClientListener {
	
	void pingResult(CtrlPingClientResult result);

}
