package com.example.arcade;

import java.util.List;

/**
 * Blackjack hand values. A card is an index 0..51 of one deck: rank = index % 13 with 0 the ace,
 * 1..8 the twos to nines and 9..12 the ten and the faces; a negative index (a hidden card) counts nothing.
 */
public final class BlackjackRules {
    private BlackjackRules() {}

    /** Hand total; one ace counts 11 when that does not bust the hand (a soft total). */
    public static int total(List<Integer> cards) {
        int sum = 0;
        boolean ace = false;
        for (int c : cards) {
            if (c < 0) continue;
            int rank = c % 13;
            if (rank == 0) {
                ace = true;
                sum += 1;
            } else {
                // Ranks 9..12 give 10..13, capped at 10.
                sum += Math.min(10, rank + 1);
            }
        }
        // Only one ace may count 11, since two would make 22. Ace, ace, nine is 1 + 1 + 9 = 11,
        // plus 10 gives 21.
        return ace && sum + 10 <= 21 ? sum + 10 : sum;
    }

    /** A natural: 21 on exactly the first two cards. */
    public static boolean natural(List<Integer> cards) {
        return cards.size() == 2 && total(cards) == 21;
    }
}
