package com.mivorio.dev627090.app652671;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a SHOUTcast v1 stream server, which cannot be had here: a small working one for the
 * app's live items (res/values/settings.xml stream_server_url) and remote files (remote_track_url).
 * "/" streams one WAV file of a folder to each listener, looped and paced at its byte rate;
 * "/&lt;name&gt;" serves a file of that folder; "/7.html" reports the status line
 * "current,status,peak,max,unique,bitrate,song title" with the real listener counts.
 * Start: java -cp target/classes com.mivorio.dev627090.app652671.StreamServer 8765 src/main/assets tone_a.wav
 */
public final class StreamServer {
	static final int MAX_LISTENERS = 8;
	private static final int REQUEST_TIMEOUT_MILLIS = 10000;
	private static final int CHUNKS_PER_SECOND = 10;

	private final ServerSocket serverSocket;
	private final File dir;
	private final byte[] header;
	private final byte[] samples;
	private final int byteRate;
	private final String title;
	private final ThreadPoolExecutor pool = new ThreadPoolExecutor(MAX_LISTENERS + 4, MAX_LISTENERS + 4, 0,
			TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(MAX_LISTENERS));
	private final Set<Socket> connections = new HashSet<Socket>();
	private final List<Socket> listeners = new ArrayList<Socket>();
	private int peakListeners;
	private Thread acceptThread;

	/** port 0 takes any free port (see getPort()). */
	public StreamServer(int port, File dir, String streamFile) throws IOException {
		this.dir = dir;
		byte[] wav = Files.readAllBytes(new File(dir, streamFile).toPath());
		int fmt = chunk(wav, "fmt ");
		int data = chunk(wav, "data");
		if (fmt < 0 || data < 0) {
			throw new IOException(streamFile + " is not a WAV file");
		}
		byteRate = le32(wav, fmt + 8 + 8);
		int dataStart = data + 8;
		int dataLength = Math.min(le32(wav, data + 4), wav.length - dataStart);
		samples = new byte[dataLength];
		System.arraycopy(wav, dataStart, samples, 0, dataLength);
		// The stream never ends: RIFF and data sizes say "unknown".
		header = new byte[dataStart];
		System.arraycopy(wav, 0, header, 0, dataStart);
		putLe32(header, 4, 0xFFFFFFFF);
		putLe32(header, data + 4, 0xFFFFFFFF);
		title = streamFile.replaceFirst("\\.[^.]*$", "");
		// Binds to the loopback address only, so only clients on this machine can connect; a
		// SHOUTcast server accepts listeners from the network.
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public synchronized void start() {
		acceptThread = new Thread(this::acceptLoop, "StreamServer-" + getPort());
		acceptThread.start();
	}

	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException e) {
			// closing anyway
		}
		synchronized (this) {
			for (Socket socket : connections) {
				close(socket);
			}
		}
		pool.shutdownNow();
		try {
			pool.awaitTermination(5, TimeUnit.SECONDS);
			if (acceptThread != null) {
				acceptThread.join(5000);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			Socket socket;
			try {
				socket = serverSocket.accept();
			} catch (IOException e) {
				return;
			}
			synchronized (this) {
				connections.add(socket);
			}
			try {
				pool.execute(() -> serve(socket));
			} catch (RejectedExecutionException e) {
				forget(socket);
			}
		}
	}

	private void serve(Socket socket) {
		try {
			socket.setSoTimeout(REQUEST_TIMEOUT_MILLIS);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
					StandardCharsets.ISO_8859_1));
			String request = in.readLine();
			// Headers such as Icy-MetaData are read and dropped, so no metaint or in-stream title
			// blocks are ever sent, unlike SHOUTcast v1, which interleaves them for clients that
			// ask.
			for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
				// request headers are not needed
			}
			String[] parts = request != null ? request.split(" ") : new String[0];
			OutputStream out = socket.getOutputStream();
			if (parts.length < 2 || !"GET".equals(parts[0])) {
				respond(out, "400 Bad Request", "text/plain", new byte[0]);
			} else if (parts[1].equals("/") || parts[1].equals("/;")) {
				stream(socket, out);
			} else if (parts[1].equals("/7.html")) {
				respond(out, "200 OK", "text/html", status().getBytes(StandardCharsets.ISO_8859_1));
			} else {
				String name = parts[1].substring(1);
				File file = new File(dir, name);
				if (name.contains("/") || name.startsWith(".") || !file.isFile()) {
					respond(out, "404 Not Found", "text/plain", new byte[0]);
				} else {
					respond(out, "200 OK", name.endsWith(".wav") ? "audio/wav" : "application/octet-stream",
							Files.readAllBytes(file.toPath()));
				}
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			forget(socket);
		}
	}

	private void stream(Socket socket, OutputStream out) throws IOException {
		synchronized (this) {
			if (listeners.size() >= MAX_LISTENERS) {
				respond(out, "503 Server Full", "text/plain", new byte[0]);
				return;
			}
			listeners.add(socket);
			peakListeners = Math.max(peakListeners, listeners.size());
		}
		try {
			// Answers with an HTTP/1.0 status line and WAV data, where SHOUTcast v1 answers with
			// an ICY 200 OK line and compressed audio such as MP3.
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nicy-name: " + title + "\r\nicy-br: "
					+ bitrate() + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(header);
			int chunk = Math.max(1, byteRate / CHUNKS_PER_SECOND);
			int position = 0;
			while (!serverSocket.isClosed()) {
				int n = Math.min(chunk, samples.length - position);
				out.write(samples, position, n);
				out.flush();
				position = (position + n) % samples.length;
				Thread.sleep(1000L * n / byteRate);
			}
		} catch (InterruptedException e) {
			// stopping
		} catch (SocketException e) {
			// the listener went away
		}
	}

	/** The SHOUTcast v1 status page: current,status,peak,max,unique,bitrate,song title. */
	private synchronized String status() {
		Set<InetAddress> unique = new HashSet<InetAddress>();
		for (Socket socket : listeners) {
			unique.add(socket.getInetAddress());
		}
		// The second field is always 1 here, though no source ever connects; SHOUTcast reports 0
		// there when no source is connected.
		return "<html><body>" + listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + ","
				+ unique.size() + "," + bitrate() + "," + title + "</body></html>";
	}

	private int bitrate() {
		return byteRate * 8 / 1000;
	}

	private static void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
		out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	private synchronized void forget(Socket socket) {
		listeners.remove(socket);
		connections.remove(socket);
		close(socket);
	}

	private static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/** Offset of the RIFF chunk with this id, or -1. */
	private static int chunk(byte[] wav, String id) {
		for (int i = 12; i + 8 <= wav.length; i += 8 + ((le32(wav, i + 4) + 1) & ~1)) {
			if (new String(wav, i, 4, StandardCharsets.ISO_8859_1).equals(id)) {
				return i;
			}
		}
		return -1;
	}

	private static int le32(byte[] b, int i) {
		return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8 | (b[i + 2] & 0xFF) << 16 | (b[i + 3] & 0xFF) << 24;
	}

	private static void putLe32(byte[] b, int i, int value) {
		for (int k = 0; k < 4; k++) {
			b[i + k] = (byte) (value >>> (8 * k));
		}
	}

	/** Arguments: port [folder, default src/main/assets] [file to stream, default tone_a.wav]. */
	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: StreamServer port [folder] [file.wav]");
			System.exit(2);
		}
		StreamServer server = new StreamServer(Integer.parseInt(args[0]),
				new File(args.length > 1 ? args[1] : "src/main/assets"), args.length > 2 ? args[2] : "tone_a.wav");
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		server.start();
		System.out.println("StreamServer on http://localhost:" + server.getPort() + "/");
	}
}
