package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps text within the characters that the server stores: characters outside the Basic
 * Multilingual Plane (emoji and other surrogate pairs) are dropped as they are typed or pasted.
 */
public class CharacterSetInputFilter implements InputFilter {
    public CharacterSetInputFilter(Context context) {
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Stays null while nothing is dropped. Returning null tells the framework to accept the
        // input unchanged.
        StringBuilder kept = null;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            // Both halves of a pair are surrogates, so a pair is always dropped whole.
            if (Character.isSurrogate(c)) {
                if (kept == null) {
                    // Starts the kept text with everything before the first surrogate.
                    kept = new StringBuilder(source.subSequence(start, i));
                }
            } else if (kept != null) {
                kept.append(c);
            }
        }
        return kept;
    }
}
