/*
 * Carries reader frames over one TCP socket: open connects within timeoutMs and keeps that same
 * limit as the read timeout, write sends and flushes a whole frame, and read blocks until exactly
 * the requested number of bytes has arrived. The socket and its two streams are shared state set
 * by open, so write and read fail with DLL_UNCONNECT before open succeeds or after close. Every
 * I/O failure leaves as a ReaderException with an ErrorCode, and each frame sent or received is
 * logged in hex at debug level.
 */
package com.quavitor.reader.transport;

import com.quavitor.reader.protocol.ErrorCode;
import com.quavitor.reader.protocol.QuavitorFrame;
import com.quavitor.reader.protocol.ReaderException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TCP/IP transport for networked Quavitor readers.
 */
public class TcpTransport implements Transport {
    private static final Logger log = LoggerFactory.getLogger(TcpTransport.class);

    private final String host;
    private final int port;
    private final int timeoutMs;
    private Socket socket;
    private InputStream in;
    private OutputStream out;

    /**
     * @param host Reader IP address or host name
     * @param port Reader TCP port (default 27011 for Quavitor readers)
     * @param timeoutMs Connect and read timeout in milliseconds
     */
    public TcpTransport(String host, int port, int timeoutMs) {
        this.host = host;
        this.port = port;
        this.timeoutMs = timeoutMs;
    }

    public TcpTransport(String host, int port) {
        // Falls back to a 5000 ms limit for both connecting and each read.
        this(host, port, 5000);
    }

    @Override
    public void open() {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            // Without this read limit a silent reader would block read forever; with it, read
            // reports CMD_COMM_TIMEOUT.
            socket.setSoTimeout(timeoutMs);
            // Disables Nagle's algorithm so short command frames are sent at once rather than held
            // back to merge with later writes.
            socket.setTcpNoDelay(true);
            in = socket.getInputStream();
            out = socket.getOutputStream();
        } catch (IOException e) {
            // Closes a socket that was created but failed to connect, so isOpen reports false
            // afterwards.
            close();
            throw new ReaderException(ErrorCode.OPEN_FAILED,
                "Failed to connect to " + host + ":" + port + ": " + e.getMessage());
        }
        log.info("Opened TCP connection to {}:{}", host, port);
    }

    @Override
    public void write(byte[] data) {
        if (!isOpen()) {
            throw new ReaderException(ErrorCode.DLL_UNCONNECT, "TCP connection not open");
        }
        log.debug("TX: {}", QuavitorFrame.toHex(data));
        try {
            out.write(data);
            out.flush();
        } catch (IOException e) {
            throw new ReaderException(ErrorCode.CMD_COMM_WRITE_FAILED, "Write failed: " + e.getMessage());
        }
    }

    @Override
    public byte[] read(int length) {
        if (!isOpen()) {
            throw new ReaderException(ErrorCode.DLL_UNCONNECT, "TCP connection not open");
        }
        var buffer = new byte[length];
        int totalRead = 0;
        try {
            // One stream read may return fewer bytes than asked, so the loop keeps filling from
            // totalRead onward; a length of 0 skips the loop and returns an empty array.
            while (totalRead < length) {
                int bytesRead = in.read(buffer, totalRead, length - totalRead);
                if (bytesRead < 0) {
                    throw new ReaderException(ErrorCode.CMD_COMM_READ_FAILED,
                        "Connection closed: got " + totalRead + " of " + length + " bytes");
                }
                totalRead += bytesRead;
            }
        } catch (SocketTimeoutException e) {
            throw new ReaderException(ErrorCode.CMD_COMM_TIMEOUT,
                "Read timeout: got " + totalRead + " of " + length + " bytes");
        } catch (IOException e) {
            throw new ReaderException(ErrorCode.CMD_COMM_READ_FAILED, "Read failed: " + e.getMessage());
        }
        log.debug("RX: {}", QuavitorFrame.toHex(buffer));
        return buffer;
    }

    @Override
    public boolean isOpen() {
        // False before open, after a failed connect, and after close.
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    @Override
    public void close() {
        // Repeated or early calls do nothing, and a failure while closing is logged rather than
        // thrown.
        if (socket != null && !socket.isClosed()) {
            try {
                socket.close();
                log.info("Closed TCP connection to {}:{}", host, port);
            } catch (IOException e) {
                log.warn("Error closing TCP connection: {}", e.getMessage());
            }
        }
    }
}
