/*
 * Exchanges raw bytes with a reader over a serial or USB CDC port through jSerialComm, using 8
 * data bits, no parity and one stop bit. The baud rate and timeout come from the constructor, with
 * defaults of 57600 baud and 5000 ms. open() must succeed before write() or read(). write() fails
 * unless every byte is sent. read() keeps reading until the requested count is filled or the
 * deadline passes. listPorts() reports the system names of the ports jSerialComm can see.
 */
package com.quavitor.reader.transport;

import com.quavitor.reader.protocol.ErrorCode;
import com.quavitor.reader.protocol.ReaderException;
import com.fazecast.jSerialComm.SerialPort;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * USB CDC / Serial port transport for Quavitor readers.
 */
public class SerialTransport implements Transport {
    private static final Logger log = LoggerFactory.getLogger(SerialTransport.class);

    private final String portName;
    private final int baudRate;
    private final int timeoutMs;
    private SerialPort serialPort;

    /**
     * @param portName Serial port name (e.g. "/dev/ttyACM0", "COM3")
     * @param baudRate Baud rate (default 57600 for Quavitor readers)
     * @param timeoutMs Read/write timeout in milliseconds
     */
    public SerialTransport(String portName, int baudRate, int timeoutMs) {
        this.portName = portName;
        this.baudRate = baudRate;
        this.timeoutMs = timeoutMs;
    }

    public SerialTransport(String portName, int baudRate) {
        this(portName, baudRate, 5000);
    }

    public SerialTransport(String portName) {
        this(portName, 57600);
    }

    @Override
    public void open() {
        serialPort = SerialPort.getCommPort(portName);
        serialPort.setBaudRate(baudRate);
        serialPort.setNumDataBits(8);
        serialPort.setNumStopBits(SerialPort.ONE_STOP_BIT);
        serialPort.setParity(SerialPort.NO_PARITY);
        // Sets both the read and write timeouts to timeoutMs in blocking read mode, so each
        // readBytes() call waits at most about that long.
        serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING,
                timeoutMs, timeoutMs);
        if (!serialPort.openPort()) {
            throw new ReaderException(ErrorCode.OPEN_FAILED,
                "Failed to open serial port: " + portName);
        }
        log.info("Opened serial port {} at {} baud", portName, baudRate);
    }

    @Override
    public void write(byte[] data) {
        if (serialPort == null || !serialPort.isOpen()) {
            throw new ReaderException(ErrorCode.DLL_UNCONNECT, "Serial port not open");
        }
        log.debug("TX: {}", bytesToHex(data));
        int written = serialPort.writeBytes(data, data.length);
        // A partial write is reported with the counts sent and expected.
        if (written != data.length) {
            throw new ReaderException(ErrorCode.CMD_COMM_WRITE_FAILED,
                "Write failed: sent " + written + " of " + data.length + " bytes");
        }
    }

    @Override
    public byte[] read(int length) {
        if (serialPort == null || !serialPort.isOpen()) {
            throw new ReaderException(ErrorCode.DLL_UNCONNECT, "Serial port not open");
        }
        var buffer = new byte[length];
        int totalRead = 0;
        // The deadline covers the whole call, not each chunk. It is checked only after a read that
        // returned nothing, so data that keeps arriving is never cut off mid-read.
        long deadline = System.currentTimeMillis() + timeoutMs;

        while (totalRead < length) {
            // Each chunk lands at offset totalRead and asks only for the bytes still missing.
            int bytesRead = serialPort.readBytes(buffer, length - totalRead, totalRead);
            if (bytesRead > 0) {
                totalRead += bytesRead;
            } else if (System.currentTimeMillis() > deadline) {
                throw new ReaderException(ErrorCode.CMD_COMM_TIMEOUT,
                    "Read timeout: got " + totalRead + " of " + length + " bytes");
            }
        }
        log.debug("RX: {}", bytesToHex(buffer));
        return buffer;
    }

    @Override
    public boolean isOpen() {
        return serialPort != null && serialPort.isOpen();
    }

    @Override
    public void close() {
        if (serialPort != null && serialPort.isOpen()) {
            serialPort.closePort();
            log.info("Closed serial port {}", portName);
        }
    }

    /**
     * List the system names of all available serial ports.
     */
    public static String[] listPorts() {
        // Lists every port jSerialComm sees, not just readers.
        var ports = SerialPort.getCommPorts();
        var names = new String[ports.length];
        for (int i = 0; i < ports.length; i++) {
            names[i] = ports[i].getSystemPortName();
        }
        return names;
    }

    /**
     * Uppercase hex separated by spaces, used only in debug logs.
     */
    private static String bytesToHex(byte[] bytes) {
        var sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b & 0xFF));
        }
        return sb.toString().trim();
    }
}
