package com.cyrevo.inter;

/**
 * Receives Wi-Fi radio, scan and per-network connection events; network events carry the SSID.
 */
public interface WifiObserver {
	
	void onWifiOpening();
	
	void onWifiOpen();
	
	void onWifiClosing();
	
	void onWifiClose();
	
	void onDisconnected(String ssid);
	
	void onScanStart();
	
	void onScanEnd();

	void onConnecting(String ssid);

	void onConnected(String ssid);
	
	void onFailed(String ssid);
	
	void onAuthentication(String ssid);

	void onObtainingIp(String ssid);
	
	void onCaptivePortalCheck(String ssid);
	
}
