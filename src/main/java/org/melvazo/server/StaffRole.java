/*
 * Maps staff role names, including common aliases, to enum constants.
 */
package org.melvazo.server;

import java.util.Locale;

enum StaffRole {
    HEAD_ADMIN, ADMIN, HEAD_MODERATOR, MODERATOR, DEALER, PASTOR;
    /**
     * Aliases are matched in lowercase with spaces turned into underscores. Any other text goes to
     * valueOf, which throws for unknown names.
     */
    static StaffRole parse(String text){return switch(text.strip().toLowerCase(Locale.ROOT).replace(' ','_')){case "moderator","moder","mod"->MODERATOR;case "main_moderator","main_mod","head_moderator","head_mod"->HEAD_MODERATOR;case "administrator","admin"->ADMIN;case "pastor","pastors","priest"->PASTOR;default->valueOf(text.strip().toUpperCase(Locale.ROOT).replace(' ','_'));};}
}
