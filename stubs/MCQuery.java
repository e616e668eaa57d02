import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Working replacement of the MCQuery query-client library, with the members that this program calls:
 * asks a game server's UDP query port for its basic or full stat.
 */
public class MCQuery {
	
	private static final int PORT = 25565;
	private static final int SESSION_ID = 1;
	private static final int TIMEOUT = 2000;
	
	private final String host;
	
	public MCQuery(String host) {
		this.host = host;
	}
	
	/**
	 * Motd, game type, map, player count and maximum, host port and ip; throws on any failure.
	 */
	public QueryResponse basicStat() {
		ByteBuffer answer = query(false);
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (String key : new String[] { "hostname", "gametype", "map", "numplayers", "maxplayers" }) {
			values.put(key, readString(answer));
		}
		values.put("hostport", String.valueOf(answer.order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF));
		values.put("hostip", readString(answer));
		return new QueryResponse(values, new ArrayList<String>());
	}
	
	/**
	 * All the server's key/value pairs and its player names; throws on any failure.
	 */
	public QueryResponse fullStat() {
		ByteBuffer answer = query(true);
		answer.position(answer.position() + 11);
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (String key = readString(answer); !key.isEmpty(); key = readString(answer)) {
			values.put(key, readString(answer));
		}
		answer.position(answer.position() + 10);
		ArrayList<String> players = new ArrayList<String>();
		for (String name = readString(answer); !name.isEmpty(); name = readString(answer)) {
			players.add(name);
		}
		return new QueryResponse(values, players);
	}
	
	/**
	 * Does a fresh handshake, then asks for the stat with its challenge token; returns the stat's payload.
	 */
	private ByteBuffer query(boolean full) {
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setSoTimeout(TIMEOUT);
			socket.connect(InetAddress.getByName(host), PORT);
			int token = Integer.parseInt(readString(send(socket, 9, new byte[0])));
			return send(socket, 0, ByteBuffer.allocate(full ? 8 : 4).putInt(token).array());
		} catch (IOException | RuntimeException e) {
			throw new IllegalStateException("Query of " + host + " failed", e);
		}
	}
	
	private static ByteBuffer send(DatagramSocket socket, int type, byte[] payload) throws IOException {
		ByteBuffer request = ByteBuffer.allocate(7 + payload.length)
				.put((byte) 0xFE).put((byte) 0xFD).put((byte) type).putInt(SESSION_ID).put(payload);
		socket.send(new DatagramPacket(request.array(), request.capacity()));
		DatagramPacket packet = new DatagramPacket(new byte[65507], 65507);
		socket.receive(packet);
		ByteBuffer answer = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
		if (answer.get() != type || answer.getInt() != SESSION_ID) {
			throw new IOException("Unexpected answer from " + socket.getInetAddress());
		}
		return answer;
	}
	
	private static String readString(ByteBuffer buffer) {
		int start = buffer.position();
		while (buffer.get() != 0) {
		}
		return new String(buffer.array(), start, buffer.position() - start - 1, StandardCharsets.UTF_8);
	}

}
