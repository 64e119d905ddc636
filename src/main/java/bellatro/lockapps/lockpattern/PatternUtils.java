/*
 * Converts lock patterns on the 3x3 grid between cell lists and a compact string, hashes them, and
 * generates random ones. Each cell maps to index row*3+column, which runs from 0 to 8.
 * encodePattern writes one byte per index, and decodePattern reverses it. hashPattern digests the
 * bytes that encodePattern produces. randomPattern builds a path of distinct indices in which each
 * new cell is a random unused cell from the nearest ring around the previous cell.
 */
package bellatro.lockapps.lockpattern;

import app.bytes.Randoms;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class PatternUtils {
    private static final String TAG = PatternUtils.class.getName();

    private PatternUtils() {}

    // Returns `String` contains one cell represent by one `byte` character
    public static String encodePattern(List<LockPatternView.Cell> pattern) {
        // A null pattern encodes to an empty string, which decodes back to an empty list.
        if (pattern == null) return "";

        final int size = pattern.size();

        byte[] arr = new byte[size];
        for (int i = 0; i < size; i++) {
            LockPatternView.Cell c = pattern.get(i);
            // For example, row 2, column 1 becomes byte 7.
            arr[i] = (byte) (c.row * 3 + c.column);
        }
        try {
            // Values 0 to 8 are single bytes in UTF-8, so getBytes in decodePattern returns
            // exactly these bytes.
            return new String(arr, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    // Generates random pattern with size = `size`
    // Valid range of size: [1, 9]
    // Throws if size <= 0 or > 9
    public static ArrayList<LockPatternView.Cell> randomPattern(int size) {
        // Nine is the number of distinct cells, so a longer pattern could not avoid repeating a
        // cell.
        if (size <= 0 || size > 9)
            throw new IndexOutOfBoundsException("`size` must be in range [1, `LockPatternView.MATRIX_SIZE`]");

        ArrayList<Integer> indexes = ListFactory.newArrayList();

        { // Add first cell as start point
            // Seeds the path with one start index taken from Randoms.randomInt(9).
            int i = Randoms.randomInt(9);
            indexes.add(i);
        }

        while (indexes.size() < size) {
            int previousIndex = indexes.get(indexes.size() - 1);
            int previousRow = previousIndex / 3,
                    previousColumn = previousIndex % 3;
            // This caps the ring radius. From index 0 (row 0, column 0) it is 3, and from index 4
            // it is 2. Rings up to this depth reach every cell, and fewer than nine cells are used
            // so far, so a free cell is always found and -1 is never added.
            int maxDepth = Math.max(
                    Math.max(previousRow, 3 - previousRow),
                    Math.max(previousColumn, 3 - previousColumn)
            );
            int nextIndex = -1;
            depthCheckingLoop:
            for (int depth = 1; depth <= maxDepth; ++depth) {
                int topRow = previousRow - depth;
                int leftColumn = previousColumn - depth;
                int bottomRow = previousRow + depth;
                int rightColumn = previousColumn + depth;

                // 4 side: Top, Right, Bottom, Left
                final int TOP = 0, RIGHT = 1, BOTTOM = 2, LEFT = 3;
                // Sides, and the cells within each side, are visited in random order, so no
                // neighbour is favoured.
                final int[] sides = Randoms.randomIndices(4);

                sidesLoop:
                for (int side : sides) {
                    switch (side) {
                        case TOP:
                            // The end bounds differ by side: rightColumn + 1 on top, rightColumn
                            // on bottom, bottomRow + 1 on right, and bottomRow on left. Read as
                            // end-exclusive ranges, this gives each ring corner to exactly one
                            // side.
                            if (topRow >= 0)
                                for (int curColumn : Randoms.randomRange(Math.max(0, leftColumn), Math.min(3, rightColumn + 1))) {
                                    int i = curColumn + topRow * 3;
                                    if (!indexes.contains(i)) {
                                        nextIndex = i; break sidesLoop;
                                    }
                                }
                            break;
                        case RIGHT:
                            if (rightColumn < 3)
                                for (int curRow : Randoms.randomRange(Math.max(0, topRow + 1), Math.min(3, bottomRow + 1))) {
                                    int i = curRow * 3 + rightColumn;
                                    if (!indexes.contains(i)) {
                                        nextIndex = i; break sidesLoop;
                                    }
                                }
                            break;
                        case BOTTOM:
                            if (bottomRow < 3)
                                for (int curColumn : Randoms.randomRange(Math.max(0, leftColumn), Math.min(3, rightColumn))) {
                                    int i = curColumn + bottomRow * 3;
                                    if (!indexes.contains(i)) {
                                        nextIndex = i; break sidesLoop;
                                    }
                                }
                            break;
                        case LEFT:
                            if (leftColumn >= 0)
                                for (int curRow : Randoms.randomRange(Math.max(0, topRow + 1), Math.min(3, bottomRow))) {
                                    int i = curRow * 3 + leftColumn;
                                    if (!indexes.contains(i)) {
                                        nextIndex = i; break sidesLoop;
                                    }
                                }
                            break;
                    }
                }
                // The search stops at the first depth that has a free cell, so each step stays as
                // short as possible.
                if (nextIndex >= 0) break depthCheckingLoop;
            }
            indexes.add(nextIndex);
        }

        // Convert index to Cell object
        ArrayList<LockPatternView.Cell> ret = ListFactory.newArrayList();
        for (Integer i : indexes) {
            ret.add(LockPatternView.Cell.ofIndex(i));
        }

        return ret;
    }

    // Convert encoded pattern to `List<LockPatternView.Cell>`
    public static List<LockPatternView.Cell> decodePattern(String encodedString) {
        List<LockPatternView.Cell> pattern = ListFactory.newArrayList();
        try {
            // A null string throws NullPointerException. Each byte b becomes row b/3, column b%3,
            // so 7 becomes row 2, column 1. A swallowed encoding exception returns whatever was
            // decoded up to that point.
            byte[] decodedByteArray = encodedString.getBytes("UTF-8");
            for (int i = 0; i < decodedByteArray.length; ++i) {
                byte encodedCell = decodedByteArray[i];
                pattern.add(LockPatternView.Cell.of(
                        encodedCell / 3,
                        encodedCell % 3));
            }
        } catch (UnsupportedEncodingException ex) {

        }
        return pattern;
    }

    // Return SHA-1 hash code in hex format
    public static String hashPattern(List<LockPatternView.Cell> pattern) {
        String hex = "";
        try {
            MessageDigest hashAlgorithm = MessageDigest.getInstance("SHA-1");
            // A null pattern hashes zero bytes.
            hashAlgorithm.update(encodePattern(pattern).getBytes("UTF-8"));
            byte[] hashCode = hashAlgorithm.digest();
            // For SHA-1's 20 bytes the format becomes %040x, which pads leading zeros to a fixed
            // 40 digits. Sign 1 keeps the BigInteger non-negative, and the null Locale skips
            // localization.
            hex = String.format((Locale) null, "%0" + hashCode.length * 2 + "x",
                    new BigInteger(1, hashCode)).toLowerCase();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException ignored) {

        }
        // Returns an empty string if either exception occurred.
        return hex;
    }
}
