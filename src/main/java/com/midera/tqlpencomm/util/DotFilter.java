package com.midera.tqlpencomm.util;

/**
 * Per-axis dot filter held by PenData (dot_filterx, dot_filtery). Nothing reads those fields yet, so
 * the filter has no members beyond its constructor.
 */
public class DotFilter {
}
