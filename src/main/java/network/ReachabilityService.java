/*
 * Tracks whether a validated connection exists and whether it is Wi-Fi, publishing each result as
 * a ReachabilityStatus through an RxJava subject and the volatile status field. The constructor
 * registers a NetworkCallback for internet-capable networks; their per-network validation and
 * Wi-Fi flags feed computeAggregateStatus. If registration throws SecurityException, it listens
 * for connectivity broadcasts and reads the legacy NetworkInfo instead. The callback path goes
 * through setStatus, which emits only on change, while checkLegacyStatus writes and emits
 * directly. release unregisters whichever listener applies.
 */
package network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.Subject;

import static android.util.Log.d;
import static android.util.Log.e;

/**
 * A service to monitor network reachability using the NetworkCallback API,
 * with a fallback to a BroadcastReceiver when the callback cannot be registered.
 */
public class ReachabilityService {

	private static final String TAG = "nw: reachability:";

	/**
	 * A simple enum to represent the type of connection.
	 */
	public static enum ConnectionType {
		NOT_CONNECTED,
		/**
		 * Validated but not Wi-Fi; on the legacy path, a metered active network.
		 */
		CONNECTED,
		/**
		 * Validated Wi-Fi; on the legacy path, any unmetered active network.
		 */
		WIFI
	}

	/**
	 * Represents the current network status.
	 */
	public static class ReachabilityStatus {
		private final ConnectionType connectionType;

		ReachabilityStatus(final ConnectionType connectionType) {
			this.connectionType = connectionType;
		}

		/**
		 * Both CONNECTED and WIFI give true.
		 */
		public Boolean isConnected() {
			return connectionType != ConnectionType.NOT_CONNECTED;
		}

		/**
		 * Compares only the connection type, which setStatus and distinctUntilChanged rely on to
		 * suppress repeats.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			ReachabilityStatus that = (ReachabilityStatus) o;
			return connectionType == that.connectionType;
		}

		@Override
		public int hashCode() {
			return Objects.hash(connectionType);
		}

		@Override
		public String toString() {
			return "ReachabilityStatus." + connectionType;
		}
	}

	private final Context context;
	/**
	 * Serialized so callback and receiver threads can call onNext; as a BehaviorSubject it replays
	 * its latest value to each new subscriber.
	 */
	private final Subject<ReachabilityStatus> statusSubject;
	// Use ConcurrentHashMap for thread safety
	private final Map<Network, Boolean> networkCapabilityMap = new ConcurrentHashMap<>();
	/**
	 * Wi-Fi transport flag per network, kept in step with the validation map.
	 */
	private final Map<Network, Boolean> networkTransportMap = new ConcurrentHashMap<>();

	private ConnectivityManager connectivityManager;
	private ConnectivityManager.NetworkCallback networkCallback;
	private BroadcastReceiver receiver;

	/**
	 * Starts as CONNECTED, matching the subject's default, so a first CONNECTED result emits
	 * nothing.
	 */
	public volatile ReachabilityStatus status = new ReachabilityStatus(ConnectionType.CONNECTED); // Default to connected

	public ReachabilityService(Context context) {
		d(TAG, "Initializing event-driven ReachabilityService.");
		this.context = context.getApplicationContext();
		this.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		this.statusSubject = BehaviorSubject.createDefault(new ReachabilityStatus(ConnectionType.CONNECTED)).toSerialized();

		try {
			networkCallback = new NetworkStateCallback();
			NetworkRequest requestNetwork = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
			connectivityManager.registerNetworkCallback(requestNetwork, networkCallback);
			// Seeds the status from the active network at once instead of waiting for the first
			// capability callback.
			updateFromNetwork(null);
		} catch (SecurityException e) {
			e(TAG, "SecurityException on registerDefaultNetworkCallback. Falling back to BroadcastReceiver.", e);
			registerBroadcastReceiver(this.context);
			checkLegacyStatus();
		}
	}

	/**
	 * Callback for the NetworkCallback API.
	 */
	private class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
		@Override
		public void onAvailable(Network network) {
			d(TAG, "NetworkCallback: onAvailable");
		}

		@Override
		public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
			d(TAG, "NetworkCallback: onCapabilitiesChanged: " + network);
			// Both flags are overwritten on every capability change, so a network that loses
			// validation stops counting.
			boolean validated = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
			boolean wifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
			networkCapabilityMap.put(network, validated);
			networkTransportMap.put(network, wifi);
			computeAggregateStatus();
		}

		@Override
		public void onLost(Network network) {
			d(TAG, "NetworkCallback: onLost: " + network);
			// Dropping both entries means a lost network can no longer make the aggregate
			// reachable.
			networkCapabilityMap.remove(network);
			networkTransportMap.remove(network);
			computeAggregateStatus();
		}
	}

	/**
	 * Updates status from the given network, or from the active network when none is given.
	 */
	private void updateFromNetwork(Network network) {
		// Re-fetches the manager if it is missing; if that fails, the status is left unchanged.
		if (connectivityManager == null) {
			try {
				connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (connectivityManager == null) throw new RuntimeException("cannot get connectivity manager");
			} catch (Exception e) {
				d(TAG, "cannot obtain connectivity manager");
				return;
			}
		}

		// A null argument means the current active network is used.
		if (network == null) {
			network = connectivityManager.getActiveNetwork();
		}

		if (network == null) {
			setStatus(new ReachabilityStatus(ConnectionType.NOT_CONNECTED));
			return;
		}

		NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
		if (capabilities == null) {
			setStatus(new ReachabilityStatus(ConnectionType.NOT_CONNECTED));
			return;
		}

		// Example: a validated cellular or other non-Wi-Fi network gives CONNECTED; an unvalidated
		// Wi-Fi network gives NOT_CONNECTED.
		boolean isValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		if (isValidated) {
			if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
				setStatus(new ReachabilityStatus(ConnectionType.WIFI));
			} else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
				setStatus(new ReachabilityStatus(ConnectionType.CONNECTED));
			} else {
				setStatus(new ReachabilityStatus(ConnectionType.CONNECTED));
			}
		} else {
			setStatus(new ReachabilityStatus(ConnectionType.NOT_CONNECTED));
		}
	}

	/**
	 * Checks the legacy method of getting network status.
	 */
	private void checkLegacyStatus() {
		if (connectivityManager == null) {
			try {
				connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (connectivityManager == null) throw new RuntimeException("cannot get connectivity manager");
			} catch (Exception e) {
				d(TAG, "cannot obtain connectivity manager");
				return;
			}
		}
		d(TAG, "in reachability: " + Thread.currentThread());
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		// A network that is still connecting counts as up, and metering stands in for the Wi-Fi
		// test: metered gives CONNECTED, unmetered gives WIFI.
		if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
			d(TAG, "disconnected");
			// These branches bypass setStatus, so they emit even when the value is unchanged;
			// observeStatus filters out the repeat.
			status = new ReachabilityStatus(ConnectionType.NOT_CONNECTED);
			statusSubject.onNext(status);
		} else if (connectivityManager.isActiveNetworkMetered()) {
			d(TAG, "connected");
			status = new ReachabilityStatus(ConnectionType.CONNECTED);
			statusSubject.onNext(status);
		} else {
			d(TAG, "wifi");
			status = new ReachabilityStatus(ConnectionType.WIFI);
			statusSubject.onNext(status);
		}
	}

	/**
	 * Determines the overall network status from the tracked networks.
	 */
	private void computeAggregateStatus() {
		boolean isAnyNetworkValidated = false;
		boolean isWifiValidated = false;

		// ConcurrentHashMap iteration order is unspecified, so when several networks are validated
		// the result follows whichever is reached first. For example, validated cellular reached
		// before validated Wi-Fi yields CONNECTED.
		for (Map.Entry<Network, Boolean> entry : networkCapabilityMap.entrySet()) {
			if (Boolean.TRUE.equals(entry.getValue())) { // If network is validated
				isAnyNetworkValidated = true;
				// Check if this specific validated network is a Wi-Fi one
				if (Boolean.TRUE.equals(networkTransportMap.get(entry.getKey()))) {
					isWifiValidated = true;
				}
				// The first validated network decides the status
				break;
			}
		}

		ConnectionType newStatus;
		if (isAnyNetworkValidated) {
			newStatus = isWifiValidated ? ConnectionType.WIFI : ConnectionType.CONNECTED;
		} else {
			// No tracked networks, or none validated, gives NOT_CONNECTED.
			newStatus = ConnectionType.NOT_CONNECTED;
		}

		setStatus(new ReachabilityStatus(newStatus));
	}

	/**
	 * Legacy BroadcastReceiver for fallback.
	 */
	private class ConnectivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Also guards against a null action before comparing.
			if (intent.getAction() != null && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				checkLegacyStatus();
			}
		}
	}

	private void registerBroadcastReceiver(Context context) {
		receiver = new ConnectivityReceiver();
		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(receiver, intentFilter);
	}

	/**
	 * Central method to update and notify subscribers of a status change.
	 */
	private synchronized void setStatus(ReachabilityStatus newStatus) {
		if (!newStatus.equals(this.status)) {
			d(TAG, "Network status changed from " + status + " to " + newStatus);
			this.status = newStatus;
			statusSubject.onNext(this.status);
		}
	}

	/**
	 * Manually triggers a status re-check.
	 */
	public void forceRecheck() {
		d(TAG, "Forcing a manual network status re-check.");
		try {
			// Any exception from the callback-API path falls back to the legacy NetworkInfo check.
			updateFromNetwork(null);
		} catch (Exception e) {
			checkLegacyStatus();
		}
	}

	public Observable<ReachabilityStatus> observeStatus() {
		// startWithItem and the subject's replayed latest value can both deliver the same status;
		// distinctUntilChanged drops the second, so a subscriber sees WIFI once rather than twice.
		return statusSubject.startWithItem(status).distinctUntilChanged();
	}

	/**
	 * Unregisters the network callback, or the broadcast receiver when no callback is set.
	 */
	public void release() {
		d(TAG, "Releasing ReachabilityService resources.");
		// The receiver is unregistered only when networkCallback is null; failures in either
		// branch are logged and swallowed.
		if (networkCallback != null) {
			try {
				connectivityManager.unregisterNetworkCallback(networkCallback);
			} catch (Exception e) {
				e(TAG, "Error unregistering NetworkCallback.", e);
			}
		} else if (receiver != null) {
			try {
				context.unregisterReceiver(receiver);
			} catch (Exception e) {
				e(TAG, "Error unregistering BroadcastReceiver.", e);
			}
		}
	}
}
