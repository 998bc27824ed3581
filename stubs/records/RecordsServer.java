/*
 * Stand-in for the game's records server (a game's server is not rebuilt): a small HTTP server
 * on loopback that speaks the packet format of app.race.RecordSync. A request body is the marker
 * 5, 5, 5, the length of the encoded packet and the packet, encoded as zm.Mid.encode does. The
 * packet holds RecordSync's header (size, service, two zeros, version, user, device and hash as
 * zero-ended strings, timestamp) and the body. The reply is wrapped the same way around a size,
 * a status byte (0) and the body. Services: 1 takes the name, 'o' adds the stats that
 * RecordSync.writeStats wrote to the user's totals, 3 answers the ranking: the user's rank, a
 * row count, then rank, name, detail and score a row, the score being the points minus the
 * crashes. Start: java -cp target/classes:target/lib/microemulator.jar records.RecordsServer [port]
 */
package records;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import zm.Mid;

public final class RecordsServer implements HttpHandler {
    private final HttpServer server;
    /** Per user: total seconds, races, points, crashes. */
    private final Map<String, long[]> users = new LinkedHashMap<String, long[]>();

    public RecordsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        for (int i = 0; i < 3; i++) {
            if (in.read() != 5) {
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
                return;
            }
        }
        byte[] packet = new byte[in.readInt()];
        in.readFully(packet);
        DataInputStream p = new DataInputStream(new ByteArrayInputStream(Mid.decode(packet)));
        p.readInt();
        int service = p.readShort();
        p.skipBytes(3);
        String user = text(p);
        text(p);
        text(p);
        p.readLong();
        long[] totals = users.get(user);
        if (totals == null) users.put(user, totals = new long[4]);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        if (service == 'o') {
            p.skipBytes(2);
            totals[0] += p.readLong();
            for (int i = 1; i < 4; i++) totals[i] += p.readInt();
        } else if (service == 3) {
            List<String> order = new ArrayList<String>(users.keySet());
            order.sort((a, b) -> Long.compare(score(b), score(a)));
            out.writeInt(order.indexOf(user) + 1);
            out.writeByte(order.size());
            for (int i = 0; i < order.size(); i++) {
                long[] t = users.get(order.get(i));
                out.writeInt(i + 1);
                out.writeUTF(order.get(i));
                out.writeUTF(t[1] + " races, " + t[0] / 60 + ":" + (t[0] % 60 < 10 ? "0" : "") + t[0] % 60);
                out.writeInt((int) score(order.get(i)));
            }
        }
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        DataOutputStream m = new DataOutputStream(message);
        m.writeInt(1 + body.size());
        m.writeByte(0);
        m.write(body.toByteArray());
        byte[] encoded = Mid.encode(message.toByteArray());
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream r = new DataOutputStream(reply);
        r.write(new byte[]{5, 5, 5});
        r.writeInt(encoded.length);
        r.write(encoded);
        exchange.sendResponseHeaders(200, reply.size());
        exchange.getResponseBody().write(reply.toByteArray());
        exchange.close();
    }

    private long score(String user) {
        return users.get(user)[2] - users.get(user)[3];
    }

    private static String text(DataInputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = in.read()) > 0; ) bytes.write(b);
        return bytes.toString("UTF-8");
    }

    public static void main(String[] args) throws IOException {
        RecordsServer server = new RecordsServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("records server on http://localhost:" + server.port() + "/records");
    }
}
