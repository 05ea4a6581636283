/*
 * Shows a modal "Payment History" dialog with tab-separated rows in a JTable and an Ok button that
 * disposes it. setData must run before jbInit, because the table is built from data and
 * columnNames.
 */
package jalratra;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class PaymentsDlg extends JDialog 
{

  JPanel panel1 = new JPanel();
  BorderLayout borderLayout1 = new BorderLayout();
  JPanel jPanel1 = new JPanel();
  JButton jButton1 = new JButton();
  JScrollPane jScrollPane1 = new JScrollPane();
  
  JTable jTable1;
  String[][] data;
  String[] columnNames;

  void jbInit() throws Exception {
    panel1.setLayout(borderLayout1);
    jButton1.setText("Ok");
    jButton1.addActionListener(new ActionListener() 
    {
      public final void actionPerformed(ActionEvent e) {
        jButton1_actionPerformed(e);
      }
    });
    
    getContentPane().add(panel1);
    panel1.add(jPanel1, BorderLayout.SOUTH);
    jPanel1.add(jButton1, null);
    panel1.add(jScrollPane1, BorderLayout.CENTER);
    jTable1 = new JTable(data, columnNames);
    
    jScrollPane1.getViewport().add(jTable1, null);
  }

  /**
   * params[2] is the tab-separated header and params[3] onward are rows; the first two entries are
   * not read. A table is built only with a header and at least one row: with five entries, len
   * becomes 3 and then 2 rows. Each row needs at least as many tokens as the header, and extra
   * tokens are dropped.
   */
  private final void setData(Object[] params)
  {
    int len = params.length-2;
    if (len > 1) {
      String s = (String)params[2];
      --len;
      String[] d = MyUtils.readTokens(s, "\t");
      columnNames = d;
      int ncols = d.length;
      data = new String[len][ncols];
      for(int i=0; i<len; ++i) {
        s = (String)params[3+i];
        d = MyUtils.readTokens(s, "\t");
        System.arraycopy(d, 0, data[i], 0, ncols);
      }
    } else {
      columnNames = new String[] {"No Payments found"};
      data = new String[0][0];
    }
  }

  public PaymentsDlg(Frame frame, Object[] params) 
  {
    super(frame, "Payment History", true);
    
    setData(params);
    
    try {
      jbInit();
      pack();
    } catch(Exception ex) {
      ex.printStackTrace();
    }
  }

  void jButton1_actionPerformed(ActionEvent e)
  {
    dispose();
  }
}
