package AlbeRix;

import javax.swing.JTextField;

/**
 * This is a text field that has a variable called index
 * in addition to a normal JTextField object.
 */
class IndexedTextField extends JTextField
{
    /**
     * Public so listeners can tell which of several fields raised an event.
     */
    public int index;

    /**
     * Constructs a IndexedTextField with the given index.
     */
    public IndexedTextField(int index)
    {
        this.index = index;
    }
}
