/*
 * VpnService subclass whose packet handling is declared as native methods. Each native call after
 * native_init takes a long context value, and native_run additionally takes the tunnel descriptor
 * and forwarding options.
 */
package com.renneza.dnschanger.service;

import android.net.VpnService;

public class BlackHoleService extends VpnService {
    protected native long native_init(int sdk);

    protected native void native_start(long context, int tun);

    protected native void native_run(long context, int tun, boolean fwd, int rcode);

    protected native void native_stop(long context);

    protected native void native_clear(long context);

    protected native void native_done(long context);

    protected native int native_get_mtu();

    protected native void native_socks5(String addr, int port, String username, String password);

    protected native void native_pcap(String name, int record_size, int file_size);
}
