/*
 * Builds a two-group ParameterTreeModel, shows it in a JTree with every group expanded, and keeps
 * a text field in step with the selected row. The tree's text and the field both address
 * parameters by row number, which lines up with the model only because the root row is hidden and
 * all groups are open. Selecting a row loads its value into the field unless the row is masked or
 * a group. Pressing Enter writes the text back through the model and repaints. All Swing work is
 * scheduled on the event dispatch thread.
 */
package AlbeRix;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * A parameter editor: a JTree over a ParameterTreeModel drawn by a SelectionTreeCellRenderer,
 * masked values shown as stars; the field below edits the selected row. Optional argument: the
 * number of seconds to stay open.
 */
public class ParameterTreeDemo {

    public static void main(final String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // With no argument the window stays until closed; an argument that is not a number
                // throws NumberFormatException.
                show(args.length > 0 ? Integer.parseInt(args[0]) : 0);
            }
        });
    }

    static void show(int seconds) {
        final ParameterTreeModel model = new ParameterTreeModel();
        model.addParameter("Connection", "User", "User", "String", "bob@example.com", null, true, false);
        // The last flag marks a masked parameter, so Password and SecurityToken are shown as
        // stars.
        model.addParameter("Connection", "Password", "Password", "String", "secret", null, true, true);
        model.addParameter("Connection", "SecurityToken", "Security Token", "String", "tok123", null, false, true);
        model.addParameter("Connection", "LoginURL", "Login URL", "String", "http://localhost:8080/", null, false, false);
        model.addParameter("Options", "UseBulkAPI", "Use Bulk API", "Boolean", "true", "false", false, false);
        model.addParameter("Options", "Timeout", "Timeout", "Integer", "60", "60", false, false);

        final JTree tree = new JTree(model) {
            @Override
            public String convertValueToText(Object value, boolean sel, boolean exp, boolean leaf, int row, boolean focus) {
                if (value instanceof ParameterTreeModel.Parameter) {
                    // Parameter rows read their text from the model by row, so masked values
                    // arrive already starred; group rows use their toString.
                    return ((ParameterTreeModel.Parameter) value).label + " = " + model.getValueAt(row);
                }
                return String.valueOf(value);
            }
        };
        // the model counts rows without a root row and with every group open
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        // getRowCount grows as each group opens, so the loop also reaches the groups pushed
        // further down.
        for (int row = 0; row < tree.getRowCount(); row++) {
            tree.expandRow(row);
        }
        tree.setCellRenderer(new SelectionTreeCellRenderer(model));

        final IndexedTextField field = new IndexedTextField(-1);
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                // getMinSelectionRow is -1 with no selection. The index is kept so that Enter
                // writes to the row the text was loaded from.
                field.index = tree.getMinSelectionRow();
                Object node = model.getNodeAt(field.index);
                // Group rows and masked parameters leave the field empty, so a secret is not
                // copied into it.
                boolean plain = node instanceof ParameterTreeModel.Parameter && !((ParameterTreeModel.Parameter) node).masked;
                field.setText(plain ? model.getValueAt(field.index).toString() : "");
            }
        });
        field.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Writes back to the row stored at selection; repaint redraws the rows so that
                // convertValueToText picks up the new value.
                model.setValueAt(field.index, field.getText());
                tree.repaint();
            }
        });

        JFrame frame = new JFrame("Parameters");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.getContentPane().add(new JScrollPane(tree), BorderLayout.CENTER);
        frame.getContentPane().add(field, BorderLayout.SOUTH);
        frame.setSize(360, 240);
        frame.setLocation(0, 0);
        frame.setVisible(true);
        // Row 2 is Password, so the field starts empty.
        tree.setSelectionRow(2);
        if (seconds > 0) {
            final JFrame f = frame;
            // A one-shot Swing timer disposes of the frame on the dispatch thread after the given
            // number of seconds.
            Timer t = new Timer(seconds * 1000, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    f.dispose();
                }
            });
            t.setRepeats(false);
            t.start();
        }
    }
}
