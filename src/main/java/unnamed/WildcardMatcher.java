package unnamed;

/**
 * A pre-compiled wildcard matcher supporting '*', '?' and '[...]' character
 * classes (with '^' negation and '-' ranges).
 */
final class WildcardMatcher
{
    /** The pattern to use  */
    private char[] pattern;

    /**
     * Create an instance of the WildcardMatcher with a given wildcard pattern
     * @param pattern The wildcard pattern to use.
     */
    public WildcardMatcher(String pattern)
    {
        this.pattern = pattern.toCharArray();
    }

    /**
     * Test a filename for a match against the current pattern.
     *
     * @param filename String value to test.
     * @return true if the filename matches the pattern.
     */
    public final boolean matches(String filename)
    {
        boolean rc;

        // A lone "*" matches every name without converting it to a char array or recursing.
        if ((this.pattern.length == 1) && (this.pattern[0] == '*'))
        {
            rc = true;
        }
        else
        {
            rc = matchFrom(filename.toCharArray(), 0, 0);
        }
        return rc;
    }

    /**
     * The actual wildcard matcher function. This function will
     * recursively scan a character filename against the current wildcard
     * pattern.
     *
     * @param chars The filename.
     * @param offset Offset into the filename.
     * @param patternOffset Offset into the current wildcard pattern.
     * @return true if a match, false otherwise.
     */
    private boolean matchFrom(char[] chars, int offset, int patternOffset)
    {
        outer:
        for (;;)
        {
            // The pattern is exhausted, so the match succeeds only if the whole name has been used
            // up too; a shorter pattern never matches a longer name.
            if (patternOffset >= this.pattern.length) // if we've reached end of pattern match if at end of filename
            {
                return (offset == chars.length);
            }

            char wc = this.pattern[patternOffset++]; // fetch pattern character.

            switch (wc)
            {
            default:
                if (offset >= chars.length)
                {
                    return false;
                }
                // The comparison is exact and case-sensitive.
                if (chars[offset++] != wc)
                {
                    return false;
                }
                break;

            case '?':
                /**
                 * Match against any single character.
                 */
                if (offset >= chars.length)
                {
                    return false;
                }
                offset++;
                break;

            case '*':
                /**
                 * We've hit a match-all tag - need to recursively scan
                 * through all remaining characters.
                 */
                if (patternOffset >= this.pattern.length)
                {
                    return true; // we're at the end of the pattern - match against everything.
                }

                // Each pass tries the rest of the pattern starting one character further into the
                // name, so "*" absorbs zero, one, two and more characters in turn. The first try
                // uses the current offset, which lets '*' match nothing even at the end of the
                // name. The cost can grow exponentially with the number of stars.
                do
                {
                    /**
                     * Scan recursively through match. Note we bump the
                     * character offset on each iteration.
                     */
                    if (matchFrom(chars, offset++, patternOffset))
                    {
                        return true;
                    }
                }
                while (offset < chars.length);
                return false;

            case '[':
                if (offset >= chars.length) // at end?
                {
                    return false;
                }

                // lc holds the previous class character, so it can serve as the low end of an
                // 'a-z' range.
                char nameChar = chars[offset++], lc = 0;
                boolean match = false, invert = false, empty = true;

                /**
                 * While we still have pattern...
                 */
                while (patternOffset < this.pattern.length)
                {
                    /**
                     * Fetch next pattern character
                     */
                    wc = this.pattern[patternOffset++];
                    if (wc == ']')
                    {
                        // An empty class "[]" counts as a match, and "[^]" then rejects every
                        // character.
                        if (empty)
                        {
                            match = true;
                        }
                        if (invert)
                        {
                            match = !match;
                        }
                        if (match)
                        {
                            continue outer;
                        }
                        return false;
                    }

                    /**
                     * Not yet matched - keep scanning..
                     */
                    if (!match)
                    {
                        // '^' negates the class only when it comes first; anywhere later it is an
                        // ordinary member.
                        if ((wc == '^') && empty && !invert)
                        {
                            invert = true;
                            continue;
                        }
                        empty = false;
                        if (wc == '-') // range starting at the previous character...
                        {
                            if (patternOffset >= this.pattern.length) // error on pattern end...
                            {
                                return false;
                            }

                            /**
                             * Fetch trailing part of range - we now have a valid character range.
                             */
                            wc = this.pattern[patternOffset++];
                            // Inclusive range from the previous character to this one: with
                            // "[a-c]", 'b' matches because 'a' <= 'b' <= 'c'. If '-' comes first,
                            // lc is still 0, so the range starts at character zero.
                            match = (nameChar >= lc) && (nameChar <= wc);
                            lc = wc;
                        }
                        else
                        {
                            match = (nameChar == wc);
                            lc = wc;
                        }
                    }
                }
                // unterminated character class
                return false;
            }
        }
    }
}
