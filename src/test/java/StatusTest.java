/*
 * Tests drive the Swing window and the console query against a QueryServer whose receive loop runs
 * on its own thread, reading the window's private fields by reflection. Each test starts a fresh
 * server and, afterwards, closes its socket and disposes any window. Opening stops the window's
 * timer, so the tests deliver ticks by hand. After every action, settle waits first on the
 * window's updater executor and then on the Swing event queue before labels are read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each job of the window and the console program, against the stand-in query server on 25565.
 */
public class StatusTest {
	
	private QueryServer server;
	private GUI gui;
	
	@Before
	public void startServer() throws Exception {
		// Arguments are MOTD, max players, then player names, so two players here. The MOTD keeps
		// its § codes: the window test expects them removed, the console test expects them as
		// sent.
		server = new QueryServer("§aHej §lalla", "20", "Alice", "Bob");
		new Thread(server::run).start();
	}
	
	@After
	public void stop() throws Exception {
		// Closing the socket ends the server's receive loop and frees port 25565 for the next
		// test's server.
		server.socket.close();
		if (gui != null) {
			SwingUtilities.invokeAndWait(gui::dispose);
		}
	}
	
	/**
	 * Opens the window as Start does, then stops its timer so that the tests drive the ticks.
	 */
	private void open() throws Exception {
		SwingUtilities.invokeAndWait(() -> gui = new GUI());
		SwingUtilities.invokeAndWait(() -> this.<Timer>field("timer").stop());
		settle();
	}
	
	/**
	 * Waits until the window's queries have run, then until the Swing thread has shown their answers.
	 */
	private void settle() throws Exception {
		awaitQueries();
		// An empty invokeAndWait returns only after every event queued before it has run,
		// including label updates posted by finished queries.
		SwingUtilities.invokeAndWait(() -> { });
	}
	
	private void awaitQueries() {
		try {
			// Blocking on the future of an empty task is how the test waits for the queries
			// already handed to the updater.
			this.<ExecutorService>field("updater").submit(() -> { }).get();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
	
	@SuppressWarnings("unchecked")
	private <T> T field(String name) {
		try {
			Field field = GUI.class.getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(gui);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
	
	private String text(String label) {
		// Tags become spaces, then runs of spaces collapse and the ends are trimmed: "<html>Antal
		// <b>2</b></html>" gives " Antal  2  ", then " Antal 2 ", then "Antal 2".
		return this.<JLabel>field(label).getText().replaceAll("<[^>]*>", " ").replaceAll(" +", " ").trim();
	}
	
	/**
	 * The names in the player rows, or the placeholder's text.
	 */
	private String rows() {
		StringBuilder rows = new StringBuilder();
		for (Component row : this.<JPanel>field("playerListPanel").getComponents()) {
			Component[] parts = ((JPanel) row).getComponents();
			// The last component of each row is taken as the name label, so the placeholder row
			// yields its own text.
			rows.append(((JLabel) parts[parts.length - 1]).getText().replaceAll("<[^>]*>", "")).append(';');
		}
		return rows.toString();
	}
	
	private void click(String button) throws Exception {
		SwingUtilities.invokeAndWait(() -> this.<JButton>field(button).doClick());
		settle();
	}
	
	/**
	 * One tick of the window's timer, delivered as the timer delivers it.
	 */
	private void tick() throws Exception {
		// The event's source is the timer itself, so the window handles it exactly as a real tick.
		SwingUtilities.invokeAndWait(() -> gui.actionPerformed(new ActionEvent(field("timer"), 0, null)));
		settle();
	}
	
	@Test
	public void startShowsStatusMotdPlayersAndRows() throws Exception {
		open();
		assertEquals("mc-server.example är ONLINE", text("lblStatus"));
		assertEquals("\"Dagens medelande\": Hej alla", text("lblMotd"));
		assertEquals("Antal spelare online: 2 / 20", text("lblNrPlayersOnline"));
		assertEquals("Alice;Bob;", rows());
		assertEquals(560, gui.getWidth());
		assertNotNull(gui.getIconImage());
	}
	
	@Test
	public void countdownFromTwentyQueriesAgainAtZero() throws Exception {
		open();
		click("btnUpdate");
		// The new answers have no players: "Tom" becomes the MOTD, 5 the maximum, and args.length
		// - 2 gives 0. So only the query at zero can show "0 / 5" and the placeholder row.
		server.args = new String[] { "Tom", "5" };
		for (int tick = 0; tick < 20; tick++) {
			tick();
		}
		assertEquals("Uppdaterar om 1 sekunder", text("lblTimeToNextPing"));
		assertEquals("Alice;Bob;", rows());
		tick();
		assertEquals("Uppdaterar om 0 sekunder", text("lblTimeToNextPing"));
		assertEquals("Antal spelare online: 0 / 5", text("lblNrPlayersOnline"));
		assertEquals("Inga spelare är online;", rows());
	}
	
	@Test
	public void updateNowShowsOnlyTheNewAnswers() throws Exception {
		server.args = new String[] { "Hej", "10", "Alice", "Bob", "Carol" };
		open();
		JPanel players = field("playerListPanel");
		CompletableFuture<Void> held = new CompletableFuture<>();
		// The held task occupies the updater, so the click's query cannot reach the server until
		// the answers are swapped and the hold is released.
		this.<ExecutorService>field("updater").execute(held::join);
		// The whole block runs on the Swing thread, so no posted label update can run between the
		// click and the repaint check.
		SwingUtilities.invokeAndWait(() -> {
			this.<JButton>field("btnUpdate").doClick();
			// the query runs off the Swing thread, so the server is asked only after the click
			server.args = new String[] { "Ny", "10", "Dave" };
			held.complete(null);
			awaitQueries();
			// the stale rows are gone from the screen only if the list is painted anew
			assertFalse(RepaintManager.currentManager(players).getDirtyRegion(players).isEmpty());
		});
		settle();
		assertEquals("\"Dagens medelande\": Ny", text("lblMotd"));
		assertEquals("Antal spelare online: 1 / 10", text("lblNrPlayersOnline"));
		assertEquals("Dave;", rows());
	}
	
	@Test
	public void aboutOpensTheDialogWithTextAndIcon() throws Exception {
		open();
		// A JOptionPane dialog blocks the call that shows it, so the click is posted instead of
		// awaited. The loop then polls for up to fifty times 100 ms for a showing JDialog.
		SwingUtilities.invokeLater(() -> this.<JButton>field("btnAbout").doClick());
		JDialog dialog = null;
		for (int wait = 0; dialog == null && wait < 50; wait++) {
			Thread.sleep(100);
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					dialog = (JDialog) window;
				}
			}
		}
		assertNotNull(dialog);
		JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
		assertEquals("NKPG-Gaming Tekkit status V1.0", dialog.getTitle());
		assertTrue(pane.getMessage().toString().startsWith("Ett program för att kolla statusen"));
		assertNotNull(pane.getIcon());
		SwingUtilities.invokeAndWait(dialog::dispose);
	}
	
	@Test
	public void serverDownShowsOffline() throws Exception {
		open();
		// With the socket closed, the query gets no answer and fails once its receive timeout
		// passes, which the window must show as offline with zero counts.
		server.socket.close();
		click("btnUpdate");
		assertEquals("mc-server.example är OFFLINE", text("lblStatus"));
		assertEquals("\"Dagens medelande\": offline", text("lblMotd"));
		assertEquals("Antal spelare online: 0 / 0", text("lblNrPlayersOnline"));
	}
	
	@Test
	public void serverQueryPrintsOneFieldPerLine() throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured as UTF-8 so that § decodes back intact. The finally block restores
		// the console even if main throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			ServerQuery.main(new String[0]);
		} finally {
			System.setOut(console);
		}
		List<String> lines = Arrays.asList(printed.toString("UTF-8").split("\n"));
		assertEquals("{\"hostname\":\"§aHej §lalla\"", lines.get(0));
		assertTrue(lines.contains("\"numplayers\":\"2\""));
		assertTrue(lines.contains("\"maxplayers\":\"20\""));
		assertTrue(lines.contains("\"players\":[\"Alice\""));
		assertTrue(lines.contains("\"Bob\"]}"));
	}

}
