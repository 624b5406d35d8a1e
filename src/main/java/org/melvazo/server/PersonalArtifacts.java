/*
 * Defines player-ordered artifact items whose whole definition is packed into the item id: a
 * prefix, then Base64url-encoded formula, owner and title, a 32-hex serial and an artwork
 * filename, joined by tildes. Chat commands drive a two-step flow: an order stores the id and
 * quoted price in the account's premium map, and a dealer or administrator later approves it,
 * re-checking that price, charging and delivering the item. Owned serials are registered under
 * "personal.owned." keys so an administrator can restore an artifact only when no copy with that
 * serial remains in inventory, inn or any corpse.
 */
package org.melvazo.server;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.melvazo.shared.ArtifactFormula;

/**
 * Generated premium artifact records. The creation fee is part of the order price, so staff
 * restoration never charges the player again.
 */
final class PersonalArtifacts {
    record Spec(ArtifactFormula.Spec artifact, String serial, String owner, String title, String artwork) {
        /**
         * Base64url output never contains a tilde, so the encoded fields cannot break the split in
         * parse; serial and artwork stay unencoded and are checked by regex there instead.
         */
        String id() { return "personal~" + enc(artifact.id()) + "~" + serial + "~" + enc(owner) + "~" + enc(title) + "~" + artwork; }
    }
    static String enc(String v) { return Base64.getUrlEncoder().withoutPadding().encodeToString(v.getBytes(StandardCharsets.UTF_8)); }
    static String dec(String v) { return new String(Base64.getUrlDecoder().decode(v), StandardCharsets.UTF_8); }
    /**
     * Rejects non-strings, a wrong prefix and ids over 1,000 characters, returning null rather
     * than throwing, as every other failure here does.
     */
    static Spec parse(Object id) { if (!(id instanceof String s) || !s.startsWith("personal~") || s.length() > 1_000) return null;
        // The limit of -1 keeps trailing empty fields, so an id ending in an extra tilde yields
        // seven parts and fails the length check.
        try { String[] p = s.split("~", -1);
            if (p.length != 6 || !p[2].matches("[a-f0-9]{32}") || !p[5].matches("[A-Za-z0-9_-]+\\.(png|gif|jpg)")) return null;
            ArtifactFormula.Spec artifact = ArtifactFormula.parse(dec(p[1])); String owner = dec(p[3]), title = dec(p[4]);
            return artifact != null && !owner.isBlank() && !title.isBlank() && title.length() <= 60 ? new Spec(artifact, p[2], owner, title, p[5]) : null;
        } catch (IllegalArgumentException e) { return null; } }
    /**
     * Parses the result of RuneCrafting.base(id) rather than the raw id.
     */
    static Spec of(String id) { return parse(RuneCrafting.base(id)); }
    /**
     * Registers each artifact this account owns, wherever it is kept, under
     * personal.owned.<serial>; several copies with one serial share one key.
     */
    static void remember(Account a) { List<String> all = new ArrayList<>(a.inventory.keySet()); all.addAll(a.inn.keySet());
        for (Account.Corpse c : a.corpses) all.addAll(c.items.keySet());
        for (String id : all) { Spec s = of(id); if (s != null && s.owner.equals(a.name)) a.premium.put("personal.owned." + s.serial, id); } }
    /**
     * Matches on serial alone, so a copy counts here whoever is named as its owner.
     */
    static boolean held(Account a, String serial) { List<String> all = new ArrayList<>(a.inventory.keySet()); all.addAll(a.inn.keySet());
        for (Account.Corpse c : a.corpses) all.addAll(c.items.keySet());
        return all.stream().map(PersonalArtifacts::of).filter(Objects::nonNull).anyMatch(s -> s.serial.equals(serial)); }
    /**
     * Type 12 gives 200, type 1 or 9 gives 100, and any other type below 10, including negatives,
     * gives 150.
     */
    static int fee(int type) { return type >= 10 ? 200 : type == 1 || type == 9 ? 100 : 150; }
    static void art(Game g, String file) throws IOException { Game.require(file.matches("[A-Za-z0-9_-]+\\.(png|gif|jpg)"), "Choose an approved artwork filename.");
        Path p = UploadedArtwork.resolve(g, file); Game.require(Files.isRegularFile(p), "Upload artwork in Personal Services before ordering.");
        // ImageIO.read returns null when no reader handles the file, so an undecodable upload
        // fails this check instead of throwing.
        BufferedImage i = ImageIO.read(p.toFile()); Game.require(i != null && i.getWidth() > 0 && i.getHeight() > 0 && i.getWidth() <= 150 && i.getHeight() <= 150, "Artifact artwork must fit within 150 by 150 pixels."); }
    /**
     * Returns false for commands outside this set so the caller can try other handlers; otherwise
     * returns true once handled.
     */
    static boolean command(Game g, Game.Player p, String line) throws IOException { List<String> x = ChatArguments.parse(line); String c = x.get(0); List<String> a = x.subList(1, x.size()); Account me = p.account;
        if (!Set.of("\\personal_order", "\\personal_cancel", "\\personal_approve", "\\personal_upgrade", "\\personal_restore", "\\personal_list").contains(c)) return false;
        switch (c) {
            case "\\personal_order" -> { StaffCommands.arity(a, 3); ArtifactFormula.Spec artifact = ArtifactFormula.parse(a.get(0)); Game.require(artifact != null, "Choose a valid artifact configuration."); String title = a.get(1);
                Game.require(!title.isBlank() && title.length() <= 60 && !title.contains("\n") && !title.contains("\t"), "Enter a name of 1–60 characters."); art(g, a.get(2));
                // Example: a formula price of 900 with type 9 quotes 1000; addExact throws
                // ArithmeticException rather than wrapping on overflow.
                Spec s = new Spec(artifact, UUID.randomUUID().toString().replace("-", ""), me.name, title, a.get(2)); int price = Math.addExact(ArtifactFormula.calculate(artifact).price(), fee(artifact.type()));
                // Nothing is charged yet, and a new order replaces any earlier one.
                me.premium.put("personal.order", s.id()); me.premium.put("personal.price", Integer.toString(price)); g.store.save(me); g.event(p, "Personal artifact requested: " + title + ". Price: " + price + " Titanium including creation. A dealer must approve it; use \\personal_cancel to cancel."); }
            case "\\personal_cancel" -> { StaffCommands.arity(a, 0); me.premium.remove("personal.order"); me.premium.remove("personal.price"); me.premium.remove("personal.batch"); me.premium.remove("personal.batch.price"); g.store.save(me); g.event(p, "Personal artifact order cancelled."); }
            // The price is recomputed and compared with the quoted string so a changed formula
            // cannot charge a different amount; funds, space and the held check all run before the
            // balance is debited, so a failed check leaves the account untouched.
            case "\\personal_approve" -> { StaffCommands.arity(a, 1); Game.require(p.roles.contains(StaffRole.ADMIN) || p.roles.contains(StaffRole.DEALER), "Dealer or administrator access required."); Account target = StaffCommands.account(g, a.get(0)); Spec s = parse(target.premium.get("personal.order")); Game.require(s != null && s.owner.equals(target.name), "No valid personal artifact order."); art(g, s.artwork); int amount = Math.addExact(ArtifactFormula.calculate(s.artifact).price(), fee(s.artifact.type())); Game.require(Integer.toString(amount).equals(target.premium.get("personal.price")), "The price changed. Ask the player to submit the order again."); Game.require(Amounts.has(target.platinum, amount), "The character cannot afford this order."); g.carrying.requireSpace(target, s.id(), 1); Game.require(!held(target, s.serial), "This order has already been fulfilled."); target.platinum = target.platinum.subtract(Amounts.n(amount)); target.add(s.id(), 1); target.premium.remove("personal.order"); target.premium.remove("personal.price"); g.store.save(target); g.event(p, "Personal artifact delivered to " + target.label() + " for " + amount + " Titanium."); Game.Player online=g.groupCombat.player(target.name); if(online!=null) g.event(online,"Your personal artifact "+s.title+" has been delivered."); }
            // Reports only registered serials; registration comes from remember, not from
            // ordering.
            case "\\personal_list" -> { StaffCommands.arity(a, 0); for (var e : me.premium.entrySet()) if (e.getKey().startsWith("personal.owned.")) { Spec s = of(e.getValue()); if (s != null) g.event(p, s.serial + ": " + s.title + " — " + (held(me, s.serial) ? "in your belongings" : "eligible for staff restoration")); } }
            // Refused when a destroyed marker exists for the serial or any copy is still held, so
            // restoration never creates a second copy and charges nothing.
            case "\\personal_restore" -> { StaffCommands.arity(a, 2); Game.require(p.roles.contains(StaffRole.ADMIN), "Administrator access required for restoration."); Account target=StaffCommands.account(g,a.get(0)); String id=target.premium.get("personal.owned."+a.get(1)); Spec s=id==null?null:of(id); Game.require(s!=null&&s.owner.equals(target.name)&&!target.premium.containsKey("personal.destroyed."+s.serial),"No registered personal artifact with that serial."); Game.require(!held(target,s.serial),"The artifact already exists in the character's inventory, inn or corpse."); g.carrying.requireSpace(target,id,1); target.add(id,1); g.store.save(target); g.event(p,"Restored "+s.title+" without creating a second copy."); }
            // Requires exactly one unequipped copy. The charge is only the formula price
            // difference, so the creation fee is not paid again: an old price of 800 and a new
            // price of 1100 cost 300. The same serial, owner, title and artwork are kept, and any
            // enchantment and then instance data from the old id are wrapped around the new id in
            // that order.
            case "\\personal_upgrade" -> { StaffCommands.arity(a,2); String oldId=a.get(0); Spec s=of(oldId); ArtifactFormula.Spec n=ArtifactFormula.parse(a.get(1)); Game.require(s!=null&&s.owner.equals(me.name)&&me.count(oldId)-me.equippedCount(oldId)==1,"Select one of your unequipped personal artifacts."); Game.require(n!=null&&n.level()>=s.artifact.level(),"Keep the equipment type and choose an equal or higher level."); int charge=ArtifactFormula.calculate(n).price()-ArtifactFormula.calculate(s.artifact).price(); Game.require(charge>=0&&!n.equals(s.artifact),"Choose a different configuration of equal or greater value."); Game.require(Amounts.has(me.platinum,charge),"Not enough Titanium for the price difference."); String id=new Spec(n,s.serial,s.owner,s.title,s.artwork).id(); RuneCrafting.Enchantment e=RuneCrafting.parse(ItemInstances.base(oldId)); if(e!=null) id=new RuneCrafting.Enchantment(id,e.fire(),e.cold(),e.lightning(),e.cast()).id(); ItemInstances.Instance inst=ItemInstances.parse(oldId); id=inst==null?id:new ItemInstances.Instance(id,inst.serial(),inst.kind(),inst.tier(),inst.durability(),inst.maximum(),inst.quint(),inst.boosted()).id(); me.platinum=me.platinum.subtract(Amounts.n(charge)); me.add(oldId,-1); me.add(id,1); g.store.save(me); g.event(p,"Personal artifact upgraded for "+charge+" Titanium; creation fee not charged again."); }
            default -> { } }
        return true; }
}
