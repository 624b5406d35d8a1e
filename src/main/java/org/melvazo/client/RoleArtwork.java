package org.melvazo.client;

/** The badge a staff role shows beside a player's name: a Forged Emblems staff key, or "" for none. */
final class RoleArtwork {
	static String icon(String role) {
		// Any other role gets "", meaning no badge. HEAD_ADMIN shares the ADMIN badge.
		return switch (role) {
			case "HEAD_ADMIN", "ADMIN" -> "forged-staff-admin";
			case "HEAD_MODERATOR" -> "forged-staff-main-moderator";
			case "MODERATOR" -> "forged-staff-moderator";
			case "DEALER" -> "forged-staff-dealer";
			case "PASTOR" -> "forged-staff-pastor";
			default -> "";
		};
	}
}
