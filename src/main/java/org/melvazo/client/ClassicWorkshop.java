/*
 * A Swing panel that draws either a storage room (personal or clan) or a laboratory from server
 * frames, and turns clicks, drags and buttons into actions passed to the send callback. The owner
 * pushes each new State through refresh. refresh re-sorts the lists, keeps pages in range, repairs
 * selections, rebuilds the lab recipe and table lists, and enables command buttons only when the
 * building frame reports no message. Items are laid out in paged 5x5 grids. hit maps a mouse point
 * to the same cell that drawItems paints, so selection, transfers, tooltips and painting all share
 * the page counters and selected ids. Every outgoing action passes through command, which does
 * nothing after close and refuses while the building frame is missing or carries a message.
 */
package org.melvazo.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.ToolTipManager;

import org.melvazo.net.Wire;

/**
 * close only sets the closed flag and unregisters tooltips; afterwards refresh and command return
 * at once.
 */
final class ClassicWorkshop extends JPanel implements AutoCloseable {
    /**
     * Snapshot of every frame the panel reads; room field 0 is the room id and field 2 its type,
     * and the building frame carries capacity, used stacks and an error text in fields 1 to 3.
     */
    record State(Wire.Frame room, Wire.Frame self, Wire.Frame building, List<Wire.Frame> bag,
                 List<Wire.Frame> stored, List<Wire.Frame> recipes) {
        /**
         * List.copyOf gives unmodifiable copies, so later changes to the caller's lists do not
         * reach the panel; a null list or null element throws NullPointerException here.
         */
        State { bag = List.copyOf(bag); stored = List.copyOf(stored); recipes = List.copyOf(recipes); }
    }

    private State state; private final ClassicSkin skin; private final BiConsumer<String,String[]> send;
    private final boolean lab; private final String room; private int bagPage, storePage;
    /**
     * Selections hold item ids from field 0 rather than indexes, so they survive re-sorting and
     * paging; the sort keys start as Original, which keeps the server's order.
     */
    private String selectedBag = "", selectedStore = "", sortStore = "Original", sortBag = "Original", storeCategory = "All", bagCategory = "All"; private boolean closed;
    private final JLabel status = new JLabel(" ");
    /**
     * Both spinners reject values below 1; batches is capped at 999, matching the batch error text
     * in recipe.
     */
    private final JSpinner quantity = new JSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1)), batches = new JSpinner(new SpinnerNumberModel(1, 1, 999, 1));
    private final JComboBox<String> recipeFilter = new JComboBox<>(RecipeFilter.TYPES);
    private List<Wire.Frame> visibleRecipes = List.of();
    private final JComboBox<String> recipeChoice = new JComboBox<>();
    private final DefaultListModel<String> tableNames = new DefaultListModel<>();
    private final JList<String> table = new JList<>(tableNames);
    private final List<JButton> commands = new ArrayList<>(); private java.awt.Point drag;

    ClassicWorkshop(ClassicSkin skin, State frames, BiConsumer<String,String[]> send) {
        // Lab mode and the room id are fixed for the panel's life; refresh closes the panel when a
        // later room frame names another id.
        this.skin = skin; state = frames; this.send = send; lab = frames.room.at(2).equals("LAB"); room = frames.room.at(0);
        // With a null layout every child is positioned by setBounds, using different coordinates
        // and panel sizes for the lab and storage modes.
        setName(lab?"Classic laboratory":frames.room.at(2).equals("BAR")?"Classic clan storage":"Classic inn"); setLayout(null); setBackground(new Color(18,30,27)); setFont(new Font("Arial",Font.PLAIN,11));
        setPreferredSize(new Dimension(lab?586:852,lab?554:610)); status.setForeground(new Color(230,226,191)); status.setBounds(12,lab?516:580,lab?562:828,28); status.setFont(getFont()); add(status);
        quantity.setName("Transfer quantity"); quantity.setBounds(lab?58:157,lab?184:452,65,24); add(quantity);
        // Changing the category reruns refresh on the current state, which rebuilds the visible
        // recipe list.
        if(lab){recipeFilter.setName("Recipe category");recipeFilter.setBounds(8,4,144,24);recipeFilter.setFont(getFont());recipeFilter.addActionListener(event->refresh(state));add(recipeFilter);
            batches.setName("Brewing batches"); batches.setBounds(66,452,70,24); add(batches);
            control("Place recipe ingredients","PREPARE",18,153,126,()->recipe("LAB_PREPARE"));
            // & is escaped before <, so the inserted entities are not escaped a second time;
            // newlines become <br> so the recipe text keeps its lines in the HTML tooltip.
            recipeChoice.setName("Recipe"); recipeChoice.setFont(getFont()); recipeChoice.setBounds(8,31,144,24); add(recipeChoice); recipeChoice.addActionListener(event->{int index=recipeChoice.getSelectedIndex(); if(index>=0&&index<visibleRecipes.size()){Wire.Frame recipe=visibleRecipes.get(index); recipeChoice.setToolTipText("<html>"+recipe.at(5).replace("&","&amp;").replace("<","&lt;").replace("\n","<br>")+"</html>");} repaint();});
            // In the lab the stored items appear in this list instead of a grid; row i is stored
            // item i because refresh builds the rows in state.stored order, and an index of -1
            // after clearing is ignored.
            table.setBackground(new Color(218,220,198)); table.setFont(getFont()); JScrollPane pane=new JScrollPane(table); pane.setBounds(8,251,144,135); add(pane); table.addListSelectionListener(event->{int index=table.getSelectedIndex(); if(index>=0&&index<state.stored.size()){selectedStore=state.stored.get(index).at(0);fillQuantity(state.stored.get(index),false);}});
            control("Read recipe","READ",10,216,64,()->recipe("LAB_READ")); control("Clear table","CLEAR",80,216,69,()->command("LAB_CLEAR"));
            // Lab Take moves the spinner quantity from the table; there is no whole-stack shortcut
            // on this side.
            control("Cook","BREW",42,420,87,()->recipe("LAB_COOK")); control("Take","TAKE",44,394,85,()->transfer(false,false)); control("Put","PUT",437,452,120,()->transfer(true,false)); control("Previous bag","<",170,452,32,()->{bagPage=Math.max(0,bagPage-1);repaint();}); control("Next bag",">",208,452,32,()->{bagPage=Math.min(last(shown(true)),bagPage+1);repaint();});
        } else {
            // Paging buttons clamp between 0 and the last page of the filtered list, so an empty
            // list stays on page 0.
            control("Previous storage","<",10,452,32,()->{storePage=Math.max(0,storePage-1);repaint();}); control("Next storage",">",48,452,32,()->{storePage=Math.min(last(shown(false)),storePage+1);repaint();});
            control("Take","TAKE",232,452,110,()->transfer(false,false)); control("Previous bag","<",436,452,32,()->{bagPage=Math.max(0,bagPage-1);repaint();}); control("Next bag",">",474,452,32,()->{bagPage=Math.min(last(shown(true)),bagPage+1);repaint();});
            control("Put","PUT",562,452,110,()->transfer(true,false)); control("Store all","STORE ALL",693,452,145,()->command("STORE_ALL")); addCategories(false,10); addCategories(true,436);
            boolean clan=frames.room.at(2).equals("BAR");
            // Storage upkeep is sent as SAY chat commands; the clan variants are chosen when the
            // room type is BAR.
            control("Extend storage","Extend (30 Titanium)",12,546,150,()->command("SAY",clan?"\\cb_inncheck":"\\inncheck")); control("Cancel storage renewal","Cancel renewal",174,546,150,()->command("SAY",clan?"\\cb_inncancel":"\\inncancel"));
            if(clan)control("Upgrade clan storage","Upgrade",336,546,150,()->command("SAY","\\cb_innup")); else control("Storage subscription status","Subscription status",336,546,150,()->command("SAY","\\innstatus"));
        }
        // A drag starts only on an item. The side is decided by bagX, and the clicked item is
        // selected before anything else. On a double-click the second press re-selects it, then
        // storage moves the whole stack (all=true) while the lab moves the spinner quantity.
        addMouseListener(new MouseAdapter(){public void mousePressed(MouseEvent event){drag=hit(event.getPoint())==null?null:event.getPoint();Wire.Frame frame=hit(event.getPoint());if(frame==null)return;boolean bag=event.getX()>=bagX();if(bag)selectedBag=frame.at(0);else selectedStore=frame.at(0);fillQuantity(frame,bag);repaint();if(event.getClickCount()==2){transfer(bag,!lab);}}
            // A release on the other side of bagX transfers from the side where the drag began,
            // using the spinner quantity. In the lab, hit returns null on the table side, so only
            // bag-to-table drags start.
            public void mouseReleased(MouseEvent event){if(drag!=null&&(drag.x>=bagX())!=(event.getX()>=bagX()))transfer(drag.x>=bagX(),false);drag=null;}});
        // Each wheel notch moves one page, clamped to the valid range; in the lab the table side
        // is a list and has no pages.
        addMouseWheelListener(event->{if(event.getX()>=bagX())bagPage=Math.max(0,Math.min(last(shown(true)),bagPage+event.getWheelRotation()));else if(!lab)storePage=Math.max(0,Math.min(last(shown(false)),storePage+event.getWheelRotation()));repaint();});
        // Registration is needed for Swing to consult the getToolTipText override; the first
        // refresh fills the lists and sets the button states.
        ToolTipManager.sharedInstance().registerComponent(this); refresh(frames);
    }
    /**
     * The ButtonGroup keeps one category selected per grid. Switching resets that grid to page 0
     * and clears its selection, so a stale page or an item hidden by the filter is not kept.
     */
    private void addCategories(boolean bag,int x){JPanel panel=new JPanel(new GridLayout(1,5,2,0));panel.setBounds(x,516,404,26);ButtonGroup group=new ButtonGroup();for(String label:new String[]{"All","Gear","Quest","Materials","Scrolls"}){JToggleButton button=new JToggleButton(label);button.setMargin(new Insets(0,0,0,0));button.setFont(new Font("Dialog",Font.PLAIN,10));button.setSelected(label.equals("All"));group.add(button);panel.add(button);button.addActionListener(event->{if(bag){bagCategory=label;bagPage=0;selectedBag="";}else{storeCategory=label;storePage=0;selectedStore="";}repaint();});}add(panel);}
    /**
     * Categories use the type in field 3. Gear is the default branch, matching any type outside
     * the other named cases when the description contains "Min level" or the type is WEAPON, ARMOR
     * or EQUIPMENT. The lab always shows its lists unfiltered.
     */
    private List<Wire.Frame> shown(boolean bag){List<Wire.Frame> source=bag?state.bag:state.stored;String category=bag?bagCategory:storeCategory;if(lab||category.equals("All"))return source;return source.stream().filter(item->switch(category){case"Materials"->Set.of("MATERIAL","HERB","ESSENCE","SEED").contains(item.at(3));case"Scrolls"->Set.of("RECIPE","SCROLL","RUNE").contains(item.at(3));case"Quest"->item.at(3).equals("QUEST");default->EquipmentSlots.description(item).contains("Min level")||Set.of("WEAPON","ARMOR","EQUIPMENT").contains(item.at(3));}).toList();}
    /**
     * Quantity sorts by negated count, so 3 and 10 give keys -3 and -10 and 10 comes first; ties
     * fall back to case-insensitive name. A non-numeric count throws NumberFormatException.
     */
    private static List<Wire.Frame> ordered(List<Wire.Frame> frames,String by){if(by.equals("Original"))return frames;var comparator=java.util.Comparator.<Wire.Frame,String>comparing(item->item.at(1),String.CASE_INSENSITIVE_ORDER);if(by.equals("Type"))comparator=java.util.Comparator.<Wire.Frame,String>comparing(item->item.at(3)).thenComparing(comparator);if(by.equals("Quantity"))comparator=java.util.Comparator.<Wire.Frame>comparingInt(item->-Integer.parseInt(item.at(2))).thenComparing(comparator);return frames.stream().sorted(comparator).toList();}
    private void sort(boolean bag){Object value=JOptionPane.showInputDialog(this,"Sort by","Sort "+(bag?"bag":"storage"),JOptionPane.PLAIN_MESSAGE,null,new String[]{"Name","Type","Quantity"},"Name");if(value==null)return;if(bag){sortBag=value.toString();bagPage=0;}else{sortStore=value.toString();storePage=0;}refresh(state);}
    /**
     * The suggested amount excludes equipped copies and, in the lab, what is already on the table.
     * For example a bag stack of 10 with 2 equipped and 3 on the table gives 5; results below 1
     * become 1.
     */
    private void fillQuantity(Wire.Frame item,boolean bag){int max=Integer.parseInt(item.at(2))-(bag?EquipmentSlots.count(item):0);if(lab&&bag)max-=state.stored.stream().filter(stored->stored.at(0).equals(item.at(0))).mapToInt(stored->Integer.parseInt(stored.at(2))).sum();quantity.setValue(Math.max(1,Math.min(lab?999:Integer.MAX_VALUE,max)));}
    /**
     * Only non-paging buttons join commands, so paging stays usable while refresh disables the
     * rest.
     */
    private void control(String name,String label,int x,int y,int width,Runnable action){JButton button=new JButton(label);button.setName(name);button.setFont(getFont());button.setForeground(new Color(25,37,29));button.setBackground(new Color(216,219,196));button.setMargin(new Insets(1,3,1,3));button.setBounds(x,y,width,24);button.addActionListener(event->action.run());add(button);if(!name.startsWith("Previous")&&!name.startsWith("Next"))commands.add(button);}
    /**
     * Commits typed spinner text first; unparsable text reports an error and yields 0, which stops
     * transfer.
     */
    private int quantity(){try{quantity.commitEdit();return ((Number)quantity.getValue()).intValue();}catch(ParseException exception){feedback("Enter a positive whole quantity.",true);return 0;}}
    /**
     * Checks run in order: closed, missing building frame, then a non-empty building message shown
     * as the error; only then is the action sent.
     */
    private void command(String action,String... arguments){if(closed)return;if(state.building==null){feedback("This server needs the building-services update.",true);return;}if(!state.building.at(3).isEmpty()){feedback(state.building.at(3),true);return;}send.accept(action,arguments);}
    /**
     * With all set, the count is the stack minus equipped copies, e.g. 12 held with 1 equipped
     * sends 11, capped at 999 in the lab. The count is sent as a decimal string after the item id.
     */
    private void transfer(boolean bag,boolean all){String selected=bag?selectedBag:selectedStore;Wire.Frame item=(bag?state.bag:state.stored).stream().filter(candidate->candidate.at(0).equals(selected)).findFirst().orElse(null);if(item==null){feedback("Select an item first.",true);return;}int maximum=all?Math.min(lab?999:Integer.MAX_VALUE,Integer.parseInt(item.at(2))-(bag?EquipmentSlots.count(item):0)):quantity();if(maximum<=0){feedback("An equipped item cannot be transferred.",true);return;}command(lab?(bag?"LAB_PUT":"LAB_TAKE"):(bag?"STORE_PUT":"STORE_TAKE"),selected,""+maximum);}
    /**
     * LAB_READ shows the description in a modal dialog, skipped when headless, and then still
     * sends the read action. Other actions send the recipe id and the committed batch count.
     */
    private void recipe(String action){int index=recipeChoice.getSelectedIndex(); if(index>=0&&index<visibleRecipes.size()){Wire.Frame item=visibleRecipes.get(index);if(action.equals("LAB_READ")){JTextArea text=new JTextArea(item.at(5));text.setLineWrap(true);text.setWrapStyleWord(true);text.setEditable(false);text.setBackground(new Color(224,224,201));text.setRows(7);text.setColumns(38);if(!GraphicsEnvironment.isHeadless())javax.swing.JOptionPane.showMessageDialog(this,new JScrollPane(text),item.at(1),JOptionPane.PLAIN_MESSAGE);command(action,item.at(0));return;}try{batches.commitEdit();int count=((Number)batches.getValue()).intValue();command(action,item.at(0),""+count);}catch(ParseException exception){feedback("Enter a batch count from 1 to 999.",true);}}else feedback("No recipe selected.",true);}

    /**
     * Keeps pages and selections valid for the new lists, falling back to the first item. In the
     * lab, only recipes whose field-2 item is in the bag with a positive count are listed. The
     * combo box is rebuilt only when that list changes, and the selection is restored by id.
     * Labels take the text between "Ingredients:\n" (13 characters) and "\n1 x recipe scroll".
     * selectedStore is saved first because the table listener overwrites it.
     */
    void refresh(State frames){if(closed)return;if(frames.room==null||!room.equals(frames.room.at(0))){close();return;}state=new State(frames.room,frames.self,frames.building,ordered(frames.bag,sortBag),ordered(frames.stored,sortStore),frames.recipes);bagPage=Math.min(bagPage,last(shown(true)));storePage=Math.min(storePage,last(shown(false)));if(state.bag.stream().noneMatch(item->item.at(0).equals(selectedBag)))selectedBag=state.bag.isEmpty()?"":state.bag.get(0).at(0);if(state.stored.stream().noneMatch(item->item.at(0).equals(selectedStore)))selectedStore=state.stored.isEmpty()?"":state.stored.get(0).at(0);if(lab){int previous=recipeChoice.getSelectedIndex(); String previousId=previous>=0&&previous<visibleRecipes.size()?visibleRecipes.get(previous).at(0):""; List<Wire.Frame> ready=state.recipes.stream().filter(item->RecipeFilter.matches(recipeFilter.getSelectedItem(),item.at(1))).filter(item->state.bag.stream().anyMatch(held->held.at(0).equals(item.at(2))&&Integer.parseInt(held.at(2))>0)).toList(); if(!ready.equals(visibleRecipes)){visibleRecipes=ready; recipeChoice.removeAllItems(); for(Wire.Frame item:ready){String description=item.at(5); int start=description.indexOf("Ingredients:\n"); int end=description.indexOf("\n1 x recipe scroll"); String ingredients=start>=0&&end>start?description.substring(start+13,end).replace("\n",", "):""; recipeChoice.addItem(item.at(1)+" — "+ingredients);} for(int i=0;i<ready.size();i++)if(ready.get(i).at(0).equals(previousId))recipeChoice.setSelectedIndex(i);} if(ready.isEmpty())recipeChoice.setToolTipText("Carry a recipe scroll to brew.");String chosen=selectedStore;tableNames.clear();for(Wire.Frame item:state.stored)tableNames.addElement(item.at(2)+" x "+item.at(1));for(int i=0;i<state.stored.size();i++)if(state.stored.get(i).at(0).equals(chosen))table.setSelectedIndex(i);}boolean ready=state.building!=null&&state.building.at(3).isEmpty();for(JButton button:commands)button.setEnabled(ready);if(!ready)feedback(state.building==null?"Server building-services update required.":state.building.at(3),true);repaint();}
    /**
     * The tooltip repeats the message so text clipped by the label's width can still be read.
     */
    void feedback(String message,boolean error){status.setText(message);status.setToolTipText(message);status.setForeground(error?new Color(255,162,141):new Color(230,226,191));}
    /**
     * For example 26 items give last page (25)/25 = 1, and 0 items give max(0, -1/25) = 0. With
     * these offsets, a bag point at x = bagX+180, y = rowY+90 on page 0 maps to column 2, row 1,
     * index 7.
     */
    private int bagX(){return lab?160:426;} private int rowY(){return lab?17:32;} private static int last(List<?> values){return Math.max(0,(values.size()-1)/25);}
    // Grid of 5x5 cells per page: 76px cells on an 81px pitch, gaps between cells hit nothing.
    private Wire.Frame hit(java.awt.Point point){boolean bag=point.x>=bagX();if(lab&&!bag)return null;int x=point.x-(bag?bagX():0)-10,y=point.y-rowY();if(x<0||x>=405||y<0||y>=405||x%81>=76||y%81>=76)return null;int index=(bag?bagPage:storePage)*25+y/81*5+x/81;List<Wire.Frame> source=shown(bag);return index<source.size()?source.get(index):null;}
    /**
     * Returning null suppresses the tooltip when the pointer is not on an item.
     */
    public @Override String getToolTipText(java.awt.event.MouseEvent event){Wire.Frame item=hit(event.getPoint());return item==null?null:item.at(1)+" x"+item.at(2)+(Boolean.parseBoolean(item.at(4))?" (equipped)":"");}
    /**
     * Art is chosen in order: an uploaded image name, then an item file name matching the pattern,
     * then a fallback by id or type.
     */
    private BufferedImage artwork(Wire.Frame item){if(item.fields().size()>5&&item.at(5).startsWith("upload-"))return skin.image(item.at(5));if(item.fields().size()>5&&item.at(5).matches("item-[a-z0-9_-]+\\.(gif|png|jpg)"))return skin.item(item.at(5),item.at(3),item.at(1));return skin.image(item.at(0).equals("practice_axe")?"item-titan40-000.png":item.at(3).equals("WEAPON")?"item-titan40-005.png":item.at(3).equals("POTION")?"item-titan41-264.png":"NullItem.Picture");}
    /**
     * Drawing uses a copy of the Graphics, disposed at the end, so font and colour changes do not
     * leak to Swing.
     */
    protected @Override void paintComponent(Graphics graphics){super.paintComponent(graphics);Graphics2D g=(Graphics2D)graphics.create();g.setFont(getFont());g.setColor(new Color(224,228,207));
        // The fill hides the lower part of the shop background behind the bag controls; the cell
        // previews the bag item named in field 2 of the selected recipe, if one is held.
        if(lab){skin.draw(g,"LabBackground.Picture",0,0);skin.draw(g,"ShopsBg.Picture",160,-15);g.setColor(getBackground());g.fillRect(160,422,426,132);g.setColor(new Color(224,228,207));skin.draw(g,"LabCell.Picture",37,71);int index=recipeChoice.getSelectedIndex(); if(index>=0&&index<visibleRecipes.size()){String ingredient=visibleRecipes.get(index).at(2); Wire.Frame item=state.bag.stream().filter(candidate->candidate.at(0).equals(ingredient)).findFirst().orElse(null); if(item!=null){BufferedImage art=artwork(item);if(art!=null)g.drawImage(art,42,76,75,75,null);}}g.drawString("Qty",29,200);g.drawString("Batches",12,468);g.drawString("Table selection",31,247);g.drawString("Selected ingredients remain in your bag until brewing.",170,493);}
        else{skin.draw(g,"ShopsBg.Picture",0,0);skin.draw(g,"ShopsBg.Picture",426,0);g.setColor(getBackground());g.fillRect(0,437,852,117);g.setColor(new Color(224,228,207));g.drawString(state.room.at(2).equals("BAR")?"CLAN STORAGE":"PERSONAL STORAGE",12,20);g.drawString("YOUR BAG",438,20);drawItems(g,shown(false),storePage,selectedStore,0);g.drawString("Qty",130,468);if(state.building!=null)g.drawString("Stacks: "+state.building.at(2)+" / "+state.building.at(1)+"    Storage page "+(storePage+1)+" / "+(last(shown(false))+1),12,498);}
        // The bag grid and its page counter are drawn in both modes at the offset given by bagX.
        drawItems(g,shown(true),bagPage,selectedBag,bagX());g.setColor(new Color(224,228,207));g.drawString("Bag page "+(bagPage+1)+" / "+(last(shown(true))+1),lab?255:600,lab?467:498);g.dispose();}
    /**
     * Draws only the current page. For example, absolute 32 on page 1 is local 7, so xx =
     * xOffset+10+162 and yy = rowY+81. A gold frame marks the selected id and "E" marks equipped
     * items.
     */
    private void drawItems(Graphics2D g,List<Wire.Frame> items,int page,String selected,int xOffset){for(int absolute=page*25;absolute<Math.min(items.size(),(page+1)*25);absolute++){Wire.Frame item=items.get(absolute);int local=absolute%25,xx=xOffset+10+local%5*81,yy=rowY()+local/5*81;BufferedImage art=artwork(item);if(art!=null)g.drawImage(art,xx+1,yy+1,74,74,null);g.setColor(new Color(0,0,0,175));g.fillRect(xx+1,yy+58,74,17);g.setColor(new Color(245,231,179));g.drawString("x"+item.at(2),xx+4,yy+71);if(Boolean.parseBoolean(item.at(4)))g.drawString("E",xx+63,yy+14);if(item.at(0).equals(selected)){g.setColor(new Color(233,214,133));g.drawRect(xx,yy,76,76);}}}
    public @Override void close(){closed=true;ToolTipManager.sharedInstance().unregisterComponent(this);}
}
