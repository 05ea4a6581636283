/*
 * Builds a message-folder browser: a folder tree on top, and below it a split with a sortable
 * message table over a text view. Selecting a folder opens its file as a DiskMessageStore on a
 * SwingWorker and lists the store's message names under that folder. Selecting one of those names
 * loads its headers into the table. Selecting a table row shows the message text or, for
 * voicemail, swaps in the playback panel. The static setters must run before construction, because
 * jbInit already uses the frame pointer; msgstore and currentFolder hold the folder most recently
 * opened.
 */
package jalratra;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import obbetec.Debug;

public class MBoxPane extends JPanel {
  
  
  /**
   * Any exception from jbInit, such as a null frame pointer because setPointer was not called, is
   * only printed, which leaves the pane partly built.
   */
  public MBoxPane() {
    try {
      jbInit();
    }
    catch(Exception ex) {
      ex.printStackTrace();
    }
  }
  
  /**
   * Builds the layout and listeners but not the folder tree, which loadMBox fills. maincomponent
   * is set first because the workers use it as the cursor owner and as the parent of progress and
   * error dialogs.
   */
  void jbInit() throws Exception {
    maincomponent = this;
    mBoxTextArea.setToolTipText("Text of the selected message");
    mBoxTextArea.setMargin(new Insets(4, 4, 4, 4));
    mBoxTextArea.setLineWrap(true);
    mBoxTextArea.setWrapStyleWord(true);
    jScrollPane7.setToolTipText("Select");
    mBoxTree.setToolTipText("Select the folder");
    this.add(jSplitPane2, null);
    this.setLayout(gridLayout2);
    
    // getResource resolves the icon names relative to JalraTraFrame's package, not this class's.
    folderclosed =
      new ImageIcon(JalraTraFrame.class.getResource("folderclosed.gif"));
    
    folderopen = new ImageIcon(JalraTraFrame.class.getResource("folderopen.gif"));
    
    
    // jSplitPane2 puts the folder tree above jSplitPane3, which is turned vertical so the table
    // sits above the text area; that bottom slot is later swapped between the text and the
    // voicemail panel.
    jSplitPane2.add(jSplitPane3, JSplitPane.BOTTOM);
    jSplitPane3.add(jScrollPane1, JSplitPane.BOTTOM);
    jSplitPane3.add(jScrollPane6, JSplitPane.TOP);
    jSplitPane2.add(jScrollPane7, JSplitPane.TOP);
    jSplitPane2.setDividerLocation(120);
    jSplitPane3.setDividerLocation(100);
    jSplitPane3.setOrientation(JSplitPane.VERTICAL_SPLIT);
    jScrollPane1.getViewport().add(mBoxTextArea, null);
    mBoxTextArea.setEditable(false);
    mBoxTextArea.addMouseListener(tcf.editPopupAdapter);
    jScrollPane6.getViewport().add(mBoxMessageTable, null);
    mBoxMessageTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
    // The Date column gets 25 and the Subject column 138 preferred pixels, and only the last
    // column absorbs resizing.
    TableColumn column = mBoxMessageTable.getColumnModel().getColumn(0);
    column.setPreferredWidth(25);
    column = mBoxMessageTable.getColumnModel().getColumn(1);
    column.setPreferredWidth(138);
    
    mBoxMessageTable.setToolTipText("Right click for actions");
    treeRenderer.setOpenIcon(folderopen);
    treeRenderer.setClosedIcon(folderclosed);
    mBoxTree.setCellRenderer(treeRenderer);
    // The initial sort is on column 0, the Date column, and header clicks re-sort through the
    // sorter. Because of this, table rows are view rows and must pass through sorter.mapRow before
    // they index the model.
    sorter.sortByColumn(0,false);
    sorter.addMouseListenerToHeaderInTable(mBoxMessageTable);
    DefaultTableCellRenderer dateRenderer = new DefaultTableCellRenderer()
    {
      
      // Formats as two-digit month/day/year, then 24-hour time and zone; a null cell renders
      // blank.
      SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yy HH:mm z");
      
      public final void setValue(Object value)
      {
        setText((value == null) ? "" : dateFormatter.format(value));
      }
      
    };
    // Applies only when getColumnClass reports Date, which it reads from row 0.
    mBoxMessageTable.setDefaultRenderer(Date.class, dateRenderer);
    mBoxMessageTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    
    //Ask to be notified of selection changes.
    ListSelectionModel rowSM = mBoxMessageTable.getSelectionModel();
    rowSM.addListSelectionListener(new ListSelectionListener()
    {
      public final void valueChanged(ListSelectionEvent e)
      {
        //Ignore extra messages.
        if (e.getValueIsAdjusting()) return;
        // With single selection, the minimum index is the one selected view row.
        ListSelectionModel lsm = (ListSelectionModel)e.getSource();
        if (!lsm.isSelectionEmpty())
        {
          int selectedRow = lsm.getMinSelectionIndex();
          Debug.TRACE("selected message: " + selectedRow);
          // getMessage looks the message up by the hidden ID in column 2. A null result means the
          // ID is no longer found in the store, so the row is relabelled rather than removed.
          TextMessage m = mBoxTableLM.getMessage(sorter.mapRow(selectedRow));
          if (m == null)
          {
            //Message is no longer in the store
            mBoxTableLM.markDeleted(sorter.mapRow(selectedRow));
            return;
          }
          // Adding to the BOTTOM side replaces jSplitPane3's current bottom component, so each
          // branch re-adds its own view; that way switching between voicemail and text works in
          // both directions.
          if (m.isVoicemail())
          {
            vmPlaybackPanel.setParams(m.getMessageID(), m.getVoicemailLength());
            jSplitPane3.add(vmPlaybackPanel, JSplitPane.BOTTOM);
          }
          else
          {
            jSplitPane3.add(jScrollPane1, JSplitPane.BOTTOM);
            StringBuffer sb = new StringBuffer();
            String subj = m.getSubject();
            // The subject is repeated above the body only when it is longer than 20 characters.
            // For example, a 25-character subject gives subject, blank line, body, while a
            // 12-character subject shows the body alone.
            if (subj != null && subj.length() > 20 )
              sb.append(subj).append("\n\n");
            sb.append(m.getBody());
            String cc = m.getCC();
            if (cc != null)
              sb.append("\n").append("CC: ").append(cc);
            mBoxTextArea.setText(sb.toString());
            mBoxTextArea.setCaretPosition(0);
          }
          // Re-applies the 100-pixel divider after the bottom component was swapped.
          jSplitPane3.setDividerLocation(100);
        }
      }
    });
    
    mBoxMessageTable.addMouseListener(new MouseAdapter() {
      
      
      public final void mousePressed(MouseEvent e) { maybeShowPopup(tcf.myMaybeShowPopup(e, true)); }
      public final void mouseReleased(MouseEvent e) { maybeShowPopup(tcf.myMaybeShowPopup(e, false)); }
      // On a popup trigger the row under the pointer is selected first, because the menu actions
      // read the selection rather than the click point.
      private final void maybeShowPopup(MouseEvent e) {
        int i = mBoxMessageTable.rowAtPoint(e.getPoint());
        Debug.TRACE("MBox Mouse press/release: row= " + i);
        boolean dopopup = e.isPopupTrigger();
        if (dopopup) {
          mBoxMessageTable.getSelectionModel().setSelectionInterval(i,i);
          popupMenu.show(e.getComponent(), e.getX(), e.getY());
        }
      }
    });
    
    jMenuItem1.setText("Delete");
    jMenuItem2.setText("Reply");
    jMenuItem3.setText("Forward");
    jMenuItem1.setActionCommand("Delete");
    jMenuItem2.setActionCommand("Reply");
    jMenuItem3.setActionCommand("Forward");
    popupMenu.add(jMenuItem1);
    popupMenu.add(jMenuItem2);
    popupMenu.add(jMenuItem3);
    // A single listener serves all three items and dispatches on the action commands set just
    // above.
    ActionListener al2 = new ActionListener()
    {
      public final void actionPerformed(ActionEvent e)
      {
        int row = mBoxMessageTable.getSelectionModel().getMinSelectionIndex();
        Debug.TRACE("Popup over MBox row: " + row);
        // A value of -1 means nothing is selected.
        if (row < 0) return;
        row = sorter.mapRow(row);
        
        String but = ((AbstractButton)e.getSource()).getActionCommand();
        // Delete removes the message from the store (moving it to Trash unless already there) and
        // then relabels the row; the row itself stays in the table until the list is reloaded.
        if (but.equals("Delete")) {
          deleteMessage(mBoxTableLM.getMessage(row));
          mBoxTableLM.markDeleted(row);
        }
        else if (but.equals("Reply")) {
          tcf.replyToIM(mBoxTableLM.getMessage(row));
        }
        else if (but.equals("Forward")) {
          tcf.forwardIM(mBoxTableLM.getMessage(row));
        }
        else {
          Debug.TRACE("Unknown MBox popup menuItem: " + but);
        }
      }
    };
    jMenuItem1.addActionListener(al2);
    jMenuItem2.addActionListener(al2);
    jMenuItem3.addActionListener(al2);
  }
  
  /**
   * Adds the four folder nodes under the hidden root and installs the tree selection listener that
   * drives all loading; it returns true in every case.
   */
  boolean loadMBox() {
    //Load jTree
    jScrollPane7.getViewport().add(mBoxTree, null);
    mBoxTree.setRootVisible(false);
    // MyTreeNode reports non-leaf even when empty, so these four folders always take the folder
    // branch below. Plain message-name nodes without children are leaves and take the
    // header-loading branch.
    DefaultMutableTreeNode savednode = new MyTreeNode("Saved",true);
    DefaultMutableTreeNode outboxnode = new MyTreeNode("Outbox",true);
    DefaultMutableTreeNode trashnode = new MyTreeNode("Trash",true);
    DefaultMutableTreeNode rcptnode = new MyTreeNode("Receipts",true);
    tm.insertNodeInto(savednode, top, 0);
    tm.insertNodeInto(outboxnode, top, 1);
    tm.insertNodeInto(trashnode, top, 2);
    tm.insertNodeInto(rcptnode, top, 3);
    mBoxTree.expandPath(new TreePath(top.getPath()));
    jSplitPane3.setDividerLocation(100);
    mBoxTree.getSelectionModel().setSelectionMode
      (TreeSelectionModel.SINGLE_TREE_SELECTION);
    mBoxTree.addTreeSelectionListener(new TreeSelectionListener() {
      public final void valueChanged(TreeSelectionEvent e) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)
          mBoxTree.getLastSelectedPathComponent();
        if (node == null) return;
        String nm = (String)node.getUserObject();
        Debug.TRACE("selected: " + nm);
        if (node.isLeaf()) {
          //Leaf node: load the message headers for it
          final Cursor cursor = maincomponent.getCursor();
          SwingWorker worker = new SwingWorker() {
            MyProgressMonitor pm = new MyProgressMonitor(maincomponent,
              "Loading Messages for " + nm);
            public final Object construct() {
              // Each header becomes a row of Date, subject and ID. TextMessage.asDate turns the
              // stored text into the value whose class selects the Date renderer.
              MessageHeader[] hdr = msgstore.getMessageHeaders(nm, pm);
              int l = hdr.length;
              Object[][] dat = new Object[l][3];
              for (int j=0; j<l; ++j) {
                dat[j][0] = TextMessage.asDate(hdr[j].getDate());
                dat[j][1] = hdr[j].getSubject();
                dat[j][2] = hdr[j].getID();
              }
              return dat;
            }
            public final void finished() {
              DefaultMutableTreeNode node = (DefaultMutableTreeNode)
                mBoxTree.getLastSelectedPathComponent();
              // Results are shown only if the same name is still selected, so a slow load cannot
              // overwrite the table for a newer selection.
              if (node != null && nm.equals((String)node.getUserObject())) {
                Object[][] dat = (Object[][])get();
                if (dat != null) mBoxTableLM.showData(dat);
              }
              maincomponent.setCursor(cursor);
            }
          };
          maincomponent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
          worker.start();
        } 
        else {
          // Every folder is collapsed and emptied, so only the newly chosen folder will list
          // message names. The model is then reloaded and the table cleared.
          mBoxTree.collapsePath(new TreePath(savednode.getPath()));
          mBoxTree.collapsePath(new TreePath(outboxnode.getPath()));
          mBoxTree.collapsePath(new TreePath(trashnode.getPath()));
          mBoxTree.collapsePath(new TreePath(rcptnode.getPath()));
          savednode.removeAllChildren();
          outboxnode.removeAllChildren();
          trashnode.removeAllChildren();
          rcptnode.removeAllChildren();
          tm.reload();
          //Clear the MBox message list
          mBoxTableLM.showData(null);
          // Maps the folder name to its file under inipath, for example "Trash" to inipath +
          // "deletedmessages". A name outside the four leaves fn null, and nothing is loaded.
          String fn = null;
          DefaultMutableTreeNode tnode = null;
          if (nm.equals("Saved")) {
            fn = inipath + "savedmessages";
            tnode = savednode;
          }
          else if (nm.equals("Outbox")) {
            fn = inipath + "sentmessages";
            tnode = outboxnode;
          }
          else if (nm.equals("Trash")) {
            fn = inipath + "deletedmessages";
            tnode = trashnode;
          }
          else if (nm.equals("Receipts")) {
            fn = inipath + "receiptmessages";
            tnode = rcptnode;
          }
          if (fn != null && tnode != null) {
            // msgstore is replaced at once, before init finishes, while currentFolder changes only
            // after init succeeds.
            msgstore = new DiskMessageStore(fn);
            //Only sort non-Outbox folders
            final boolean sorto = (tnode != outboxnode);
            final DefaultMutableTreeNode ftnode = tnode;
            final String ffn = fn;
            SwingWorker worker = new SwingWorker() {
              Cursor cursor = maincomponent.getCursor();
              boolean stat;
              String[] names;
              MyProgressMonitor pm = new MyProgressMonitor(maincomponent,
                "Initializing Messages");
              public final Object construct() {
                //Sort and update message index
                stat = msgstore.init(sorto, pm);
                if (stat) {
                  names = msgstore.getMessageNames(pm);
                }
                else {
                  names = new String[0];
                }
                return Boolean.TRUE;
              }
              public final void finished() {
                //Sort done, open the tree
                if (stat) {
                  int n = names.length;
                  for (int i=0; i<n; ++i) {
                    // populate tree below node
                    DefaultMutableTreeNode tn = new DefaultMutableTreeNode(names[i]);
                    // Names are inserted under the folder in the order the store returned them, at
                    // indices 0 to n-1.
                    tm.insertNodeInto(tn, ftnode, i);
                  }
                  mBoxTree.expandPath(new TreePath(ftnode.getPath()));
                  // deleteMessage does nothing until this is set by a successful folder load.
                  currentFolder = ffn;
                }
                else {
                  JOptionPane.showMessageDialog(maincomponent,
                    "There was an error in the IM folder, try again");
                }
                pm.done();
                maincomponent.setCursor(cursor);
              }
            };
            maincomponent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            worker.start();
          }
        }
        // Runs for every tree selection, folder or leaf: the text view and the table selection are
        // cleared.
        mBoxTextArea.setText("");
        mBoxMessageTable.getSelectionModel().clearSelection();
      }
    });
    return true;
  }
  
  /**
   * Deletes by ID from the currently open store. If that succeeds and the current file is not the
   * trash file, the message is appended to the trash file through the static addMessage.
   */
  void deleteMessage(TextMessage m) {
    if (currentFolder == null || m == null) return;
    boolean b = msgstore.deleteMessage(m.getMessageID());
    // Move the message to the trash unless it was deleted from the trash
    if (b && !currentFolder.endsWith("deletedmessages")) {
      String trashfolder = inipath + "deletedmessages";
      DiskMessageStore.addMessage(trashfolder, m, true);
    }
  }
  
  // Data members
  static JalraTraFrame tcf;
  /**
   * Prefix for the four folder file names; setIniPath must set it before any folder is selected.
   */
  static String inipath;
  /**
   * Must be set through setPlayPanel before a voicemail row is selected.
   */
  static VMPlayPane vmPlaybackPanel;
  BorderLayout borderLayout1 = new BorderLayout();
  JTextArea mBoxTextArea = new JTextArea();
  MBoxTableListModel mBoxTableLM = new MBoxTableListModel();
  
  /**
   * The sorter wraps the model and the table views the sorter, so table rows and model rows can
   * differ.
   */
  TableSorter sorter = new TableSorter(mBoxTableLM);
  // this is for the main message list
  
  JTable mBoxMessageTable = new JTable(sorter);
  /**
   * Hidden root; loadMBox adds the four folder nodes beneath it.
   */
  DefaultMutableTreeNode top = new DefaultMutableTreeNode("Messages",true);
  DefaultTreeModel tm = new DefaultTreeModel(top);
  JTree mBoxTree = new JTree(tm);
  JSplitPane jSplitPane2 = new JSplitPane();
  GridLayout gridLayout2 = new GridLayout();
  JSplitPane jSplitPane3 = new JSplitPane();
  JScrollPane jScrollPane1 = new JScrollPane();
  JScrollPane jScrollPane6 = new JScrollPane();
  JScrollPane jScrollPane7 = new JScrollPane();
  ImageIcon folderclosed,folderopen;   //For the message folder tree
  DefaultTreeCellRenderer treeRenderer = new DefaultTreeCellRenderer();
  //This popup shows when the right mouse button is clicked
  JPopupMenu popupMenu = new JPopupMenu();
  JMenuItem jMenuItem1 = new JMenuItem();
  JMenuItem jMenuItem2 = new JMenuItem();
  JMenuItem jMenuItem3 = new JMenuItem();
  /**
   * Stays null until the first folder is chosen; getMessage and deleteMessage always use whichever
   * store was opened last.
   */
  DiskMessageStore msgstore = null;
  String currentFolder;
  Component maincomponent;
  
  /**
   * Each row is a Date, subject, ID array. Because only two column names exist, the table shows
   * Date and Subject, and getMessage alone reads the ID in column 2.
   */
  class MBoxTableListModel extends AbstractTableModel
  {
    Object[][] data;
    String[] columnNames;
    
    public String getColumnName(int col)
    {
      return columnNames[col].toString();
    }
    
    public int getColumnCount()
    {
      return columnNames.length;
    }
    
    public Class getColumnClass(int c)
    {
      // The column class comes from row 0, so this needs at least one loaded row; with data shown,
      // Date cells use the date renderer, and an empty cell in row 0 gives Object.
      Object v = getValueAt(0, c);
      return v == null ? Object.class : v.getClass();
    }
    
    public int getRowCount()
    {
      return data == null ? 0 : data.length;
    }
    
    public Object getValueAt(int row, int col)
    {
      return data[row][col];
    }
    
    /**
     * Replaces the whole row array; passing null empties the table, since getRowCount then returns
     * 0.
     */
    public boolean showData(Object[][] dat)
    {
      data = dat;
      fireTableDataChanged();
      return true;
    }
    
    public TextMessage getMessage(int i)
    {
      if (data != null && i >= 0 && i<data.length)
      {
        String msgid = (String)data[i][2];
        return msgstore.getMessageByID(msgid);
      }
      return null;
    }
    
    public void clear()
    {
      data = null;
      fireTableDataChanged();
    }
    
    /**
     * Only overwrites the subject text of an in-range row and refreshes that one row; the row
     * count stays the same.
     */
    public void markDeleted(int i)
    {
      if (data != null && i >= 0 && i< data.length)
      {
        data[i][1] = "...Message Deleted...";
        fireTableRowsUpdated(i,i);
      }
    }
    
    MBoxTableListModel()
    {
      data = null;
      columnNames = new String[] {"Date", "Subject"};
    }
    
  }
  
  
  /**
   * A node that never reports itself as a leaf, so the empty folder nodes still draw with folder
   * icons and are routed to the folder-loading branch.
   */
  static class MyTreeNode extends DefaultMutableTreeNode {
    
    public     boolean isLeaf() {
      
      return false;
      
    }
    
    public MyTreeNode(Object uo, boolean children) {
      super(uo,children);
    }
    
  }
  
  /**
   * The three static setters configure state that every instance shares, and they must run before
   * the code paths that read those fields.
   */
  static void setIniPath(String ipath) {
    inipath = ipath;
  }
  
  static void setPointer(JalraTraFrame t) {
    tcf = t;
  }
  
  static void setPlayPanel(VMPlayPane vp) {
    vmPlaybackPanel = vp;
  }
  
}
