/*
 * Plays two cleared stages against a local RankingServer: the first sends a name and checks both
 * the returned ranking and the saved name record, and the second cancels the name and checks that
 * the ranking reply has not changed. The last test quits from the title. The tests run in name
 * order on one booted game, so each starts where the one before stopped.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Two cleared stages with the ranking stand-in running: one name sent, one cancelled; then exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RankingTest {
    private static HttpServer server;
    private static String url;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system choose a free port, which getAddress then reads back.
        server = RankingServer.start(0);
        url = "http://localhost:" + server.getAddress().getPort() + "/ranking";
        Phone.startStage(url);
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Test
    public void a_clearedStageSendsNameAndScoreAndTitleListsThem() throws Exception {
        Phone.walkToGoal();
        Phone.waitFor("the ending", () -> GameScreen.gameState == 8);
        // Read before the name is answered; the server echoes it in the row "NAME SCORE".
        int score = Store.score;
        assertTrue(score > 0);
        Phone.answerName("Ann Lee");
        Phone.waitFor("the title", () -> GameScreen.gameState == 9);
        assertEquals(1, Store.ranking.length);
        assertEquals("Ann Lee " + score, Store.decodeText(Store.ranking[0]));
        assertArrayEquals("Ann Lee".getBytes(), Phone.storedRecord("cname"));
    }

    @Test
    public void b_cancelledNameSendsNothing() throws Exception {
        // A request without parameters returns the ranking without adding an entry.
        byte[] before = GameMidlet.downloadBytes(url);
        Thread.sleep(300);
        Phone.tap(Phone.FIRE);
        Phone.waitFor("a new stage", () -> GameScreen.gameState == 7 && !Store.stateSaved);
        Thread.sleep(800);
        Phone.walkToGoal();
        Phone.answerName(null);
        Phone.waitFor("the title", () -> GameScreen.gameState == 9);
        // Identical bytes mean the cancelled stage added no entry.
        assertArrayEquals(before, GameMidlet.downloadBytes(url));
    }

    @Test
    public void c_rightSoftKeyOnTitleEndsTheMidlet() throws Exception {
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitFor("the end", () -> GameMidlet.instance == null);
        assertNull(GameMidlet.instance);
    }
}
