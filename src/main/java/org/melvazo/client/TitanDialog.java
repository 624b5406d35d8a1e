/*
 * A frameless dialog that reapplies the theme on every pack and show, and is fitted to the screen
 * once after each pack, on the next show.
 */
package org.melvazo.client;

import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.WindowConstants;

final class TitanDialog extends JDialog {
    /**
     * Cleared by pack() and set after the first fit, so later shows keep the current size unless
     * the dialog is packed again.
     */
    boolean fitted;
    TitanDialog(Window owner, String title){this(owner,title,Dialog.ModalityType.MODELESS);}
    TitanDialog(Window owner, String title, Dialog.ModalityType modality){super(owner,title,modality);setUndecorated(true);setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);}
    @Override public void pack(){TitanTheme.decorate(this);TitanTheme.apply(getContentPane());super.pack();fitted=false;}
    @Override public void setVisible(boolean visible){if(visible){TitanTheme.decorate(this);TitanTheme.apply(getContentPane());if(!fitted){ScreenFit.fit(this,(JComponent)getContentPane(),getSize());fitted=true;}}super.setVisible(visible);}
}
