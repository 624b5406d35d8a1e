/*
 * Builds a character profile panel from a stream of frames. `PROFILE_BEGIN` stores the frame,
 * clears the item rows and sets an HTML heading. Each `PROFILE_ITEM` appends a bordered row with
 * 60x60 art and wrapped text. The portrait is drawn at 75x100 from the image named by field 1 of
 * the stored profile, and the skin's background is stretched over the whole panel.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.melvazo.net.Wire;

final class ClassicCharacterProfile extends JPanel {
    final ClassicSkin skin;
    final JPanel items=new JPanel(new GridLayout(0,1,8,8)); final JLabel heading=new JLabel();
    /**
     * This is the latest `PROFILE_BEGIN` frame. The portrait is blank until it is set or while its
     * image is missing.
     */
    Wire.Frame profile;
    ClassicCharacterProfile(ClassicSkin skin) {
        super(new BorderLayout(12,12)); this.skin=skin; heading.setForeground(TitanTheme.TEXT);
        heading.setFont(new Font("Georgia",Font.PLAIN,15));
        setPreferredSize(new Dimension(620,520)); setBackground(TitanTheme.BACK);
        setBorder(BorderFactory.createEmptyBorder(12,12,12,12));
        JPanel top=new JPanel(new BorderLayout(12,12));
        top.setOpaque(false); JPanel picture=new JPanel(){
            protected void paintComponent(Graphics g){super.paintComponent(g); if(profile!=null){BufferedImage image=skin.image(profile.at(1));
                if(image!=null)g.drawImage(image,0,0,75,100,null);}}};
        picture.setOpaque(false); picture.setPreferredSize(new Dimension(75,100)); top.add(picture,BorderLayout.WEST);
        top.add(heading); add(top,BorderLayout.NORTH); items.setOpaque(false);
        JPanel center=new JPanel(new BorderLayout()); center.setBackground(TitanTheme.BACK);
        center.add(items,BorderLayout.NORTH); add(new JScrollPane(center));
    }
    protected void paintComponent(Graphics g){super.paintComponent(g); BufferedImage image=skin.image("BigPanelBkg.Picture");
        if(image!=null)g.drawImage(image,0,0,getWidth(),getHeight(),null);}
    /**
     * Escapes server text before it goes into the HTML label so it is not parsed as markup. "&" is
     * replaced first so the entities added afterwards are not escaped twice; for example, "a<b"
     * becomes "a&lt;b".
     */
    static String html(String text){return text.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");}
    void accept(Wire.Frame frame) {
        // Field 0 is the title, followed by fields 3 and 2, the level from field 4, then fields
        // 5–6 and 7–8. Field 10 counts as online only when it parses as "true" (ignoring case).
        if(frame.op().equals("PROFILE_BEGIN")){profile=frame;items.removeAll();heading.setText("<html><h2>"+
            html(frame.at(0))+"</h2>"+html(frame.at(3)+" "+frame.at(2))+" — Level "+html(frame.at(4))+"<br>"+html(frame.at(5))+" "+
            html(frame.at(6))+"<br>"+html(frame.at(7)+" "+frame.at(8))+"<br>"+(Boolean.parseBoolean(frame.at(10))?"Online":"Offline")+"</html>");}
        // Each row's art panel captures its own frame, so a repaint draws that item's image from
        // field 2.
        if(frame.op().equals("PROFILE_ITEM")){JPanel row=new JPanel(new BorderLayout(6,6));row.setBackground(TitanTheme.BACK);JPanel art=new JPanel(){protected void paintComponent(Graphics g){super.paintComponent(g);
            BufferedImage image=skin.image(frame.at(2));if(image!=null)g.drawImage(image,0,0,60,60,null);}};art.setOpaque(false);art.setPreferredSize(new Dimension(60,60));row.add(art,BorderLayout.WEST);
            // This is a plain `JTextArea`, not HTML, so no escaping is needed. Field 3 is split
            // into lines at each "; ".
            JTextArea text=new JTextArea(frame.at(0)+": "+frame.at(1)+"\n"+frame.at(3).replace("; ","\n"));text.setEditable(false);text.setLineWrap(true);
            text.setWrapStyleWord(true);text.setOpaque(false);text.setForeground(TitanTheme.TEXT);row.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(100,65,135)),BorderFactory.createEmptyBorder(8,8,8,8)));text.setFont(new Font("Arial",Font.PLAIN,13));
            // Rows have a fixed 540x110 size and stack in the one-column grid at the top of the
            // scrolled area.
            row.add(text); row.setPreferredSize(new Dimension(540,110));items.add(row);}
        // Runs for every frame, so the rows just added or removed are laid out and shown.
        revalidate(); repaint();
    }
}
