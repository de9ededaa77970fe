/*
 * Swing window that concatenates a list of part files, in the order shown in its table, into one
 * output file. The parts list is the source of truth: each add, remove or move edits it, then
 * clearTable and addAll rebuild the table model from it, so table row i shows parts.get(i).
 * totsize tracks the summed byte length of the parts and is the denominator of the join's progress
 * percentage. Join copies the list and the size, then streams each part into the output on a
 * separate thread while updating the progress bar and label.
 */
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

public class MainActivity {
    private JFrame frame;
    protected JPanel panel;
    private JTable parts_table;
    private JButton addPartButton;
    private JButton removePartButton;
    private JTextField fileName;
    private JButton joinButton;
    private JProgressBar progressBar;
    private JButton pickButton;
    private JLabel outputLabel;
    /**
     * Ordered input files; the join writes them in this order, and their indexes match the table
     * rows after each rebuild.
     */
    private ArrayList<File> parts;
    /**
     * Sum of the parts' lengths, raised on Add Part and lowered on Remove Part using file.length()
     * read at those moments.
     */
    private long totsize;

    private MainActivity(){
        // Must run first: it creates panel, parts_table and the buttons that the rest of the
        // constructor dereferences.
        $$$setupUI$$$();
        parts = new ArrayList<>();
        totsize=0;
        frame=new JFrame();
        frame.setContentPane(panel);
        frame.setTitle("HTTP-Downloder File Joiner");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);
        frame.setSize(500, 500);
        // Every cell is read-only, so clicks on the arrow columns 3 and 4 reach the mouse listener
        // instead of starting an edit.
        parts_table.setModel(new DefaultTableModel(new Object[][] {}, new String[] { "Index", "File", "Size", "", ""}) {
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return false;
            }
        });

        // Width caps keep the index, size and two arrow columns narrow so the file name column
        // takes the remaining width.
        parts_table.getColumnModel().getColumn(0).setMaxWidth(55);
        parts_table.getColumnModel().getColumn(2).setMaxWidth(75);
        parts_table.getColumnModel().getColumn(3).setMaxWidth(25);
        parts_table.getColumnModel().getColumn(4).setMaxWidth(25);

        DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
        DefaultTableCellRenderer coloredCell = new DefaultTableCellRenderer(){
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
            {
                // Sets orange on the renderer before the default renderer configures the label for
                // this cell.
                setBackground(Color.decode("#ff8400"));
                return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            }
        };
        centerRenderer.setHorizontalAlignment(JLabel.CENTER);
        coloredCell.setHorizontalAlignment(JLabel.CENTER);
        parts_table.getColumnModel().getColumn(2).setCellRenderer(centerRenderer);
        parts_table.getColumnModel().getColumn(3).setCellRenderer(coloredCell);
        parts_table.getColumnModel().getColumn(4).setCellRenderer(coloredCell);
        parts_table.setBorder(BorderFactory.createEmptyBorder(0,0,0,5));
        parts_table.setRowHeight(25);
        addPartButton.addActionListener(actionEvent -> {
            // AWT FileDialog is modal, so getFiles runs only after the dialog closes; a cancelled
            // dialog yields an empty array and adds nothing.
            FileDialog fileDialog=new FileDialog(frame,"Select payloads");
            fileDialog.setMultipleMode(true);
            fileDialog.setVisible(true);
            File[] files=fileDialog.getFiles();
            parts.addAll(Arrays.asList(files));
            for (File file : files) {
                // A file picked twice is added twice and its length counted twice.
                totsize+=file.length();
            }
            // Parts are sorted here alone, so rebuilding the rows keeps the moves made with the
            // arrow cells.
            parts.sort((f1,f2)->{
                long l1=Helper.Companion.nameToComparableLong(f1.getName());
                long l2=Helper.Companion.nameToComparableLong(f2.getName());
                return Long.compare(l1,l2);
            });
            // Rebuilding after the sort renumbers every row from 1.
            clearTable();
            addAll();
        });

        parts_table.addMouseListener(new MouseListener() {
            @Override
            public void mouseClicked(MouseEvent mouseEvent) {
                // The row equals the index in parts because the table is rebuilt from the list
                // after every change.
                int row=parts_table.rowAtPoint(mouseEvent.getPoint());
                int column=parts_table.columnAtPoint(mouseEvent.getPoint());

                // Swaps with the part above, e.g. clicking row 2 exchanges parts 2 and 1; row 0
                // has nothing above and is ignored.
                if (column==3){
                    if (row==0) return;
                    File f1=parts.get(row);
                    File f2=parts.get(row-1);
                    parts.set(row,f2);
                    parts.set(row-1,f1);
                    clearTable();
                    addAll();

                    // The rebuild cleared the selection, so it is restored on the row the moved
                    // file now occupies.
                    parts_table.setRowSelectionInterval(row-1,row-1);
                }
                // Mirror of the column 3 case moving the part down; the last row has nothing below
                // and is ignored.
                if (column==4){
                    if (row==parts_table.getRowCount()-1) return;
                    File f1=parts.get(row);
                    File f2=parts.get(row+1);
                    parts.set(row,f2);
                    parts.set(row+1,f1);
                    clearTable();
                    addAll();

                    parts_table.setRowSelectionInterval(row+1,row+1);
                }
            }

            // Only clicks matter; these callbacks stay empty to satisfy the MouseListener
            // interface.
            @Override
            public void mousePressed(MouseEvent mouseEvent) {}

            @Override
            public void mouseReleased(MouseEvent mouseEvent) {}

            @Override
            public void mouseEntered(MouseEvent mouseEvent) {}

            @Override
            public void mouseExited(MouseEvent mouseEvent) {}
        });

        removePartButton.addActionListener(actionEvent -> {
            // getSelectedRow returns -1 when nothing is selected.
            int row=parts_table.getSelectedRow();
            if (row==-1) return;
            // The length is subtracted before removal because the File is needed to read it.
            totsize-=parts.get(row).length();
            parts.remove(row);
            clearTable();
            addAll();
            try{
                // Reselects the same index, which now holds the following part; after removing the
                // last row the index is out of range, JTable throws IllegalArgumentException and
                // it is ignored, leaving no selection.
                parts_table.setRowSelectionInterval(row, row);
            }
            catch (Exception ignore){}
        });

        joinButton.addActionListener(actionEvent -> {
            // At least two parts are required.
            if (parts.size()<2){
                JOptionPane.showMessageDialog(panel,"Add more than one parts!");
                return;
            }

            String path=fileName.getText();
            if (path.equals("")){
                JOptionPane.showMessageDialog(panel,"Pick the output File!");
                return;
            }
            // A typed path, or a part added after Pick, may still name an input.
            for (File part : parts) {
                // The path equality check resolves both paths first, so a different spelling of
                // the same file is still caught.
                if (equals(part,new File(path))) {
                    JOptionPane.showMessageDialog(panel,"This file is already selected as an input!");
                    return;
                }
            }
            // The join works on a copy, so adding, removing or moving parts meanwhile changes
            // nothing.
            ArrayList<File> joined=new ArrayList<>(parts);
            // totsize is captured with the copy so the progress denominator matches the copied
            // list.
            long size=totsize;

            // Copying runs off the event thread so the window stays responsive during a long join.
            new Thread(()->{
                // 256 KiB buffer; each part is copied by repeated reads until read returns -1.
                byte[] buffer = new byte[256 * 1024];

                // FileOutputStream creates or truncates the output; try-with-resources closes it
                // even when a part fails partway.
                try (FileOutputStream output = new FileOutputStream(path)) {
                    long read=0;
                    long count=0;
                    for (File part : joined) {
                        try (FileInputStream input = new FileInputStream(part)) {
                            int n = input.read(buffer);
                            // read counts bytes copied so far; Math.max stops the final -1 from
                            // subtracting one.
                            read += Math.max(n, 0);
                            while (n > -1) {
                                output.write(buffer, 0, n);
                                n = input.read(buffer);
                                read += Math.max(n, 0);
                                // The bar updates on every tenth read (count starts at 0, so the
                                // first read updates too), the label on every read; integer math,
                                // e.g. 3145728 of 12582912 bytes gives 314572800 / 12582912 = 25.
                                if (count++%10==0) progressBar.setValue((int) (read * 100L / size));
                                outputLabel.setText(read * 100L / size + "%");
                            }
                        }
                    }
                    // Forces a full bar, since the every-tenth rule may have skipped the last
                    // update.
                    progressBar.setValue(100);
                    JOptionPane.showMessageDialog(panel,"Done");
                } catch (IOException e) {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(panel,e.toString());
                }
            }).start();
        });

        pickButton.addActionListener(actionEvent -> {
            // SAVE mode lets the user name a file that does not exist yet; a null directory is
            // treated as a cancelled dialog.
            FileDialog fileDialog=new FileDialog(frame,"Select payloads",FileDialog.SAVE);
            fileDialog.setVisible(true);
            if (fileDialog.getDirectory()==null) return;
            File file=new File(fileDialog.getDirectory() + fileDialog.getFile());
            for (File part : parts) {
                if (equals(part,file)) {
                    JOptionPane.showMessageDialog(panel,"This file is already selected as an input!");
                    return;
                }
            }

            // Join later reads this text back as the output path.
            fileName.setText(file.getAbsolutePath());
        });

    }

    /**
     * Same-file test used by Pick and Join: compares canonical paths, which resolve relative parts
     * and symbolic links, and falls back to absolute paths if resolving throws.
     */
    private boolean equals(File f1,File f2){
        try {
            return f1.getCanonicalPath().equals(f2.getCanonicalPath());
        } catch (IOException e) {
            return f1.getAbsolutePath().equals(f2.getAbsolutePath());
        }
    }

    /**
     * Rebuilds the rows, so row i always shows parts.get(i) and the index column shows i+1.
     */
    private void addAll(){
        for (int i = 0; i < parts.size(); i++) {
            File file = parts.get(i);
            // Size is read fresh on each rebuild; the arrow strings only label columns 3 and 4,
            // since the mouse listener acts by column.
            addRow(new Object[]{i+1, file.getName(), formatSize(file.length()),"↑","↓"});
        }
    }

    private void addRow(Object[] data){
        ((DefaultTableModel)parts_table.getModel()).addRow(data);
    }
    private void clearTable(){
        // Removes row 0 until the model is empty; the cast holds because the constructor installed
        // a DefaultTableModel.
        while (parts_table.getModel().getRowCount() != 0){
            ((DefaultTableModel)parts_table.getModel()).removeRow(0);
        }
    }
    /**
     * Divides by 1024 while the value exceeds 999 and a larger unit remains, at most four times
     * (TB); e.g. 1536000 becomes 1500.0, then 1.46, giving "1.46MB", while 512 stays unscaled as
     * "512.0bytes"; negative input gives "---".
     */
    private String formatSize(double s){
        if (s<0) return "---";

        int i = 0;
        while (s > 999 && i < 4) {
            s /= 1024.0;
            i++;
        }
        String value;
        if (i==0) value=""+s;
        else value=String.format("%.2f",s);

        final String[] units = {"bytes", "KB", "MB", "GB", "TB"};
        return value+units[i];
    }

    public static void main(String[] args) {
        // The constructor builds and shows the window, which keeps the program running until it is
        // closed.
        new MainActivity();
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        panel = new JPanel();
        // Four rows by five columns: row 0 holds spacers and the Add/Remove buttons, row 1 the
        // table's scroll pane, row 2 the progress bar, row 3 the output label, path field, Pick
        // and Join.
        panel.setLayout(new GridLayoutManager(4, 5, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel.setBorder(BorderFactory.createTitledBorder(null, "", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        addPartButton = new JButton();
        addPartButton.setText("Add Part");
        panel.add(addPartButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        fileName = new JTextField();
        fileName.setText("");
        panel.add(fileName, new GridConstraints(3, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(150, -1), null));
        joinButton = new JButton();
        joinButton.setText("Join");
        panel.add(joinButton, new GridConstraints(3, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer1 = new Spacer();
        panel.add(spacer1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
        final Spacer spacer2 = new Spacer();
        panel.add(spacer2, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
        progressBar = new JProgressBar();
        panel.add(progressBar, new GridConstraints(2, 0, 1, 5, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        pickButton = new JButton();
        pickButton.setText("Pick");
        panel.add(pickButton, new GridConstraints(3, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        removePartButton = new JButton();
        removePartButton.setText("Remove Part");
        panel.add(removePartButton, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JScrollPane scrollPane1 = new JScrollPane();
        panel.add(scrollPane1, new GridConstraints(1, 0, 1, 5, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        parts_table = new JTable();
        parts_table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        parts_table.setRowMargin(2);
        parts_table.setRowSelectionAllowed(true);
        scrollPane1.setViewportView(parts_table);
        // Starts as a caption and is overwritten with the percentage during a join.
        outputLabel = new JLabel();
        outputLabel.setText("Output File");
        panel.add(outputLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // The same panel the constructor sets as the frame's content pane.
        return panel;
    }

}
