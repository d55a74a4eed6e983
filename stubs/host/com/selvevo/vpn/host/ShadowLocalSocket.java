/*
 * Robolectric shadow (host code, not app code): android.net.LocalSocket over Java's Unix-domain
 * socket channels, since Robolectric has no AF_UNIX sockets. bind() binds a server socket at the
 * FILESYSTEM path (removing a file left there, as Android does) and hands out a descriptor that
 * LocalServerSocket(FileDescriptor) takes over; a socket that LocalServerSocket.accept() returns
 * reads and writes the accepted channel. Passing descriptors (SCM_RIGHTS) is Android's alone: none
 * arrive, and those set for sending are only recorded. A path longer than a socket address holds
 * (Robolectric's data directories are long) is bound through a short link to its directory.
 */
package com.selvevo.vpn.host;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    /** Server channels bound through bind(), by the descriptor that getFileDescriptor() gave out. */
    private static final Map<FileDescriptor, ServerSocketChannel> BOUND = Collections.synchronizedMap(new WeakHashMap<>());

    private FileDescriptor descriptor;
    private ServerSocketChannel server;
    private SocketChannel channel;
    private InputStream input;
    private OutputStream output;
    private FileDescriptor[] descriptorsForSend;

    static ServerSocketChannel boundChannel(FileDescriptor descriptor) {
        return BOUND.get(descriptor);
    }

    /** Makes this socket the accepted end of a connection. */
    void connected(SocketChannel channel) {
        this.channel = channel;
        this.descriptor = new FileDescriptor();
    }

    @Implementation
    protected void bind(LocalSocketAddress address) throws IOException {
        if (address.getNamespace() != LocalSocketAddress.Namespace.FILESYSTEM) {
            throw new IOException("Only FILESYSTEM local socket names are served on this host");
        }
        Path path = Path.of(address.getName());
        Files.deleteIfExists(path);
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(bindable(path)));
        descriptor = new FileDescriptor();
        BOUND.put(descriptor, server);
    }

    /**
     * A socket path holds at most 107 bytes; Robolectric's data directories are longer than
     * Android's, so a longer path is reached through a short link to its directory.
     */
    private static Path bindable(Path path) throws IOException {
        if (path.toString().length() < 100) {
            return path;
        }
        Path link = Path.of(System.getProperty("java.io.tmpdir"), "ls-" + Integer.toHexString(path.getParent().hashCode()));
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, path.getParent());
        link.toFile().deleteOnExit();
        return link.resolve(path.getFileName());
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return descriptor;
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        if (channel == null) {
            throw new IOException("socket not created");
        }
        if (input == null) {
            input = new InputStream() {
                @Override
                public int read() throws IOException {
                    byte[] one = new byte[1];
                    return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
                }

                @Override
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    return length == 0 ? 0 : channel.read(ByteBuffer.wrap(buffer, offset, length));
                }
            };
        }
        return input;
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if (channel == null) {
            throw new IOException("socket not created");
        }
        if (output == null) {
            output = new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    write(new byte[] {(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] buffer, int offset, int length) throws IOException {
                    ByteBuffer bytes = ByteBuffer.wrap(buffer, offset, length);
                    while (bytes.hasRemaining()) {
                        channel.write(bytes);
                    }
                }
            };
        }
        return output;
    }

    @Implementation
    protected FileDescriptor[] getAncillaryFileDescriptors() {
        return null;
    }

    @Implementation
    protected void setFileDescriptorsForSend(FileDescriptor[] descriptors) {
        descriptorsForSend = descriptors;
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) {
            channel.close();
        }
        if (server != null) {
            server.close();
        }
    }
}
