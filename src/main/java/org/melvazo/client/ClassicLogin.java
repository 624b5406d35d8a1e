/*
 * A fixed-layout Swing panel keeps the sign-in fields on the right and swaps the paper page on the
 * left between the welcome text, the connection notice and the character creation form. The
 * creating flag is set by creation() and cleared by clear(), and it decides whether the main
 * button sends a plain login or a new character with a checked password length and attribute
 * total. Saved names and passwords are read and written on SwingWorker threads.
 * passwordLoadGeneration lets a late saved-password result be dropped once done() runs on the
 * event thread.
 */
package org.melvazo.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.text.ParseException;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** The large classic login card's controls and form validation. */
final class ClassicLogin extends JPanel {
    /**
     * stats is null for an ordinary login and holds the four starting attributes only when
     * newAccount is true.
     */
    interface Submit {
        void run(String username, String password, String race, boolean newAccount, int[] stats);
    }

    final JComboBox<String> savedNames=new JComboBox<>();
    /**
     * name is the editor component of the editable savedNames combo, so typing in the combo and
     * name.getText() share one text; address is assigned in the constructor and is never added to
     * the panel.
     */
    final JTextField name=(JTextField)savedNames.getEditor().getEditorComponent(),address; final JCheckBox remember=new JCheckBox("Save password");
    final SavedLogins saved; final JPasswordField password=new JPasswordField(); final JSpinner port;
    final JButton sign=new JButton("PLAY GAME"), registration=new JButton("REGISTRATION");
    final JButton options=new JButton("OPTIONS"); final JPanel page=new JPanel(null);
    final JComboBox<String> race=new JComboBox<>(new String[]{"Human","Elf","Orc","Dwarf","Drow"});
    final JComboBox<String> gender=new JComboBox<>(new String[]{"Male","Female"});
    /**
     * avatarVariant is 1-based and is compared with portrait index plus one, so the first portrait
     * starts out selected.
     */
    final JToggleButton[] portraits=new JToggleButton[3]; int avatarVariant=1;
    /**
     * The attribute spinners stay null until creation() fills them; login(true) reads them.
     */
    final JSpinner[] attributes=new JSpinner[4]; final ClassicSkin skin; final JLabel status; final Submit submit;
    /**
     * Given the address text and port spinner, a false result makes login return before anything
     * is validated or saved.
     */
    final java.util.function.BiPredicate<String,JSpinner> endpoint;
    /**
     * Receives "REGISTER" from the registration button or "RESET" from the forgot link; the
     * default does nothing.
     */
    java.util.function.Consumer<String> accountAction=action->{}; boolean creating;
    /**
     * Raised by every password edit, by each login and by each saved-password load; a load keeps
     * its own value and applies its result only if the counter has not moved since.
     */
    long passwordLoadGeneration;
    /**
     * Endpoint key, newline and name of the last load; it starts empty so the first load always
     * runs.
     */
    String loadedIdentity="";
    /** Invalidates any saved-password load still running. */
    void passwordEdited() { passwordLoadGeneration++; }
    static final Color PAPER=TitanTheme.FIELD,INK=TitanTheme.TEXT;

    ClassicLogin(ClassicSkin skin,String defaultAddress,int defaultPort,JLabel status,
                 java.util.function.BiPredicate<String,JSpinner> endpoint,Submit submit) {
        // The SavedLogins store is built from the grandparent of the skin's root component.
        this.skin=skin;this.saved=new SavedLogins(skin.root.getParent().getParent()); this.status=status; this.endpoint=endpoint; this.submit=submit;
        address=new JTextField(defaultAddress);
        // Port values are limited to 1..65535 in steps of 1.
        port=new JSpinner(new SpinnerNumberModel(defaultPort,1,65535,1));
        setLayout(null); setPreferredSize(new Dimension(750,450)); setName("Classic login");
        page.setBounds(53,67,466,315); page.setBackground(PAPER); add(page);
        label("Email / legacy name",592,113,130,20,new Color(178,178,178));
        label("Password",592,157,130,20,new Color(178,178,178));
        // These bounds land on name inside the combo; the combo itself, not name, is what is added
        // to this panel.
        name.setName("Login username"); password.setName("Login password"); name.setBounds(584,133,145,22); password.setBounds(584,177,145,22);
        savedNames.setEditable(true); savedNames.setBounds(584,133,145,22); add(savedNames); add(password);
        remember.setBounds(584,201,145,23); remember.setOpaque(false); remember.setForeground(new Color(178,178,178)); add(remember);
        // Only names stored under defaultAddress:defaultPort are listed; choosing one reloads its
        // password.
        saved.names(defaultAddress+":"+defaultPort).forEach(savedNames::addItem); savedNames.addActionListener(e->loadSaved());
        // A repeated call for the same endpoint and name returns at once because of the
        // loadedIdentity check.
        if(savedNames.getItemCount()>0) loadSaved();
        sign.setName("Enter world"); sign.setBounds(568,233,160,32); add(sign);
        options.setName("Connection options"); options.setBounds(568,275,160,32); add(options);
        registration.setName("Create character"); registration.setBounds(135,412,185,30); add(registration);
        status.setBounds(65,385,480,35); status.setBorder(null); status.setFont(new Font("Arial",Font.PLAIN,11));
        status.setForeground(INK); add(status);
        // creating is read at click time, so the same button both logs in and creates; Enter in
        // the password field clicks it.
        sign.addActionListener(e->login(creating)); password.addActionListener(e->sign.doClick());
        // Any typing in the password invalidates a pending saved-password load, so a slow load
        // cannot overwrite what the user typed.
        password.getDocument().addDocumentListener(new DocumentListener(){
            public void insertUpdate(DocumentEvent e){passwordEdited();}public void removeUpdate(DocumentEvent e){passwordEdited();}public void changedUpdate(DocumentEvent e){passwordEdited();}
        });
        options.addActionListener(e->settings()); registration.addActionListener(e->accountAction.accept("REGISTER"));
        // Only components already added at this point are styled: the three buttons and the
        // password field (a JTextField subclass); the logo and forgot link added later keep their
        // own look.
        for(Component component:getComponents()) {
            if(component instanceof JButton button){ button.setFont(new Font("Dialog",Font.PLAIN,13)); button.setBackground(PAPER); button.setForeground(INK); button.setFocusPainted(false); button.setMargin(new Insets(0,2,0,2)); }
            if(component instanceof JTextField field){ field.setFont(new Font("Dialog",Font.PLAIN,13)); field.setBackground(new Color(223,222,201)); }
        }
        JButton logo=new JButton(new ImageIcon(skin.image("TitanLogo57.png").getScaledInstance(76,72,Image.SCALE_SMOOTH)));
        logo.setContentAreaFilled(false); logo.setBorderPainted(false); logo.setFocusPainted(false); logo.setForeground(new Color(226,211,147));
        logo.setBackground(new Color(25,42,35)); logo.setFont(new Font("Dialog",Font.BOLD,10)); logo.setMargin(new Insets(1,1,1,1));
        logo.addActionListener(e->settings()); logo.setBounds(618,23,92,86); add(logo);
        JButton forgot=new JButton("<html><u>Forgot your password?</u></html>");
        forgot.setBounds(568,318,160,28); forgot.setFont(new Font("Arial",Font.PLAIN,11)); forgot.setForeground(new Color(178,178,178));
        forgot.setBorder(null); forgot.setContentAreaFilled(false); forgot.addActionListener(e->accountAction.accept("RESET")); add(forgot);
        // Both combos redraw portraits, but refreshPortraits does nothing outside creation mode.
        race.addActionListener(e->refreshPortraits()); gender.addActionListener(e->refreshPortraits());
        welcome();
    }

    private void label(String text,int x,int y,int w,int h,Color color){
        JLabel value=new JLabel(text); value.setBounds(x,y,w,h); value.setForeground(color); value.setFont(new Font("Dialog",Font.PLAIN,13)); add(value);
    }
    private JLabel pageLabel(String text,int x,int y,int w){
        JLabel label=new JLabel(text); label.setBounds(x,y,w,24); label.setForeground(INK);
        label.setFont(new Font("Arial",Font.PLAIN,13)); page.add(label); return label;
    }
    /**
     * Returns the buttons and flag to login mode before a page is rebuilt.
     */
    private void clear(){ page.removeAll(); creating=false; sign.setText("PLAY GAME"); registration.setText("REGISTRATION"); }
    private void welcome(){
        clear(); JEditorPane welcome=new JEditorPane("text/html",
            "<html><body style='font-family:serif;font-size:13px;color:#e2dcd2;background:#0f1316;margin:12px'>\n"
            +"<b><u>TitanSwords & Sorcery \u2014 enter the realm</u></b><br>\n"
            +"Welcome to TitanSwords & Sorcery.<br><br>\n"
            +"<b><u>Enter the world</u></b><br>\n"
            +"Enter your email and account password to choose a character. Existing unlinked characters may still use their character name and password, then link email from inside the game.<br><br>\n"
            +"<b><u>New characters</u></b><br>\n"
            +"Choose REGISTRATION below and verify your email. Select a race, portrait and starting attributes,\n"
            +"then click CREATE CHARACTER.<br><br>\n"
            +"<b><u>Connection settings</u></b><br>\n"
            +"Your client connects to the official realm automatically. Visit Discord for connection support.<br><br>\n"
            +"<b><u>World edition</u></b><br>\n"
            +"Explore the world, join a clan, and visit the Titan Emporium for Titanium and private clan sanctuaries.\n"
            +"By playing, you agree to our rules on Discord. Keep chat respectful and clean.<br><br>\n"
            +"<b><u>Account assistance</u></b><br>\n"
            +"Use Forgot your password to receive a one-use code by email. Unlinked legacy characters need Discord support.\n"
            +"</body></html>\n");
        welcome.setEditable(false); welcome.setCaretPosition(0); welcome.setBackground(PAPER);
        JScrollPane scroll=new JScrollPane(welcome); scroll.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        // The scroll pane fills the whole 466x315 page.
        scroll.setBounds(0,0,466,315); page.add(scroll); refresh();
    }
    private void settings(){
        clear(); JLabel title=pageLabel("Titan realm connection",35,25,390); title.setFont(new Font("Dialog",Font.BOLD,23));
        pageLabel("Your client connects to the official realm automatically.",35,90,420);
        pageLabel("For connection help, visit our Discord.",35,130,420);
        refresh();
    }
    private void creation(){
        clear(); creating=true; sign.setText("CREATE CHARACTER"); registration.setText("CREATE CHARACTER");
        pageLabel("Create your character",18,4,420).setFont(new Font("Dialog",Font.BOLD,22));
        pageLabel("Enter your login and password on the right.",18,31,425);
        pageLabel("Race",18,61,55); race.setBounds(75,61,135,24); page.add(race);
        pageLabel("Gender",227,61,65); gender.setName("Avatar gender"); gender.setBounds(295,61,145,24); page.add(gender);
        String[] names={"Strength","Constitution","Dexterity","Intelligence"};
        // Each attribute runs 8..16 and starts at 8, so the defaults total 32 and leave 8 of the
        // 40 points free.
        for(int i=0;i<4;i++){
            pageLabel(names[i],18,99+i*32,115);
            // Fresh spinners replace any from an earlier creation() call.
            attributes[i]=new JSpinner(new SpinnerNumberModel(8,8,16,1)); attributes[i].setName("Starting "+names[i]);
            attributes[i].setBounds(133,99+i*32,58,24); page.add(attributes[i]);
        }
        pageLabel("Choose your avatar",211,89,230);
        ButtonGroup portraitChoice=new ButtonGroup();
        for(int i=0;i<3;i++){
            // variant copies i+1 so each lambda keeps its own portrait number.
            final int variant=i+1;
            JToggleButton portrait=new JToggleButton(); portraits[i]=portrait; portrait.setName("Starter portrait "+variant);
            portrait.setBounds(207+i*79,117,76,127); portrait.setMargin(new Insets(2,2,2,2));
            portrait.setVerticalTextPosition(SwingConstants.BOTTOM); portrait.setHorizontalTextPosition(SwingConstants.CENTER);
            portrait.setText(Integer.toString(variant)); portrait.setBackground(PAPER); portrait.setForeground(INK);
            portrait.addActionListener(e->{ avatarVariant=variant; refreshPortraits(); });
            portraitChoice.add(portrait); page.add(portrait);
        }
        JLabel pool=pageLabel("8 points remaining; total 32 / 40.",18,260,425);
        // For example 10,8,8,8 gives total 34 and "6 points remaining", while 16,16,8,8 gives 48
        // and "Remove 8 points".
        for(JSpinner attribute:attributes) attribute.addChangeListener(e->{
            int total=0; for(JSpinner value:attributes) total+=(Integer)value.getValue();
            int remaining=40-total;
            pool.setText(remaining>=0?remaining+" points remaining; total "+total+" / 40."
                                     :"Remove "+(-remaining)+" points; total "+total+" / 40.");
        });
        pageLabel("Your portrait choice is saved with this character.",18,285,430);
        refreshPortraits();
        refresh();
    }
    private void refreshPortraits(){
        if(!creating) return;
        for(int i=0;i<3;i++){
            JToggleButton portrait=portraits[i];
            if(portrait==null) continue;
            // For example Elf, Female and the second button give portrait-Elf-Female-2.png.
            String portraitFile="portrait-"+race.getSelectedItem()+"-"+gender.getSelectedItem()+"-"+(i+1)+".png";
            BufferedImage portraitImage=skin.image(portraitFile);
            // When the image is null the button has no icon and shows only its number text.
            portrait.setIcon(portraitImage==null?null:new ImageIcon(portraitImage.getScaledInstance(69,92,Image.SCALE_SMOOTH)));
            portrait.setSelected(avatarVariant==i+1);
            // The chosen portrait gets a 3-pixel purple border, the others a 1-pixel grey one.
            portrait.setBorder(BorderFactory.createLineBorder(avatarVariant==i+1?new Color(179,126,235):new Color(76,70,83),avatarVariant==i+1?3:1));
            portrait.setToolTipText(race.getSelectedItem()+" / "+gender.getSelectedItem()+" / Portrait "+(i+1));
        }
    }
    private void login(boolean create){
        // The endpoint check runs before any password or attribute validation.
        if(!endpoint.test(address.getText(),port)) return;
        // Length is counted in characters and enforced only when creating a character.
        if(create&&(password.getPassword().length<8||password.getPassword().length>128)){ status.setText("Choose a password of 8\u2013128 characters."); return; }
        int[] values=null;
        if(create){
            values=new int[4]; int total=0;
            // commitEdit pushes typed spinner text into the model first, so a value typed but not
            // yet committed still counts; unparsable text aborts the login.
            try{ for(int i=0;i<4;i++){ attributes[i].commitEdit(); values[i]=(Integer)attributes[i].getValue(); total+=values[i]; } }
            catch(ParseException ignored){ status.setText("Enter whole numbers for starting attributes."); return; }
            if(total!=40){ status.setText("Starting attributes must total 40."); return; }
        }
        // Bumping the counter stops a pending saved-password load from replacing the password
        // being submitted.
        passwordLoadGeneration++;
        // Field values are read here on the event thread, because the worker below must not touch
        // Swing components.
        String secret=new String(password.getPassword()), loginName=name.getText();
        String endpointKey=address.getText()+":"+port.getValue();
        boolean keep=remember.isSelected();
        new SwingWorker<Void,Void>(){
            @Override protected Void doInBackground() throws Exception {
                // A blank name skips saving entirely.
                if(!loginName.isBlank()) saved.save(endpointKey,loginName,secret,keep);
                return null;
            }
            // get() rethrows a failed save, and only the status text reports it; the login itself
            // still goes ahead.
            @Override protected void done(){ try{ get(); }catch(Exception ex){ status.setText("Login submitted; saved password could not be updated."); } }
        }.execute();
        // Submission does not wait for the save worker, and the name is read again from the field.
        submit.run(name.getText(),secret,(String)race.getSelectedItem(),create,values);
    }
    private void loadSaved(){
        // The key uses the same address:port form as the constructor's saved-name lookup.
        String who=name.getText(), key=address.getText()+":"+port.getValue();
        String identity=key+"\n"+who;
        // Skipping the same identity avoids wiping a password the user is already editing.
        if(identity.equals(loadedIdentity)) return;
        loadedIdentity=identity;
        // The field is cleared before the generation is taken, so the clear's own document event
        // cannot cancel this load.
        password.setText("");
        long generation=++passwordLoadGeneration;
        new SwingWorker<String,Void>(){
            @Override protected String doInBackground() throws Exception { return saved.password(key,who); }
            @Override protected void done(){
                // Drop the result if the user typed or switched account/endpoint meanwhile.
                if(generation!=passwordLoadGeneration||!name.getText().equals(who)
                        ||!key.equals(address.getText()+":"+port.getValue())) return;
                // A non-empty stored password also ticks Save password; an empty one leaves it
                // unticked.
                try{ String loaded=get(); password.setText(loaded); remember.setSelected(!loaded.isEmpty()); }
                catch(Exception ignored){ status.setText("Enter this character's password again."); }
            }
        }.execute();
    }
    /**
     * removeAll and add on the page need revalidate and repaint before the new controls show.
     */
    private void refresh(){ page.revalidate(); page.repaint(); }

    @Override protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        TitanTheme.frame(graphics, 0, 0, getWidth(), getHeight());
        graphics.setFont(new Font("Dialog",Font.BOLD,22)); graphics.setColor(TitanTheme.TEXT);
        // The title is centred across the first 566 pixels, left of the sign-in column, with its
        // baseline at y 38.
        graphics.drawString("TitanSwords & Sorcery", (566-graphics.getFontMetrics().stringWidth("TitanSwords & Sorcery"))/2, 38);
    }
}
