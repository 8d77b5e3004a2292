package com.zenlavex.wrapper;

import java.net.NetworkInterface;
import java.util.Collections;

public class CreativeWrapper {

	// True when the device has a network interface that is up and is not loopback
	public static boolean hasInternetAccess(){
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (networkInterface.isUp() && !networkInterface.isLoopback())
					return true;
			}
		}
		catch (Exception ignored)
		{
		}
		return false;
	}
}
