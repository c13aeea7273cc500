/*
 * Runs a TCP client whose run method parses host and port from url, connects, starts a
 * TcpReaderThread and loops pumpSend until it or the reader stops. send queues each message as a
 * 2-byte big-endian length followed by the payload in the ring buffer sendBuf, under writeLock;
 * pumpSend takes one frame per pass under the same lock and writes only its payload to the socket.
 * receive takes length-prefixed messages out of the ring buffer recvBuf under readLock; no method
 * of this class advances recvTail. When the loop ends, closeSocket stops the reader, closes output
 * and socket, nulls sendBuf so later sends return, and waits for the reader.
 */
package com.tencent.game.event;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class TCP extends Thread {
	public Socket socket;

	protected String url;

	protected InputStream input = null;

	protected OutputStream output = null;

	/**
	 * Guards recvBuf and its head and tail; package-private, along with recvAvailable and
	 * resizeRecvBuf.
	 */
	final Object readLock = new Object();

	/**
	 * Guards sendBuf and its head and tail; closeSocket nulls sendBuf under it, so send and
	 * pumpSend both see the null.
	 */
	private final Object writeLock = new Object();

	/**
	 * True only from a completed connection until the send loop ends; a failed copy or write in
	 * pumpSend clears it.
	 */
	public boolean running;

	private TcpReaderThread receiver;

	/**
	 * Ring buffer: recvHead is the next byte to read and recvTail the next to write.
	 */
	protected byte[] recvBuf = new byte[10240];

	protected int recvHead = 0;

	protected int recvTail = 0;

	/**
	 * Ring of length-prefixed frames; it starts at 2048, grows in send and shrinks back to 2048
	 * once the queue is small.
	 */
	protected byte[] sendBuf = new byte[2048];

	protected int sendHead = 0;

	protected int sendTail = 0;

	protected byte[] lenBuf = new byte[2];

	/**
	 * Reused for outgoing payloads and replaced only when a message is larger than it.
	 */
	private byte[] msgBuf = new byte[2048];

	public TCP(String url) {
		this.url = url;
	}

	/**
	 * Does nothing while running; the connection work runs in a new Thread wrapping this object.
	 */
	public void connect() {
		if (!this.running) {
			try {
				Thread tcpThread = new Thread(this);
				tcpThread.start();
			} catch (Exception e) {
			}
		}
	}

	public void shutdown() {
		this.running = false;
	}

	/**
	 * Growth example: capacity 2048, sendQueued() 100, length 2000 gives 2102 >= 2048, so capacity
	 * becomes max(2457, 2103) = 2457. The length is cast to short and read back masked with
	 * 0xFFFF, so payloads above 65535 bytes do not fit.
	 */
	public void send(byte[] data, int offset, int length) {
		synchronized (writeLock) {
			if (sendBuf == null) {
				return;
			}
			int queued = this.sendQueued();
			if (queued + length + 2 >= sendBuf.length) {
				int newLength = sendBuf.length * 120 / 100;
				newLength = GLLib.maxInt(newLength, queued + length + 2 + 1);
				this.resizeSendBuf(newLength);
			} else if (queued + length + 2 < 2048 && sendBuf.length > 2048) {
				this.resizeSendBuf(2048);
			}
			// Each pointer advances only if its copyRing call succeeded.
			GLLib.writeShortBE(lenBuf, 0, (short) length);
			if (GLLib.copyRing(lenBuf, 0, sendBuf, sendTail, 2)) {
				sendTail = (sendTail + 2) % sendBuf.length;
			}
			if (GLLib.copyRing(data, offset, sendBuf, sendTail, length)) {
				sendTail = (sendTail + length) % sendBuf.length;
			}
		}
	}

	/**
	 * Needs at least 6 bytes before reading the 2-byte length at recvHead, and copies that many
	 * bytes starting at recvHead, so the returned array begins with the length field; with 10
	 * bytes available and a length of 8, head moves 8. buf is reused if large enough, so callers
	 * must read the length from the data, and the result is null while the message is incomplete.
	 */
	public byte[] receive(byte[] buf) {
		synchronized (readLock) {
			if (recvBuf == null) {
				return null;
			}
			byte[] message = null;
			int available = recvAvailable();
			if (available < 6) {
			} else if (GLLib.copyRing(recvBuf, recvHead, lenBuf, 0, 2)) {
				int messageLength = GLLib.readShortBE(lenBuf, 0) & 0xFFFF;
				if (available >= messageLength) {
					byte[] workBuf = buf;
					if (workBuf == null || workBuf.length < messageLength) {
						workBuf = new byte[messageLength];
					}
					if (GLLib.copyRing(recvBuf, recvHead, workBuf, 0, messageLength)) {
						recvHead = (recvHead + messageLength) % recvBuf.length;
						message = workBuf;
					}
				}
			}
			return message;
		}
	}

	private int sendQueued() {
		return GLLib.ringDistance(sendHead, sendTail, sendBuf.length);
	}

	final int recvAvailable() {
		return GLLib.ringDistance(recvHead, recvTail, recvBuf.length);
	}

	/**
	 * The resized ring starts at index 0, so head and tail are reset only when a new array came
	 * back.
	 */
	private void resizeSendBuf(int newLength) {
		final int queued = this.sendQueued();
		byte[] newBuf = GLLib.resizeRing(sendBuf, sendHead, sendTail, newLength);
		if (sendBuf != newBuf) {
			sendBuf = newBuf;
			sendHead = 0;
			sendTail = queued;
		}
	}

	final void resizeRecvBuf(int newLength) {
		int available = this.recvAvailable();
		byte[] newBuf = GLLib.resizeRing(recvBuf, recvHead, recvTail, newLength);
		if (recvBuf != newBuf) {
			recvBuf = newBuf;
			recvHead = 0;
			recvTail = available;
		}
	}

	/**
	 * Closing the socket makes a blocked read on its stream throw, which lets the reader thread
	 * end before join.
	 */
	private void closeSocket() {
		if (this.receiver != null) {
			this.receiver.running = false;
		}

		try {
			if (this.output != null) {
				this.output.close();
			}
		} catch (Exception e) {
		}
		this.output = null;

		try {
			if (this.socket != null) {
				this.socket.close();
			}
		} catch (Exception e) {
		}
		this.socket = null;
		synchronized (writeLock) {
			this.sendBuf = null;
		}

		try {
			this.receiver.join();
		} catch (Exception e) {
		}
	}

	/**
	 * Sends at most one frame per call and writes only the payload, without its length field; a
	 * failed copy or write stops the loop.
	 */
	private void pumpSend() {
		synchronized (writeLock) {
			if (sendBuf == null) {
				this.running = false;
				return;
			}
			int queued = this.sendQueued();
			if (queued <= 0) {
				return;
			}
			boolean peekOk = GLLib.copyRing(sendBuf, sendHead, lenBuf, 0, 2);
			if (peekOk) {
				sendHead = (sendHead + 2) % sendBuf.length;
				int messageLength = GLLib.readShortBE(lenBuf, 0) & 0xFFFF;
				if (msgBuf == null || msgBuf.length < messageLength) {
					msgBuf = new byte[messageLength];
				}
				if (GLLib.copyRing(sendBuf, sendHead, msgBuf, 0, messageLength)) {
					sendHead = (sendHead + messageLength) % sendBuf.length;
					try {
						output.write(msgBuf, 0, messageLength);
						output.flush();
					} catch (Exception e) {
						this.running = false;
					}
				} else {
					this.running = false;
				}
			} else {
				this.running = false;
			}
		}
	}

	@Override
	public void run() {
		this.running = false;
		try {
			// url has the form scheme://host:port
			int startIndex = this.url.indexOf(':');
			int portIndex = this.url.indexOf(':', startIndex + 1);
			String ip = this.url.substring(startIndex + 3, portIndex);
			int port = Integer.parseInt(this.url.substring(portIndex + 1));
			this.socket = new Socket(ip, port);
		} catch (Exception e) {
		}
		if (this.socket == null) {
			return;
		}
		this.output = null;
		try {
			this.output = this.socket.getOutputStream();
		} catch (Exception e) {
		}
		if (this.output == null) {
			return;
		}
		this.input = null;
		try {
			this.input = this.socket.getInputStream();
		} catch (Exception e) {
		}
		if (this.input == null) {
			return;
		}
		this.running = true;
		this.receiver = new TcpReaderThread(this);
		this.receiver.start();
		// Busy loop that only yields between passes; it ends when either thread's flag drops.
		while (this.running && this.receiver.running) {
			this.pumpSend();
			this.yield();
		}
		this.running = false;
		this.closeSocket();
		try {
			this.join();
		} catch (Exception e) {
		}
	}
}
