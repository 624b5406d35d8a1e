/*
 * Handles an account's mail: sending a message to another account for one unit of the sender's
 * platinum balance, listing messages and marking them all read, deleting by id, and counting
 * unread messages at login. Messages are Account.Mail entries in each account's mail list. Each
 * change is saved through game.store before confirmation events are sent. If saving a sent message
 * fails, compose disconnects every session of the sender and the recipient and then rethrows.
 */
package org.melvazo.server;

import java.io.IOException;
import java.math.BigInteger;
import java.time.Instant;
import java.util.ArrayList;
import java.util.UUID;

/** Per-account mailbox: sending, reading and deleting mail. */
final class Mailbox {
    /**
     * Cap on a recipient's stored messages; with 100 already held, compose refuses a new one.
     */
    static final int LIMIT = 100;

    static void compose(Game game, Game.Player player, String recipientInput, String text)
            throws IOException {
        // A muted sender is rejected; mutedUntil must be at or before the current time.
        Game.require(player.account.mutedUntil <= System.currentTimeMillis(),
                player.account.silenceMessage());
        // Length is counted in UTF-16 chars, while control characters are checked per code point;
        // text made only of spaces fails isBlank.
        Game.require(!text.isBlank() && text.length() <= 240
                        && text.codePoints().noneMatch(Character::isISOControl),
                "Mail must contain 1–240 characters without control characters.");
        Account recipient = StaffCommands.account(game, recipientInput);
        Game.require(recipient.mail.size() < LIMIT,
                "Recipient mailbox is full.");
        // All checks run before any mutation, so a rejected message leaves both accounts
        // untouched.
        Game.require(Amounts.has(player.account.platinum, 1L),
                "Sending mail costs one Titanium.");
        // The random UUID string is the id that delete later matches; the message starts unread.
        recipient.mail.add(new Account.Mail(UUID.randomUUID().toString(),
                player.account.name, text, System.currentTimeMillis(), false));
        player.account.platinum = player.account.platinum.subtract(BigInteger.ONE);
        try {
            game.store.saveAccounts(player.account, recipient);
        } catch (IOException e) {
            // Disconnect both parties so the unsaved in-memory state is not used further.
            for (Game.Player other : new ArrayList<>(game.players.values())) {
                if (other.account == player.account || other.account == recipient) {
                    game.clearCombat(other);
                    other.connected = false;
                    game.players.remove(other.peer);
                    other.peer.close();
                }
            }
            throw e;
        }
        game.event(player, "Mail sent to " + recipient.name + ". Cost: 1 Titanium.");
        // Only connected sessions of the recipient are told about the new message.
        for (Game.Player other : game.players.values()) {
            if (other.connected && other.account == recipient) {
                game.event(other, "New mail from " + player.account.name + ". Use "
                        + "\\mail to read it.");
            }
        }
    }

    /**
     * Replaces each entry with a copy whose read flag is true, then saves, even when the list is
     * empty.
     */
    static void read(Game game, Game.Player player) throws IOException {
        Account account = player.account;
        for (int i = 0; i < account.mail.size(); i++) {
            Account.Mail mail = account.mail.get(i);
            account.mail.set(i, new Account.Mail(mail.id(), mail.sender(),
                    mail.text(), mail.sentAt(), true));
        }
        game.store.save(account);
        if (account.mail.isEmpty()) {
            game.event(player, "Your mailbox is empty.");
            return;
        }
        // Each line shows the id needed for delete and the send time as a UTC ISO-8601 instant.
        for (Account.Mail mail : account.mail) {
            game.event(player, "Mail " + mail.id() + " | "
                    + Instant.ofEpochMilli(mail.sentAt()) + " | " + mail.sender()
                    + ": " + mail.text());
        }
    }

    static void delete(Game game, Game.Player player, String id) throws IOException {
        // removeIf drops every entry with that id and returns false when none matched, so an
        // unknown id is rejected before anything is saved.
        Game.require(player.account.mail.removeIf(m -> m.id().equals(id)),
                "That message is not in your mailbox.");
        game.store.save(player.account);
        game.event(player, "Mail deleted.");
    }

    static void notifyLogin(Game game, Game.Player player) {
        // Counts entries whose read flag is false; nothing is sent when the count is zero.
        long unread = player.account.mail.stream().filter(m -> !m.read()).count();
        if (unread > 0) {
            game.event(player, "You have " + unread
                    + " unread mail message(s). Use \\mail.");
        }
    }
}
