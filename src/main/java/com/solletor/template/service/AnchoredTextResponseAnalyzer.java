/*
 * Splits two or more text bodies into literal segments shared verbatim by every body and dynamic
 * segments holding one value per body, in input order, so that concatenating the segments rebuilds
 * each body. analyze keeps one cursor per body and repeats two steps: a common prefix at the
 * cursors becomes a literal; otherwise findNextAnchor picks an anchor, refineGapWithLcs splits the
 * text before it, and the cursors jump to the anchor, so its text comes out as the next prefix.
 * expandDynamicTokens then reshapes the list, and reconstructs checks it.
 */
package com.solletor.template.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

import org.springframework.stereotype.Component;

/**
 * Extracts dynamic fields by finding text that is unchanged across all bodies.
 *
 * <p>Unchanged content is anchored first with shingles taken from the first body; bounded LCS is
 * applied only to the gaps between anchors, and gaps too large for it fall back to one dynamic
 * segment. An analysis whose segments do not reconstruct every body is rejected.</p>
 */
@Component
public class AnchoredTextResponseAnalyzer {
    /**
     * Anchor candidates are 24-character substrings of the first body taken at every 8th position
     * from its cursor, so an anchor in the first body starts only at its cursor plus a multiple of
     * 8.
     */
    static final int SHINGLE_LENGTH = 24;
    /**
     * The search window past each cursor starts at 256 characters and doubles up to 65,536, giving
     * at most nine passes.
     */
    static final int INITIAL_ANCHOR_WINDOW = 256;
    static final int ANCHOR_SCAN_STEP = 8;
    static final int MAX_ANCHOR_WINDOW = 65_536;
    /**
     * Limits reference-gap length times other-gap length: 500 by 500 is 250,000 and is refined,
     * while 501 by 500 becomes one dynamic segment.
     */
    static final long MAX_LOCAL_LCS_CELLS = 250_000;
    /**
     * Shortest LCS run kept as a literal, and shortest common suffix accepted as an anchor.
     */
    static final int MIN_LCS_LITERAL_RUN = 4;
    /**
     * A token longer than this stays in its literal.
     */
    static final int MAX_TOKEN_EXPANSION_LENGTH = 256;
    static final int MAX_SEGMENTS = 100_000;

    /**
     * Null input, fewer than two bodies or any null body yields Analysis.empty(); otherwise the
     * result is either complete or empty, never partial.
     */
    public Analysis analyze(List<String> bodies) {
        if (bodies == null || bodies.size() < 2 || bodies.stream().anyMatch(Objects::isNull)) {
            return Analysis.empty();
        }
        // When all bodies are equal, one literal of the first body covers them all.
        if (bodies.stream().distinct().count() < 2) {
            return new Analysis(List.of(Segment.literal(bodies.getFirst())), true);
        }

        // current[i] marks how far segments already account for body i; each pass moves at least
        // one cursor forward.
        int[] current = new int[bodies.size()];
        List<Segment> segments = new ArrayList<>();
        while (!allAtEnd(bodies, current)) {
            int prefix = commonPrefixLength(bodies, current);
            if (prefix > 0) {
                addLiteral(segments, bodies.getFirst().substring(current[0], current[0] + prefix));
                advanceAll(current, prefix);
                continue;
            }

            // A zero prefix means the anchor cannot sit at every cursor at once, since its shingle
            // or suffix would then have produced a prefix.
            Anchor anchor = findNextAnchor(bodies, current);
            if (anchor == null) {
                // Without an anchor, the rest of every body becomes one dynamic value and all
                // cursors move to the ends, which ends the loop.
                List<String> tails = sliceValues(bodies, current, endPositions(bodies));
                addDynamic(segments, tails);
                for (int index = 0; index < current.length; index++) {
                    current[index] = bodies.get(index).length();
                }
            } else {
                // After the cursors move to the anchor, the next pass emits it as a common prefix
                // of at least 24 characters, or at least 4 for a suffix anchor.
                List<String> gaps = sliceValues(bodies, current, anchor.positions());
                addSegments(segments, refineGapWithLcs(gaps));
                current = anchor.positions().clone();
            }
            if (segments.size() > MAX_SEGMENTS) {
                return Analysis.empty();
            }
        }
        // Expansion reshapes segments, so reconstruction is checked on its output, and any
        // mismatch discards the whole analysis.
        List<Segment> renderableSegments = expandDynamicTokens(segments);
        boolean complete = reconstructs(bodies, renderableSegments);
        return complete ? new Analysis(List.copyOf(renderableSegments), true) : Analysis.empty();
    }

    /**
     * Returns per-body start positions of the first shingle found in every body, else the
     * common-suffix anchor, else null.
     */
    private Anchor findNextAnchor(List<String> bodies, int[] current) {
        String reference = bodies.getFirst();
        int availableFromStart = reference.length() - current[0];
        int longestAvailable = IntStream.range(0, bodies.size())
                .map(index -> bodies.get(index).length() - current[index]).max().orElse(0);
        Anchor commonSuffix = commonSuffixAnchor(bodies, current);
        // With fewer than 24 characters left in the first body no shingle fits, so only the common
        // suffix can serve.
        if (availableFromStart < SHINGLE_LENGTH) {
            return commonSuffix;
        }

        int window = INITIAL_ANCHOR_WINDOW;
        while (true) {
            // Each larger window rescans from the cursor, because shingles rejected before may now
            // be found farther out in the other bodies.
            int referenceLimit = Math.min(reference.length() - SHINGLE_LENGTH, current[0] + window);
            for (int referenceStart = current[0]; referenceStart <= referenceLimit; referenceStart += ANCHOR_SCAN_STEP) {
                String shingle = reference.substring(referenceStart, referenceStart + SHINGLE_LENGTH);
                int[] candidate = new int[bodies.size()];
                candidate[0] = referenceStart;
                boolean found = true;
                int referenceOffset = referenceStart - current[0];
                for (int index = 1; index < bodies.size(); index++) {
                    String body = bodies.get(index);
                    int limit = Math.min(body.length() - SHINGLE_LENGTH, current[index] + window);
                    // Prefers the same offset from the cursor as in the first body: a shingle 40
                    // characters past the first cursor is sought nearest cursor + 40 in body i,
                    // capped at limit.
                    int preferred = Math.min(limit, current[index] + referenceOffset);
                    int occurrence = nearestOccurrence(body, shingle, current[index], limit, preferred);
                    if (occurrence < 0) {
                        found = false;
                        break;
                    }
                    candidate[index] = occurrence;
                }
                if (found) {
                    return new Anchor(candidate);
                }
            }

            // For example, with at most 1,000 characters left, windows 256, 512 and 1,024 are
            // tried and the search then falls back to the common suffix.
            if (window >= MAX_ANCHOR_WINDOW || window >= longestAvailable) {
                return commonSuffix;
            }
            window = Math.min(MAX_ANCHOR_WINDOW, window * 2);
        }
    }

    /**
     * Returns the occurrence starting between from and limit that lies closest to preferred, or
     * -1; ties keep the earlier one, so preferred 40 with hits at 30 and 45 gives 45.
     */
    private int nearestOccurrence(String body, String shingle, int from, int limit, int preferred) {
        if (limit < from) {
            return -1;
        }
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        int end = Math.min(body.length(), limit + shingle.length());
        for (int occurrence = body.indexOf(shingle, from, end);
             occurrence >= 0 && occurrence <= limit;
             occurrence = body.indexOf(shingle, occurrence + 1, end)) {
            int distance = Math.abs(occurrence - preferred);
            if (distance < bestDistance) {
                best = occurrence;
                bestDistance = distance;
                if (distance == 0) {
                    return best;
                }
            }
        }
        return best;
    }

    /**
     * Aligns each other body's gap to the first body's gap with LCS and keeps as literals only
     * stretches matched unbroken in every body.
     */
    private List<Segment> refineGapWithLcs(List<String> gaps) {
        String reference = gaps.getFirst();
        // An empty gap in any body leaves nothing to align, so the whole gap becomes one dynamic
        // segment.
        if (reference.isEmpty() || gaps.stream().skip(1).anyMatch(String::isEmpty)) {
            return List.of(Segment.dynamic(gaps));
        }
        for (String other : gaps.subList(1, gaps.size())) {
            if (((long) reference.length() * other.length()) > MAX_LOCAL_LCS_CELLS) {
                return List.of(Segment.dynamic(gaps));
            }
        }

        // mappings.get(b)[r] is the index in gap b matched to reference index r, or -1; the
        // reference maps to itself.
        List<int[]> mappings = new ArrayList<>();
        mappings.add(identityMapping(reference.length()));
        for (String body : gaps.subList(1, gaps.size())) {
            mappings.add(lcsMapping(reference, body));
        }
        List<StableRun> runs = stableRuns(mappings, reference.length());
        if (runs.isEmpty()) {
            return List.of(Segment.dynamic(gaps));
        }

        List<Segment> segments = new ArrayList<>();
        int referenceCursor = 0;
        int[] bodyCursor = new int[gaps.size()];
        // Each run emits the unmatched text before it, then itself as a literal; since every LCS
        // mapping strictly increases, a run starts at or after each body's cursor.
        for (StableRun run : runs) {
            int[] dynamicStart = new int[gaps.size()];
            dynamicStart[0] = run.start();
            for (int body = 1; body < gaps.size(); body++) {
                dynamicStart[body] = mappings.get(body)[run.start()];
            }
            addDynamic(segments, sliceValues(gaps, bodyCursor, dynamicStart));
            addLiteral(segments, reference.substring(run.start(), run.end()));
            referenceCursor = run.end();
            bodyCursor[0] = referenceCursor;
            for (int body = 1; body < gaps.size(); body++) {
                bodyCursor[body] = mappings.get(body)[run.end() - 1] + 1;
            }
        }
        addDynamic(segments, sliceValues(gaps, bodyCursor, endPositions(gaps)));
        return segments;
    }

    /**
     * Fills the LCS length table, where lengths[r][o] covers the first r and o characters, then
     * walks back from the corner and records each equal pair as a match.
     */
    private int[] lcsMapping(String reference, String other) {
        int[][] lengths = new int[reference.length() + 1][other.length() + 1];
        for (int referenceIndex = 1; referenceIndex <= reference.length(); referenceIndex++) {
            for (int otherIndex = 1; otherIndex <= other.length(); otherIndex++) {
                lengths[referenceIndex][otherIndex] = reference.charAt(referenceIndex - 1) == other.charAt(otherIndex - 1)
                        ? lengths[referenceIndex - 1][otherIndex - 1] + 1
                        : Math.max(lengths[referenceIndex - 1][otherIndex], lengths[referenceIndex][otherIndex - 1]);
            }
        }
        int[] mapping = new int[reference.length()];
        Arrays.fill(mapping, -1);
        int referenceIndex = reference.length();
        int otherIndex = other.length();
        while (referenceIndex > 0 && otherIndex > 0) {
            if (reference.charAt(referenceIndex - 1) == other.charAt(otherIndex - 1)) {
                mapping[referenceIndex - 1] = otherIndex - 1;
                referenceIndex--;
                otherIndex--;
            } else if (lengths[referenceIndex - 1][otherIndex] >= lengths[referenceIndex][otherIndex - 1]) {
                referenceIndex--;
            } else {
                otherIndex--;
            }
        }
        return mapping;
    }

    /**
     * Returns half-open reference ranges in which every position is matched in every gap and
     * neighbouring positions map to neighbouring positions, so the text is identical everywhere.
     */
    private List<StableRun> stableRuns(List<int[]> mappings, int referenceLength) {
        List<StableRun> runs = new ArrayList<>();
        int runStart = -1;
        for (int referenceIndex = 0; referenceIndex < referenceLength; referenceIndex++) {
            boolean allMapped = true;
            boolean contiguous = true;
            for (int body = 1; body < mappings.size(); body++) {
                int mapped = mappings.get(body)[referenceIndex];
                if (mapped < 0) {
                    allMapped = false;
                    break;
                }
                if (runStart >= 0 && referenceIndex > runStart
                        && mapped != mappings.get(body)[referenceIndex - 1] + 1) {
                    contiguous = false;
                }
            }
            boolean stable = allMapped && (runStart < 0 || contiguous);
            if (stable) {
                if (runStart < 0) {
                    runStart = referenceIndex;
                }
            } else if (runStart >= 0) {
                addStableRun(runs, runStart, referenceIndex);
                // A position that broke contiguity but is still matched everywhere starts the next
                // run; an unmatched one leaves no run open.
                runStart = allMapped ? referenceIndex : -1;
            }
        }
        if (runStart >= 0) {
            addStableRun(runs, runStart, referenceLength);
        }
        return runs;
    }

    private void addStableRun(List<StableRun> runs, int start, int end) {
        // Runs of 1 to 3 characters are dropped, leaving their text inside the surrounding dynamic
        // segments.
        if ((end - start) >= MIN_LCS_LITERAL_RUN) {
            runs.add(new StableRun(start, end));
        }
    }

    /**
     * Moves the token characters touching each dynamic segment from the neighbouring literals into
     * every value: "id=ab", values "12"/"34", "cd;" become "id=", "ab12cd"/"ab34cd", ";".
     */
    private List<Segment> expandDynamicTokens(List<Segment> segments) {
        // Segment values are unmodifiable copies, so each dynamic segment gets a mutable list.
        List<MutableSegment> mutable = segments.stream().map(MutableSegment::new).toList();
        for (int index = 0; index < mutable.size(); index++) {
            MutableSegment segment = mutable.get(index);
            if (segment.literal || segment.values == null) {
                continue;
            }
            MutableSegment previous = index > 0 ? mutable.get(index - 1) : null;
            MutableSegment next = index + 1 < mutable.size() ? mutable.get(index + 1) : null;
            // Literals change in place, so a literal between two dynamic segments loses its
            // leading token first and then its trailing token from what remains.
            String leading = previous != null && previous.literal ? trailingToken(previous.text) : "";
            String trailing = next != null && next.literal ? leadingToken(next.text) : "";
            if (leading.length() > MAX_TOKEN_EXPANSION_LENGTH) {
                leading = "";
            }
            if (trailing.length() > MAX_TOKEN_EXPANSION_LENGTH) {
                trailing = "";
            }
            if (leading.isEmpty() && trailing.isEmpty()) {
                continue;
            }
            if (!leading.isEmpty()) {
                previous.text = previous.text.substring(0, previous.text.length() - leading.length());
            }
            if (!trailing.isEmpty()) {
                next.text = next.text.substring(trailing.length());
            }
            for (int body = 0; body < segment.values.size(); body++) {
                segment.values.set(body, leading + segment.values.get(body) + trailing);
            }
        }

        // addLiteral and addDynamic drop literals emptied by the move and merge the dynamic
        // segments they separated.
        List<Segment> normalized = new ArrayList<>();
        for (MutableSegment segment : mutable) {
            if (segment.literal) {
                addLiteral(normalized, segment.text);
            } else {
                addDynamic(normalized, segment.values);
            }
        }
        return normalized;
    }

    private String trailingToken(String value) {
        int start = value.length();
        while (start > 0 && isTokenCharacter(value.charAt(start - 1))) {
            start--;
        }
        return value.substring(start);
    }

    private String leadingToken(String value) {
        int end = 0;
        while (end < value.length() && isTokenCharacter(value.charAt(end))) {
            end++;
        }
        return value.substring(0, end);
    }

    /**
     * Letters and digits count, plus _ - . : + @.
     */
    private boolean isTokenCharacter(char value) {
        return Character.isLetterOrDigit(value)
                || value == '_'
                || value == '-'
                || value == '.'
                || value == ':'
                || value == '+'
                || value == '@';
    }

    /**
     * For each body, concatenates the literal text and that body's dynamic values, and requires an
     * exact match.
     */
    private boolean reconstructs(List<String> originals, List<Segment> segments) {
        for (int body = 0; body < originals.size(); body++) {
            StringBuilder reconstructed = new StringBuilder(originals.get(body).length());
            for (Segment segment : segments) {
                reconstructed.append(
                        segment.literal() ? segment.text() : segment.values().get(body));
            }
            if (!reconstructed.toString().equals(originals.get(body))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts characters shared at the ends of all bodies without crossing a cursor; bodies sharing
     * exactly their last 7 characters give positions length minus 7, while fewer than 4 gives
     * null.
     */
    private Anchor commonSuffixAnchor(List<String> bodies, int[] current) {
        int suffix = 0;
        while (true) {
            char expected = '\0';
            for (int index = 0; index < bodies.size(); index++) {
                int position = bodies.get(index).length() - suffix - 1;
                if (position < current[index]) {
                    return suffix >= MIN_LCS_LITERAL_RUN
                            ? suffixAnchor(bodies, suffix)
                            : null;
                }
                char character = bodies.get(index).charAt(position);
                if (index == 0) {
                    expected = character;
                } else if (character != expected) {
                    return suffix >= MIN_LCS_LITERAL_RUN
                            ? suffixAnchor(bodies, suffix)
                            : null;
                }
            }
            suffix++;
        }
    }

    private Anchor suffixAnchor(List<String> bodies, int suffix) {
        int[] positions = new int[bodies.size()];
        for (int index = 0; index < bodies.size(); index++) {
            positions[index] = bodies.get(index).length() - suffix;
        }
        return new Anchor(positions);
    }

    /**
     * Stops at the first mismatch or when any body runs out.
     */
    private int commonPrefixLength(List<String> bodies, int[] current) {
        int length = 0;
        while (true) {
            char expected = '\0';
            for (int index = 0; index < bodies.size(); index++) {
                int position = current[index] + length;
                if (position >= bodies.get(index).length()) {
                    return length;
                }
                char character = bodies.get(index).charAt(position);
                if (index == 0) {
                    expected = character;
                } else if (character != expected) {
                    return length;
                }
            }
            length++;
        }
    }

    private List<String> sliceValues(List<String> bodies, int[] startInclusive, int[] endExclusive) {
        List<String> result = new ArrayList<>(bodies.size());
        for (int index = 0; index < bodies.size(); index++) {
            result.add(bodies.get(index).substring(startInclusive[index], endExclusive[index]));
        }
        return result;
    }

    private int[] endPositions(List<String> bodies) {
        int[] positions = new int[bodies.size()];
        for (int index = 0; index < bodies.size(); index++) {
            positions[index] = bodies.get(index).length();
        }
        return positions;
    }

    private int[] identityMapping(int length) {
        int[] result = new int[length];
        for (int index = 0; index < length; index++) {
            result[index] = index;
        }
        return result;
    }

    private boolean allAtEnd(List<String> bodies, int[] current) {
        for (int index = 0; index < bodies.size(); index++) {
            if (current[index] < bodies.get(index).length()) {
                return false;
            }
        }
        return true;
    }

    private void advanceAll(int[] current, int value) {
        for (int index = 0; index < current.length; index++) {
            current[index] += value;
        }
    }

    private void addSegments(List<Segment> destination, List<Segment> source) {
        for (Segment segment : source) {
            if (segment.literal()) {
                addLiteral(destination, segment.text());
            } else {
                addDynamic(destination, segment.values());
            }
        }
    }

    /**
     * Empty literals are skipped and consecutive literals merge, so two literals never sit side by
     * side.
     */
    private void addLiteral(List<Segment> segments, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        if (!segments.isEmpty() && segments.getLast().literal()) {
            Segment last = segments.removeLast();
            segments.add(Segment.literal(last.text() + value));
        } else {
            segments.add(Segment.literal(value));
        }
    }

    private void addDynamic(List<Segment> segments, List<String> values) {
        // A dynamic segment empty in every body adds nothing and is skipped; one following another
        // dynamic segment is merged by concatenating per body.
        if (values == null || values.stream().allMatch(String::isEmpty)) {
            return;
        }
        if (!segments.isEmpty() && !segments.getLast().literal()) {
            Segment last = segments.removeLast();
            List<String> combined = new ArrayList<>(values.size());
            for (int index = 0; index < values.size(); index++) {
                combined.add(last.values().get(index) + values.get(index));
            }
            segments.add(Segment.dynamic(combined));
        } else {
            segments.add(Segment.dynamic(values));
        }
    }

    private record Anchor(int[] positions) {
    }

    private record StableRun(int start, int end) {
    }

    private static final class MutableSegment {
        private final boolean literal;
        private String text;
        private List<String> values;

        private MutableSegment(Segment segment) {
            this.literal = segment.literal();
            this.text = segment.text();
            this.values = segment.literal() ? null : new ArrayList<>(segment.values());
        }
    }

    /**
     * complete is false only in empty(), which also carries no segments.
     */
    public record Analysis(List<Segment> segments, boolean complete) {
        static Analysis empty() {
            return new Analysis(List.of(), false);
        }
    }

    /**
     * A literal holds text and no values; a dynamic segment holds empty text and one value per
     * analysed body, in input order.
     */
    public record Segment(boolean literal, String text, List<String> values) {
        static Segment literal(String value) {
            return new Segment(true, value, List.of());
        }

        static Segment dynamic(List<String> values) {
            return new Segment(false, "", List.copyOf(values));
        }
    }
}
