/*
 * Builds a scrollable panel with a three-column configuration list backed by a ConfigTableModel,
 * laid out like the client table. initModel runs before initComponents because the JTable is built
 * on the model, and getTable exposes the table to callers.
 */
package com.brameto.views.network.tables.config;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class ConfigTable extends JPanel {

    // Attribute
    private ConfigTableModel model;
    private JTable table;

    // Construction
    public ConfigTable() {
        initModel();
        initComponents();
    }

    // Protected Method
    protected void initModel() {
        model = new ConfigTableModel();
    }

    protected void initComponents() {
        // this
        setLayout(new BorderLayout());

        // table
        table = new JTable(model);
        // The model has three columns, and each TableColumn below picks one by model index 0 to 2.
        table.setColumnModel(createColumnModel());
        // Header clicks sort the rows, so view row indexes may differ from model indexes.
        table.setAutoCreateRowSorter(true);// 排序
        table.setRowHeight(26);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setIntercellSpacing(new Dimension(0, 0));

        Dimension viewSize = new Dimension();
        viewSize.width = table.getColumnModel().getTotalColumnWidth();
        // 10 × 26 gives a viewport 260 pixels high.
        viewSize.height = 10 * table.getRowHeight();
        table.setPreferredScrollableViewportSize(viewSize);

        // head
        JTableHeader header = table.getTableHeader();
        header.setPreferredSize(new Dimension(30, 26));

        // scroll
        JScrollPane scrollPane = new JScrollPane(table);
        add(scrollPane, BorderLayout.CENTER);
    }

    // Public Method
    public JTable getTable() {
        return table;
    }

    protected TableColumnModel createColumnModel() {
        DefaultTableColumnModel columnModel = new DefaultTableColumnModel();

        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        renderer.setHorizontalAlignment(SwingConstants.CENTER);

        TableColumn column = new TableColumn();
        column.setModelIndex(0);
        column.setHeaderValue("关键字");
        // The minimum of 150 is set first, so setPreferredWidth(1) below is clamped up to 150. The
        // preferred widths then sum to 150 + 200 + 50 = 400.
        column.setMinWidth(150);
        column.setPreferredWidth(1);
        column.setCellRenderer(renderer);
        columnModel.addColumn(column);

        column = new TableColumn();
        column.setModelIndex(1);
        column.setHeaderValue("内容");
        column.setPreferredWidth(200);
        column.setCellRenderer(renderer);
        columnModel.addColumn(column);

        column = new TableColumn();
        column.setModelIndex(2);
        column.setHeaderValue("删除");
        column.setPreferredWidth(50);
        // This column uses the same centred text renderer, so its cells show their value as plain
        // text.
        column.setCellRenderer(renderer);
        columnModel.addColumn(column);

        return columnModel;
    }
}
