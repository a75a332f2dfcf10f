package com.lanvedex.play.helper;

import androidx.annotation.NonNull;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

import okhttp3.Dns;

import org.xbill.DNS.Address;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;

/**
 * Resolves through dnsjava, and falls back to a fixed address for LIVE_API_HOST, only when name
 * resolution fails.
 */
public class EasyDns implements Dns {

    public static final String LIVE_API_HOST = "www.loyalbooks.com";

    public static final String LIVE_API_IP = "162.255.117.16";

    public InetAddress mLiveApiStaticIpAddress;

    public boolean mInitialized = false;

    /**
     * Runs once per instance; a lookup on another thread waits for it to end. The flag is set
     * first, so a failed step is never retried. This replaces dnsjava's process-wide default
     * resolver and keeps the previous default first in the chain.
     */
    private synchronized void init() {
        if (mInitialized) {
            return;
        }
        mInitialized = true;
        try {
            mLiveApiStaticIpAddress = InetAddress.getByName(LIVE_API_IP);
        } catch (UnknownHostException e) {
            // ignore
        }
        try {
            Resolver systemResolver = Lookup.getDefaultResolver();
            Resolver primaryGoogleResolver = new SimpleResolver("8.8.8.8");
            Resolver secondaryGoogleResolver = new SimpleResolver("8.8.4.4");
            ExtendedResolver extendedResolver = new ExtendedResolver(new Resolver[]{systemResolver, primaryGoogleResolver, secondaryGoogleResolver});
            Lookup.setDefaultResolver(extendedResolver);
        } catch (UnknownHostException e) {
            // ignore
        }
    }

    @NonNull
    @Override
    public List<InetAddress> lookup(@NonNull String host) throws UnknownHostException {
        init();
        try {
            // Only one address is returned, even when the host has several.
            return Collections.singletonList(Address.getByName(host));
        } catch (UnknownHostException e) {
            // If can't resolve the host name, then maybe we can reach it by IP address?
            if (LIVE_API_HOST.equals(host) && mLiveApiStaticIpAddress != null) {
                return Collections.singletonList(mLiveApiStaticIpAddress);
            } else {
                throw e;
            }
        }
    }
}
