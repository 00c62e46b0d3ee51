/*
 * Checks two static helpers of csEngine against fixed Portuguese strings: cleanQuotes with each
 * kind of quote, and trim with markup and a line break.
 */
package bravolor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Job 11: the text helpers that the pages and the engine use.
 */
class TextTest {

    @Test
    void cleanQuotesReplacesEveryKindOfQuote() {
        assertEquals("d'água, 'sim' e 'não'",
                csEngine.cleanQuotes("d'água, \"sim\" e `não`", "'"));
        // A single quote is replaced as well, as the space in the result shows.
        assertEquals("a b", csEngine.cleanQuotes("a'b", " "));
    }

    @Test
    void trimDropsTagsAndLineBreaks() {
        assertEquals("Uma cadeira é azul",
                csEngine.trim("Uma <b>cadeira</b> é\n<font color=red>azul</font>"));
    }
}
