import javax.microedition.lcdui.Font;

/**
 * Text helper: wraps a text to a width in pixels of the default font.
 */
public class c {

    /**
     * Returns the text with line breaks added so that no line is wider than
     * width pixels, breaking between words and keeping the text's own breaks.
     * A word wider than a line is broken where it reaches the width.
     */
    public static String a(String text, int width) {
        Font font = Font.getDefaultFont();
        StringBuffer out = new StringBuffer();
        int start = 0;
        // "<=" lets a text ending in a break give one last empty line; an empty text gives "".
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }

            // Wrap one line of the text's own
            String line = "";
            int wordStart = start;
            // "<=" takes the last word, which ends at the line's end rather than at a space; two
            // spaces in a row give an empty word.
            while (wordStart <= end) {
                int wordEnd = text.indexOf(' ', wordStart);
                if ((wordEnd < 0) || (wordEnd > end)) {
                    wordEnd = end;
                }
                String word = text.substring(wordStart, wordEnd);
                String joined = (line.length() > 0) ? line + " " + word : word;
                if (font.stringWidth(joined) <= width) {
                    line = joined;
                } else {
                    if (line.length() > 0) {
                        out.append(line).append('\n');
                    }
                    while (font.stringWidth(word) > width) {
                        // Starts one character short, since the whole word is known to be too
                        // wide; the floor of 1 makes each cut piece at least one character.
                        int cut = word.length() - 1;
                        while ((cut > 1) && (font.stringWidth(word.substring(0, cut)) > width)) {
                            cut--;
                        }
                        out.append(word.substring(0, cut)).append('\n');
                        word = word.substring(cut);
                    }
                    // The part of the word that fits starts the next line.
                    line = word;
                }
                wordStart = wordEnd + 1;
            }
            out.append(line);
            // Breaks go only between the text's own lines, none after the last.
            if (end < text.length()) {
                out.append('\n');
            }
            start = end + 1;
        }
        return out.toString();
    }
}
