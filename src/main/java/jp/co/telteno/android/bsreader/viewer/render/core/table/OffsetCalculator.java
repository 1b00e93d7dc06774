package jp.co.telteno.android.bsreader.viewer.render.core.table;

import jp.co.telteno.android.bsreader.viewer.view.matrix.table.PageTable;

/**
 * Base of the page managers that place the neighbouring pages by their own rule: subclasses
 * override nextOffset and prevOffset, reading the protected state of PageTable (slot table,
 * current slot, pages per screen, binding side and page distance).
 */
public abstract class OffsetCalculator extends PageTable {
}
