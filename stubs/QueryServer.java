import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Plain stand-in for the game server's UDP query port; the game server itself is not rebuilt.
 * Answers handshake, basic and full stat on 127.0.0.1:25565 from its command line, until stopped:
 * java stubs/QueryServer.java MOTD MAXPLAYERS [PLAYER...]
 */
public class QueryServer {
	
	static final int PORT = 25565;
	
	final DatagramSocket socket;
	/**
	 * The command line that the answers are made of; tests may swap it between two queries.
	 */
	volatile String[] args;
	private final Map<SocketAddress, Integer> tokens = new HashMap<SocketAddress, Integer>();
	
	QueryServer(String... args) throws SocketException {
		this.args = args;
		socket = new DatagramSocket(PORT, InetAddress.getLoopbackAddress());
	}
	
	public static void main(String[] args) throws IOException {
		new QueryServer(args).run();
	}
	
	/**
	 * Answers requests until the socket is closed; a request it doesn't understand gets no answer.
	 */
	void run() {
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(new byte[1460], 1460);
				socket.receive(packet);
				byte[] answer = answer(ByteBuffer.wrap(packet.getData(), 0, packet.getLength()), packet.getSocketAddress());
				if (answer != null) {
					socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
				}
			} catch (IOException | RuntimeException e) {
				// a closed socket ends the loop; a short request is dropped
			}
		}
	}
	
	private byte[] answer(ByteBuffer request, SocketAddress client) {
		if (request.get() != (byte) 0xFE || request.get() != (byte) 0xFD) {
			return null;
		}
		byte type = request.get();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(type);
		out.writeBytes(ByteBuffer.allocate(4).putInt(request.getInt()).array());
		String[] args = this.args;
		String players = String.valueOf(args.length - 2);
		if (type == 9) {
			int token = ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE);
			tokens.put(client, token);
			write(out, String.valueOf(token));
		} else if (type != 0 || !tokens.containsKey(client) || request.getInt() != tokens.get(client)) {
			return null;
		} else if (request.remaining() < 4) {
			write(out, args[0], "SMP", "world", players, args[1]);
			out.write(PORT & 0xFF);
			out.write(PORT >> 8);
			write(out, "127.0.0.1");
		} else {
			out.writeBytes("splitnum\0\u0080\0".getBytes(StandardCharsets.ISO_8859_1));
			write(out, "hostname", args[0], "gametype", "SMP", "game_id", "MINECRAFT", "version", "stand-in",
					"plugins", "", "map", "world", "numplayers", players, "maxplayers", args[1],
					"hostport", String.valueOf(PORT), "hostip", "127.0.0.1", "");
			out.writeBytes("\u0001player_\0\0".getBytes(StandardCharsets.ISO_8859_1));
			write(out, Arrays.copyOfRange(args, 2, args.length));
			write(out, "");
		}
		return out.toByteArray();
	}
	
	private static void write(ByteArrayOutputStream out, String... strings) {
		for (String string : strings) {
			out.writeBytes(string.getBytes(StandardCharsets.UTF_8));
			out.write(0);
		}
	}

}
