/*
 * Checks TableSorter as a sorted view over a DefaultTableModel: sorting column 0 descending puts
 * the newest Date first, mapRow turns a view row into its model row, and adding a model row sorts
 * the view again.
 */
package jalratra;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;

import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

class TableSorterTest {
  @Test
  void newestFirstAndMapRow() {
    DefaultTableModel m = new DefaultTableModel(new Object[][] {
      {new Date(2000), "middle"}, {new Date(3000), "newest"}, {new Date(1000), "oldest"}},
      new Object[] {"Date", "Subject"});
    TableSorter s = new TableSorter(m);
    s.sortByColumn(0, false);
    assertEquals("newest", s.getValueAt(0, 1));
    // View row 0 is model row 1 (Date 3000); view row 2 is model row 2 (Date 1000).
    assertEquals(1, s.mapRow(0));
    assertEquals(2, s.mapRow(2));

    m.addRow(new Object[] {new Date(4000), "added"}); // the model changed: sorted again
    assertEquals(4, s.getRowCount());
    // The added row, model index 3 with Date 4000, now sorts first.
    assertEquals(3, s.mapRow(0));
    assertEquals("oldest", s.getValueAt(3, 1));
  }
}
