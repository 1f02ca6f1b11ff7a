/*
 Stand-in for the plugin host's API: how a path's results are paged.
 */
package oracle.dbtools.plugin.api.pagination;

public enum PaginationStrategy {
    NOT_PAGINATED
}
