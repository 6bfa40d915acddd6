package AlbeRix;

/**
 * Page size used by the engine when it reads results page by page; a size of zero or less
 * means no paging.
 */
public class Pager {
    public static final Pager DEFAULT = new Pager();

    /**
     * -1 by default, so paging stays off until a positive size is set.
     */
    private int pageSize = -1;

    public Pager() {
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public boolean isActive() {
        return pageSize > 0;
    }
}
