/*
 * Builds the Emporium panel: a left-side tab set holding a Titanium shop, clan estate packages and
 * controls, and personal service cards, plus a bottom row of shortcut buttons. Each user action
 * either opens a dialog or becomes an operation name and payload string passed to the send
 * callback. The panel itself changes nothing until frames come back. Those frames go through
 * update, which fills the destination list, estate details and prices. Any other op is read as a
 * status frame that decides which buttons are enabled. currentPlan and paymentReady carry the last
 * status frame into later button handlers.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import org.melvazo.net.Wire;
import org.melvazo.shared.ClanLandPackages;
import org.melvazo.shared.TitaniumPackages;

final class EmporiumView extends JPanel {
	/**
	 * Receives a service index from the cards. The constructor replaces this no-op with one that
	 * ignores the index and runs personalServices.
	 */
	IntConsumer personalPage = index -> {};
	/**
	 * Called with the stripped, non-blank clan name from the Create button. The constructor never
	 * sets it, so it does nothing until assigned elsewhere in the package.
	 */
	Consumer<String> createClan = name -> {};

	/**
	 * Plan from the last status frame, empty until the first one arrives. The land buttons read it
	 * to send "citadel-upgrade" instead of "citadel" when the clan holds "keep".
	 */
	String currentPlan = "";
	/**
	 * Ready flag from the last status frame. The five-second timer after a purchase click
	 * re-enables the buy button from it, so checkout stays locked while payment is unavailable.
	 */
	boolean paymentReady;

	final JLabel status = new JLabel("Connecting to the Emporium…"), estateStatus = new JLabel("Loading clan ownership…");
	/**
	 * Parallel lists: the combo shows labels, and destinationIds holds the matching id at the same
	 * index. update must add to both together to keep them aligned.
	 */
	final JComboBox<String> destinations = new JComboBox<>(); final List<String> destinationIds = new ArrayList<>();
	final JLabel details = new JLabel();
	/**
	 * Keyed by package or plan id in the order of the package lists. update enables or disables
	 * all entries in one pass.
	 */
	final Map<String, JButton> buy = new LinkedHashMap<>(), lands = new LinkedHashMap<>();
	final Map<String, JLabel> landPrices = new LinkedHashMap<>();
	final JButton bossSummon = new JButton("Summon Citadel boss"), enter = new JButton("Visit clan land"), leave = new JButton("Return to the world");

	/**
	 * Delegates with a send callback that discards every operation, so the panel displays but
	 * sends nothing.
	 */
	EmporiumView(Runnable personalServices, Runnable discord) { this(personalServices, discord, (op, payload) -> {}); }

	EmporiumView(Runnable personalServices, Runnable discord, BiConsumer<String, String> send) {
		super(new BorderLayout(12, 14)); setOpaque(false); setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		// Rebinding personalPage here means every service card except Create clan just runs
		// personalServices.
		setPreferredSize(new Dimension(850, 620)); personalPage = index -> personalServices.run();

		JTabbedPane tabs = new JTabbedPane(JTabbedPane.LEFT);
		JPanel shop = page(); shop.setLayout(new BorderLayout(12, 12));
		JPanel grid = clear(new GridLayout(0, 3, 12, 12));
		// One grid row of three cells per package: amount, price, and a buy button that starts
		// disabled until a status frame reports payment as ready.
		for (TitaniumPackages.Package item : TitaniumPackages.ALL) {
			JLabel pack = new JLabel(item.titanium() + " Titanium");
			pack.setFont(new Font("Palatino Linotype", Font.BOLD, 20));
			grid.add(pack); grid.add(new JLabel("$" + item.usd() + " USD", SwingConstants.CENTER));
			JButton spend = new JButton("Buy with PayPal"); spend.setEnabled(false); buy.put(item.id(), spend);
			// Disabling the button before sending blocks repeated clicks. The one-shot timer
			// (setRepeats false in the initializer block) restores the button after five seconds
			// to whatever paymentReady holds then, not simply to enabled.
			spend.addActionListener(event -> { spend.setEnabled(false); status.setText("Opening secure checkout in your browser…"); send.accept("EMPORIUM_BUY", item.id()); new Timer(5000, retry -> spend.setEnabled(paymentReady)){{setRepeats(false);}}.start(); });
			grid.add(spend);
		}
		shop.add(grid); JPanel foot = clear(new GridLayout(0, 1, 0, 6)); foot.add(new JLabel("10 Titanium per $1 USD · Credited after PayPal confirms payment")); foot.add(status); shop.add(foot, BorderLayout.SOUTH);
		tabs.addTab("Titanium", shop);

		JPanel landsPage = page(); landsPage.setLayout(new BorderLayout(8, 12));
		// The BoxLayout set here replaces the grid given to clear, so rows stack vertically. Each
		// row's maximum height is pinned to its preferred height below, so rows are not stretched
		// to fill the tab.
		JPanel offerings = clear(new GridLayout(0, 1, 0, 14)); offerings.setLayout(new BoxLayout(offerings, BoxLayout.Y_AXIS));
		for (ClanLandPackages.Plan plan : ClanLandPackages.ALL) {
			JPanel row = clear(new BorderLayout(10, 4));
			row.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(TitanTheme.EDGE), BorderFactory.createEmptyBorder(10, 12, 10, 12)));
			JLabel title = new JLabel(plan.title() + " — " + plan.cells() + " tiles · " + plan.floors() + " floors");
			title.setFont(new Font("Palatino Linotype", Font.BOLD, 19)); row.add(title, BorderLayout.NORTH);
			JLabel price = new JLabel("$" + plan.usd() + " USD · " + plan.terms()); landPrices.put(plan.id(), price);
			JPanel details = clear(new BorderLayout(0, 10)); price.setForeground(TitanTheme.ACCENT); details.add(price, BorderLayout.NORTH); row.add(details);
			JLabel description = new JLabel("<html><div style=\"width:420px\">" + plan.features() + "</div></html>");
			description.setFont(description.getFont().deriveFont(13f)); description.setForeground(TitanTheme.TEXT); details.add(description, BorderLayout.CENTER);
			// Plans with a positive day count are rentals, so the button reads as a renewal. It
			// stays disabled until update decides the clan may buy.
			JButton claim = new JButton(plan.days() > 0 ? "Rent / renew" : "Buy clan land"); claim.setEnabled(false); lands.put(plan.id(), claim);
			// Only OK sends ESTATE_BUY. When the clan already holds "keep" and picks the citadel
			// plan, the payload becomes "citadel-upgrade". Every other case sends the plan id.
			claim.addActionListener(event -> { if (JOptionPane.showConfirmDialog(this, price.getText() + "\nPay securely with PayPal in your browser.\n" + (plan.days() > 0 ? "Renewal is manual. No automatic charges." : "Permanent ownership belongs to the clan."), plan.title(), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) send.accept("ESTATE_BUY", currentPlan.equals("keep") && plan.id().equals("citadel") ? "citadel-upgrade" : plan.id()); });
			claim.putClientProperty("titan.primary", Boolean.TRUE); claim.setPreferredSize(new Dimension(210, 42)); claim.setFont(new Font("Georgia", Font.BOLD, 15));
			JPanel buyArea = clear(new FlowLayout(FlowLayout.RIGHT, 0, 0)); buyArea.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0)); buyArea.add(claim); row.add(buyArea, BorderLayout.SOUTH); row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height)); offerings.add(row); offerings.add(Box.createVerticalStrut(14));
		}
		JPanel mine = clear(new BorderLayout(4, 8)); mine.add(estateStatus, BorderLayout.NORTH);

		// Each button maps to one ESTATE_ operation, with an empty payload unless it needs input.
		// Summon asks for confirmation first. Travel sends the id stored at the combo's selected
		// index, and does nothing when nothing is selected (index -1).
		JPanel controls = clear(new GridLayout(0, 2, 12, 12)); enter.addActionListener(event -> send.accept("ESTATE_ENTER", "")); leave.addActionListener(event -> send.accept("ESTATE_LEAVE", "")); controls.add(enter); controls.add(leave); bossSummon.addActionListener(event -> { if (JOptionPane.showConfirmDialog(this, "Citadel only. Summoning starts your clan’s five-day cooldown, even if defeated. Continue?", "Summon Vaelrath, the Eclipse Sovereign", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) send.accept("ESTATE_SUMMON", ""); }); controls.add(bossSummon); JButton go = new JButton("Visit selected facility"); go.addActionListener(event -> { int selected = destinations.getSelectedIndex(); if (selected >= 0) send.accept("ESTATE_TRAVEL", destinationIds.get(selected)); }); controls.add(destinations); controls.add(go); JButton recover = new JButton("Vault / recover stored items"); recover.addActionListener(event -> send.accept("ESTATE_RECOVER", "")); controls.add(recover);
		// Name, notice and guest share one handler. The payload is the setting key, a tab, and the
		// stripped value; a cancelled or blank dialog sends nothing.
		for (String setting : new String[] { "name", "notice", "guest" }) { JButton button = new JButton(setting.equals("guest") ? "Invite courtyard visitor" : "Set estate " + setting); button.addActionListener(event -> { String value = JOptionPane.showInputDialog(this, "New estate " + setting + " (leader only)"); if (value != null && !value.isBlank()) send.accept("ESTATE_CONFIG", setting + "\t" + value.strip()); }); controls.add(button); }
		// Cancel returns null and sends nothing. Otherwise the chosen landscape follows "theme"
		// and a tab.
		JButton theme = new JButton("Estate landscape"); theme.addActionListener(event -> { Object selected = JOptionPane.showInputDialog(this, "Choose a landscape (leader only)", "Estate theme", JOptionPane.PLAIN_MESSAGE, null, new String[] { "castle", "forest", "frost_town" }, "castle"); if (selected != null) send.accept("ESTATE_CONFIG", "theme\t" + selected); }); controls.add(theme);
		JButton preview = new JButton("Preview package layouts"); preview.addActionListener(event -> JOptionPane.showMessageDialog(this, new EstatePreview(), "Clan estate preview", JOptionPane.PLAIN_MESSAGE)); controls.add(preview);
		// Unlike the settings dialog, an empty name is still sent; only cancel is skipped.
		JButton visit = new JButton("Visit invited courtyard"); visit.addActionListener(event -> { String name = JOptionPane.showInputDialog(this, "Inviting clan name"); if (name != null) send.accept("ESTATE_VISIT", name); }); controls.add(visit);
		// Difficulty is limited to the three listed multipliers, and the choice is sent as text
		// after "difficulty" and a tab.
		JButton hunting = new JButton("Hunting difficulty"); hunting.addActionListener(event -> { Object value = JOptionPane.showInputDialog(this, "Hunting strength (leader only; boss scaling is unchanged)", "Hunting difficulty", JOptionPane.PLAIN_MESSAGE, null, new String[] { "0.8", "1.0", "1.2" }, "1.0"); if (value != null) send.accept("ESTATE_CONFIG", "difficulty\t" + value); }); controls.add(hunting);
		// The raw text, possibly empty, is sent as is after "place" and a tab. No check is made
		// that it holds two IDs.
		JButton place = new JButton("Move a building"); place.addActionListener(event -> { String tiles = JOptionPane.showInputDialog(this, "Permanent estate leader: enter source tile ID and empty courtyard tile ID, separated by a space."); if (tiles != null) send.accept("ESTATE_CONFIG", "place\t" + tiles); }); controls.add(place);
		JButton audit = new JButton("Vault transaction history"); audit.addActionListener(event -> send.accept("ESTATE_AUDIT", "")); controls.add(audit);

		// Every control, the combo box included, gets the same 240 by 44 size. Only buttons get
		// the font and the primary style property.
		JPanel myEstate = clear(new BorderLayout(0, 12)); for (Component child : controls.getComponents()) { child.setPreferredSize(new Dimension(240, 44)); if (child instanceof JButton button) { button.setFont(new Font("Georgia", Font.PLAIN, 14)); button.putClientProperty("titan.primary", Boolean.TRUE); } }
		// Package cards sit at the top of their scroll pane, so they keep their natural height.
		// estateStatus ends up in mineWrap, because adding a Swing component to a second container
		// moves it there.
		myEstate.add(controls, BorderLayout.NORTH); myEstate.add(details, BorderLayout.SOUTH); mine.add(myEstate, BorderLayout.NORTH); JPanel mineWrap = clear(new BorderLayout(0, 10)); mineWrap.add(estateStatus, BorderLayout.NORTH); mineWrap.add(mine); JLabel note = new JLabel("All shops in every estate. Guilds and clan vaults on permanent estates only."); mine.add(note, BorderLayout.SOUTH); JTabbedPane estateTabs = new JTabbedPane(); JPanel packageCards = clear(new BorderLayout()); packageCards.add(offerings, BorderLayout.NORTH); estateTabs.addTab("Packages", new JScrollPane(packageCards)); estateTabs.addTab("My estate", new JScrollPane(mineWrap)); landsPage.add(estateTabs); tabs.addTab("Clan estates", landsPage);

		JPanel servicesPage = page(); JPanel header = clear(new BorderLayout(0, 8));
		JLabel header2 = new JLabel("Personal services"); header2.setFont(new Font("Georgia", Font.PLAIN, 25)); header.add(header2, BorderLayout.NORTH); header.add(new JLabel("Shape your legend. New possibilities await."));

		servicesPage.add(header, BorderLayout.NORTH); JPanel services = clear(new GridLayout(2, 2, 12, 12));
		JTextField clan = new JTextField(); String[][] data = {{ "Create clan", "Found a lasting legacy — 1,000 Titanium." }, { "Appearance", "Change how you look." }, { "Personal artifacts", "Order unique items." }, { "Change name", "A new name, a new chapter." }};
		// The loop index is copied to a final local for the listener. Card 0 focuses the clan name
		// field; cards 1, 2 and 3 pass page indices 1, 3 and 0 to personalPage.
		for (int i = 0; i < data.length; i++) { int index = i; JButton card = new JButton("<html><center>" + data[i][0] + "<br><br>" + data[i][1] + "</center></html>"); card.setIcon(TitanTheme.serviceIcon(i)); card.setHorizontalTextPosition(SwingConstants.CENTER); card.setVerticalTextPosition(SwingConstants.BOTTOM); card.addActionListener(event -> { if (index == 0) clan.requestFocusInWindow(); else personalPage.accept(index == 1 ? 1 : index == 2 ? 3 : 0); }); services.add(card); }
		servicesPage.add(services); JPanel form = clear(new BorderLayout(12, 8)); form.setBorder(BorderFactory.createTitledBorder("Create clan")); form.add(new JLabel("Choose a name — creation costs 1,000 Titanium:"), BorderLayout.NORTH); form.add(clan);
		// Blank text is ignored, and surrounding whitespace is stripped before createClan sees it.
		JButton create = new JButton("Create"); create.putClientProperty("titan.primary", Boolean.TRUE); create.addActionListener(event -> { if (!clan.getText().isBlank()) createClan.accept(clan.getText().strip()); }); form.add(create, BorderLayout.EAST); servicesPage.add(form, BorderLayout.SOUTH); tabs.addTab("Personal services", servicesPage);

		add(tabs); JPanel actions = clear(new GridLayout(1, 3, 12, 0)); JButton personal = new JButton("Personal services"), community = new JButton("Discord / support"), refresh = new JButton("Refresh");
		// Refresh sends EMPORIUM_OPEN with an empty payload. Any result only shows once frames
		// reach update.
		personal.addActionListener(event -> personalServices.run()); community.addActionListener(event -> discord.run()); refresh.addActionListener(event -> send.accept("EMPORIUM_OPEN", "")); actions.add(personal); actions.add(community); actions.add(refresh); add(actions, BorderLayout.SOUTH);
	}

	/**
	 * Transparent panels let the frame drawn by paintComponent show through.
	 */
	static JPanel clear(LayoutManager layout) { JPanel panel = new JPanel(layout); panel.setOpaque(false); return panel; }
	/**
	 * Page container: a transparent border layout with 18-pixel top and bottom margins and
	 * 14-pixel side margins.
	 */
	static JPanel page() { JPanel panel = clear(new BorderLayout()); panel.setBorder(BorderFactory.createEmptyBorder(18,14,18,14)); return panel; }

	/**
	 * Paints the themed frame over the whole panel, then a dark fill with alpha 155 of 255, inset
	 * 25 pixels on each side. An 850 by 620 panel therefore gets an 800 by 570 backing.
	 */
	@Override protected void paintComponent(Graphics graphics) { TitanTheme.frame(graphics, 0, 0, getWidth(), getHeight()); graphics.setColor(new Color(10, 9, 16, 155)); graphics.fillRect(25, 25, getWidth() - 50, getHeight() - 50); }
	/**
	 * Dispatches on frame.op(). The four named ops return early; any other op is read as a status
	 * frame with at least seven fields.
	 */
	void update(Wire.Frame frame) {
		// Clears both lists together so ids and labels stay index-aligned for the travel button.
		if (frame.op().equals("ESTATE_DESTINATIONS_RESET")) { destinations.removeAllItems(); destinationIds.clear(); return; }
		if (frame.op().equals("ESTATE_DESTINATION")) { destinationIds.add(frame.at(0)); destinations.addItem(frame.at(1)); return; }
		// Field 1 is a millisecond time. While it is in the future, the summon button is disabled
		// and the time is shown. Field 0 has & and < escaped so it displays as text in the HTML
		// label. A non-numeric field 1 throws NumberFormatException.
		if (frame.op().equals("ESTATE_DETAILS")) { long summonAt = Long.parseLong(frame.at(1)); if (summonAt > System.currentTimeMillis()) bossSummon.setEnabled(false); details.setText("<html>" + frame.at(0).replace("&", "&amp;").replace("<", "&lt;") + "<br>Boss: " + (summonAt > System.currentTimeMillis() ? "ready " + new Date(summonAt) : "available in Citadel chamber") + "</html>"); return; }
		// Fields 0, 3 and 4 are plan id, price and day count. A day count of "0" reads as
		// permanent ownership, and ids without a price label are ignored.
		if (frame.op().equals("ESTATE_OFFER")) { JLabel price = landPrices.get(frame.at(0)); if (price != null) price.setText("$" + frame.at(3) + " USD · " + (frame.at(4).equals("0") ? "Permanent ownership" : frame.at(4) + " days")); return; }
		// Status fields: 0 payment ready, 1 balance, 3 role, 4 plan, 5 expiry millis or "0", 6
		// entered flag. parseBoolean yields false for anything but "true", so a malformed flag
		// leaves the buttons disabled.
		boolean ready = Boolean.parseBoolean(frame.at(0)); boolean leader = frame.at(3).equals("Leader"); boolean entered = Boolean.parseBoolean(frame.at(6)); paymentReady = ready; buy.values().forEach(button -> button.setEnabled(ready));
		status.setText(ready ? "Balance: " + frame.at(1) + " Titanium · Secure PayPal checkout" : "PayPal activation pending · Titanium balance: " + frame.at(1));
		// Land buttons need payment ready and a leader. They are open when the clan owns nothing
		// or only rents; with "keep", only the citadel button stays open, as an upgrade. Example:
		// a leader with payment ready and plan "keep" gets owns true. The citadel button is
		// enabled, every other plan is disabled, and the citadel label switches to the upgrade
		// price.
		String plan = frame.at(4); currentPlan = plan; bossSummon.setVisible(plan.equals("citadel")); bossSummon.setEnabled(entered && leader && plan.equals("citadel")); boolean owns = !plan.isEmpty() && !plan.equals("rent"); lands.forEach((id, button) -> button.setEnabled(ready && leader && (!owns || plan.equals("keep") && id.equals("citadel")))); if (plan.equals("keep")) landPrices.get("citadel").setText("$1500.00 USD · Upgrade from Nightfall Keep"); enter.setEnabled(entered);
		// With a plan but a false entered flag, the text reads "Rental expired". Otherwise field 5
		// "0" means permanent, and any other value is parsed as epoch milliseconds and formatted
		// as local date and time.
		estateStatus.setText(frame.at(2) + " · " + (plan.isEmpty() ? "No clan land" : entered ? (frame.at(5).equals("0") ? "Permanent ownership" : "Rental ends " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Long.parseLong(frame.at(5))))) : "Rental expired"));
	}
}
