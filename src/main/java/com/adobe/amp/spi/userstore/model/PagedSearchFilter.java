package com.adobe.amp.spi.userstore.model;

/**
 * A search that returns one page at a time. After a search it holds the cookie and counts the
 * connector reported, so the next page can be asked for.
 */
public class PagedSearchFilter extends SearchFilter {

    private Integer pageSize;
    private Integer pageOffset;
    private String pagedResultCookie;
    private int remainingResults = -1;
    private boolean allResultsReturned;

    public PagedSearchFilter(String searchParam, String searchCriteria, String filter) {
        super(searchParam, searchCriteria, filter);
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public Integer getPageOffset() {
        return pageOffset;
    }

    public void setPageOffset(Integer pageOffset) {
        this.pageOffset = pageOffset;
    }

    public String getPagedResultCookie() {
        return pagedResultCookie;
    }

    public void setPagedResultCookie(String pagedResultCookie) {
        this.pagedResultCookie = pagedResultCookie;
    }

    public int getRemainingResults() {
        return remainingResults;
    }

    public void setRemainingResults(int remainingResults) {
        this.remainingResults = remainingResults;
    }

    public boolean isAllResultsReturned() {
        return allResultsReturned;
    }

    public void setAllResultsReturned(boolean allResultsReturned) {
        this.allResultsReturned = allResultsReturned;
    }

    /**
     * Forgets the paging state of the last search.
     */
    public void clear() {
        pagedResultCookie = null;
        remainingResults = -1;
        allResultsReturned = false;
    }
}
