/*
 * Holds the organization's content source flags in one shared instance. The setter replaces the
 * whole list and treats null as empty, while the getter returns a copy. Both run under the
 * instance lock, so a reader never sees a half-replaced list.
 */
package com.brivitra.patientengagement.core.inlineeducation;

import java.util.ArrayList;
import java.util.List;

/**
 * Which education content sources the user's organization turns on.
 */
public class InlineEducationContextProvider {
    private static final InlineEducationContextProvider instance = new InlineEducationContextProvider();

    private final List<String> contentSourceFlags = new ArrayList<>();

    public static InlineEducationContextProvider getInstance() {
        return instance;
    }

    public synchronized void setContentSourceFlags(List<String> flags) {
        contentSourceFlags.clear();
        if (flags != null) {
            contentSourceFlags.addAll(flags);
        }
    }

    public synchronized List<String> getContentSourceFlags() {
        return new ArrayList<>(contentSourceFlags);
    }
}
