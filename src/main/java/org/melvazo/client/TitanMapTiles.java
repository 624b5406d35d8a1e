/*
 * Paints one map cell as a chamfered plate inset from its edges, and opens a passage across the
 * edge for each of the low four bits set in walls.
 */
package org.melvazo.client;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Path2D;

final class TitanMapTiles {
    static final Color BACK=new Color(39,44,49), SILVER=new Color(185,190,199), INK=new Color(18,21,26);
    static void paint(Graphics2D g, Rectangle r, int walls) {
        // Sizes follow the shorter side: a 40x40 cell gives inset 4.4 and chamfer 4.0.
        double unit=Math.min(r.width,r.height), inset=unit*.11, chamfer=unit*.10;
        // Cells under 5 pixels become a plain silver block of at least 1x1.
        if(unit<5){g.setColor(SILVER);g.fillRect(r.x,r.y,Math.max(1,r.width),Math.max(1,r.height));return;}
        double left=r.x+inset,top=r.y+inset,right=r.x+r.width-inset,bottom=r.y+r.height-inset;
        Path2D.Double plate=new Path2D.Double();plate.moveTo(left+chamfer,top);plate.lineTo(right-chamfer,top);plate.lineTo(right,top+chamfer);plate.lineTo(right,bottom-chamfer);plate.lineTo(right-chamfer,bottom);plate.lineTo(left+chamfer,bottom);plate.lineTo(left,bottom-chamfer);plate.lineTo(left,top+chamfer);plate.closePath();
        g.setColor(new Color(32,36,42));g.fill(plate);g.setStroke(new BasicStroke((float)Math.max(1,unit*.045)));g.setColor(SILVER);g.draw(plate);
        // gap is half a passage's width: unit 40 gives gap 5, so a 10-pixel opening that is as
        // deep as the inset plus one.
        int gap=Math.max(1,(int)(unit*.13)),cx=r.x+r.width/2,cy=r.y+r.height/2;
        // Bits 1/2/4/8 open a passage on the top/bottom/left/right edge.
        for(int d:new int[]{1,2,4,8})if((walls&d)!=0){int x=d==4?r.x:d==8?(int)right:cx-gap,y=d==1?r.y:d==2?(int)bottom:cy-gap,w=d<4?2*gap:(int)Math.ceil(inset)+1,h=d<4?(int)Math.ceil(inset)+1:2*gap;g.setColor(BACK);g.fillRect(x,y,w,h);g.setColor(SILVER);if(d<4){g.drawLine(cx-gap,y,cx-gap,y+h);g.drawLine(cx+gap,y,cx+gap,y+h);}else{g.drawLine(x,cy-gap,x+w,cy-gap);g.drawLine(x,cy+gap,x+w,cy+gap);}}
        // Corner marks appear only from unit 16; unit 40 gives 2-pixel squares.
        if(unit>=16){g.setColor(new Color(150,105,193));int s=Math.max(1,(int)(unit*.06));g.fillRect((int)left,(int)top,s,s);g.fillRect((int)right-s,(int)bottom-s,s,s);}
        // Resets the stroke that the plate outline widened on the caller's Graphics.
        g.setStroke(new BasicStroke(1));
    }
}
