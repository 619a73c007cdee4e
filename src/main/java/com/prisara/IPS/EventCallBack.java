/*
 * Polls the native ips_get_event on a daemon thread and parses each string into three ints. Those
 * ints are handed to the listener as eventID, param1 and param2. doRunEventCallBack starts
 * polling. destroyEventCallBack clears the run flag and interrupts the sleeping thread, and
 * finalize calls it as well.
 */
package com.prisara.IPS;

import android.util.Log;

class EventCallBack implements Runnable {
	private Thread th;
	private static final String name = "ipsEventCB";
	private boolean isRunning;
	
	private eventCbListener eventListener;
	
	@Override
	protected void finalize() throws Throwable {
		destroyEventCallBack();
		super.finalize();
	}
	
	interface eventCbListener {
		public void eventResponse(int eventID, int param1, int param2);
	}
	
	void setEventListener(eventCbListener listener) {
		this.eventListener = listener;
	}
	
	/**
	 * Each call creates a new thread and overwrites th, so destroyEventCallBack stops only the
	 * most recently started thread.
	 */
	void doRunEventCallBack() {
		Log.d("IPSManager CB", "Start");
		th = new Thread(this, name);
		th.setDaemon(true);
		isRunning = true;
		th.start();
	}
	
	void destroyEventCallBack() {
		if(th != null) {
			Log.d("IPSManager CB", "Destroy");
			isRunning = false;
			th.interrupt();
			th = null;
		}
	}

	public void run() {
		String event;
		
		while(isRunning) {
			// event format: "eventType;ch;eventID"
			event = IPSLibraryCall.ips_get_event();
			// For example, "2;3;7" gives type 2, channel 3 and id 7. Fewer than three fields, or a
			// field that is not a number, throws and ends the thread.
			String[] EventInfo = event.split(";");
			int eventType = Integer.parseInt(EventInfo[0]);
			int ch = Integer.parseInt(EventInfo[1]);
			int eventID = Integer.parseInt(EventInfo[2]);
			
			if(eventType == IPSLibraryCall.IPS_EVENT_NONE) {
				eventListener.eventResponse(eventType, ch, eventID);
			}

			try {
				// Events of type -1 are not logged. Every other event string is logged in full.
				if(eventType != -1)
					Log.d("IPSManager CB", "Event ret: " + event);
				// The thread waits 10 ms between polls. An interrupt from destroyEventCallBack
				// cuts this wait short, and the loop then exits because isRunning is false.
				Thread.sleep(10);
			} catch (InterruptedException e) { }
		}
	}
}
