/*
 * Builds a scrollable Swing panel showing a four-column client list backed by a ClientTableModel.
 * The constructor creates the model before the components because the JTable is built on that
 * model. getTable hands out the JTable itself, so callers read rows and selection through it.
 */
package com.brameto.views.network.tables.client;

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

public class ClientTable extends JPanel {

    // Attribute
    private ClientTableModel model;
    private JTable table;

    // Construction
    public ClientTable() {
        initModel();
        initComponents();
    }

    // Protected Method
    protected void initModel() {
        model = new ClientTableModel();
    }

    protected void initComponents() {
        // this
        setLayout(new BorderLayout());

        // table
        table = new JTable(model);
        table.setColumnModel(createColumnModel());
        // Clicking a header sorts the rows, so view row indexes can differ from model indexes;
        // convert with convertRowIndexToModel before reading the model.
        table.setAutoCreateRowSorter(true);// 排序
        table.setRowHeight(26);
        // Dragging a column edge resizes only that column and its right neighbour.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setIntercellSpacing(new Dimension(0, 0));

        Dimension viewSize = new Dimension();
        viewSize.width = table.getColumnModel().getTotalColumnWidth();
        // Ten rows are visible: 10 × 26 = 260 pixels high.
        viewSize.height = 10 * table.getRowHeight();
        table.setPreferredScrollableViewportSize(viewSize);

        // head
        JTableHeader header = table.getTableHeader();
        // The header height of 26 matches the row height.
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
        column.setHeaderValue("Id");
        // The minimum is lowered to 0 before the preferred width is set, because setPreferredWidth
        // clamps to the minimum; with the default minimum of 15, the width of 1 would become 15.
        column.setMinWidth(0);
        column.setPreferredWidth(1);
        column.setCellRenderer(renderer);
        columnModel.addColumn(column);

        column = new TableColumn();
        column.setModelIndex(1);
        column.setHeaderValue("选择");
        column.setPreferredWidth(60);
        // The table's Boolean renderer and editor draw this column as check boxes. This reads
        // table, so initComponents must assign table before calling this method, or a
        // NullPointerException follows.
        column.setCellRenderer(table.getDefaultRenderer(Boolean.class));
        column.setCellEditor(table.getDefaultEditor(Boolean.class));
        columnModel.addColumn(column);

        column = new TableColumn();
        column.setModelIndex(2);
        column.setHeaderValue("IP");
        column.setPreferredWidth(100);
        column.setCellRenderer(renderer);
        columnModel.addColumn(column);

        column = new TableColumn();
        column.setModelIndex(3);
        column.setHeaderValue("端口");
        column.setPreferredWidth(80);
        column.setCellRenderer(renderer);
        columnModel.addColumn(column);

        return columnModel;
    }
}
