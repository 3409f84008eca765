/*
 * Searches for the GoodEncoder bit-width list that gives the shortest total encoding of the
 * counted values. It starts from the single width log2 of the largest key, keeps prepending a
 * smaller width to a candidate, and queues each result that beats the best score so far. At the
 * end it appends 63 as a last width unless the existing width is already 63 or more.
 */
package com.gallator.codecs.longvalue;

import com.gallator.utils.Utilities;

import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

public class Tuner {

    public static LinkedList<Integer> optimalGoodBits(TreeMap<Long, Integer> counts) {
        LinkedList<Integer> bestArray = new LinkedList<>();
        bestArray.addFirst(Utilities.log2(counts.lastKey()));


        long bestScore = score(counts, toArray(bestArray));

        LinkedList<LinkedList<Integer>> candidates = new LinkedList<>();
        candidates.addFirst(bestArray);

        while (!candidates.isEmpty()) {
            LinkedList<Integer> candidate = candidates.removeFirst();

            // Widths stay strictly increasing from the front, and a child must beat the best score
            // found so far, not just its parent's score.
            for (int i = candidate.peekFirst() - 1; i >= 0; i--) {
                LinkedList<Integer> newCandidate = (LinkedList<Integer>) candidate.clone();
                newCandidate.addFirst(i);
                long newScore = score(counts, toArray(newCandidate));
                if (newScore < bestScore) {

                    candidates.addFirst(newCandidate);
                    bestScore = newScore;
                    bestArray = newCandidate;
                }
            }
        }

        if (Utilities.log2(counts.lastKey()) < 63) {
            bestArray.addLast(63);
        }
        return bestArray;
    }

    /**
     * Total bits: each value's GoodEncoder length times its frequency.
     */
    private static int score(TreeMap<Long, Integer> counts, int[] bits) {
        GoodEncoder codec = new GoodEncoder(bits);
        int length = 0;
        for (Map.Entry<Long, Integer> entry : counts.entrySet()) {
            length += codec.encodingLength(entry.getKey()) * entry.getValue();
        }
        return length;
    }

    private static int[] toArray(LinkedList<Integer> list) {
        int[] array = new int[list.size()];
        int index = 0;
        for (Integer value : list) {
            array[index++] = value;
        }
        return array;
    }

}
