/*
 * Converts A1-style cell references into zero-based column and row indices, reading the letters as
 * bijective base-26 and the trailing digits as a one-based row.
 */
package kd.fi.bcm.common.util;

/**
 * A1形式的单元格位置与从0开始的行列号互转
 */
public final class ExcelUtils {

    private ExcelUtils() {
    }

    public static Point pos2Point(String pos) {
        return new Point(pos2X(pos), pos2Y(pos));
    }

    /**
     * 列号，A为0
     */
    public static int pos2X(String pos) {
        int x = 0;
        for (char c : pos.trim().toUpperCase().toCharArray()) {
            if (!Character.isLetter(c)) {
                break;
            }
            // e.g. "AB12": A gives 1, then 1*26+2 gives 28, and subtracting 1 yields column 27.
            x = x * 26 + (c - 'A' + 1);
        }
        return x - 1;
    }

    /**
     * 行号，第1行为0
     */
    public static int pos2Y(String pos) {
        // Strips the leading letters and parses the rest, so "AB12" yields 11; a reference with no
        // digits, such as "AB", throws NumberFormatException.
        return Integer.parseInt(pos.trim().replaceAll("^[A-Za-z]+", "")) - 1;
    }
}
