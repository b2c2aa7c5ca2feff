package com.solletor.util;

import java.util.BitSet;

public class TextSimilarity {

    private static final int TEXT_SHINGLE_SIZE = 16;
    /**
     * 1 << 22 = 4,194,304 bits, which is 512 KiB. The mask keeps the low 22 bits of a hash.
     */
    private static final int TEXT_FINGERPRINT_BITS = 1 << 22;
    private static final int TEXT_FINGERPRINT_MASK = TEXT_FINGERPRINT_BITS - 1;
    private static final long TEXT_HASH_BASE = 257L;

    /**
     * Normalizes representation-only whitespace before comparing raw HTTP bodies.
     * <p>
     * Line endings become {@code \n}, runs of spaces and tabs collapse to one space and the result is trimmed;
     * all other characters remain unchanged.
     */
    public static String normalizeTextForSimilarity(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder normalized = new StringBuilder(value.length());
        boolean horizontalWhitespace = false;
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character == '\r') {
                // "\r\n" and a lone "\r" both become a single "\n".
                if (index + 1 < value.length() && value.charAt(index + 1) == '\n') {
                    index++;
                }
                character = '\n';
            }
            // Only spaces and tabs collapse. Consecutive newlines stay as they are, e.g. "a \t
            // b\n\nc" becomes "a b\n\nc".
            if (character == ' ' || character == '\t') {
                if (!horizontalWhitespace) {
                    normalized.append(' ');
                }
                horizontalWhitespace = true;
            } else {
                normalized.append(character);
                horizontalWhitespace = false;
            }
        }
        // trim() also strips leading and trailing newlines and other control characters.
        return normalized.toString().trim();
    }

    /**
     * O(n) estimate based on the longest common prefix and suffix of two Strings.
     */
    public static double alignedEdgeSimilarity(String left, String right) {
        // Both arguments must be non-null.
        int shorterLength = Math.min(left.length(), right.length());
        int prefixLength = 0;
        while (prefixLength < shorterLength
                && left.charAt(prefixLength) == right.charAt(prefixLength)) {
            prefixLength++;
        }

        int suffixLength = 0;
        // The suffix may only use characters the prefix did not, so the two never overlap. For
        // "aa" and "aaa": prefix 2, suffix 0, score 2*2/5 = 0.8.
        int remaining = shorterLength - prefixLength;
        while (suffixLength < remaining
                && left.charAt(left.length() - suffixLength - 1)
                == right.charAt(right.length() - suffixLength - 1)) {
            suffixLength++;
        }

        return left.isEmpty() && right.isEmpty() ? 1.0D
                : 2.0D * (prefixLength + suffixLength) / (left.length() + right.length());
    }

    /**
     * Builds a fixed 512 KiB Rabin–Karp fingerprint.
     * <p>
     * Short values fall back to one deterministic full-value hash. Each sixteen-UTF-16-code-unit shingle is
     * hashed into one long, which is then mapped to a bit of the fingerprint.
     */
    public static BitSet textFingerprint(String value) {
        BitSet fingerprint = new BitSet(TEXT_FINGERPRINT_BITS);
        // A string shorter than 16 characters sets exactly one bit, so any two differing short
        // strings usually score 0.
        if (value.length() < TEXT_SHINGLE_SIZE) {
            fingerprint.set(fingerprintIndex(value.hashCode()));
            return fingerprint;
        }

        // highestPower ends as 257^15, the weight of the character leaving the window. Arithmetic
        // wraps modulo 2^64 on both inputs alike, so equal shingles still hash equally.
        long highestPower = 1L;
        long rollingHash = 0L;
        for (int index = 0; index < TEXT_SHINGLE_SIZE; index++) {
            rollingHash = rollingHash * TEXT_HASH_BASE + value.charAt(index);
            if (index + 1 < TEXT_SHINGLE_SIZE) {
                highestPower *= TEXT_HASH_BASE;
            }
        }
        fingerprint.set(fingerprintIndex(rollingHash));

        for (int index = TEXT_SHINGLE_SIZE; index < value.length(); index++) {
            // The oldest character is removed before the shift, so the hash always covers exactly
            // 16 characters.
            rollingHash -= value.charAt(index - TEXT_SHINGLE_SIZE) * highestPower;
            rollingHash = rollingHash * TEXT_HASH_BASE + value.charAt(index);
            fingerprint.set(fingerprintIndex(rollingHash));
        }
        return fingerprint;
    }

    private static int fingerprintIndex(long hash) {
        // MurmurHash3 finalizer constants.
        hash ^= hash >>> 33;
        hash *= -49064778989728563L;
        hash ^= hash >>> 33;
        hash *= -4265267296055464877L;
        hash ^= hash >>> 33;
        // Only the low 22 bits are used, giving an index in [0, 4,194,303].
        return (int) hash & TEXT_FINGERPRINT_MASK;
    }

    /**
     * Estimates lexical similarity between two non-structured Strings based on their Rabin-Karp fingerprint intersection.
     * There is a small degree of estimation error, so this estimation does not guarantee perfect accuracy.
     */
    public static double fingerprintSimilarity(String left, String right) {
        BitSet leftFingerprint = textFingerprint(left);
        BitSet rightFingerprint = textFingerprint(right);
        int leftSize = leftFingerprint.cardinality();
        int rightSize = rightFingerprint.cardinality();
        if (leftSize == 0 || rightSize == 0) {
            // Without shared bits to score, fall back to exact comparison.
            return left.equals(right) ? 1.0D : 0.0D;
        }
        BitSet intersection = (BitSet) leftFingerprint.clone();
        intersection.and(rightFingerprint);
        // Repeated shingles set the same bit, so this compares distinct shingles. Unrelated
        // shingles that hash to the same bit raise the score.
        return (2.0D * intersection.cardinality()) / (leftSize + rightSize);
    }

    /**
     * Longest-Common-Subsequence Measure (LCS).
     * <p>
     * Estimates similarity between two Strings based on the longest common subsequence of characters.
     *
     * @implNote Takes O(m*n) time and O(m) space, so it is not recommended for long texts.
     */
    public static double lcsSimilarity(String a, String b) {
        int lcs = lcsLength(a, b);
        // For example, "abc" and "abd" have an LCS of 2, giving 2*2/6 ≈ 0.667. Two empty strings
        // score 1.0.
        return a.isEmpty() && b.isEmpty() ? 1.0D : 2.0D * lcs / (a.length() + b.length());
    }

    private static int lcsLength(String a, String b) {
        int n = a.length();
        int m = b.length();
        int[] prev = new int[m + 1];
        int[] curr = new int[m + 1];
        for (int i = 1; i <= n; i++) {
            char ca = a.charAt(i - 1);
            for (int j = 1; j <= m; j++) {
                if (ca == b.charAt(j - 1)) {
                    // curr[0] is never written and stays 0, which is the base case for an empty
                    // prefix of b.
                    curr[j] = prev[j - 1] + 1;
                } else {
                    curr[j] = Math.max(prev[j], curr[j - 1]);
                }
            }
            // The rows are swapped instead of reallocated, so space stays O(m).
            int[] tmp = prev;
            prev = curr;
            curr = tmp;
        }
        // After the final swap, prev holds the last computed row.
        return prev[m];
    }
}
