package de.rennotro.cs;

/**
 * A surface that shows a single channel strip instead of a bank of eight. Mappers skip repainting
 * the strip buttons on such a surface.
 */
interface ChannelStrip {
}
