package ch.lanvivia.shell;

/**
 * Analyze a String element to check if it
 * starts with a mark (default "-"; with an empty
 * mark every element is analyzed as options)
 * and analyze it further, if it does.
 *
 * Characters in the string singleOpts are
 * options by themselves; a following character
 * in the string valueOpts is an option too,
 * and the remaining String is the options value.
 */
public class Option extends Top {
    static final String defMark = "-";
    final String mark;
    final String singleOpts;
    final String valueOpts;

    /**
     * If the element is a String starting with
     * the default mark, return the rest after the mark.
     * 
     * @param obj a potential String option
     * @return the String after the mark or null, if argument is not a String or does not start with the mark
     */
    public static String single(Object obj) {
        if (obj instanceof String) {
            String opt = (String) obj;
            return opt.startsWith(defMark) ? opt.substring(defMark.length()) : null;
        }
        return null;
    }

    /**
     * Constructor with all characteristic Strings
     * 
     * @param markOpt the String marking options if not empty, default: "-"
     * @param singleOpts option characters, that are themself interpreted as options
     * @param valueOpts characters, that are interpreted as options, the rest of the element being their value
     */
    public Option(String markOpt, String singleOpts, String valueOpts) {
        this.mark = markOpt;
        this.singleOpts = singleOpts;
        this.valueOpts = valueOpts;
    }

    /**
     * Constructor with default mark
     * 
     * @param singleOpts option characters, that are themself interpreted as options
     * @param valueOpts characters, that are interpreted as options, the rest of the element being their value
     */
    public Option(String singleOpts, String valueOpts) {
        this(defMark, singleOpts, valueOpts);
    }

    /**
     * Constructor with default mark and all single options
     * 
     * @param singleOpts option characters, that are themself interpreted as options
     */
    public Option(String singleOpts) {
        this(defMark, singleOpts, "");
    }

    /**
     * Analyze method to be used by public interfaces
     * and subclasses; analyze a String element to check if it
     * starts with the mark, if it does,
     * analyze it further, writing the results
     * to the two elements of an array of length two.
     *
     * Fills the array of length 2:
     * - null element: return " ", both null
     * - non empty mark, element without mark:
     *   return "v", res[0] null, res[1] the element
     * - mark + options: return "o", res[0] the option characters,
     *   res[1] the value of a value option or null
     * - mark + invalid character: return "e" with message, both null
     * 
     * @param src element to be analyzed as option
     * @param res array of two for returning option (with option x as ["x",null]) or value (as [null,"value"])
     * @return first letter encoding the outcome "v" for value, "o" for option, "e" for error or " " for null
     */
    public String analyzeMsg(String src, String[] res) {
        if (src == null) {
            res[1] = null;
            res[0] = null;
            return " ";
        }
        // With an empty mark this branch is never taken, so every element, even "", goes to option
        // analysis below.
        if (mark.length() > 0 && !src.startsWith(mark)) {
            res[0] = null;
            res[1] = src; // value 
        } else {
            int cx = mark.length();
            // Skip single option characters from just after the mark; for singleOpts "ab" and
            // "-abx" this stops at 'x'.
            while (cx < src.length() && singleOpts.indexOf(src.charAt(cx)) >= 0)
                cx++;
            // The word held only single options, or only the mark; "-" alone gives option "" and
            // returns "o".
            if (cx >= src.length())
                res[1] = null; // only single options in word
            else if (valueOpts.indexOf(src.charAt(cx)) >= 0)
                // option, which could have a value (pos cx)
                res[1] = src.substring(++cx);
            else {
                res[1] = null;
                res[0] = null;
                return "ebad option '" + src.charAt(cx) // invalid option
                        + "' neither in singleOpts " + singleOpts + " nor in valueOpts " + valueOpts;
            }
            // Option characters run from after the mark up to cx; for valueOpts "x" and "-abx12",
            // res is ["abx","12"].
            res[0] = src.substring(mark.length(), cx);
        }
        // res[0] is never null here after the else branch, so only the unmarked case yields "v".
        return res[0] == null ? "v" : "o"; // value or option
    }

    /**
     * Analyze method to be used by interfaces and subclasses; analyze a String element to check if it
     * starts with the mark, if it does,
     * analyze it further, writing the results
     * to the two elements of an array of length two.
     * 
     * @param src element to be analyzed as option
     * @param res array of two for returning option (with option x as ["x",null]) or value (as [null,"value"])
     * @return true if a valid options was found, false on no option or on error call fail
     */
    public boolean analyze(String src, String[] res) {
        String r = analyzeMsg(src, res);
        // fail throws, so an error never reaches the returns below.
        if (r.charAt(0) == 'e')
            fail(r + " in " + src);
        if (r.charAt(0) == 'o')
            return true;
        return false;
    }

    /**
     * Convenience method to interpet the value of
     * options as an integer number;
     * to be used immediately after analyze().
     * 
     * @param o option array with content from analyze()
     * @return the integer value, fails if not a number
     */
    public static int intOpt(String[] o) {
        int r = 0;
        try {
            // A value option with an empty value gives "", which parseInt rejects, so that also
            // fails.
            r = Integer.parseInt(o[1]);
        } catch (NumberFormatException e) {
            sFail(o[1] + "not a number for value opt '" + o[0] + "': " + e);
        }
        // Reached only on success, since sFail always throws.
        return r;
    }
}
