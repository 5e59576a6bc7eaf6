/*
 * Converts, normalizes, searches and validates text that mixes Latin with Persian or Arabic
 * script. Digit conversion maps by position between two parallel ten-entry arrays.
 * getNormalStringForSearch folds three letter variants and then applies getNormalString's folds,
 * and areEqual repeats the three-variant fold per character inside indexOf. findIndex and indexOf
 * both skip certain characters while matching, yet report positions in the original string. The
 * remaining methods are independent helpers for splitting, Base64, assets, HTML stripping, JSON
 * building and measuring text.
 */
package org.belriria.utils;

import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Base64;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class StringUtils {
    public static final Pattern VALID_EMAIL_ADDRESS_REGEX =
            Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
    private static char[] _orgNumber = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
    private static char[] _hindiNumber = new char[]{'۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹'};
    private static final char AA = 'أ';
    private static final char EE = 'إ';
    private static final char TTH = 'ة';

    /**
     * Null gives ""; each Persian digit becomes the ASCII digit at the same array index, so "۱۲a"
     * gives "12a".
     */
    public static String getOrgNumber(String input) {
        if (input == null) {
            return "";
        }
        for (int i = 0; i < _hindiNumber.length; i++) {
            input = input.replace(_hindiNumber[i], _orgNumber[i]);
        }
        return input;
    }

    /**
     * Each character of strDelimiter is a separator by itself and empty tokens are dropped, so
     * Split(",a;;b,", ",;") gives ["a", "b"]; a null strString throws NullPointerException.
     */
    public static String[] Split(String strString, String strDelimiter) {

        StringBuffer singularString = new StringBuffer();
        Vector<String> tokens = new Vector<>();

        for (char current : strString.toCharArray()) {
            if (strDelimiter.indexOf(current) != -1) {
                if (singularString.length() > 0) {
                    tokens.addElement(singularString.toString());
                    singularString.setLength(0);
                }
            } else {
                singularString.append(current);
            }
        }
        if (singularString.length() > 0) {
            tokens.addElement(singularString.toString());
        }

        int count = tokens.size();
        String[] toReturn = new String[count];

        for (int i = 0; i < count; i++) {
            toReturn[i] = tokens.elementAt(i);
        }

        return toReturn;
    }

    public static String removeChar(String source, char charToReplace) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < source.length(); i++) {
            char current = source.charAt(i);
            if (current != charToReplace) {
                result.append(current);
            }
        }

        return result.toString();
    }

    /**
     * Edits the caller's buffer in place and returns nothing. After each replacement the search
     * restarts right after the inserted text, so str2 is never searched; an empty str replaces nothing.
     */
    public static void replaceString(StringBuffer s, String str, String str2) {
        for (int ind = -1; !str.isEmpty() && (ind = s.toString().indexOf(str, ind + 1)) >= 0; ) {
            s = s.delete(ind, ind + str.length()).insert(ind, str2);
            // Moves ind to the last inserted character so the next search starts after it. For
            // "aXa" with str "a" and str2 "bb", the match at 0 yields "bbXa" and ind becomes 1.
            // The search then resumes at 2, and the final buffer is "bbXbb".
            ind += str2.length() - 1;
        }
    }


    /**
     * Returns the start of every non-overlapping match in ascending order, skipping the listed
     * marks in source but not in pattern; an empty pattern gives an empty list. Only the outer
     * loop's first pass does work, because the inner loop leaves k at sourceLength.
     */
    public static LinkedList<Integer> findIndex(String source, String pattern) {
        LinkedList<Integer> result = new LinkedList<>();

        int sourceLength = source.length();
        char[] sourceChunk = new char[sourceLength];

        int patternLength = pattern.length();
        char[] patternChunk = new char[patternLength];

        source.getChars(0, source.length(), sourceChunk, 0);
        pattern.getChars(0, pattern.length(), patternChunk, 0);

        // diacritics are skipped while matching
        for (int i = 0, k = 0; i < patternLength; i++) {

            for (; k < sourceLength; k++) {

                if (sourceChunk[k] == 'َ' || sourceChunk[k] == 'ُ' ||
                        sourceChunk[k] == 'ِ' || sourceChunk[k] == 'ً' ||
                        sourceChunk[k] == 'ٌ' || sourceChunk[k] == 'ٍ' ||
                        sourceChunk[k] == 'ّ' || sourceChunk[k] == 'ْ' ||
                        sourceChunk[k] == 'ّ') {
                    continue;
                }

                if (sourceChunk[k] == patternChunk[i]) {
                    int index = k;
                    boolean goodCandidate = true;

                    for (int z = 1; z < patternLength; z++) {
                        index++;
                        // the source ends before the pattern does
                        if (index >= sourceLength) {
                            goodCandidate = false;
                            break;
                        }

                        if (sourceChunk[index] == 'َ' || sourceChunk[index] == 'ُ' ||
                                sourceChunk[index] == 'ِ' || sourceChunk[index] == 'ً' ||
                                sourceChunk[index] == 'ٌ' || sourceChunk[index] == 'ٍ' ||
                                sourceChunk[index] == 'ّ' || sourceChunk[index] == 'ْ' ||
                                sourceChunk[index] == 'ّ') {
                            // The mark advances index but not z, so the same pattern character is
                            // tried against the next source character.
                            z--;
                            continue;
                        }

                        if (sourceChunk[index] != patternChunk[z]) {
                            goodCandidate = false;
                            break;
                        }
                    }

                    // The loop's k++ goes on right after the match, or after this candidate's start.
                    if (goodCandidate) {
                        // k is the candidate's start in original positions: for source "aَb" and
                        // pattern "ab", the mark at 1 is skipped, 'b' at 2 matches, 0 is recorded
                        // and k becomes 2.
                        result.add(k);
                        k = index;
                        i = 0;
                    } else {
                        i = 0;
                        continue;
                    }
                }
            }
        }

        return result;
    }

    /**
     * The \\A delimiter matches only at the start of input, so the one token is the whole stream
     * in the platform default charset; an empty stream gives "".
     */
    public static String convertStreamToString(java.io.InputStream is) {
        java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * True for characters that indexOf skips: 0, and anything above 0xff outside the listed
     * Arabic-script ranges and the five single code points. 0x64B to 0x65F fall between the
     * ranges, so marks there are skipped, while ASCII and Latin-1, spaces included, are kept.
     */
    private static boolean leaveChar(char c) {
        if (c > 0 && c <= 0xff)
            return false;
        if (c >= 0x621 && c <= 0x63a)
            return false;
        if (c >= 0x640 && c <= 0x64a)
            return false;
        if (c >= 0x660 && c <= 0x66a)
            return false;
        if (c >= 0x6f0 && c <= 0x6f9)
            return false;
        if (c == 1670 || c == 1711 || c == 1705 || c == 1688 || c == 1662)
            return false;
        return true;
    }

    /**
     * Adds 32 to any char up to 'Z', which lowercases only because areEqual passes ASCII letters
     * alone: 'A' (65) becomes 'a' (97), and a lowercase letter, being above 'Z', is unchanged.
     */
    private static char lower(char c) {

        if (c <= 'Z')
            c += 32;
        return c;
    }

    /**
     * Returns the index of the first space, CR or LF at or after startindex, or text.length() if
     * there is none: ("ab cd", 0) gives 2 and ("ab cd", 3) gives 5.
     */
    public static int getNextSpaceIndex(String text, int startindex) {

        int length = text.length();

        while (startindex < length) {

            char temp = text.charAt(startindex);

            if ((temp == 0x20) || (temp == 0x0D) || (temp == 0x0A)) {
                return startindex;
            }

            startindex++;
        }

        return length;
    }

    /**
     * Scans backward from startindex inclusive and returns 0 when no separator is found, the same
     * value as a separator at index 0: ("ab cd", 4) gives 2. startindex must be below
     * text.length() or charAt throws.
     */
    public static int getPreSpaceIndex(String text, int startindex) {

        while (startindex >= 0) {

            char temp = text.charAt(startindex);

            if ((temp == 0x20) || (temp == 0x0D) || (temp == 0x0A)) {
                return startindex;
            }

            startindex--;
        }

        return 0;
    }

    public static String getNormalString(String text) {
        text = text.replace((char) 1740, (char) 1610).replace((char) 1609, (char) 1610).replace((char) 1705, (char) 1603);
        return text;
    }

    public static String getNormalStringForSearch(String text) {
        text = text.replace(EE, (char) 1575).replace(TTH, (char) 1607).replace(AA, (char) 1575);
        text = getNormalString(text);
        return text;
    }

    /**
     * On IOException the stack trace is printed and the text read before the failure, possibly "",
     * is returned.
     */
    public static String readAllText(String fileName, AssetManager assetManager) {
        StringBuilder str = new StringBuilder();
        InputStream open = null;
        try {
            open = assetManager.open(fileName);
            // The asset is read in 2048-char chunks by one UTF-8 reader, so a character whose bytes
            // are split between two reads of the file stays whole.
            char[] chars = new char[2048];
            Reader r = new InputStreamReader(open, "UTF-8");
            int no = r.read(chars);
            while (true) {
                str.append(chars, 0, Math.max(no, 0));
                if ((no = r.read(chars)) <= 0) {
                    r.close();
                    break;
                }
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return str.toString();

    }

    public static String base64Encode(String address) {
        try {
            return Base64.encodeToString(address.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String base64Decode(String address) {
        byte[] data = Base64.decode(address, Base64.DEFAULT);
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Items (a, 1) and (b, 2) give {"a":"1","b":"2"}, and an empty vector gives {}; values are
     * always JSON strings, and repeated names give repeated keys.
     */
    public static String makeJson(Vector<PostdataItem> items) {
        StringBuffer newA = new StringBuffer();

        for (PostdataItem i : items) {
            newA.append("," + i.toString());
        }

        String strreturn = newA.toString();
        if (newA.length() > 0) {
            strreturn = strreturn.substring(1);
            strreturn = "{" + strreturn + "}";
        } else {
            strreturn = "{" + strreturn + "}";
        }

        return strreturn;
    }

    public static String toThousandsSeperator(long i) {
        return NumberFormat.getNumberInstance(Locale.US)
                .format(i);
    }

    /**
     * Needs at least ten characters, the first ten being ASCII digits; any later ones are ignored.
     * The first nine digits, weighted 10 down to 2, are summed modulo 11. A remainder below 2 must
     * equal the tenth digit; otherwise the tenth digit must be 11 minus it. For "1234567891" the
     * sum is 210, 210 % 11 is 1, and the last digit 1 passes.
     */
    public static boolean isValidIranianNationalCode(String input) {
        if (input.length() < 10)
            return false;
        char[] code = input.toCharArray();
        boolean allNumbers = true;
        for (int i = 0; i < 10; i++) {
            if (code[i] < '0' || code[i] > '9') {
                allNumbers = false;
                break;
            }
        }
        if (!allNumbers)
            return false;
        int c = code[9] - '0';
        int s = 0;
        for (int i = 0; i < 9; i++) {
            s += (code[i] - '0') * (10 - i);
        }
        s = s % 11;
        return (s < 2 && c == s) || (s >= 2 && c + s == 11);
    }

    /**
     * matches() needs the whole string to fit: 09, a prefix from 01-02, 10-19, 20-21 or 30-39,
     * then three and four digits with optional hyphens. "0912-345-6789" passes and "+989123456789"
     * fails.
     */
    public static boolean isValidMobileNumber(String mobile) {
        return mobile.matches("09(0[1-2]|1[0-9]|3[0-9]|2[0-1])-?[0-9]{3}-?[0-9]{4}");
    }

    public static boolean isValidEmail(String email) {
        Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(email);
        return matcher.find();
    }

    /**
     * ASCII letters compare case-insensitively; any other pair is compared exactly after both
     * sides fold the three class constants, without getNormalString's replacements.
     */
    private static boolean areEqual(char c1, char c2) {
        if (((c1 >= 'a' && c1 <= 'z') || (c1 >= 'A' && c1 <= 'Z')) &&
                ((c2 >= 'a' && c2 <= 'z') || (c2 >= 'A' && c2 <= 'Z'))) {
            return lower(c1) == lower(c2);
        }
        c1 = c1 == EE ? (char) 1575 : c1;
        c2 = c2 == EE ? (char) 1575 : c2;
        c1 = c1 == AA ? (char) 1575 : c1;
        c2 = c2 == AA ? (char) 1575 : c2;
        c1 = c1 == TTH ? (char) 1607 : c1;
        c2 = c2 == TTH ? (char) 1607 : c2;
        return c1 == c2;
    }

    public static int indexOf(String source, String pattern, int startIndex) {
        if (source == null) {
            return -1;
        }
        int sourceLength = source.length();
        int patternLength = pattern.length();
        if (startIndex < 0) {
            return -1;
        } else {
            char ch;
            char[] patternChunk = pattern.toCharArray();
            while (startIndex < sourceLength) {
                int index = -1;
                int j = 0;
                boolean goodCandidate = true;
                while (j < patternLength) {
                    ch = source.charAt(startIndex);
                    // skip characters that are not part of the searchable text
                    while (startIndex < sourceLength && leaveChar(ch)) {
                        startIndex++;
                        if (startIndex < sourceLength) {
                            ch = source.charAt(startIndex);
                        }
                    }
                    if (startIndex >= sourceLength) {
                        startIndex++;
                        goodCandidate = false;
                        break;
                    }
                    if (areEqual(ch, patternChunk[j])) {
                        if (index == -1) {
                            index = startIndex;
                        }
                    } else {
                        // the next candidate starts one past where this one began
                        startIndex = index == -1 ? startIndex + 1 : index + 1;
                        goodCandidate = false;
                        break;
                    }
                    startIndex++;
                    if (startIndex < sourceLength) {
                        j++;
                    } else {
                        // The source ended right after a matched character, so success needs it to
                        // be the pattern's last one: source "xa" with pattern "ab" matches 'a' at
                        // j 0 and fails.
                        goodCandidate = j >= patternLength - 1;
                        break;
                    }
                }

                if (goodCandidate) {
                    return index;
                }
            }
        }

        return -1;
    }


    /**
     * Paragraph and break tags, raw or entity-escaped, become newlines. The escaped forms are
     * replaced before the generic tag strip because "&lt;" does not start with "<". The final step
     * removes every semicolon in the text, not only entity terminators.
     */
    public static String removeHtmlFromString(String source) {
        if (source == null) {
            return "";
        }
        source = source.replace("&lt;p&gt;", "\n");
        source = source.replace("<p>", "\n");
        source = source.replace("<br>", "\n");
        source = source.replace("&bull", "");
        source = source.replace("<br />", "\n");
        source = source.replace("<br/>", "\n");
        source = source.replace("&lt;/p&gt;", "");
        source = source.replace("&lt;br /&gt;", "\n");
        source = source.replace("&lt;br&gt;", "\n");
        source = source.replace("&lt;br/&gt;", "\n");
        source = source.replace("&amp;", "");
        source = source.replace("&nbsp;", "");
        // The lazy pattern strips each tag up to its nearest '>', so "<b>hi</b>" gives "hi";
        // because '.' does not match a newline, a tag split across lines stays.
        source = source.replaceAll("\\<.*?>", "");

        source = source.replace("&zwnj", "");
        source = source.replace("&raquo", "");
        source = source.replace("&laquo", "");
        source = source.replace("&quot", "");
        source = source.replace("&rlm", "");
        source = source.replace(";", "");


        return source;
    }

    /**
     * Null gives ""; each ASCII digit becomes the Persian digit at the same index, so "12a" gives
     * "۱۲a".
     */
    public static String getPersianNumber(String str) {
        if (str == null) {
            return "";
        }
        StringBuffer st = new StringBuffer();

        for (int i = 0; i < str.length(); i++) {
            int ch = str.charAt(i);
            if (ch <= '9' && ch >= '0') {
                st.append(_hindiNumber[ch - '0']);
            } else {
                st.append((char)ch);
            }
        }

        return st.toString();
    }

    /**
     * Returns the width of the glyph bounds measured with the view's own Paint, not the advance
     * width. The text must be a String instance; any other CharSequence fails the cast.
     */
    public static int getStringWidth(TextView tv){
        Rect bound= new Rect();
        Paint textPaint = tv.getPaint();
        String text = (String)tv.getText();
        textPaint.getTextBounds(text,0,text.length(),bound);
        return bound.width();
    }

    /**
     * getNormalString runs first, then the whole string is form-encoded as UTF-8 with separators
     * included, so "a b/c" becomes "a+b%2Fc".
     */
    public static String getEncodeUrl(String url){
        String result = url;
        try {
            String normalUrl = getNormalString(url);
            result = java.net.URLEncoder.encode(normalUrl, "utf-8");
        } catch (UnsupportedEncodingException e) {
            result = getNormalString(url);
        }
       return result;
    }

    public class PostdataItem {
        public String _name;
        public String _value;

        public PostdataItem(String name, String value) {
            _name = name;
            _value = value;
        }

        public int getId() {
            return Convertor.toInt32(_value);
        }

        @Override
        public String toString() {
            // Both parts are written as JSON-quoted strings, so a value 1 comes out as "1".
            return JSONObject.quote(_name) + ":" + JSONObject.quote(_value);
        }
    }

}
