/*
 * Callback for NetClient status codes: -1 network error, 0 queue empty.
 */
package com.wellebex.common.download.update.update;

public interface NetClientListener {

	  int NET_ERROR = -1;
	  int REQUESTS_QUEUE_EMPTY = 0;
	  void onChanged(int code) ;
	  void onChanged(int code, Object obj);
	}
