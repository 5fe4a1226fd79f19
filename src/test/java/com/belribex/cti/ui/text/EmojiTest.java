/*
 * Checks Emoji.textToSmile. It replaces emoticons such as <3 and :) and :name: codes with emoji
 * characters only when they stand apart from neighbouring text, and leaves unknown names as typed.
 */
package com.belribex.cti.ui.text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Emoticons and :names: in chat text become emoji only when they stand apart. */
public class EmojiTest {

    /**
     * Builds the string for one code point, which takes a surrogate pair above U+FFFF.
     */
    private static String cp(int c) {
        return new String(Character.toChars(c));
    }

    @Test
    public void emoticonsAndNames() {
        assertEquals("i \u2764 it", Emoji.textToSmile("i <3 it"));
        assertEquals("a<3b", Emoji.textToSmile("a<3b"));
        assertEquals("hi " + cp(0x1f604) + " there", Emoji.textToSmile("hi :) there"));
        assertEquals("f(x:)", Emoji.textToSmile("f(x:)"));
        assertEquals(cp(0x1f44d) + " ok", Emoji.textToSmile(":thumbsup: ok"));
        assertEquals(cp(0x1f604), Emoji.textToSmile(":smile:"));
        assertEquals("x:thumbsup:", Emoji.textToSmile("x:thumbsup:"));
        assertEquals(":thumbs:", Emoji.textToSmile(":thumbs:"));
    }
}
