/*
 * Builds the email account screen, which turns form fields into Wire frames passed to the send
 * consumer, while accept applies frames coming back to the fields, the character list and the
 * status area. In linking mode only the account tab exists, its request type is fixed to LINK and
 * there is no sign-in button. Otherwise a character-list tab and a creation tab are added, but
 * they stay disabled until an EMAIL_READY frame arrives. names and ids grow together, so a list
 * index also picks the id to send.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

import org.melvazo.net.Wire;

/** Email account and character-selection screen. */
final class AccountPanel extends JPanel
{
    final JTextField email = new JTextField();
    final JTextField code = new JTextField();
    final JTextField character = new JTextField();
    final JPasswordField password = new JPasswordField();
    final JComboBox<String> purpose = new JComboBox<>(new String[] {"REGISTER", "RESET"});
    final DefaultListModel<String> names = new DefaultListModel<>();
    /**
     * Server ids in the same order as the display strings in names, so entry i of the JList maps
     * to ids.get(i); accept clears and fills both together.
     */
    final List<String> ids = new ArrayList<>();
    final JList<String> characters = new JList<>(names);
    final JTextArea status = new JTextArea("Sign in or register with email. No email confirmation is required.", 3, 42);
    final Consumer<Wire.Frame> send; final JTabbedPane tabs = new JTabbedPane(); final boolean linking;
    final JComboBox<String> race = new JComboBox<>(new String[] {"Human", "Elf", "Orc", "Dwarf", "Drow"});
    final JComboBox<String> gender = new JComboBox<>(new String[] {"Male", "Female"});
    final JComboBox<Integer> variant = new JComboBox<>(new Integer[] {1, 2, 3});
    /**
     * Filled only when not linking; in linking mode all four entries stay null.
     */
    final JSpinner[] stats = new JSpinner[4];
    AccountPanel(ClassicSkin skin, boolean linking, Consumer<Wire.Frame> send)
    {
        this.send = send; this.linking = linking; status.setEditable(false); status.setLineWrap(true); status.setWrapStyleWord(true); status.setOpaque(false);
        setLayout(new BorderLayout(12,12)); setBorder(BorderFactory.createEmptyBorder(16,16,16,16)); setPreferredSize(new Dimension(620, 550));
        JPanel form=new JPanel(new GridLayout(0,2,10,10));
        form.add(new JLabel("Email")); form.add(email); form.add(new JLabel("Account password / new reset password")); form.add(password);
        // In linking mode the combo holds only LINK, so both EMAIL_REQUEST and EMAIL_VERIFY carry
        // LINK as their purpose.
        if (linking) { purpose.removeAllItems(); purpose.addItem("LINK"); } form.add(new JLabel("Request type")); form.add(purpose); form.add(new JLabel("Password-reset code only")); form.add(code);
        // The password char array is read and turned into a String only when the button fires, so
        // the frame carries the current text.
        if (!linking) button(form,"Sign in",()->send.accept(Wire.of("EMAIL_LOGIN",email.getText(),new String(password.getPassword()))));
        button(form,linking?"Link this character":"Register / request password reset",()->send.accept(Wire.of("EMAIL_REQUEST",purpose.getSelectedItem(),email.getText(),new String(password.getPassword()))));
        // The code is stripped of surrounding whitespace, so a pasted code with a trailing newline
        // or space still matches.
        button(form,"Reset password with code",()->send.accept(Wire.of("EMAIL_VERIFY",purpose.getSelectedItem(),email.getText(),code.getText().strip(),new String(password.getPassword()))));
        // Tab indexes matter to accept: 0 is the account tab, and when not linking 1 is the
        // character list and 2 is creation. The block opened here closes on the creation line.
        JPanel accountTab=new JPanel(new BorderLayout(10,18)); accountTab.add(new JLabel(linking?"Link this character. Use the same email account password for each character.":"One email account. Choose a different name for each character."),BorderLayout.NORTH); accountTab.add(form,BorderLayout.CENTER); accountTab.add(new JLabel("No confirmation for registration/linking. Email password recovery awaits mail setup."),BorderLayout.SOUTH); tabs.addTab(linking?"Link email":"Email account",accountTab); if (!linking) {
        // getSelectedIndex gives -1 with nothing selected, and the guard then sends nothing.
        JPanel chars=new JPanel(new BorderLayout(10,10)); chars.add(new JScrollPane(characters),BorderLayout.CENTER); button(chars,"Play selected character",()->{int i=characters.getSelectedIndex(); if(i>=0)send.accept(Wire.of("EMAIL_SELECT",ids.get(i)));},BorderLayout.SOUTH); tabs.addTab("Your characters",chars);
        JPanel create=new JPanel(new BorderLayout(12,12)); JPanel cf=new JPanel(new GridLayout(0,2,8,8));
        cf.add(new JLabel("Character name")); cf.add(character); cf.add(new JLabel("Race")); cf.add(race); cf.add(new JLabel("Gender")); cf.add(gender); cf.add(new JLabel("Portrait")); cf.add(variant);
        // Each spinner starts at 10 within 8..16, so the four defaults add up to 40 and pass the
        // creation check unchanged.
        String[] stat={"Strength","Constitution","Dexterity","Intelligence"}; for(int i=0;i<4;i++){stats[i]=new JSpinner(new SpinnerNumberModel(10,8,16,1)); cf.add(new JLabel(stat[i])); cf.add(stats[i]);}
        // The portrait file name is built from the three combos, for example race Elf, gender
        // Female and variant 2 give "portrait-Elf-Female-2.png". If the skin returns null, the
        // previous icon stays. One run at setup shows the starting portrait.
        JLabel art=new JLabel(); art.setPreferredSize(new Dimension(140,200)); art.setHorizontalAlignment(SwingConstants.CENTER); Runnable refresh=()->{BufferedImage p=skin.image("portrait-"+race.getSelectedItem()+"-"+gender.getSelectedItem()+"-"+variant.getSelectedItem()+".png"); if(p!=null){art.setIcon(new ImageIcon(p.getScaledInstance(120,160,BufferedImage.SCALE_SMOOTH)));}}; race.addActionListener(e->refresh.run()); gender.addActionListener(e->refresh.run()); variant.addActionListener(e->refresh.run()); refresh.run(); create.add(cf,BorderLayout.CENTER); create.add(art,BorderLayout.EAST);
        // commitEdit moves typed spinner text into the model first, or a ParseException stops the
        // send. Example: 16+8+8+8 = 40 is sent, while 16+16+8+8 = 48 only sets the status message.
        button(create,"Create character — attributes must total 40",()->{try{int t=0;for(JSpinner s:stats){s.commitEdit();t+=(Integer)s.getValue();} if(t!=40){status.setText("Starting attributes must total 40.");return;} send.accept(Wire.of("EMAIL_CREATE",character.getText(),race.getSelectedItem(),stats[0].getValue(),stats[1].getValue(),stats[2].getValue(),stats[3].getValue(),gender.getSelectedItem(),variant.getSelectedItem()));}catch(ParseException e){status.setText("Enter whole numbers for attributes.");}},BorderLayout.SOUTH); tabs.addTab("New character",create); tabs.setEnabledAt(1,false); tabs.setEnabledAt(2,false);} add(tabs,BorderLayout.CENTER); add(status,BorderLayout.SOUTH);
    }
    /**
     * Every button shows "Working…" before its action, so a later reply from accept or a
     * validation message replaces it.
     */
    private void button(JPanel p,String name,Runnable action){JButton b=new JButton(name); b.addActionListener(e->{status.setText("Working…");action.run();}); p.add(b);}
    /**
     * Same as the other overload but adds the button with a BorderLayout constraint.
     */
    private void button(JPanel p,String name,Runnable action,String part){JButton b=new JButton(name); b.addActionListener(e->{status.setText("Working…");action.run();}); p.add(b,part);}
    /**
     * EMAIL_ACCOUNT resets the list and clears the secret fields. Each EMAIL_CHARACTER then
     * appends one id and one label. EMAIL_READY enables tabs 1 and 2 and opens creation when no
     * characters arrived, otherwise the list with its first entry selected. Unknown ops are
     * ignored.
     */
    void accept(Wire.Frame p) {        switch(p.op()){case "EMAIL_ACCOUNT":email.setText(p.at(0));names.clear();ids.clear();password.setText("");code.setText("");break;case "EMAIL_CHARACTER":ids.add(p.at(0));names.addElement(p.at(1)+" — Level "+p.at(2)+" "+p.at(3));break;case "EMAIL_READY":tabs.setEnabledAt(1,true);tabs.setEnabledAt(2,true);tabs.setSelectedIndex(ids.isEmpty()?2:1);if(!ids.isEmpty())characters.setSelectedIndex(0);status.setText("Choose a character, or create another.");break;case "EMAIL_SENT":status.setText("Code requested. Check your inbox and spam folder.");break;case "EMAIL_LINKED":status.setText(p.at(0));password.setText("");code.setText("");break;case "EMAIL_ERROR":status.setText(p.at(0));break;default:break;}}
}
