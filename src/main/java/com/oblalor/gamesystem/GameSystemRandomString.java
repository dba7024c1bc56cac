/*
 * Makes random strings of a fixed length from the digits and lowercase letters. One static
 * 36-symbol table is filled once by Init, and each instance has its own buffer and Random.
 */
package com.oblalor.gamesystem;

import java.util.Random;

public class GameSystemRandomString {
    private static boolean m_isInit = false;
    /**
     * Indices 0–9 hold '0'–'9' and 10–35 hold 'a'–'z', for example index 10 is 'a' and 35 is 'z'.
     */
    private static final char[] m_symbols = new char[36];
    private Random m_random = new Random();
    private char[] m_buffer = null;

    public static void Init() {
        if( !m_isInit ) {
            m_isInit = true;

            for( int idx = 0; idx < 10; ++idx )
                m_symbols[idx] = (char) ('0' + idx);
            for( int idx = 10; idx < 36; ++idx )
                m_symbols[idx] = (char) ('a' + idx - 10);
        }
    }

    public GameSystemRandomString( int length ) {
        Init();
        // A length below 1 leaves the buffer null, so CreateString needs a positive length.
        if( length >= 1 ) m_buffer = new char[length];
    }

    public String CreateString() {
        // Each character is picked on its own and evenly from the 36 symbols; the same buffer is
        // reused on every call.
        for( int idx = 0; idx < m_buffer.length; ++idx )
            m_buffer[idx] = m_symbols[m_random.nextInt(m_symbols.length)];
        return new String(m_buffer);
    }
}
