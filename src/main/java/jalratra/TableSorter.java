package jalratra;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Shows another TableModel's rows in sorted order. The model's rows are never moved; view rows
 * are mapped to them through indexes, re-sorted whenever the model changes.
 */
class TableSorter extends AbstractTableModel implements TableModelListener {
  TableModel model;
  /**
   * indexes[viewRow] is the model row, and its length is the number of rows shown.
   */
  int[] indexes = new int[0];
  int sortColumn = -1;
  boolean ascending = true;

  public TableSorter(TableModel model) {
    this.model = model;
    model.addTableModelListener(this);
    // Rows stay in model order until sortByColumn is called.
    sort();
  }

  public int getRowCount() {
    return indexes.length;
  }

  public int getColumnCount() {
    return model.getColumnCount();
  }

  public String getColumnName(int col) {
    return model.getColumnName(col);
  }

  public Class getColumnClass(int col) {
    return model.getColumnClass(col);
  }

  public Object getValueAt(int row, int col) {
    return model.getValueAt(mapRow(row), col);
  }

  /** The model row shown at viewRow. */
  public int mapRow(int viewRow) {
    return indexes[viewRow];
  }

  public void tableChanged(TableModelEvent e) {
    // Any model change rebuilds the whole mapping. The event's rows are model rows, so a
    // whole-table event is fired instead of passing them on.
    sort();
    // A header-row event means the columns changed, so the table must rebuild its columns.
    if (e.getFirstRow() == TableModelEvent.HEADER_ROW)
      fireTableStructureChanged();
    else
      fireTableDataChanged();
  }

  public void sortByColumn(int column, boolean ascending) {
    sortColumn = column;
    this.ascending = ascending;
    sort();
    fireTableDataChanged();
  }

  /** A click on a column header sorts by that column, ascending; with Shift, descending. */
  public void addMouseListenerToHeaderInTable(final JTable table) {
    table.getTableHeader().addMouseListener(new MouseAdapter() {
      public final void mouseClicked(MouseEvent e) {
        // The column is converted because the user may have moved columns. It is -1 when the click
        // is past the last column.
        int viewColumn = table.getColumnModel().getColumnIndexAtX(e.getX());
        int column = table.convertColumnIndexToModel(viewColumn);
        if (e.getClickCount() == 1 && column != -1)
          sortByColumn(column, !e.isShiftDown());
      }
    });
  }

  private void sort() {
    int n = model.getRowCount();
    Integer[] rows = new Integer[n];
    for (int i = 0; i < n; ++i)
      rows[i] = Integer.valueOf(i);
    // A column out of range leaves rows in model order. Arrays.sort on objects is stable, so equal
    // values keep model order.
    if (sortColumn >= 0 && sortColumn < model.getColumnCount())
      Arrays.sort(rows, (a, b) -> compare(a.intValue(), b.intValue()));
    indexes = new int[n];
    for (int i = 0; i < n; ++i)
      indexes[i] = rows[i].intValue();
  }

  /** Nulls sort first; Comparable values by their order, others by their text. */
  private int compare(int r1, int r2) {
    Object o1 = model.getValueAt(r1, sortColumn);
    Object o2 = model.getValueAt(r2, sortColumn);
    int c;
    if (o1 == null || o2 == null)
      c = (o1 == null ? 0 : 1) - (o2 == null ? 0 : 1);
    else if (o1 instanceof Comparable && o1.getClass() == o2.getClass())
      c = ((Comparable)o1).compareTo(o2);
    else
      c = o1.toString().compareTo(o2.toString());
    // Descending negates the result, so nulls then come last.
    return ascending ? c : -c;
  }
}
