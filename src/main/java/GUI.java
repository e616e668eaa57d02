/*
 * Shows a window reporting whether a game server is up, with its message of the day, its player
 * count and a scrollable list of online players with avatars. A one-second Swing Timer counts down
 * and calls update, and the "update now" button calls it directly. update marks the banner as
 * connecting, then hands the query to a single background thread. That thread pushes label changes
 * back to the Swing thread with invokeLater and rebuilds the player list. The countdown counter is
 * changed only in actionPerformed, while playerList is replaced by the background task.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class GUI extends JFrame implements ActionListener {
	
	private static final long serialVersionUID = 1L;
	private static final String TITLE = "NKPG-Gaming Tekkit status V1.0";
	private static final String ABOUT = "Ett program för att kolla statusen \npå NKPG-Gaming's Tekkitserver. \n\n"
			+ "Programmerat av Exempel Person (ExempelUser)";
	private static final String SERVER = "mc-server.example";
	private static final int WIDTH = 560;
	private static final int HEIGHT = 400;
	/**
	 * Timer ticks between automatic refreshes. The counter starts at 21, and the first tick shows
	 * 20, so the 21st tick reaches 0 and refreshes.
	 */
	private static final int UPDATE_INTERVAL = 21;
	private int updateCounter = UPDATE_INTERVAL;
	/**
	 * Replaced with the server's list on each successful query, then passed to makePlayerLabels.
	 */
	ArrayList<String> playerList = new ArrayList<String>();
	
	private JLabel lblStatus;
	private JLabel lblMotd;
	private JLabel lblNrPlayersOnline;
	private JLabel lblTimeToNextPing;
	
	private JButton btnUpdate;
	private JButton btnAbout;
	
	private JScrollPane scrPlayers;
	
	private JPanel playerListPanel;
	
	private Image icon;
	
	private Timer timer;
	/**
	 * Runs the queries and avatar downloads one at a time, off the Swing thread.
	 */
	private final ExecutorService updater = Executors.newSingleThreadExecutor();
	
	public GUI() {
		this.setTitle(TITLE);
		this.setResizable(false);
		this.setDefaultCloseOperation(EXIT_ON_CLOSE);
		
		this.setMinimumSize(new Dimension(WIDTH, HEIGHT));
		this.setPreferredSize(new Dimension(WIDTH, HEIGHT));
		this.setMaximumSize(new Dimension(WIDTH, HEIGHT));
		
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		this.setLocationRelativeTo(null);
		// Loaded from the classpath and reused as the frame icon and the About dialog icon.
		icon = new ImageIcon(getClass().getResource("/N.png")).getImage();
		this.setIconImage(icon);
		
		this.setLayout(new BorderLayout());
		
		lblStatus = new JLabel("<HTML>Ansluter till servern...</HTML>");
		lblStatus.setHorizontalAlignment(SwingConstants.CENTER);
		lblStatus.setFont(new Font("Verdana", Font.BOLD, 20));
		lblStatus.setBackground(Color.YELLOW);
		lblStatus.setOpaque(true);
		this.add(lblStatus, BorderLayout.NORTH);
		this.setVisible(true);
		
		JPanel centerPanel = new JPanel();
		centerPanel.setLayout(new GridLayout(1, 2, 5, 5));
		
		JPanel informationPanel = new JPanel();
		informationPanel.setLayout(new BoxLayout(informationPanel, BoxLayout.PAGE_AXIS));
		
		lblMotd = new JLabel("<HTML><BR>" + "\"Dagens medelande\": <BR>offline<BR><BR></HTML>");
		lblMotd.setHorizontalAlignment(SwingConstants.CENTER);
		lblMotd.setFont(new Font("Verdana", Font.BOLD, 14));
		informationPanel.add(lblMotd);
		
		lblNrPlayersOnline = new JLabel("<HTML>Antal spelare online: 0 / 0</HTML>"); // update
		lblNrPlayersOnline.setHorizontalAlignment(SwingConstants.CENTER);
		lblNrPlayersOnline.setFont(new Font("Verdana", Font.BOLD, 14));
		informationPanel.add(lblNrPlayersOnline);
		
		centerPanel.add(informationPanel);
		
		playerListPanel = new JPanel();
		playerListPanel.setLayout(new BoxLayout(playerListPanel, BoxLayout.PAGE_AXIS));
		// The list is still empty here, so the panel starts with the single "no players online"
		// row.
		makePlayerLabels(playerList);
		scrPlayers = new JScrollPane(scrPlayers, 
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// The player panel becomes the viewport's view, so the vertical scrollbar scrolls through
		// the rows it holds.
		scrPlayers.getViewport().add(playerListPanel);
		centerPanel.add(scrPlayers);
		
		this.add(centerPanel, BorderLayout.CENTER);
		JPanel updatePanel = new JPanel();
		updatePanel.setLayout(new FlowLayout(FlowLayout.TRAILING));
		lblTimeToNextPing = new JLabel("<HTML>Uppdaterar om X sekunder</HTML>");
		btnUpdate = new JButton("<HTML>Uppdatera nu</HTML>");
		btnUpdate.addActionListener(this);
		btnAbout = new JButton("Om"); // info
		btnAbout.addActionListener(this);
		updatePanel.add(lblTimeToNextPing);
		updatePanel.add(btnUpdate);
		updatePanel.add(btnAbout);
		this.add(updatePanel, BorderLayout.SOUTH);
		
		// The Timer reports to this same listener, and its events match neither button, so they
		// fall through to the countdown branch.
		timer = new Timer(1000, this);
		timer.start();
		this.setVisible(true);
		// Starts the first query at once instead of waiting a full countdown.
		update();	
	}
	
	/**
	 * Rebuilds the player rows from the given names. removeAll and each add are queued with
	 * invokeLater, so on the Swing thread they run in that order and the rows keep the list's
	 * order. The avatar downloads run on the calling thread, which is the background thread when
	 * called from update.
	 */
	private void makePlayerLabels(ArrayList<String> playerList) {
		SwingUtilities.invokeLater(playerListPanel::removeAll);
		if (playerList.size() != 0) {
			for (int i = 0; i < playerList.size(); i++) {
				Image image = null;
				try {
					image = ImageIO.read(new URL(
						new StringBuilder("https://minotar.net/avatar/")
							.append(playerList.get(i))
							.append("/40.png")
							.toString()));
				} catch (Exception e) {
					// Any failure to read the avatar URL falls back to the bundled placeholder
					// image, so each player still gets a row.
					image = new ImageIcon(getClass().getResource("/no_image.png")).getImage();
				}
				ImageIcon icon = new ImageIcon(image);
				JLabel lblPlayer = new JLabel(playerList.get(i));
				lblPlayer.setFont(new Font("Verdana", Font.BOLD, 14));
				JPanel playerPanel = new JPanel();
				playerPanel.setLayout(new FlowLayout(FlowLayout.LEFT));		
				// Caps the row size so the page-axis BoxLayout does not stretch a row across the
				// free height.
				playerPanel.setMaximumSize(new Dimension(200, 50));		
				playerPanel.add(new JLabel(icon));
				playerPanel.add(Box.createRigidArea(new Dimension(5, 5)));
				playerPanel.add(lblPlayer);
				SwingUtilities.invokeLater(() -> playerListPanel.add(playerPanel));
			}	
		} else {
			JPanel playerPanel = new JPanel();
			playerPanel.setLayout(new FlowLayout(FlowLayout.LEFT));		
			playerPanel.setMaximumSize(new Dimension(200, 50));	
			JLabel lblPlayer = new JLabel("<HTML>Inga spelare är online</HTML>", SwingConstants.CENTER);
			lblPlayer.setFont(new Font("Verdana", Font.BOLD, 14));
			playerPanel.add(lblPlayer);
			SwingUtilities.invokeLater(() -> playerListPanel.add(playerPanel));
		}
		playerListPanel.revalidate();
		playerListPanel.repaint();
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// Events are told apart by source, so any source other than the two buttons is treated as
		// a timer tick.
		if (event.getSource() == btnAbout) {
			JOptionPane.showMessageDialog(null, ABOUT, TITLE, JOptionPane.INFORMATION_MESSAGE, new ImageIcon(icon));
		} else if (event.getSource() == btnUpdate) {
			update();
			// Restarts the countdown so the next automatic refresh is a full interval after the
			// manual one.
			updateCounter = UPDATE_INTERVAL;
		} else {
			updateCounter--;
			lblTimeToNextPing.setText(new StringBuilder("<HTML>Uppdaterar om ")
					.append(updateCounter)
					.append(" sekunder</HTML>").toString());
			// Once the counter reaches zero, it is reset and a refresh starts. The label therefore
			// counts 20 down to 0, then shows 20 again on the next tick.
			if (updateCounter <= 0) {
				updateCounter = UPDATE_INTERVAL;
				update();
			}
		}
		
	}

	private void update() {
		// Set on the Swing thread right away, so the yellow "connecting" banner shows while the
		// query is still queued.
		lblStatus.setText("<HTML>Ansluter till servern...</HTML>");
		lblStatus.setBackground(Color.YELLOW);
		// The query and the avatar downloads run off the Swing thread; the labels are set back on it.
		updater.execute(() -> {
			try {
				MCQuery query = new MCQuery(SERVER);
				String motd = query.basicStat().getMOTD();
				// Builds text such as "3 / 20", taking the online count from the basic stat and
				// the maximum from the full stat.
				String nrPlayers = new StringBuilder(String.valueOf(query.basicStat().getOnlinePlayers()))
						.append(" / ")
						.append(query.fullStat().getMaxPlayers())
						.toString();
				playerList = query.fullStat().getPlayerList();
			
				// removes colors and underline from motd
				String[] exclude = new String[] { "§0", "§1", "§2", "§3", "§4", "§5", "§6", "§7", "§8", "§9", 
						"§a", "§b", "§c", "§d", "§e", "§f", "§k", "§l", "§m", "§n", "§o", "§r", "Â" };
				// Each code is removed everywhere by literal replacement, so "§aHello§r" becomes
				// "Hello".
				for (String str : exclude) {
					motd = motd.replace(str, "");
				}
				// motd is reassigned in the loop, so the lambda below needs this copy, which is
				// effectively final.
				String shownMotd = motd;
			
				SwingUtilities.invokeLater(() -> {
					lblStatus.setText("<HTML>mc-server.example är ONLINE</HTML>");
					lblStatus.setBackground(Color.GREEN.darker());
					lblMotd.setText(new StringBuilder("<HTML>" + "<BR>" + "\"Dagens medelande\": <BR>")
							.append(shownMotd)
							.append("<BR>")
							.append("<BR></HTML>")
							.toString());
					lblNrPlayersOnline.setText(new StringBuilder("<HTML>Antal spelare online: ")
							.append(nrPlayers)
							.append("<BR>")
							.append("<BR></HTML>")
							.toString());
				});
				// Runs on the background thread so the avatar downloads do not block the window.
				// The method queues its own Swing changes.
				makePlayerLabels(playerList);
			} catch (Exception e) {
				// Any exception from the query or from parsing its results lands here and switches
				// the banner and labels to the red offline state.
				SwingUtilities.invokeLater(() -> {
					lblStatus.setText("<HTML>mc-server.example är OFFLINE</HTML>");
					lblStatus.setBackground(Color.RED);
					lblMotd.setText("<HTML>" + "<BR>" + "\"Dagens medelande\": <BR>offline<BR><BR></HTML>");
					lblNrPlayersOnline.setText("<HTML>" + "Antal spelare online: 0 / 0" + "<BR>" + "<BR></HTML>");
				});
			}
		});
				
	}

}
