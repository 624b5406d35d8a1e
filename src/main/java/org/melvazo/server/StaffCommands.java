/*
 * Parses one command line from a player and runs the matching game action, checking permissions
 * per command. execute first offers the command to the admin-tools and siege handlers. Next comes
 * a switch of commands open to players or guarded by their own role checks, each of which returns.
 * Anything left passes an administrator check into a second switch, whose default rejects the name
 * as unknown. The static helpers find players and accounts, parse bounded numbers and durations,
 * and move a player between rooms. Rejections go through require or are thrown as
 * IllegalArgumentException with a message meant for the player.
 */
package org.melvazo.server;

import static org.melvazo.server.Game.require;

import java.io.IOException;
import java.math.BigInteger;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.melvazo.server.Game.Player;
import org.melvazo.server.World.Room;

/**
 * Stateless holder of the command dispatcher and its helpers. Every member is static and works
 * only on the Game and Player passed in.
 */
final class StaffCommands {
    /**
     * The first parsed part is the command word: its leading character is dropped and the rest is
     * lower-cased, so the command names are case-insensitive. The remaining parts are the
     * arguments. The returns inside the first switch are what keep player commands away from the
     * administrator check further down.
     */
    static void execute(Game game, Game.Player player, String line) throws IOException {
        List<String> parts = ChatArguments.parse(line);
        String name = parts.get(0).substring(1).toLowerCase(Locale.ROOT);
        List<String> arguments = parts.subList(1, parts.size());
        // Computed once and reused by every administrator guard and by the role-dependent help
        // lines below.
        boolean admin = player.roles.contains(StaffRole.ADMIN);
        // The admin-tools and siege handlers see the command first. When either reports it
        // handled, nothing below runs, including the administrator check, so those handlers must
        // do their own permission checks.
        if (game.adminTools.command(player, name, arguments)) return;
        if (game.sieges.command(player, name, arguments)) return;
        switch (name) {
            // Estate commands need the Head Admin role in particular, not just administrator
            // access.
            case "estate_gift", "estate_inspect", "estate_boss_reset" -> { require(player.roles.contains(StaffRole.HEAD_ADMIN),"Head Admin access required."); game.estates.headAdmin(player,name,arguments); return; }
            case "lottery" -> { arity(arguments,0); TitanLottery.info(game, player); return; }
            // Locating the crop changes the player's account, so it is saved straight away.
            case "crop_find" -> { arity(arguments,0); TitanLottery.locate(game, player, System.currentTimeMillis()); game.store.save(player.account); return; }
            case "lottery_buy" -> { arity(arguments,0); TitanLottery.buy(game, player); return; }
            // One case serves both channels. The boolean passed is true only for staff_chat.
            case "trade_chat", "staff_chat" -> { arity(arguments,1); Communication.special(game, player, arguments.get(0), name.equals("staff_chat")); return; }
            // region and world call the same channel method. The flag is true for the regional
            // channel and false for the world-wide one.
            case "region" -> { arity(arguments,1); Communication.channel(game, player, arguments.get(0), true); return; }
            case "world" -> { arity(arguments,1); Communication.channel(game, player, arguments.get(0), false); return; }
            case "tournament" -> { arity(arguments,0); game.tournaments.info(player, System.currentTimeMillis()); return; }
            case "quest_reward" -> { arity(arguments,1); QuestPointRewards.buy(game, player, arguments.get(0)); return; }
            case "weekly_info" -> { arity(arguments,0); game.event(player, "Weekly games: Tuesday 100–199, Wednesday 200–299, Thursday 300–360, at 15:00 and 23:00 Helsinki. Join once per day at a town star, without a group. Use Competitions → Weekly games."); return; }
            case "weekly_join" -> { arity(arguments,0); game.weekly.join(player, System.currentTimeMillis()); return; }
            case "weekly_leave" -> { arity(arguments,0); game.weekly.leave(player); return; }
            case "weekly_action" -> { arity(arguments,2); game.weekly.command(player, arguments.get(0), arguments.get(1), System.currentTimeMillis()); return; }
            // The two bounds are each limited to 1–10000 by number, which rejects values outside
            // that range before the weekly games open.
            case "weekly_open" -> { require(admin,"Administrator access required."); arity(arguments,3); game.weekly.open(arguments.get(0), number(arguments.get(1),1,10000), number(arguments.get(2),1,10000), System.currentTimeMillis()); return; }
            case "weekly_finish" -> { require(admin,"Administrator access required."); arity(arguments,0); game.weekly.finish(System.currentTimeMillis()); return; }
            case "event_info" -> { arity(arguments,0); game.hunts.info(player); return; }
            // The account is saved after delivery so the claimed reward persists.
            case "event_claim" -> { arity(arguments,0); game.hunts.deliver(player); game.store.save(player.account); return; }
            // The hunt kind is the part of the name after "skip_": "skip_soul".substring(5) gives
            // "soul" and "skip_hunt" gives "hunt".
            case "skip_soul", "skip_hunt" -> { arity(arguments,0); game.hunts.skip(player, name.substring(5), System.currentTimeMillis()); return; }
            case "event_open" -> { require(admin,"Administrator access required."); arity(arguments,1); game.hunts.open(arguments.get(0), System.currentTimeMillis()); return; }
            case "spheres_open" -> { require(admin,"Administrator access required."); arity(arguments,0); game.spheres.spawn(System.currentTimeMillis()); return; }
            case "quest_points" -> { arity(arguments,0); game.event(player,"Quest points: "+QuestPointRewards.balance(player.account)); return; }
            case "quest_points_add" -> {
                require(admin,"Administrator access required."); arity(arguments,2);
                // The target may be offline, in which case account loads it from the store. It is
                // saved explicitly because the award only changes the in-memory account. new
                // BigInteger rejects amounts that are not numbers.
                Account target=account(game,arguments.get(0)); QuestPointRewards.award(target,new BigInteger(arguments.get(1))); game.store.save(target); game.event(player,"Quest points awarded."); return;
            }
            case "tournament_buy" -> { arity(arguments,1); TournamentRewards.buy(game, player, arguments.get(0), System.currentTimeMillis()); return; }
            case "tourney", "tournament_join" -> { arity(arguments,0); game.tournaments.join(player, System.currentTimeMillis()); return; }
            case "tournament_leave" -> { arity(arguments,0); game.tournaments.leave(player); game.event(player,"Left tournament."); return; }
            case "tournament_open" -> {
                require(admin,"Administrator access required."); arity(arguments,2);
                // Both tournament bounds are parsed separately, each limited to 1–600.
                game.tournaments.open(number(arguments.get(0),1,600), number(arguments.get(1),1,600), System.currentTimeMillis()); return;
            }
            case "powerup" -> { arity(arguments,0); PowerUps.toggle(game, player); return; }
            // No arity check here: AutoPotions.configure receives the raw argument list and
            // validates it itself.
            case "autopotion" -> { AutoPotions.configure(game, player, arguments); return; }
            case "nomelee" -> {
                // The setting is stored as a string in the premium map. A missing key reads as
                // "false", so the first use stores "true" and disables melee, and each later use
                // flips it again.
                arity(arguments,0); boolean disabled=!Boolean.parseBoolean(player.account.premium.getOrDefault("noMelee","false"));
                player.account.premium.put("noMelee",Boolean.toString(disabled)); game.event(player,"Melee attacks "+(disabled?"disabled.":"enabled.")); return;
            }
            case "genetics" -> { arity(arguments,0); Genetics.info(game, player, System.currentTimeMillis()); return; }
            case "genetics_subscribe" -> { arity(arguments,1); Genetics.subscribe(game, player, number(arguments.get(0),1,90), System.currentTimeMillis()); return; }
            case "familiar","pet" -> { arity(arguments,0); Familiars.info(game, player); return; }
            // The name is optional. When it is absent, an empty string is passed, so
            // Familiars.summon decides what a missing name means.
            case "summon_pet","call_familiar" -> { require(arguments.size()<=1,"Use \\summon_pet [name]."); Familiars.summon(game, player, arguments.isEmpty()?"":arguments.get(0)); return; }
            case "hide_pet","dismiss_familiar" -> { arity(arguments,0); Familiars.dismiss(game, player); return; }
            case "pet_train" -> { arity(arguments,0); Familiars.train(game, player); return; }
            case "catching_codfish" -> { arity(arguments,0); Fishing.codQuest(game, player); return; }
            case "farm" -> { arity(arguments,0); Farming.inspect(game, player, System.currentTimeMillis()); return; }
            // The furnace site is chosen from what the player carries. Any carried "farm_furnace"
            // instance makes that the site; otherwise the fixed site identifier in the code is
            // used. The amount is parsed by BuildingServices.amount rather than number.
            case "melt" -> { arity(arguments,2); String site=!ToolInstances.carried(player.account,"farm_furnace").isEmpty()?"farm_furnace":"47641"; Furnace.melt(game, player, arguments.get(0), BuildingServices.amount(arguments.get(1)), site); return; }
            case "seeds" -> { arity(arguments,2); Farming.seeds(game, player, arguments.get(0), BuildingServices.amount(arguments.get(1))); return; }
            case "mow" -> { arity(arguments,0); Farming.mow(game, player, System.currentTimeMillis(), false); return; }
            case "farm_supplies" -> { arity(arguments,1); Farming.supplies(game, player, arguments.get(0)); return; }
            case "mine" -> { arity(arguments,0); Mining.license(game, player, System.currentTimeMillis()); return; }
            case "superpower" -> {
                // With no argument the command only prints usage. Any other argument count must
                // then be exactly one.
                if(arguments.isEmpty()) { game.event(player,"At Travelers Well, use \\superpower \"Lycanthropy\", \"Porphyria\", \"Hysteria\" or \"Obsession\" with 25 of its required resource."); return; }
                arity(arguments,1); game.superpowers.quest(player,arguments.get(0),System.currentTimeMillis()); game.store.save(player.account); return;
            }
            case "doppel" -> {
                arity(arguments,0);
                // A second purchase is refused while the previous hour is still running, so time
                // can't be stacked by paying twice.
                require(player.account.doppelUntil<=System.currentTimeMillis(),"Doppelganger is already active.");
                // The price comes from the testing settings under "doppel.platinum.cost", falling
                // back to 20. Titanium is stored in the platinum field.
                int price=game.testing.integer("doppel.platinum.cost",20);
                require(Amounts.has(player.account.platinum,price),"Not enough Titanium: "+price+" required.");
                // The balance is checked on the line above before subtracting, so the balance is
                // not driven below the price. Example: a balance of 25 and a price of 20 leaves 5.
                player.account.platinum=player.account.platinum.subtract(Amounts.n(price));
                // Activation lasts 3,600,000 ms, which is one hour from now.
                player.account.doppelUntil=System.currentTimeMillis()+3_600_000L;
                game.event(player,"Doppelganger online-list display activated for one hour."); return;
            }
            // Setting the expiry to 0 ends the display at once. The price already paid is not
            // returned.
            case "show_doppel" -> { arity(arguments,0); player.account.doppelUntil=0; game.event(player,"Doppelganger display disabled."); return; }
            case "compose" -> { arity(arguments,2); Mailbox.compose(game, player, arguments.get(0), arguments.get(1)); return; }
            case "mail" -> { arity(arguments,0); Mailbox.read(game, player); return; }
            case "mail_delete" -> { arity(arguments,1); Mailbox.delete(game, player, arguments.get(0)); return; }
            case "sendgold", "sendpt" -> { arity(arguments,2); CurrencyTransfers.send(game, player, arguments.get(0), arguments.get(1), name.equals("sendpt")); return; }
            // Limited to 0–50. Zero turns automatic retreat off, and any other value is the health
            // percentage that triggers it.
            case "wimpy" -> { arity(arguments,1); player.account.wimpy=number(arguments.get(0),0,50); game.event(player,player.account.wimpy==0?"Automatic retreat disabled.":"Automatic retreat at "+player.account.wimpy+"% health."); return; }
            // Resting is refused while the player has a target. Clearing the route stops any
            // queued movement before resting is toggled.
            case "relax" -> { arity(arguments,0); require(player.target.isEmpty(),"Cannot rest in combat."); player.route.clear(); player.resting=!player.resting; game.event(player,"Resting: "+player.resting); return; }
            case "locborn" -> {
                // If the account's own birth room is not a loaded room, the world's default birth
                // room is used instead.
                arity(arguments,0); Room birth=game.world.rooms.get(player.account.birth); if(birth==null) birth=game.world.rooms.get(game.world.birth);
                game.event(player,"Birth location: "+birth.name()+" ("+birth.id()+") — "+birth.region()); return;
            }
            case "skills" -> {
                // Both maps are sent through their toString form. The false argument to
                // progression.skills is passed exactly as given.
                arity(arguments,0); Map<?,?> guild=game.world.progression.skills(player.account,false);
                Map<?,?> cult=game.religion.skills(player.account);
                game.event(player,"Learned guild bonuses: "+guild); game.event(player,"Active cult bonuses: "+cult); return;
            }
            case "tell", "whisper" -> { arity(arguments,2); Communication.whisper(game, player, arguments.get(0), arguments.get(1)); return; }
            case "notell" -> { arity(arguments,0); Communication.noTell(game, player); return; }
            case "backup", "backup_status" -> {
                // The backups object can be null when backups are not configured, which is checked
                // before either branch uses it.
                require(admin,"Administrator access required."); arity(arguments,0); require(game.backups!=null,"Server backups are not configured.");
                // backup creates a backup now and reports only the file name of the returned path.
                // backup_status shows the next scheduled time, converted from epoch milliseconds
                // to an Instant.
                if(name.equals("backup")) game.event(player,"Verified backup: "+game.backups.create(game, System.currentTimeMillis()).getFileName());
                else game.event(player,"Next automatic backup: "+Instant.ofEpochMilli(game.backups.nextAt)); return;
            }
            // No arity check, so any arguments are ignored. The general lines are sent to
            // everyone. Further lines appear only when the player is an administrator or holds the
            // matching dealer, pastor or moderator role.
            case "help", "?" -> {
                game.event(player,"General: \\quest_points, \\quest_reward, \\region [message], \\world [message], \\tournament, \\tournament_join, \\tournament_leave, \\tournament_buy, \\help, \\nomelee, \\powerup, \\autopotion health|mana item-id percent (0 disables), \\wimpy, \\relax, \\locborn, \\skills, \\info, \\who, \\balance, \\roles, \\tell \"Name\" \"Message\", \\notell, \\group_invite, \\group_accept, \\group_decline, \\group_leave, \\group_kick, \\group_leader, \\group, \\group_say, \\assist, \\protect, \\auto_attack, \\spouse");
                game.event(player,"World events: \\weekly_info, \\weekly_join, \\weekly_leave; \\event_info, \\event_claim, \\skip_soul, \\skip_hunt (1 Titanium toward 3 required). Complete five Spheres of Fate at the The Wayfarer's Well Healer.");
                game.event(player,"Paid services (Titanium): clan creation 1000; character name 100; clan name 200; clan logo 200; personal portrait 250; artifact picture 60; artifact name 10; pet portrait 650; pet name 100; clan portrait leader 650, each member 100. Use the Emporium; artwork is charged only on approval.");
                game.event(player,"Personal services: \\avatar_request filename, \\avatar_cancel, \\avatar_standard, \\avatar_use filename; \\personal_order artifact-id \"name\" artwork, \\personal_cancel, \\personal_list, \\personal_upgrade item-id artifact-id.");
                game.event(player,"Marriage: \\wedding_accept, \\wedding_decline, \\wedding_upgrade, \\wedding_invite name, \\divorce_accept, \\divorce_decline. Religion: \\religion_ranking, \\r \"message\".");
                game.event(player,"Private shops: \\shop_status, \\shop_stock item-id quantity price GOLD|TITANIUM, \\shop_remove item-id quantity, \\shop_price item-id price, \\shop_fund GOLD|TITANIUM amount, \\shop_collect GOLD|TITANIUM amount, \\shop_renew, \\shop_cancel; exchanges: \\exchange_rate ask bid, \\exchange_buy amount, \\exchange_sell amount.");
                game.event(player,"Transfers: \\sendgold \"Name\" \"amount\", \\send_titanium \"Name\" \"amount\". Mail: \\compose \"Name\" \"message\", \\mail, \\mail_delete \"ID\"");
                game.event(player,"Clan: \\clan_list, \\clan_say, \\cb_balance, \\cb_deposit, \\cb_titanium_deposit, \\cb_draw, \\cb_titanium_draw, \\clan_add, \\clan_accept, \\clan_decline, \\clan_kick, \\clan_ban, \\clan_set_ordinary, \\clan_set_chief, \\clan_dismiss, \\clan_promote, \\clan_demote, \\clan_set_leader, \\clan_gold_limit, \\clan_titanium_limit, \\clan_set_motd");
                game.event(player,"Storage: \\inncheck, \\inncancel, \\innstatus; clan: \\cb_inncheck, \\cb_inncancel, \\cb_innup, \\clan_storage_limit [name] [items], \\clan_ranking.");
                game.event(player,"Alliance: \\ally_add, \\ally_accept, \\ally_decline, \\ally_quit, \\ally_list, \\ally_say. Wars: \\startwar, \\acceptwar, \\declinewar, \\stopwar, \\ceasefire, \\acceptcease, \\declinecease, \\clan_war_list.");
                if(admin) game.event(player,"Clan administration: \\clan_create \"Name\" (1,000 Titanium), \\make_me_leader \"Clan name\"");
                if(admin) game.event(player, "Admin: \\religion_exp Login signed-amount, \\double_rewards minutes (0 stops), \\tournament_open min max, \\treasure_open, \\spheres_open, \\event_open soul|hunt, \\server_refresh, \\backup, \\backup_status, \\speed, \\stop_the_server, \\invis, \\invul, \\restore, \\tele \"LOCATIONID or exact room name\" [\"Login\"], \\goto \"Login\", \\summon \"Login\", \\add_gold \"amount\", \\add_titanium \"amount\", \\add_exp \"amount\", \\set_level \"level\", \\add_item \"ID\" [\"0-5\" \"COUNT\"], \\say_for_all \"text\", \\debug_info, \\grant_role \"Login\" \"ROLE\", \\revoke_role \"Login\" \"ROLE\", \\ban \"Login\" \"reason\" \"minutes\", \\unban \"Login\"");
                if(admin || player.roles.contains(StaffRole.DEALER)) game.event(player,"Dealer: \\dealer_credit \"Login\" \"amount\"");
                if(admin || player.roles.contains(StaffRole.PASTOR)) game.event(player,"Pastor: \\wedding \"first\" \"second\"; partners use \\wedding_accept or \\wedding_decline");
                if(admin) game.event(player,"Bans: 1440 / 10080 / 43200 minutes, or permanent. Penalty: \\ball_chain \"Login\" \"reason\" \"minutes\"; \\unball_chain \"Login\".");
                game.event(player,"Chat: \\world, \\trade_chat, \\group_say, \\clan_say, \\ally_say, \\staff_chat followed by a quoted message.");
                if(admin || moderator(player)) game.event(player,"Moderation: \\mute \"Login\" \"minutes\", \\unmute \"Login\"");
                return;
            }
            // A player with no roles is shown as "Player"; otherwise the role set is printed as it
            // is.
            case "roles", "info" -> { arity(arguments,0); game.event(player, player.account.name+" — "+(player.roles.isEmpty()?"Player":player.roles)+"; room "+player.account.room+"; invisible="+player.invisible+"; invulnerable="+player.invulnerable); return; }
            // Only connected sessions are listed. Players with no roles also skip invisible
            // players and see roster names, while any staff role sees invisible players too, shown
            // by their label.
            case "who" -> { arity(arguments,0); game.event(player,"Players: "+String.join(", ",game.players.values().stream().filter(other->other.connected&&(!player.roles.isEmpty()||!other.invisible)).map(other->player.roles.isEmpty()?other.account.rosterName():other.account.label()).toList())); return; }
            case "balance" -> { arity(arguments,0); game.event(player,"Gold: "+player.account.gold+"; bank gold: "+player.account.bank+"; Titanium: "+player.account.platinum); return; }
            case "dealer_credit" -> {
                require(admin || player.roles.contains(StaffRole.DEALER),"Dealer access required."); arity(arguments,2);
                // The target can be offline, since account falls back to the store. The amount
                // goes through Amounts.positive before being added to the Titanium balance, and
                // the target is saved at once.
                Account target=account(game,arguments.get(0)); target.platinum=target.platinum.add(Amounts.positive(arguments.get(1))); game.store.save(target);
                game.event(player,"Credited Titanium to "+target.name+". No real-money payment was processed."); return;
            }
            case "mute","unmute","silence","unsilence" -> {
                // mute and silence are the same action, as are unmute and unsilence. Only
                // administrators and the two moderator roles pass.
                boolean mute=name.equals("mute")||name.equals("silence"); require(admin||moderator(player),"Moderator access required.");
                // Mute needs the login plus a duration; unmute needs the login only. A moderator
                // cannot act on an administrator account, but an administrator can.
                arity(arguments,mute?2:1); Account target=account(game,arguments.get(0)); require(admin||!game.store.isAdmin(target.name),"Cannot moderate an administrator.");
                // The duration token goes through expiry, so "30", "2h" and "1d" are all accepted.
                // Unmuting stores 0.
                target.mutedUntil=mute?expiry(arguments.get(1)):0; game.store.save(target);
                // The minutes shown are rounded up and never below 1. Example: a 10-minute mute
                // read a few ms later has about 599,990 ms left, and (599,990+59,999)/60,000 gives
                // 10.
                game.announcement(mute?"The gods took away "+target.label()+"’s power to speak for "+Math.max(1,(target.mutedUntil-System.currentTimeMillis()+59_999)/60_000)+" minutes.":"The gods restored "+target.label()+"’s power to speak.");
                // Sessions are matched by account identity. This only works because account
                // returns the live account object for online players; an offline target loaded
                // from the store matches no session.
                for(Player other:game.players.values()) if(other.account==target) game.event(other, mute?"The gods took away your power to speak for "+Math.max(1,(target.mutedUntil-System.currentTimeMillis()+59_999)/60_000)+" minutes.":"The gods restored your power to speak.");
                return;
            }
            // Unmatched names fall out of the switch to the administrator check and the second
            // switch.
            default -> { }
        }
        // Every command not handled above is administrator-only.
        require(admin,"Administrator access required.");
        switch (name) {
            case "estate_gift", "estate_inspect", "estate_boss_reset" -> { require(player.roles.contains(StaffRole.HEAD_ADMIN),"Head Admin access required."); game.estates.headAdmin(player,name,arguments); return; }
            // The minutes are limited to 0–525,600, the number of minutes in a 365-day year. The
            // help text describes 0 as stopping the event.
            case "double_rewards" -> { arity(arguments,1); BonusEvent.set(game, number(arguments.get(0),0,525_600)); return; }
            // The amount may be negative, so this can also reduce religion experience. The new
            // total is saved and echoed back.
            case "religion_exp" -> { arity(arguments,2); Account target=account(game,arguments.get(0)); BigInteger amount=new BigInteger(arguments.get(1)); target.religionXp=target.religionXp.add(amount); game.store.save(target); game.event(player,"Religion experience for "+target.label()+": "+target.religionXp); return; }
            case "treasure_open" -> { arity(arguments,0); game.treasure.open(System.currentTimeMillis()); return; }
            // From here on the cases do not return, but arrow cases never fall through, so execute
            // simply ends after the chosen case.
            case "speed" -> { arity(arguments,0); player.fast=!player.fast; game.event(player,"Fast movement: "+player.fast); }
            case "server_refresh" -> {
                // An IOException from the refresh is rethrown as IllegalArgumentException, so it
                // reaches the player as a rejection message instead of leaving execute as an
                // IOException.
                arity(arguments,0); try { ServerRefresh.apply(game); } catch(IOException e) { throw new IllegalArgumentException("Refresh rejected; active data retained: "+e.getMessage()); }
                game.event(player,"Server data refreshed. Players remain connected."); }
            // Both names reach the staff control handler as "restart_server", and the raw
            // arguments are passed through unchecked.
            case "stop_the_server", "restart_server" -> { game.staffControl.command(player,"restart_server",arguments); }
            case "invis" -> { arity(arguments,0); player.invisible=!player.invisible; game.event(player,"Hidden from player lists: "+player.invisible); }
            case "invul" -> { arity(arguments,0); player.invulnerable=!player.invulnerable; game.event(player,"Invulnerable: "+player.invulnerable); }
            // Health and mana are set to the maximum values the game computes for the account.
            case "restore" -> { arity(arguments,0); player.account.hp=game.maxHp(player.account); player.account.mana=game.magic.maxMana(player.account); game.event(player,"Health and mana restored."); }
            case "tele" -> {
                require(arguments.size()==1 || arguments.size()==2,"Usage: \\tele \"room ID or exact room name\" [\"Login\"]");
                // The first argument matches a room either by its numeric ID written as text or by
                // its name, ignoring case. The first loaded room that matches wins.
                Room target=game.world.rooms.values().stream().filter(room->String.valueOf(room.id()).equals(arguments.get(0)) || room.name().equalsIgnoreCase(arguments.get(0))).findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown room. Only loaded map destinations are available."));
                // With a second argument the named player, who must be connected, is moved instead
                // of the caller.
                Player subject=arguments.size()==2 ? player(game,arguments.get(1)) : player; teleport(game,subject,target.id());
                game.event(player,"Teleported "+subject.account.name+" to "+target.id());
            }
            case "goto", "summon" -> {
                // goto moves the caller to the other player's room, and summon moves the other
                // player to the caller's room. In both cases the other player must be online.
                arity(arguments,1); Player other=player(game,arguments.get(0)); Player subject=name.equals("goto")?player:other; teleport(game,subject,name.equals("goto")?other.account.room:player.account.room);
                game.event(player,"Moved "+subject.account.name+" to room "+subject.account.room); }
            case "add_gold", "add_platinum", "add_exp" -> {
                // These commands only ever change the caller's own account, and Amounts.positive
                // parses the amount.
                arity(arguments,1); BigInteger amount=Amounts.positive(arguments.get(0)); Account account=player.account;
                if(name.equals("add_gold")) account.gold=account.gold.add(amount); else if(name.equals("add_platinum")) account.platinum=account.platinum.add(amount); else account.xp=account.xp.add(amount);
                // The add_platinum name is reported as add_titanium to match the currency shown to
                // players.
                game.event(player,"Added "+amount+" ("+(name.equals("add_platinum")?"add_titanium":name)+")."); }
            case "set_level" -> {
                // The level is limited to 0–540 and written directly.
                arity(arguments,1); player.account.level=number(arguments.get(0),0,540);
                game.event(player,"Level set to "+player.account.level+". Guild training and base attributes are unchanged."); }
            case "add_item" -> {
                require(arguments.size()==1 || arguments.size()==3,"Usage: \\add_item \"ID\" [\"0-5\" \"COUNT\"]");
                // The ID is first normalised by world.itemIdentity, then it must name a loaded
                // item definition.
                String item=game.world.itemIdentity(arguments.get(0)); require(game.world.items.containsKey(item),"Unknown item ID; only loaded item definitions can be spawned.");
                // With one argument the item is added once at tier 0. With three, the tier is
                // limited to 0–5 and the count to 1–999.
                int tier=arguments.size()==3?number(arguments.get(1),0,5):0; int count=arguments.size()==3?number(arguments.get(2),1,999):1;
                if(tier==0){
                    // The sum is taken in long so a large existing count cannot overflow before
                    // the 999 stack limit is checked. Example: holding 990 and adding 10 gives
                    // 1000, which is refused.
                    require((long)player.account.count(item)+count<=999,"Stack limit reached."); player.account.add(item,count);
                } else {
                    require(game.world.equipment.definitions.containsKey(item),"Only equipment supports modifiers.");
                    // Tiered items are created as separate instances, each added with count 1.
                    // Asking for 3 at tier 2 creates three instances.
                    for(int index=0;index<count;index++) player.account.add(ItemInstances.create(game,item,"Violence",tier).id(),1);
                }
                game.event(player,"Added "+count+" x "+game.world.items.get(item).name()); }
            case "sfa", "say_for_all" -> { arity(arguments,1); require(!arguments.get(0).isBlank(),"Enter announcement text."); game.announcement("[Administrator] "+arguments.get(0)); }
            case "debug_info" -> { arity(arguments,0); game.event(player,"Tick "+game.ticks+"; rooms "+game.world.rooms.size()+"; mobs "+game.mobs.size()+"; sessions "+game.players.size()); }
            case "grant_role", "revoke_role" -> {
                // An unparsable role name is turned into a message listing every valid role.
                arity(arguments,2); StaffRole role; try{role=StaffRole.parse(arguments.get(1));}catch(IllegalArgumentException e){throw new IllegalArgumentException("Roles: "+Arrays.toString(StaffRole.values()));}
                // The command is refused only when all three hold: the role is ADMIN, the target
                // is the caller, and the command is revoke_role. Granting to oneself and revoking
                // from others still pass.
                require(role!=StaffRole.ADMIN || !account(game,arguments.get(0)).name.equals(player.account.name) || !name.equals("revoke_role"),"Cannot revoke your own administrator access here.");
                game.store.grant(account(game,arguments.get(0)).name,role,name.equals("grant_role"));
                // Online sessions of the target get their role set reloaded at once. If a session
                // no longer has ADMIN, its fast movement, invulnerability and invisibility are
                // switched off.
                for(Player other:game.players.values()) if(other.account.name.equals(account(game,arguments.get(0)).name)){other.roles=game.staffRoles(other.account.name); if(!other.roles.contains(StaffRole.ADMIN)){other.fast=false; other.invulnerable=false; other.invisible=false;}}
                game.event(player,"Role grant updated. Legacy admins.properties grants are managed by the server operator."); }
            case "ball_chain", "unball_chain" -> {
                // ball_chain needs login, reason and duration; unball_chain needs only the login.
                arity(arguments,name.equals("ball_chain")?3:1); Account target=account(game,arguments.get(0));
                // The penalty is stored as two premium entries: the expiry in epoch milliseconds
                // as text, and the reason.
                if(name.equals("ball_chain")){target.premium.put("penalty.ball.until",Long.toString(expiry(arguments.get(2)))); target.premium.put("penalty.ball.reason",arguments.get(1));}
                else {target.premium.remove("penalty.ball.until"); target.premium.remove("penalty.ball.reason");}
                // Current health and mana are clamped to the maxima computed after the entries
                // change, so they never exceed those maxima. The target is saved whether or not it
                // is online.
                target.hp=Math.min(target.hp,game.maxHp(target)); target.mana=Math.min(target.mana,game.magic.maxMana(target)); game.store.save(target);
                game.announcement("Ball and Chain "+(name.equals("ball_chain")?"applied to ":"removed from ")+target.label()+"."); }
            case "ban", "unban" -> {
                arity(arguments,name.equals("ban")?3:1); Account target=account(game,arguments.get(0)); require(!target.name.equals(player.account.name),"Cannot ban yourself.");
                // Penalties.ban turns the third argument into the ban expiry. Unbanning resets the
                // expiry to 0 and the reason to an empty string.
                target.bannedUntil=name.equals("ban")?Penalties.ban(arguments.get(2)):0; target.banReason=name.equals("ban")?arguments.get(1):""; game.store.save(target);
                // The session collection is copied first, so disconnecting and closing a session
                // cannot disturb the loop that is walking it.
                if(name.equals("ban")) for(Player other:new ArrayList<>(game.players.values())) if(other.account.name.equals(target.name)){game.clearCombat(other); game.disconnect(other.peer); other.peer.close();}
                game.announcement(name.equals("ban")?target.label()+" has been banned: "+target.banReason+" ("+arguments.get(2)+").":target.label()+" is no longer banned."); }
            default -> throw new IllegalArgumentException("Unknown command: \\"+name+". Use \\help for working commands.");
        }
    }

    /**
     * True for either moderator role. Administrators are checked separately by the callers.
     */
    static boolean moderator(Player player){return player.roles.contains(StaffRole.MODERATOR)||player.roles.contains(StaffRole.HEAD_MODERATOR);}
    /**
     * Finds only connected sessions whose account matches the login, taking the first match;
     * otherwise it rejects with "Player is not online."
     */
    static Player player(Game game,String login){return game.players.values().stream().filter(player->player.connected&&player.account.matchesName(login)).findFirst().orElseThrow(()->new IllegalArgumentException("Player is not online."));}
    /**
     * Returns the live account of any session whose account matches the login, without checking
     * whether it is connected. Only if there is none is the account loaded from the store, where
     * null means the character does not exist. Changes to a loaded account persist only after
     * game.store.save.
     */
    static Account account(Game game,String login)throws IOException{
        for(Player player:game.players.values()) if(player.account.matchesName(login))return player.account;
        Account loaded=game.store.load(login); require(loaded!=null,"Character not found."); return loaded;
    }
    /**
     * Combat is cleared and resting stopped before the room changes, and the account is saved at
     * once. No check is made that the room exists.
     */
    static void teleport(Game game,Player player,int room)throws IOException{game.clearCombat(player); player.resting=false; player.account.room=room; game.store.save(player.account);}
    /**
     * Requires exactly the expected number of arguments. The message reminds the player that
     * quoting keeps a name with spaces as one argument.
     */
    static void arity(List<String> arguments,int expected){require(arguments.size()==expected,"Wrong number of arguments. Use \\help; put names containing spaces in quotes.");}
    /**
     * Both bounds are inclusive. Non-numeric text, including values too large for an int, becomes
     * "Enter a whole number." Out-of-range numbers are rejected by require inside the try; that
     * rejection is not a NumberFormatException, so it passes through unchanged.
     */
    static int number(String value,int minimum,int maximum){
        try{int parsed=Integer.parseInt(value); require(parsed>=minimum&&parsed<=maximum,"Amount must be between "+minimum+" and "+maximum); return parsed;}
        catch(NumberFormatException exception){throw new IllegalArgumentException("Enter a whole number.");}
    }
    /**
     * Adds two ints after checking the sum in long against Integer.MAX_VALUE. Example:
     * 2,147,483,000 plus 1,000 is refused instead of wrapping to a negative value.
     */
    static int add(int left,int right){require((long)left+right<=Integer.MAX_VALUE,"Amount exceeds the stored balance limit."); return left+right;}
    /**
     * Turns a duration token into an absolute epoch-millisecond expiry. A trailing "h" means
     * hours, "d" means days, and no suffix means minutes. The number's upper bound is divided by
     * the multiplier, so any duration is capped at 525,600 minutes.
     */
    static long expiry(String token){
        String value=token.toLowerCase(Locale.ROOT); int multiplier=value.endsWith("h")?60:value.endsWith("d")?1_440:1;
        // Example: "2d" becomes "2" with multiplier 1,440, which adds 2×1,440×60,000 = 172,800,000
        // ms to now. The L suffix moves the final multiplication into long.
        if(multiplier!=1)value=value.substring(0,value.length()-1); return System.currentTimeMillis()+number(value,1,525_600/multiplier)*multiplier*60_000L;
    }
}
