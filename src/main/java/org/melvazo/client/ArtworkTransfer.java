/*
 * Moves user artwork between client and server in small frames: every outgoing frame (ART_GET
 * fetches and ART_PUT upload chunks) is queued in outgoing and a Swing Timer sends one frame per
 * tick, so large uploads never go out in a single burst. choose scales the picked file with
 * normalize, splits it into chunks and registers a callback per kind. accept consumes the server's
 * ART_UPLOADED, ART_MISSING and ART_DATA replies and rebuilds fetched images piece by piece before
 * handing them to the skin. The skin's missing hook feeds request, and reset wipes every queue and
 * map together so no half-finished transfer survives.
 */
package org.melvazo.client;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.melvazo.net.Wire;

final class ArtworkTransfer {
    final ClassicSkin skin;
    final Consumer<Wire.Frame> send;
    final Runnable repaint;
    final Timer pump;
    final Deque<Wire.Frame> outgoing=new ArrayDeque<>();
    /**
     * Names already fetched; accept ignores ART_DATA for any name not in this set, and entries
     * leave only through reset.
     */
    final Set<String> requested=new HashSet<>();
    /**
     * Partial download bytes per artwork name, kept alongside parts, which holds the next part
     * index expected for that name.
     */
    final Map<String,ByteArrayOutputStream> incoming=new HashMap<>();
    final Map<String,Integer> parts=new HashMap<>();
    /**
     * Upload callbacks keyed by kind, so a second upload of the same kind before the server
     * answers replaces the first callback.
     */
    final Map<String,Consumer<String>> callbacks=new HashMap<>();

    ArtworkTransfer(ClassicSkin skin,Consumer<Wire.Frame> send,Runnable repaint){
        this.skin=skin;
        this.send=send;
        this.repaint=repaint;
        // Lets the skin ask for artwork it lacks; request filters the names and removes
        // duplicates.
        skin.missing=this::request;
        // Sends one queued frame per tick and stops once the queue is drained.
        pump=new Timer(160,event->{
            // Stopping on an empty queue lets request and choose simply call start again after
            // adding frames.
            if(outgoing.isEmpty())((Timer)event.getSource()).stop();
            else send.accept(outgoing.removeFirst());
        });
    }

    void reset(){
        pump.stop();
        outgoing.clear();
        requested.clear();
        incoming.clear();
        parts.clear();
        callbacks.clear();
        skin.clearUploads();
    }

    void request(String name){
        // Only names of the form upload-<kind>-<64 lowercase hex>.png are fetched, and
        // requested.add returns false for a repeat, so each name is asked for at most once until
        // reset.
        if(name.matches("upload-(avatar|art|clan|clanavatar|pet|certificate)-[a-f0-9]{64}\\.png")&&requested.add(name)){
            outgoing.add(Wire.of("ART_GET",name));
            pump.start();
        }
    }

    static byte[] normalize(Path path,String kind)throws IOException{
        long size=Files.size(path);
        // The byte size is checked before any decoding; 16,777,216 bytes is the 16 MB named in the
        // message.
        if(size>16_777_216L)throw new IOException("Choose an image smaller than 16 MB.");
        BufferedImage source;
        try(ImageInputStream input=ImageIO.createImageInputStream(path.toFile())){
            Iterator<ImageReader> readers=ImageIO.getImageReaders(input);
            if(!readers.hasNext())throw new IOException("Choose PNG, JPG, GIF or BMP artwork.");
            ImageReader reader=readers.next();
            try{
                reader.setInput(input);
                // Dimensions come from the reader's header, so a source larger than 4096 on either
                // side is rejected before its pixels are decoded.
                if(reader.getWidth(0)>4096||reader.getHeight(0)>4096)throw new IOException("Maximum source dimensions are 4096 x 4096.");
                source=reader.read(0);
            }finally{
                // Disposing in finally releases the reader even when the size check or read
                // throws.
                reader.dispose();
            }
        }
        // Target size by kind: clan gives 96x96; avatar, pet and clanavatar give 75x100; any other
        // kind gives 75x75. The source is stretched to exactly this size without keeping its
        // aspect ratio.
        int width=kind.equals("clan")?96:75,height=kind.equals("avatar")||kind.equals("pet")||kind.equals("clanavatar")?100:kind.equals("clan")?96:75;
        BufferedImage scaled=new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
        Graphics2D g=scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.drawImage(source,0,0,width,height,null);
        g.dispose();
        ByteArrayOutputStream buffer=new ByteArrayOutputStream();
        // The output is always re-encoded as PNG, whatever the source format.
        ImageIO.write(scaled,"png",buffer);
        return buffer.toByteArray();
    }

    void choose(Component parent,String kind,Consumer<String> callback){
        JFileChooser chooser=new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter("Image files","png","jpg","jpeg","gif","bmp"));
        if(chooser.showOpenDialog(parent)!=JFileChooser.APPROVE_OPTION)return;
        try{
            byte[] bytes=normalize(chooser.getSelectedFile().toPath(),kind);
            BufferedImage preview=ImageIO.read(new ByteArrayInputStream(bytes));
            // The preview is decoded from the final PNG bytes, so the user approves exactly what
            // will be sent; Cancel returns before anything is queued.
            if(JOptionPane.showConfirmDialog(parent,new JLabel("Upload this image?",new ImageIcon(preview),SwingConstants.LEFT),"Artwork preview",JOptionPane.OK_CANCEL_OPTION)!=JOptionPane.OK_OPTION)return;
            callbacks.put(kind,callback);
            // Ceiling division into 6000-byte chunks: 13,500 bytes gives (13500+5999)/6000 = 3
            // parts of 6000, 6000 and 1500 bytes.
            int total=(bytes.length+5999)/6000;
            for(int part=0;part<total;part++)outgoing.add(Wire.of("ART_PUT",kind,part,total,Base64.getEncoder().encodeToString(Arrays.copyOfRange(bytes,part*6000,Math.min(bytes.length,(part+1)*6000)))));
            pump.start();
        }catch(IOException exception){
            // Size, format and dimension failures from normalize reach the user as this dialog,
            // and nothing is queued.
            JOptionPane.showMessageDialog(parent,exception.getMessage(),"Artwork upload",JOptionPane.ERROR_MESSAGE);
        }
    }

    boolean accept(Wire.Frame frame){
        // at(0) is the uploaded kind and at(1) the stored name; the name is fetched at once so the
        // new art shows up, and the matching callback fires once and is removed.
        if(frame.op().equals("ART_UPLOADED")){
            request(frame.at(1));
            Consumer<String> callback=callbacks.remove(frame.at(0));
            if(callback!=null)callback.accept(frame.at(1));
            return true;
        }
        // Returning true marks the frame as handled; false leaves any non-artwork frame to the
        // caller.
        if(frame.op().equals("ART_MISSING"))return true;
        if(!frame.op().equals("ART_DATA"))return false;
        String name=frame.at(0);
        if(!requested.contains(name))return true;
        try{
            int part=Integer.parseInt(frame.at(1)),total=Integer.parseInt(frame.at(2));
            // A transfer may have 1 to 24 parts, and each part index must lie in [0, total).
            if(total<1||total>24||part<0||part>=total)throw new IOException("Invalid image transfer");
            // Part 0 always starts a fresh buffer, discarding any earlier partial transfer of the
            // same name.
            if(part==0){
                incoming.put(name,new ByteArrayOutputStream());
                parts.put(name,0);
            }
            ByteArrayOutputStream buffer=incoming.get(name);
            // Parts must arrive strictly in order: after parts 0 and 1 the stored counter is 2, so
            // a repeated 1 or a skipped 3 aborts the transfer.
            if(buffer==null||parts.get(name)!=part)throw new IOException("Invalid image sequence");
            buffer.write(Base64.getDecoder().decode(frame.at(3)));
            // Decoded data is capped at 131,072 bytes in total; going past the cap aborts the
            // transfer.
            if(buffer.size()>131_072)throw new IOException("Image too large");
            parts.put(name,part+1);
            if(part+1==total){
                BufferedImage image=ImageIO.read(new ByteArrayInputStream(buffer.toByteArray()));
                // An image that fails to decode or exceeds 150x150 is dropped without notice, but
                // its buffers are still cleared and a repaint still runs.
                if(image!=null&&image.getWidth()<=150&&image.getHeight()<=150)skin.upload(name,image);
                incoming.remove(name);
                parts.remove(name);
                repaint.run();
            }
        }catch(IOException | IllegalArgumentException ignored){
            // Bad numbers and bad Base64 raise IllegalArgumentException; any failure drops the
            // partial data, and because the name stays in requested, request will not fetch it
            // again before reset.
            incoming.remove(name);
            parts.remove(name);
        }
        return true;
    }
}
