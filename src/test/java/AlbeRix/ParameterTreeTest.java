/*
 * Exercises ParameterTreeModel, SelectionTreeCellRenderer and EventPumpHelper with AWT in headless
 * mode. The model is checked as a JTree sees it, where its flat row numbers must match the tree's
 * rows. It is also checked through its row-indexed value methods, including encoded storage,
 * masking and collapsed groups. The renderer test checks the colours it sets for each kind of row.
 * The last test posts events while a job blocks the dispatch thread and checks that pumpEvents
 * alone delivers them, then restores EventPumpHelper's static fields.
 */
package AlbeRix;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InvocationEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Swing parameter editor pieces; no display needed. */
public class ParameterTreeTest {

    @BeforeClass
    public static void headless() {
        // Set before any component is built, so that creating Swing components needs no display.
        System.setProperty("java.awt.headless", "true");
    }

    static ParameterTreeModel model() {
        ParameterTreeModel m = new ParameterTreeModel();
        m.addParameter("Connection", "User", "User", "String", "bob", null, true, false);
        m.addParameter("Connection", "Password", "Password", "String", "secret", null, true, true);
        m.addParameter("Options", "UseBulkAPI", "Use Bulk API", "Boolean", "true", "false", false, false);
        // The group name differs from Connection only in case, and the entry lands in that group:
        // the rows are Connection, User, Password, Token, Options, Use Bulk API. The value is
        // passed already encoded.
        m.addParameter("connection", "Token", "Token", "String", ValueCodec.encode("tok"), null, false, true);
        return m;
    }

    @Test
    public void treeShowsGroupsAndMaskedValues() {
        ParameterTreeModel m = model();
        JTree tree = new JTree(m);
        tree.setRootVisible(false);
        tree.setLargeModel(true);
        tree.setRowHeight(16);
        for (int row = 0; row < tree.getRowCount(); row++) {
            tree.expandRow(row);
        }
        // Four parameters plus two groups, with the root row hidden.
        assertEquals(6, tree.getRowCount());
        for (int row = 0; row < 6; row++) {
            TreePath path = tree.getPathForRow(row);
            // Row numbers must agree both ways between the tree's paths and the model's row
            // indexes.
            assertSame(m.getNodeAt(row), path.getLastPathComponent());
            assertEquals(row, tree.getRowForPath(path));
        }
        assertEquals("Options", m.getNodeAt(4).toString());
        assertEquals("bob", m.getValueAt(1));
        // Masked values show one star per decoded character: secret gives six and tok gives three.
        // A group row has no value.
        assertEquals("******", m.getValueAt(2));
        assertEquals("***", m.getValueAt(3));
        assertNull(m.getValueAt(0));
        assertNull(m.getNodeAt(6));
        // User is a child of its group, not of the root, so the root reports -1.
        assertEquals(-1, m.getIndexOfChild(m.getRoot(), m.getNodeAt(1)));
        assertTrue(m.isLeaf(m.getNodeAt(5)) && !m.isLeaf(m.getNodeAt(4)));
        assertTrue(((ParameterTreeModel.Parameter) m.getNodeAt(5)).isBoolean());

        // values are stored encoded and shown decoded; stars count the plain text
        m.setValueAt(1, "alice");
        m.setValueAt(2, "pw");
        assertTrue(ValueCodec.isEncoded((String) ((ParameterTreeModel.Parameter) m.getNodeAt(1)).value));
        assertEquals("alice", m.getValueAt(1));
        assertEquals("**", m.getValueAt(2));
        m.setValueAt(3, ValueCodec.encode("t\u00e9"));
        assertEquals("t\u00e9", ValueCodec.decode((String) ((ParameterTreeModel.Parameter) m.getNodeAt(3)).value));
        // Text beginning ENC: still reads back exactly as set.
        m.setValueAt(1, "ENC:a!");
        assertEquals("ENC:a!", m.getValueAt(1));

        // a collapsed group hides its rows
        assertEquals(5, m.indexOfName("Use Bulk API"));
        // Collapsing group 0 hides its three parameter rows, so Options moves from row 4 to 1 and
        // Use Bulk API from 5 to 2; hidden labels are no longer found.
        m.setGroupCollapsed(0, true);
        assertEquals(2, m.indexOfName("Use Bulk API"));
        assertEquals(-1, m.indexOfName("Password"));
        assertEquals("Options", m.getNodeAt(1).toString());
        // Row 0 is now the collapsed group, so the write is ignored and its value stays null.
        m.setValueAt(0, "ignored");
        assertNull(m.getValueAt(0));
    }

    @Test
    public void rendererGreysGroupRows() {
        ParameterTreeModel m = model();
        JTree tree = new JTree(m);
        tree.setRootVisible(false);
        SelectionTreeCellRenderer r = new SelectionTreeCellRenderer(m);
        Color grey = new Color(245, 245, 245);
        // Row 0 is a group, so both background colours become the light grey.
        r.getTreeCellRendererComponent(tree, m.getNodeAt(0), true, true, false, 0, false);
        assertEquals(grey, r.getBackgroundSelectionColor());
        assertEquals(grey, r.getBackgroundNonSelectionColor());
        // For a parameter row the next call must reset the colours to the table selection colour
        // and the tree background, so a renderer reused after a group row does not stay grey.
        JLabel label = (JLabel) r.getTreeCellRendererComponent(tree, m.getNodeAt(1), true, false, true, 1, false);
        assertEquals("User", label.getText());
        assertEquals(UIManager.getColor("Table.selectionBackground"), r.getBackgroundSelectionColor());
        assertEquals(tree.getBackground(), r.getBackgroundNonSelectionColor());
    }

    @Test
    public void eventsArePumpedWhileAJobRuns() throws Exception {
        final JPanel panel = new JPanel();
        // Results leave the dispatch thread through this array, because an assertion failing
        // inside invokeAndWait would come back wrapped. Slot 0 counts resizes, 1 holds the queue
        // check, 3 counts invocations and 2 combines them.
        final int[] seen = new int[4];
        panel.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                seen[0]++;
            }
        });
        final ConnectorJob job = new ConnectorJob();
        // off the dispatch thread, with no pumping asked for, nothing is set up
        EventPumpHelper.pumpMode = 0;
        EventPumpHelper.eventQueue = null;
        EventPumpHelper.pumpEvents(job);
        assertNull(EventPumpHelper.eventQueue);
        try {
            for (int mode = 0; mode < 2; mode++) {
                EventPumpHelper.pumpMode = mode;
                EventPumpHelper.eventQueue = null;
                seen[0] = 0;
                seen[3] = 0;
                // the job runs on the dispatch thread, so only the pump can deliver the event
                EventQueue.invokeAndWait(new Runnable() {
                    public void run() {
                        EventPumpHelper.pumpEvents(job);
                        EventQueue system = Toolkit.getDefaultToolkit().getSystemEventQueue();
                        // In mode 1 the pump must use the system queue itself; in mode 0 it must
                        // install an EventDispatchQueue.
                        boolean ok = EventPumpHelper.pumpMode == 1 ? EventPumpHelper.eventQueue == system
                                : EventPumpHelper.eventQueue instanceof EventDispatchQueue;
                        seen[1] = ok ? 1 : 0;
                        system.postEvent(
                                new ComponentEvent(panel, ComponentEvent.COMPONENT_RESIZED));
                        system.postEvent(new InvocationEvent(system, new Runnable() {
                            public void run() {
                                seen[3]++;
                            }
                        }));
                        // Pumps up to 100 times, until both the resize and the invocation have
                        // run.
                        for (int i = 0; i < 100 && (seen[0] == 0 || seen[3] == 0); i++) {
                            EventPumpHelper.pumpEvents(job);
                        }
                        // Packs both counts so that 11 means each ran exactly once; two resizes,
                        // for example, would give 21.
                        seen[2] = seen[0] * 10 + seen[3];
                    }
                });
                assertEquals(1, seen[1]);
                assertEquals(11, seen[2]);
            }
            // The job must have counted the events it dispatched and report that it pumped.
            assertTrue(job.getDispatchedEvents() > 0);
            assertTrue(job.isEventPumping());
        } finally {
            // Resets the shared static fields to the mode ConnectorJob reports, so later code does
            // not see this test's queue or thread.
            EventPumpHelper.eventQueue = null;
            EventPumpHelper.dispatchThread = null;
            EventPumpHelper.pumpMode = ConnectorJob.getPumpMode();
        }
    }
}
