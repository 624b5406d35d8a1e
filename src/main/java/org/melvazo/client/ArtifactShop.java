/*
 * Lets the player design an equipment-shop artifact and sends purchase commands to the listener.
 * The constructor lists only the types that artifactCategory offers. defaults() sets preset stat
 * choices for the chosen type and calls refresh(). refresh() rebuilds selected from the combos,
 * asks ArtifactFormula for the result and artwork, and shows either a full price or a cost or
 * refund relative to original. Any RuntimeException during refresh clears selected and disables
 * buying.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import org.melvazo.shared.ArtifactArtwork;
import org.melvazo.shared.ArtifactFormula;

/** Equipment-shop artifact workshop and seller. */
final class ArtifactShop extends JPanel
{
    final ClassicSkin skin;
    final JLabel artwork = new JLabel();
    final JComboBox<String> type = new JComboBox<>();
    final JComboBox<Integer> level = new JComboBox<>(ArtifactFormula.LEVELS);
    final JComboBox<Integer> grade = new JComboBox<>(ArtifactFormula.GRADES);
    /**
     * Selected indexes, not values, are passed to the Spec, so the order of ArtifactFormula.LABELS
     * defines each stat.
     */
    final JComboBox<String>[] stat = new JComboBox[4];
    final JTextArea preview = new JTextArea(10,38); final JButton buy = new JButton("BUY FOR TITANIUM");
    /**
     * selected is null whenever the last refresh failed or never ran; both purchase buttons then
     * do nothing.
     */
    ArtifactFormula.Spec selected; ArtifactFormula.Spec original; boolean downgrade;

    /**
     * Uses a skin rooted at the working directory.
     */
    ArtifactShop(int artifactCategory, Consumer<String> listener) { this(new ClassicSkin(Path.of(".")),artifactCategory,listener); }

    ArtifactShop(ClassicSkin skin,int artifactCategory, Consumer<String> listener)
    {
        this.skin=skin; setLayout(new BorderLayout(8,8)); setBorder(BorderFactory.createEmptyBorder(28,28,28,28)); setBackground(new Color(217,217,192));
        JPanel controls = new JPanel(new GridLayout(0,2,6,6)); controls.setOpaque(false);
        // Each vendor category offers its own subset of the sixteen artifact types.
        for(int index=0;index<16;index++)
        {
            // For example category 26 offers types 0, 2, 3 and 5, and 25 offers 10 to 15. Any
            // other category offers none, leaving type empty, so defaults returns early and
            // selected stays null.
            boolean offered=switch(artifactCategory){
                case 25->index>=10;
                case 26->Set.of(0,2,3,5).contains(index);
                case 27->Set.of(4,6,7,8).contains(index);
                case 28->index==1||index==9;
                default->false;
            };
            if(!offered) continue;
            type.addItem(ArtifactFormula.TYPES[index]);
        }
        // Grades are stored as whole hundredths and shown with two decimals, e.g. 40 shows as
        // "0.40".
        grade.setRenderer(new DefaultListCellRenderer()
        {
            @Override public Component getListCellRendererComponent(JList<?> l,Object v,int i,boolean s,boolean f)
            {return super.getListCellRendererComponent(l,String.format(Locale.ROOT,"%.2f",((Integer)v)/100.0),i,s,f);}
        });
        addRow(controls,"Item type",type); addRow(controls,"Required level",level); addRow(controls,"Modifier",grade);
        String[] labels={"Base armor / weapon damage bonus","Base absorption / weapon accuracy bonus","Armor bonus","Absorption bonus"};
        // Each stat combo refreshes on change; the guard at the top of refresh skips calls until
        // all four exist.
        for(int i=0;i<4;i++){stat[i]=new JComboBox<>(ArtifactFormula.LABELS); addRow(controls,labels[i],stat[i]); stat[i].addActionListener(e->refresh());}
        type.addActionListener(e->defaults()); level.addActionListener(e->refresh()); grade.addActionListener(e->refresh());
        preview.setEditable(false); preview.setLineWrap(true); preview.setWrapStyleWord(true); preview.setBackground(new Color(239,237,213)); preview.setFont(new Font("Arial",Font.PLAIN,12));
        add(controls,BorderLayout.NORTH);
        JPanel center=new JPanel(new BorderLayout(8,8)); center.setOpaque(false); artwork.setVerticalAlignment(SwingConstants.TOP); center.add(artwork,BorderLayout.WEST); center.add(new JScrollPane(preview),BorderLayout.CENTER); add(center,BorderLayout.CENTER);
        JPanel purchases=new JPanel(new GridLayout(1,2,8,0)); purchases.setOpaque(false); purchases.add(buy); JButton scroll=new JButton("BUY CRAFTING SCROLL"); purchases.add(scroll);
        // The scroll command joins "artscroll" with the type and four stat indexes using "~",
        // which needs selected to be non-null.
        scroll.addActionListener(e->{if(selected!=null)listener.accept("artscroll~"+selected.type()+"~"+selected.a()+"~"+selected.b()+"~"+selected.c()+"~"+selected.d());});
        add(purchases,BorderLayout.SOUTH);
        // defaults() runs last, once every control and listener exists, to build the first
        // preview.
        buy.addActionListener(e->{if(selected!=null)listener.accept(selected.id());}); defaults();
    }

    @Override protected void paintComponent(Graphics graphics){super.paintComponent(graphics);}

    void addRow(JPanel panel,String label, JComponent component){panel.add(new JLabel(label)); panel.add(component);}
    /**
     * Returns -1 when nothing is selected or the selection is not among ArtifactFormula.TYPES.
     */
    int typeIndex(){return Arrays.asList(ArtifactFormula.TYPES).indexOf(type.getSelectedItem());} void defaults()
    {
        int index=typeIndex(); if(index<0)return;
        // Types from 10 up get their own first two presets: type 14 uses indexes 3 and 3, types
        // 10, 12 and 15 use 7 and 9, and the rest use 9 and 7. Types below 10 get 0 and 16, and
        // only below 10 are the last two combos enabled.
        stat[0].setSelectedIndex(index>=10?Set.of(10,12,15).contains(index)?7:index==14?3:9:0); stat[1].setSelectedIndex(index>=10?Set.of(10,12,15).contains(index)?9:index==14?3:7:16); stat[2].setSelectedIndex(0); stat[3].setSelectedIndex(1); for(int i=0;i<4;i++)stat[i].setEnabled(index<10||i<2); refresh();
    }
    void refresh()
    {
        if(stat==null||stat[3]==null)return;
        // Types from 10 up always send 0 for the last two stats. With original set, upgrade cost
        // is max(0, new − original); a downgrade refund is half the difference, rounded down, e.g.
        // 300 to 101 refunds 99. An error's message replaces the preview.
        try{int t=typeIndex(); selected=new ArtifactFormula.Spec(t,(Integer)level.getSelectedItem(),(Integer)grade.getSelectedItem(),stat[0].getSelectedIndex(),stat[1].getSelectedIndex(),t>=10?0:stat[2].getSelectedIndex(),t>=10?0:stat[3].getSelectedIndex());ArtifactFormula.Result r=ArtifactFormula.playable(selected);BufferedImage art=skin.image(ArtifactArtwork.image(selected));artwork.setIcon(art==null?null:new ImageIcon(art));preview.setText(selected.name()+"\n\n"+ArtifactFormula.description(r).replace("; ","\n")+(original==null?"\n\nPrice: "+r.price()+" Titanium (including creation fee; you may also upgrade 0.4 gear with an Ethalon in the laboratory)":"\n\n"+(downgrade?"Refund: "+Math.max(0,(ArtifactFormula.calculate(original).price()-r.price())/2):"Upgrade cost: "+Math.max(0,r.price()-ArtifactFormula.calculate(original).price()))+" Titanium. Item name, image, essence and durability are retained."));buy.setEnabled(true);}catch(RuntimeException e){selected=null;buy.setEnabled(false);preview.setText(e.getMessage());}
    }
}
