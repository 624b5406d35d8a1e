/*
 * Checks two screen-text helpers: DurationText turns a count of seconds given as a string into a
 * clock reading, and RecipeFilter decides which category a recipe name belongs to.
 */
package org.melvazo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ScreenTextTest {
	@Test
	void durationsReadLikeTheServersClockAndGrowHoursAndDays() {
		assertEquals("0:00", DurationText.seconds("0"));
		assertEquals("59:59", DurationText.seconds("3599"));
		assertEquals("1:00:00", DurationText.seconds("3600"));
		// 172805 seconds is 2 days (172800) plus 5, so the clock after the day count reads
		// 0:00:05; -1 and text that is not a number are not shown as a time.
		assertEquals("2d 0:00:05", DurationText.seconds("172805"));
		assertEquals("permanent", DurationText.seconds("-1"));
		assertEquals("soon", DurationText.seconds("soon"));
	}

	@Test
	void aRecipeFallsInTheFirstMatchingCategoryAndAllShowsEverything() {
		assertTrue(RecipeFilter.matches("Artifacts", "Scroll of the Ember Blade / 0.75"));
		assertTrue(RecipeFilter.matches("Essences", "Apply Essence of Fire (Fabulous)"));
		// An essence recipe matches Essences but not the runes category, so a name is expected to
		// fall only in the first category it fits; TYPES[0] also accepts a name that otherwise
		// fits only Other.
		assertFalse(RecipeFilter.matches("Runes & enchantments", "Apply Essence of Fire (Fabulous)"));
		assertTrue(RecipeFilter.matches("Runes & enchantments", "Apply Rune of Speed"));
		assertTrue(RecipeFilter.matches("Power-ups", "Make 500 Grindstones"));
		assertTrue(RecipeFilter.matches("Potions & food", "Greater healing potion"));
		assertTrue(RecipeFilter.matches("Other", "Repair with Blacksmith Oil"));
		assertTrue(RecipeFilter.matches(RecipeFilter.TYPES[0], "Repair with Blacksmith Oil"));
	}
}
