/*
 * Robolectric shadow (host code, not app code): android.net.LocalServerSocket over the Java
 * Unix-domain server channel that ShadowLocalSocket.bind() opened for the descriptor given.
 */
package com.selvevo.vpn.host;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.ServerSocketChannel;

@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    private ServerSocketChannel channel;
    private FileDescriptor descriptor;

    @Implementation
    protected void __constructor__(FileDescriptor descriptor) throws IOException {
        this.descriptor = descriptor;
        channel = ShadowLocalSocket.boundChannel(descriptor);
        // Only a descriptor opened by ShadowLocalSocket.bind() works here, unlike Android, which
        // takes any bound socket descriptor and calls listen on it.
        if (channel == null) {
            throw new IOException("The descriptor is not a bound local socket");
        }
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        LocalSocket socket = new LocalSocket();
        ((ShadowLocalSocket) Shadow.extract(socket)).connected(channel.accept());
        return socket;
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return descriptor;
    }

    @Implementation
    protected void close() throws IOException {
        channel.close();
    }
}
