/*
 * Lists pending artwork requests that arrive as frames, previews the selected request's image at
 * double size, and sends approve or deny decisions through the `send` consumer. `accept` is fed
 * the list in order: `ART_REVIEW_BEGIN` clears the rows and the viewed set, each `ART_REVIEW` adds
 * a row, and `ART_REVIEW_END` selects the first row. Approval is gated in two places. The
 * preview's paint records a request as viewed once its image has loaded and enables Approve only
 * when `reviewed` holds, and `decide` checks both conditions again before sending.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.melvazo.net.Wire;

final class ClassicArtworkReview extends JPanel {
    final DefaultListModel<Wire.Frame> model = new DefaultListModel<>();
    final JList<Wire.Frame> requests = new JList<>(model);
    final JButton approve = new JButton("Approve"), deny = new JButton("Deny");
    final JButton refresh = new JButton("Refresh requests");
    /**
     * Requests whose artwork has been painted at least once. It is cleared on each
     * `ART_REVIEW_BEGIN`, and membership uses `Wire.Frame`'s `equals` and `hashCode`.
     */
    final Set<Wire.Frame> viewed = new HashSet<>();
    final ClassicSkin skin;
    final Consumer<Wire.Frame> send;
    final JLabel details = new JLabel("Select a request to inspect its artwork.");
    final JPanel preview = new JPanel() {
        protected void paintComponent(Graphics g) {
            super.paintComponent(g); Wire.Frame selected = requests.getSelectedValue();
            if (selected == null) return;
            // Field 3 names the artwork in the skin. A null image is treated as still loading, so
            // the request is neither marked viewed nor approvable.
            BufferedImage image = skin.image(selected.at(3));
            if (image != null) viewed.add(selected);
            // Approve is recomputed on every paint. The selection listener disables it, so only a
            // paint with a loaded image can turn it back on.
            approve.setEnabled(image != null && reviewed(selected));
            if (image == null) g.drawString("Loading artwork…", 12, 24);
            else {
                // Centers the image at twice its size. For example, a 100x80 image in a 400x300
                // panel is drawn 200x160 at (100,70).
                int scale = 2; g.drawImage(image, (getWidth()-image.getWidth()*scale)/2,
                        (getHeight()-image.getHeight()*scale)/2, image.getWidth()*scale,
                        image.getHeight()*scale, null);
            }
        }
    };

    ClassicArtworkReview(ClassicSkin skin, Consumer<Wire.Frame> send) {
        super(new BorderLayout(8,8)); this.skin = skin; this.send = send;
        setPreferredSize(new java.awt.Dimension(620,400));
        setBorder(BorderFactory.createEmptyBorder(12,12,12,12)); requests.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        requests.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean selected, boolean focus) {
                JLabel label = (JLabel)super.getListCellRendererComponent(list,value,index,selected,focus);
                // Each row shows field 1 and a kind label taken from field 2. Any value starting
                // with "clan" gives "Clan artwork", and any value not matched gives "Personal
                // artifact".
                Wire.Frame frame=(Wire.Frame)value; label.setText(frame.at(1)+" — "+
                    (frame.at(2).equals("avatar")?"Portrait":frame.at(2).equals("pet")?"Familiar":frame.at(2).equals("set")?"Set piece":frame.at(2).startsWith("clan")?"Clan artwork":"Personal artifact"));
                return label;
            }
        });
        // A selection change disables Approve and enables Deny only when something is selected.
        // The repaint then decides whether Approve comes back on.
        requests.addListSelectionListener(e -> { Wire.Frame frame=requests.getSelectedValue();
            details.setText(frame==null ? "No request selected" : frame.at(5)); approve.setEnabled(false);
            deny.setEnabled(frame!=null); preview.repaint(); });
        add(new JScrollPane(requests),BorderLayout.WEST); JPanel p=new JPanel(new BorderLayout());
        preview.setBackground(new java.awt.Color(224,224,201)); p.add(preview); p.add(details,BorderLayout.SOUTH);
        add(p); JPanel buttons=new JPanel(); buttons.add(refresh); buttons.add(approve); buttons.add(deny); add(buttons,BorderLayout.SOUTH);
        approve.setEnabled(false); deny.setEnabled(false);
        refresh.addActionListener(e -> send.accept(Wire.of("ART_REVIEW_LIST")));
        approve.addActionListener(e -> decide("approve")); deny.addActionListener(e -> decide("deny"));
    }
    // A set piece counts as reviewed only once every piece of the same set has been viewed.
    boolean reviewed(Wire.Frame frame) {
        // A request that is not a set piece needs only itself viewed.
        if (!frame.at(2).equals("set")) return viewed.contains(frame);
        for (int i=0;i<model.size();i++) {
            Wire.Frame other=model.get(i);
            // Set siblings share fields 0 and 4, and the frame matches itself, so it must be
            // viewed too. For example, with set pieces A and B, viewing only A leaves
            // `reviewed(A)` false until B is selected and painted.
            if (other.at(0).equals(frame.at(0)) && other.at(4).equals(frame.at(4))
                    && !viewed.contains(other)) return false;
        }
        return true;
    }
    void decide(String action) { Wire.Frame frame=requests.getSelectedValue();
        // Deny needs only a selection. Approve rechecks the review rule and the image, because the
        // button state only changes on paint or selection.
        if (frame==null||(action.equals("approve")&&(!reviewed(frame)||skin.image(frame.at(3))==null))) return;
        // The decision carries field 2 (kind), field 0, field 4 and the action.
        send.accept(Wire.of("ART_REVIEW_DECIDE",frame.at(2),frame.at(0),frame.at(4),action));
        // Both buttons stay off until the selection changes again.
        approve.setEnabled(false); deny.setEnabled(false);
    }
    /**
     * Returns false for any other op, leaving that frame unhandled here.
     */
    boolean accept(Wire.Frame frame) {
        switch(frame.op()) {
        case "ART_REVIEW_BEGIN": model.clear(); viewed.clear(); return true;
        case "ART_REVIEW": model.addElement(frame); return true;
        // Setting index 0 fires the selection listener, which fills the details label and repaints
        // the preview.
        case "ART_REVIEW_END": if (!model.isEmpty()) requests.setSelectedIndex(0);
            else details.setText("No pending artwork requests."); return true;
        default: return false;
        }
    }
}
