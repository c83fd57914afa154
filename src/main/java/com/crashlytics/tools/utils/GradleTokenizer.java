/*
 * Splits Gradle build script text into tokens for a reader that looks one token ahead. cacheNext
 * scans from the end of the current lookahead to build the next token. peek returns that token,
 * and next hands it out while caching the one after. setPosition and reset move both the committed
 * state and the lookahead state to an offset. extractString uses next to take an opening quote,
 * then reads the literal's raw body and repositions past the closing quote. A token keeps any
 * whitespace that came before it, which is why extractString trims it.
 */
package com.crashlytics.tools.utils;

import java.io.File;
import java.io.IOException;

public class GradleTokenizer {

    /**
     * Order matters: each position is tested against these in turn, so the triple quote must come
     * before the single double quote or """ would be split into three tokens.
     */
    private static final String[] SPECIAL_TOKENS = new String[] {
      "[", "]", "{", "}", "//", "/*", "*/", ".", "=", "\"\"\"", "\"", "'"
    };

    public static GradleTokenizer create(File buildFile) throws IOException {
        return new GradleTokenizer(FileUtils.fileToString(buildFile));
    }

    public enum QuoteType {
        SINGLE_QUOTES("'"),
        DOUBLE_QUOTES("\""),
        TRIPLE_QUOTES("\"\"\"");

        private String _quoteString;

        private QuoteType(String quoteString) {
            _quoteString = quoteString;
        }

        public boolean matches(String possibleQuoteString) {
            return _quoteString.equals(possibleQuoteString);
        }
    }

    private final String _data;

    /**
     * End offset of the token held in _cachedNext, which is where the following scan begins.
     */
    private int _cachedCurrentPosition = 0;
    /**
     * Characters of a recognised special token still to be consumed. A special token met right
     * after a word is left pending here and becomes the next call's whole token.
     */
    private int _cachedNumToIncludeInNextToken = 0;
    private int _currentNumToIncludeInNextToken = 0;

    private String _cachedNext = null;
    /**
     * Start offset of the token peek returns; after next it equals the end of the token just
     * returned, which extractString relies on.
     */
    private int _currentPosition = 0;

    public GradleTokenizer(String data) {
        _data = data;
        reset();
    }

    public int getPosition() {
        return _currentPosition;
    }

    public String getContents() {
        return _data;
    }

    public void reset() {
        setPosition(0);
    }

    public void setPosition(int newPosition) {
        // Pending special-token counts are cleared so the scan restarts at the new offset before
        // the lookahead is recomputed.
        _cachedCurrentPosition = newPosition;
        _cachedNumToIncludeInNextToken = 0;
        _currentPosition = newPosition;
        _currentNumToIncludeInNextToken = 0;
        cacheNext();
    }

    public String peek() {
        return _cachedNext;
    }

    public String next() {
        String previousVal = _cachedNext;
        // Commits the lookahead: the current state takes the cached end, and a fresh token is then
        // cached from there.
        _currentPosition = _cachedCurrentPosition;
        _currentNumToIncludeInNextToken = _cachedNumToIncludeInNextToken;
        cacheNext();
        return previousVal;
    }

    /**
     * Leading whitespace is absorbed into the token, and a special token at the start is taken
     * whole. Any other run of characters ends at whitespace, at the end of the data, or just
     * before a special token. Example: for a.b the first call yields a with 1 pending, the second
     * yields the dot, and the third yields b.
     */
    public void cacheNext() {
        int startPosition = _cachedCurrentPosition;

        boolean hasReadContent = false;

        mainLoop:
        for(;;) {
            // Takes a pending special token one character at a time; once the count reaches zero
            // the token is complete and the loop ends.
            if(_cachedNumToIncludeInNextToken > 0) {
                _cachedNumToIncludeInNextToken--;
                _cachedCurrentPosition++;
                if(_cachedNumToIncludeInNextToken != 0) {
                    continue;
                }
            }
            else {
                if(_data.length() > _cachedCurrentPosition) {
                    char c = _data.charAt(_cachedCurrentPosition);
                    if(Character.isWhitespace(c)) {
                        if(!hasReadContent) {
                            // Pass through whitespace
                            _cachedCurrentPosition++;
                            continue;
                        }
                    }
                    else {
                        // We've found non-whitespace -- now check if we're at a special token:
                        for(String specialToken : SPECIAL_TOKENS) {
                            int tokenLen = specialToken.length();
                            // Same as pos + tokenLen <= length, so the substring below stays
                            // inside the data near its end.
                            if(_data.length() + 1 > _cachedCurrentPosition + tokenLen) {
                                String stringAtPos = _data.substring(_cachedCurrentPosition, _cachedCurrentPosition + tokenLen);
                                if(stringAtPos.equals(specialToken)) {
                                    _cachedNumToIncludeInNextToken = tokenLen;
                                    // If content was already read, the word ends here and the
                                    // special token is left pending; otherwise the loop comes
                                    // round again and consumes it.
                                    if(hasReadContent) {
                                        break mainLoop;
                                    } else {
                                        continue mainLoop;
                                    }
                                }
                            }
                        }
                        // Non-special content -- consume
                        hasReadContent = true;
                        _cachedCurrentPosition++;
                        continue;
                    }
                }
            }
            // Reached at the end of the data, at whitespace after content, or once a special token
            // is fully taken.
            break;
        }

        // Null only when nothing was consumed, meaning the scan began at the end of the data;
        // trailing whitespace alone still yields a whitespace token.
        if(_cachedCurrentPosition - startPosition == 0) {
            _cachedNext = null;
        } else {
            _cachedNext = _data.substring(startPosition, _cachedCurrentPosition);
        }
    }

    /**
     * Takes the quote token via next() and returns the raw text up to the matching closing quote,
     * without the quotes. Returns null if that token is not a quote. Example: for 'abc' the scan
     * stops at 5 with one quote read, giving substring(1, 4) = "abc". The tokenizer is left just
     * after the closing quote.
     */
    public String extractString() {
        String next = next().trim();
        QuoteType stringType;
        if(QuoteType.DOUBLE_QUOTES.matches(next)) {
            stringType = QuoteType.DOUBLE_QUOTES;
        } else if(QuoteType.SINGLE_QUOTES.matches(next)) {
            stringType = QuoteType.SINGLE_QUOTES;
        } else if(QuoteType.TRIPLE_QUOTES.matches(next)) {
            stringType = QuoteType.TRIPLE_QUOTES;
        } else {
            // Not a quoted string
            return null;
        }

        // next left _currentPosition just after the opening quote, so the body starts here.
        int initialPosition = _currentPosition;
        int currentPosition = _currentPosition;

        boolean escaping = false;
        int charactersOfStringEndingRead = 0;

        while(currentPosition < _data.length()) {
            char currentChar = _data.charAt(currentPosition);
            currentPosition++;

            // A backslash skips the following character, so an escaped quote does not end the
            // string.
            if(escaping) {
                escaping = false;
                continue;
            }

            if(currentChar == '\'' && QuoteType.SINGLE_QUOTES.equals(stringType)) {
                ++charactersOfStringEndingRead;
                break;
            } else if(currentChar == '"' && QuoteType.DOUBLE_QUOTES.equals(stringType)) {
                ++charactersOfStringEndingRead;
                break;
            } else if(currentChar == '"' && QuoteType.TRIPLE_QUOTES.equals(stringType)) {
                ++charactersOfStringEndingRead;
                if(charactersOfStringEndingRead == 3) {
                    break;
                }
            } else if(currentChar == '\\') {
                charactersOfStringEndingRead = 0;
                escaping = true;
            } else {
                charactersOfStringEndingRead = 0;
            }
        }

        // Drops the closing quote characters that were counted. If the data runs out first, only a
        // trailing run of one or two quotes in triple mode is dropped.
        int stringEnding = currentPosition - charactersOfStringEndingRead;
        String s = _data.substring(initialPosition, stringEnding);
        // Recomputes the lookahead from just after the closing quote.
        setPosition(currentPosition);
        return s;
    }

}
