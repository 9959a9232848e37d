package com.synomex.model;

/**
 * Gives the index label of a row, for the fast-scroll index.
 */
public interface TextGetter {

    String getTextFromAdapter(int position);
}
