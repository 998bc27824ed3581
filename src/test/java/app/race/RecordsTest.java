/*
 * Tests RecordSync's exchanges against three peers: a RecordsServer on loopback, a plain
 * HttpServer that replies without the protocol's marker, and a port with no listener. It also
 * tests the name entry and the ranking screens. send fills the body and calls run on the test
 * thread. responseStatus is 0 on success and 6 on failure, and responseStream then holds the reply
 * or the error code. Saved totals are read back from the RMS store hmgs, which the host keeps in
 * memory.
 */
package app.race;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import records.RecordsServer;
import zm.Mid;

/** RecordSync against the records server stand-in on loopback. */
public class RecordsTest {
    private static RecordsServer server;
    private static String url;

    @BeforeClass
    public static void host() throws Exception {
        Host.start();
        // Port 0 lets the server take any free port, and the URL uses the port it reports.
        server = new RecordsServer(0);
        url = "http://localhost:" + server.port() + "/records";
        Mid.deviceId = "test";
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /**
     * Type 0 sends the saved stats as writeStats writes them; the other types send just the user
     * name, zero-terminated.
     */
    private static RecordSync send(String user, int type) throws Exception {
        Mid.userId = user;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (type == 0) {
            RecordSync.loadStats();
            RecordSync.writeStats(new DataOutputStream(body));
        } else {
            body.write(Mid.stringBytes(user));
        }
        RecordSync request = new RecordSync(type, body);
        request.run();
        return request;
    }

    /** The saved totals: seconds, races, points, crashes. */
    private static long[] saved() throws Exception {
        DataInputStream in = Mid.loadRecord("hmgs");
        in.skipBytes(2);
        return new long[]{in.readLong(), in.readInt(), in.readInt(), in.readInt()};
    }

    @Test
    public void statsSentAreClearedAndTheRankingHighlightsTheSender() throws Exception {
        Mid.serverUrl = url;
        // Times are in milliseconds: Bob's 65000 + 70000 = 135000 shows later as 2:15.
        RecordSync.addStats(61000, 1, 10, 2);
        assertEquals(0, send("Ann", 2).responseStatus);
        assertEquals(0, send("Ann", 0).responseStatus);
        // A successful stats upload zeroes the saved totals, so Bob sends only his own two races.
        assertArrayEquals(new long[4], saved());
        RecordSync.addStats(65000, 1, 4, 0);
        RecordSync.addStats(70000, 1, 6, 1);
        assertEquals(0, send("Bob", 0).responseStatus);
        RecordSync ranking = send("Ann", 3);
        assertEquals(0, ranking.responseStatus);
        RaceCanvas.readRanking(new DataInputStream(ranking.responseStream));
        assertEquals(2, RaceCanvas.rows.length);
        assertEquals("Bob", RaceCanvas.rows[0].name);
        // Score is points less crashes: Bob has 4 + 6 - 1 = 9, Ann 10 - 2 = 8.
        assertEquals(9, RaceCanvas.rows[0].score);
        assertEquals("2 races, 2:15", RaceCanvas.rows[0].detail);
        assertEquals(8, RaceCanvas.rows[1].score);
        // The ranking was asked for as Ann, so her rank, 2, is the highlighted one.
        assertEquals(2, RaceCanvas.highlightedRank);
    }

    @Test
    public void withTheServerDownTheStatsStay() throws Exception {
        // Nothing is expected to listen on port 1, so the connection fails.
        Mid.serverUrl = "http://localhost:1/records";
        RecordSync.addStats(30000, 1, 8, 0);
        long[] before = saved();
        RecordSync request = send("Ann", 0);
        assertEquals(6, request.responseStatus);
        // The exchange failed: its error code comes back as the only byte.
        assertEquals(-5, (byte) request.responseStream.read());
        // The failed upload leaves the totals as they were.
        assertArrayEquals(before, saved());
    }

    @Test
    public void aReplyWithoutTheMarkerFailsWithTheRequestsOwnCode() throws Exception {
        HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        plain.createContext("/", exchange -> {
            byte[] reply = {0, 0, 0, 2, 0, 42};
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        plain.start();
        // Points RecordSync at the plain server, whose fixed six-byte reply is all it gets.
        Mid.serverUrl = "http://localhost:" + plain.getAddress().getPort() + "/";
        RecordSync request = send("Ann", 3);
        plain.stop(0);
        // The search for the marker read the whole reply, so nothing is left to parse.
        assertTrue(RecordSync.traceLog.toString().contains("PWHEADER NOT FOUND"));
        assertEquals(6, request.responseStatus);
        // The code byte is -1 here, where the unreachable server gave -5.
        assertEquals(-1, (byte) request.responseStream.read());
    }

    @Test
    public void theNameEntryTakesNoMoreThanItsLimit() throws Exception {
        RaceCanvas canvas = Host.start();
        String[] name = {null};
        // Nine letters are typed, but the entry keeps only five; its screen has layout 4.
        Thread thread = Host.background(() -> name[0] = ScreenView.showAndGetText("Name".toCharArray(),
                "Name".toCharArray(), RaceCanvas.font, canvas, 5, 0));
        Host.awaitScreen(null, 4);
        for (char c : "Valentina".toCharArray()) canvas.keyPressed(c);
        Host.press(Host.FIRE);
        thread.join(5000);
        assertEquals("Valen", name[0]);
    }

    @Test
    public void thePlayerSeesTheRankingOrWhichStepFailed() throws Exception {
        RaceCanvas canvas = Host.start();
        RecordsServer own = new RecordsServer(0);
        Mid.serverUrl = "http://localhost:" + own.port() + "/records";
        Mid.userId = "Cid";
        Runnable send = () -> {
            try {
                canvas.sendRecords();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
        Host.background(send);
        // The first send ends on the ranking screen, layout 6, with Cid first and highlighted.
        ScreenView ranking = Host.awaitScreen(null, 6);
        assertEquals("Cid", RaceCanvas.rows[0].name);
        assertEquals(1, RaceCanvas.highlightedRank);
        Host.press(Host.FIRE);
        own.stop();
        Host.background(send);
        // With the server stopped, the second send ends on a mode-0 message of layout 1: string 24
        // followed by the error code -5 in brackets.
        Host.await(() -> canvas.overlay != null && canvas.overlay != ranking && canvas.overlay.mode == 0);
        assertEquals(1, ScreenView.screenType);
        assertEquals(RaceCanvas.strings[24] + " (-5)", new String(canvas.overlay.text));
        Host.press(Host.FIRE);
        Host.await(() -> canvas.overlay == null);
    }

    @Test
    public void aLongRankingScrollsToItsLastRowAndNoFurther() throws Exception {
        RaceCanvas canvas = Host.start();
        RaceCanvas.rows = new RankRow[12];
        for (int i = 0; i < 12; i++) {
            RaceCanvas.rows[i] = new RankRow();
            RaceCanvas.rows[i].rank = i + 1;
            RaceCanvas.rows[i].name = RaceCanvas.rows[i].detail = "R" + i;
        }
        // With null text, layout 6 takes its content from RaceCanvas.rows.
        Host.background(() -> ScreenView.show(0, 6, null, null, RaceCanvas.font, canvas, 1));
        ScreenView screen = Host.awaitScreen(null, 6);
        assertTrue(screen.scrollable);
        // A row is two lines, 8 pixels of gaps and the cursor's line; the last row's end meets
        // the box's.
        int end = 12 * ((RaceCanvas.font.lineHeight << 1) + 8 + RaceCanvas.cursorImage.getHeight())
                - screen.contentHeight;
        // The screen's loop drops the keys pressed before it starts.
        Thread.sleep(200);
        canvas.keyPressed('8');
        Host.await(() -> screen.scrollOffset >= end);
        Thread.sleep(200);
        canvas.keyReleased('8');
        // The offset stops exactly at end, even with '8' held after reaching it.
        assertEquals(end, screen.scrollOffset);
        // FIRE closes the screen so that the next test finds no overlay.
        Host.press(Host.FIRE);
        Host.await(() -> canvas.overlay == null);
    }
}
