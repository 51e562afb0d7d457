/*
 * Tracks whether a network is up and fans each change out to listeners added with addCallback.
 * isOnline adds a reachability probe on top of that flag. The constructor registers one system
 * callback that sets the shared connected flag before relaying onAvailable and onLost. Listeners
 * added later get only later events. The flag starts false until the system reports a network.
 */
package app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

// Monitors the default network's connection state
// and allows to ping a network server
public class NetworkMonitor {
	
	private static String TAG = "f";
	/**
	 * Written from the system callback thread and read by isOnline, hence atomic.
	 */
	public AtomicBoolean connected = new AtomicBoolean(false);
	
	/**
	 * Listeners are relayed in the order they were added.
	 */
	private ArrayList<NetworkCallback> callbacks
		= new ArrayList<NetworkCallback>();

	public NetworkMonitor(Context context) {
		
		NetworkCallback callback = new NetworkCallback() {
			@Override
			public void onAvailable(Network network) {
				connected.set(true);
				
				for (NetworkCallback callback : callbacks)
					callback.onAvailable(network);
				
				Log.i(TAG, "Received network callback, connection available!");
			}
			
			@Override
			public void onLost(Network network) {
				connected.set(false);
				
				for (NetworkCallback callback : callbacks)
					callback.onLost(network);
				
				Log.i(TAG, "Received network callback, connection lost!");
			}
		};
		
		ConnectivityManager connManager = ((ConnectivityManager) 
				context.getSystemService(
						Context.CONNECTIVITY_SERVICE));
		
		// API 24 and up follows the system default network. Older versions watch every network
		// with internet capability, so there onLost fires for whichever matching network dropped,
		// even if another is still up.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			
			connManager.registerDefaultNetworkCallback(callback);
			
		} else {
			
			NetworkRequest.Builder
				builder = new NetworkRequest.Builder()
					.addCapability(
						NetworkCapabilities.NET_CAPABILITY_INTERNET);
			
			connManager.registerNetworkCallback(
				builder.build(), callback);
			
		}
		
	}
	
	/**
	 * Blocks for a DNS lookup plus an InetAddress.isReachable probe with a 400 ms timeout. An
	 * unknown host or any other IOException is logged and gives false.
	 */
	private boolean pingHost(String host) {
		int timeout = 400;
				
		try {
			InetAddress address = InetAddress.getByName(host);
			return address.isReachable(timeout);
		} catch (IOException ex) {
			Log.e(TAG, "Couldn't check internet connection for " + host, ex);
			return false;
		}
		
	}
	
	public void addCallback(NetworkCallback callback) {
		callbacks.add(callback);
	}
	
	/**
	 * Returns false on the connected flag alone, before any network traffic. Otherwise it probes
	 * two hosts in turn and the first success wins; at worst it waits through two lookups and two
	 * 400 ms probes.
	 */
	public boolean isOnline() {
		
		if (connected.get() == false) return false;
		if (pingHost("ping.service.example")) return true;
		if (pingHost("www.google.com")) return true;
		
		return false;
	}
	
}
