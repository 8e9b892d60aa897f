/*
 * Table model for the configuration table: it starts with zero rows and three columns and refuses
 * every cell edit.
 */
package com.brameto.views.network.tables.config;

import javax.swing.table.DefaultTableModel;

public class ConfigTableModel extends DefaultTableModel
{
    // Construction
    public ConfigTableModel() {
        super(0, 3);
    }

    // Public Method
    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }
}
