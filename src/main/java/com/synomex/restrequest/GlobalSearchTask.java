package com.synomex.restrequest;

/**
 * Runs a global search request; the same work as RequestTask, kept as its own type so that a
 * search can be cancelled apart from other requests.
 */
public class GlobalSearchTask extends RequestTask {
}
