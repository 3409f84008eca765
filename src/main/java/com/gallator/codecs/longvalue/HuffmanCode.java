package com.gallator.codecs.longvalue;

import java.util.BitSet;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Builds prefix codes from symbol counts. Codes are index-aligned with the counts, and bit j of a
 * code is the j-th bit written by Utilities.writeBits. A single symbol gets the empty code.
 */
public class HuffmanCode {

    /**
     * A node of the code tree: a leaf holds the index of its symbol, an inner node its two
     * children.
     */
    public static class HuffmanTree implements Comparable<HuffmanTree> {
        final long weight;
        final int height;
        final int symbol;
        final HuffmanTree zero;
        final HuffmanTree one;

        HuffmanTree(long weight, int symbol) {
            this.weight = weight;
            this.height = 0;
            this.symbol = symbol;
            this.zero = null;
            this.one = null;
        }

        HuffmanTree(HuffmanTree zero, HuffmanTree one) {
            this.weight = zero.weight + one.weight;
            this.height = Math.max(zero.height, one.height) + 1;
            this.symbol = -1;
            this.zero = zero;
            this.one = one;
        }

        /**
         * Lighter trees first; among equal weights the lower tree first, which keeps codes short
         * when many counts are zero.
         */
        @Override
        public int compareTo(HuffmanTree that) {
            if (this.weight != that.weight) {
                return Long.compare(this.weight, that.weight);
            }
            return Integer.compare(this.height, that.height);
        }
    }

    /**
     * Zero and negative counts weigh nothing, but their symbols still get codes.
     */
    public static HuffmanTree buildTree(int[] counts) {
        PriorityQueue<HuffmanTree> queue = new PriorityQueue<>();
        for (int i = 0; i < counts.length; i++) {
            queue.add(new HuffmanTree(Math.max(counts[i], 0), i));
        }
        while (queue.size() > 1) {
            queue.add(new HuffmanTree(queue.poll(), queue.poll()));
        }
        return queue.poll();
    }

    public static void buildCodes(HuffmanTree tree, BitSet prefix, int prefixLength, BitSet[] codes, int[] codeLengths) {
        if (tree == null) {
            return;
        }
        if (tree.symbol >= 0) {
            codes[tree.symbol] = prefix;
            codeLengths[tree.symbol] = prefixLength;
            return;
        }
        buildCodes(tree.zero, (BitSet) prefix.clone(), prefixLength + 1, codes, codeLengths);
        BitSet onePrefix = (BitSet) prefix.clone();
        onePrefix.set(prefixLength);
        buildCodes(tree.one, onePrefix, prefixLength + 1, codes, codeLengths);
    }

    public static void getCodes(List<Integer> counts, BitSet[] codes, int[] codeLengths) {
        buildCodes(buildTree(toArray(counts)), new BitSet(), 0, codes, codeLengths);
    }

    public static int[] getCodesLengths(List<Integer> counts) {
        int[] codeLengths = new int[counts.size()];
        getCodes(counts, new BitSet[counts.size()], codeLengths);
        return codeLengths;
    }

    private static int[] toArray(List<Integer> counts) {
        int[] array = new int[counts.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = counts.get(i);
        }
        return array;
    }
}
