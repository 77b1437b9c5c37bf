/*
 * Enumerates the six editing tools an image editor can switch between.
 */
package com.quarano.vega.editimage.tools;

public enum ToolType {
    BRUSH, TEXT, ERASER, FILTER, EMOJI, STICKER
}
