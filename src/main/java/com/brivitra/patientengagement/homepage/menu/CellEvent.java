package com.brivitra.patientengagement.homepage.menu;

/**
 * Something that happened in a cell of the home page, a feed cell or a menu cell such as a quick
 * link, passed up to whoever handles it.
 */
public interface CellEvent {
}
