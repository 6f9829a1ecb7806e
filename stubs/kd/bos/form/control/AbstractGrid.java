// Stand-in for the Kingdee Cosmic platform: the paging state of a grid.
package kd.bos.form.control;

public class AbstractGrid extends Control {
    /** How many rows a page shows. */
    public static class GridState {
        private Integer pageRows = 20;

        public Integer getPageRows() {
            return pageRows;
        }

        public void setPageRows(Integer pageRows) {
            this.pageRows = pageRows;
        }
    }
}
