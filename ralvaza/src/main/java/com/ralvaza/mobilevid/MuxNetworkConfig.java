package com.ralvaza.mobilevid;

/* Streams the transport stream as UDP datagrams to a host and port. */
public class MuxNetworkConfig {
    public final String host;
    public final int port;

    public MuxNetworkConfig(String host, int port) {
        this.host = host;
        this.port = port;
    }
}
