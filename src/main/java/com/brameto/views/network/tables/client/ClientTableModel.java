package com.brameto.views.network.tables.client;

import javax.swing.table.DefaultTableModel;

public class ClientTableModel extends DefaultTableModel
{
    // Construction
    public ClientTableModel() {
        // Starts with 0 rows and 4 columns: Id, 选择, IP, 端口, matching ClientTable.
        super(0, 4);
    }

    // Public Method
    @Override
    public boolean isCellEditable(int row, int column) {
        // Only the 选择 check box can be edited.
        return column == 1;
    }
}
