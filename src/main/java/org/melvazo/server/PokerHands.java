package org.melvazo.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Cards of the weekly poker game (0..51: rank card%13 from two to ace, suit card/13) and the value of the best hand. */
final class PokerHands {
    static final List<String> RANKS = List.of("Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine", "Ten", "Jack", "Queen", "King", "Ace"), SUITS = List.of("Clubs", "Diamonds", "Hearts", "Spades");
    static String card(int card) { return RANKS.get(card % 13) + " of " + SUITS.get(card / 13); }
    /** The best hand of at most five of the cards: category (high card 0 .. straight flush 8), then the deciding ranks, in base 15; no cards score 0. */
    static long score(List<Integer> cards) { long best = 0; int size = Math.min(5, cards.size()); for (int mask = 0; mask < 1 << cards.size(); mask++) if (Integer.bitCount(mask) == size) { List<Integer> hand = new ArrayList<>(); for (int i = 0; i < cards.size(); i++) if ((mask >> i & 1) == 1) hand.add(cards.get(i)); best = Math.max(best, hand(hand)); } return best; }
    private static long hand(List<Integer> hand) {
        if (hand.isEmpty()) return 0;
        // Rank values run 2..14 (two to ace), so every digit fits below the base 15 of the score.
        Map<Integer, Integer> counts = new TreeMap<>(Comparator.reverseOrder()); for (int card : hand) counts.merge(card % 13 + 2, 1, Integer::sum);
        // Orders by count, then by rank, both descending: the full house 9,9,3,3,3 gives [3, 9]
        // and two pair K,K,4,4,A gives [13, 4, 14].
        List<Integer> ranks = new ArrayList<>(counts.keySet()); ranks.sort(Comparator.comparing((Integer rank) -> counts.get(rank)).reversed().thenComparing(Comparator.reverseOrder()));
        // Straight and flush need exactly five cards; a straight needs five distinct ranks
        // spanning 4, or the wheel A-2-3-4-5.
        boolean five = hand.size() == 5, flush = five && hand.stream().map(card -> card / 13).distinct().count() == 1, wheel = ranks.equals(List.of(14, 5, 4, 3, 2)), straight = five && ranks.size() == 5 && (ranks.get(0) - ranks.get(4) == 4 || wheel);
        // With a single rank, the second count is 0.
        int top = counts.get(ranks.get(0)), second = ranks.size() > 1 ? counts.get(ranks.get(1)) : 0;
        int category = straight && flush ? 8 : top == 4 ? 7 : top == 3 && second == 2 ? 6 : flush ? 5 : straight ? 4 : top == 3 ? 3 : top == 2 && second == 2 ? 2 : top == 2 ? 1 : 0;
        // The wheel is scored as five-high, so it ranks below a six-high straight: 4·15⁵ + 5·15⁴ =
        // 3,290,625.
        if (wheel && straight) ranks = List.of(5);
        // The category is the leading digit, followed by five rank digits padded with 0, so any
        // higher category outscores any lower one.
        long score = category; for (int i = 0; i < 5; i++) score = score * 15 + (i < ranks.size() ? ranks.get(i) : 0); return score;
    }
}
