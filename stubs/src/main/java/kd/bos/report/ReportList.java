/*
 * Keeps columns, rows and selected row indexes in memory; setData swaps in columns and rows and
 * clears the selection, and clickLink sends each listener one event.
 */
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

/**
 * Stand-in of the host platform's report list: its columns, its rows numbered from 0 and the
 * rows a user selected. It serves as its own entry state and report model.
 */
public class ReportList {

    private final List<HyperLinkClickListener> listeners = new ArrayList<>();

    private List<AbstractReportColumn> columns = new ArrayList<>();

    private DynamicObjectCollection rows = new DynamicObjectCollection();

    private int[] selectedRows = new int[0];

    public void addHyperClickListener(HyperLinkClickListener listener) {
        listeners.add(listener);
    }

    public ReportList getEntryState() {
        return this;
    }

    public ReportList getReportModel() {
        return this;
    }

    public int[] getSelectedRows() {
        return selectedRows;
    }

    public DynamicObject getRowData(int row) {
        return rows.get(row);
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    /**
     * 查询结果写入列表，清空所选行
     */
    void setData(List<AbstractReportColumn> columns, DynamicObjectCollection rows) {
        this.columns = columns;
        this.rows = rows;
        this.selectedRows = new int[0];
    }

    /**
     * 用户选择行
     */
    public void selectRows(int... rows) {
        this.selectedRows = rows;
    }

    /**
     * 用户点击某行的链接单元格
     */
    public void clickLink(int row, String fieldName) {
        listeners.forEach(r -> r.hyperLinkClick(new HyperLinkClickEvent(fieldName, row)));
    }
}
