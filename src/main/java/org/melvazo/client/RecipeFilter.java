package org.melvazo.client;

import java.util.regex.Pattern;

/** Laboratory recipe categories, told apart by the words of the recipe names the server sends. */
final class RecipeFilter {
	static final String[] TYPES = {"All", "Artifacts", "Power-ups", "Essences", "Runes & enchantments", "Potions & food", "Other"};
	/** One pattern per type after "All"; a recipe belongs to the first type whose pattern it matches, else to "Other". */
	private static final Pattern[] WORDS = {null, Pattern.compile(" / \\d+(\\.\\d+)?$"), Pattern.compile("^Make \\d+ "),
			Pattern.compile("essence", Pattern.CASE_INSENSITIVE), Pattern.compile("^Apply |\\brunes?\\b|enchant", Pattern.CASE_INSENSITIVE),
			Pattern.compile("\\b(potion|elixir|soup|broth|tea|herb|food|stew|bread)", Pattern.CASE_INSENSITIVE)};

	static boolean matches(Object type, String recipe) {
		// A null type or "All" accepts every recipe.
		if (type == null || type.equals(TYPES[0])) return true;
		// The first matching pattern decides the type, so a recipe that matches two patterns
		// belongs only to the earlier one. WORDS must stay in the same order as TYPES.
		for (int i = 1; i < WORDS.length; i++) if (WORDS[i].matcher(recipe).find()) return type.equals(TYPES[i]);
		return type.equals("Other");
	}
}
