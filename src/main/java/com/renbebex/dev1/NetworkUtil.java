/*
 * Walks the device's network interfaces and answers true at the first one that is up and not
 * loopback; a SocketException while listing, or a null enumeration when there are no interfaces,
 * gives false.
 */
package com.renbebex.dev1;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether a network is available.
 */
public final class NetworkUtil
{
    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isNetworkAvailable()
    {
        try
        {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            while (interfaces != null && interfaces.hasMoreElements())
            {
                NetworkInterface networkInterface = interfaces.nextElement();

                // Being up says the interface is enabled, not that any remote host can be reached.
                if (networkInterface.isUp() && ! networkInterface.isLoopback())
                {
                    return true;
                }
            }
        }
        catch (SocketException e)
        {
        }

        return false;
    }
}
