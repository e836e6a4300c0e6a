/*
 * Builds and drives the window the samples share: a combo box of scenario names whose button hands
 * the selected index to runScenario, a read-only coloured log, and modal dialogs that return what
 * the user entered. Every use of Swing goes through onEdt, which runs the work directly on the
 * event dispatch thread or else waits for it there, so a sample can log and ask from its own
 * thread and still get the answer back. The constructor must finish first, since print and the
 * dialogs rely on the frame and text pane it creates.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * The window that both samples share: the scenario names in a combo box, a button that runs the
 * selected one, and a read-only log. Its dialogs ask the user for the reader, the applet IDs and
 * the PINs.
 */
public class MainWindow
{
    /**
     * The kinds of log line, each shown in its own colour.
     */
    public enum LogType
    {
        ScenarioBoundary(new Color(0, 0, 160)),
        ScenarioInfo(new Color(0, 110, 0)),
        ScenarioError(Color.RED),
        APIInfo(new Color(0, 100, 140)),
        APIError(new Color(170, 0, 170));

        private final Color m_color;

        LogType(Color color)
        {
            m_color = color;
        }
    }

    /**
     * Both are set by the constructor's task on the event dispatch thread and read only inside
     * later onEdt tasks.
     */
    private JFrame m_frame;
    private JTextPane m_log;

    public MainWindow(ScenarioInterface scenarios, String[] scenarioNames, String title)
    {
        onEdt(() ->
        {
            m_frame = new JFrame(title);
            m_frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

            JComboBox<String> scenarioBox = new JComboBox<>(scenarioNames);
            JButton runButton = new JButton("Run scenario");
            // The index is read when the button is clicked, and the listener runs on the event
            // dispatch thread, so a scenario's log lines and dialogs take onEdt's direct path.
            runButton.addActionListener(e -> scenarios.runScenario(scenarioBox.getSelectedIndex()));

            JPanel top = new JPanel();
            top.add(new JLabel("Scenario:"));
            top.add(scenarioBox);
            top.add(runButton);

            m_log = new JTextPane();
            m_log.setEditable(false);
            m_log.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
            JScrollPane scroll = new JScrollPane(m_log);
            scroll.setPreferredSize(new Dimension(900, 550));

            m_frame.getContentPane().add(top, BorderLayout.NORTH);
            m_frame.getContentPane().add(scroll, BorderLayout.CENTER);
            // pack comes before setLocationRelativeTo because the centring uses the packed size.
            m_frame.pack();
            m_frame.setLocationRelativeTo(null);
            m_frame.setVisible(true);
            return null;
        });
    }

    public void print(String text)
    {
        append(text, Color.BLACK);
    }

    public void print(String text, LogType type)
    {
        append(text, type.m_color);
    }

    private void append(String text, Color color)
    {
        onEdt(() ->
        {
            SimpleAttributeSet style = new SimpleAttributeSet();
            StyleConstants.setForeground(style, color);
            try
            {
                // Inserting at the document's current length appends; the newline is added here,
                // so each call gives one log line.
                m_log.getDocument().insertString(m_log.getDocument().getLength(), text + "\n", style);
            }
            catch (BadLocationException e)
            {
                throw new IllegalStateException(e);
            }
            // Moving the caret to the end makes the scroll pane follow the newest line.
            m_log.setCaretPosition(m_log.getDocument().getLength());
            return null;
        });
    }

    public void showMessageDialog(String message)
    {
        onEdt(() ->
        {
            JOptionPane.showMessageDialog(m_frame, message, m_frame.getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return null;
        });
    }

    // Returns the text entered, or null when cancelled
    public String showAIDDialog(String prompt)
    {
        return onEdt(() -> JOptionPane.showInputDialog(m_frame, prompt, m_frame.getTitle(), JOptionPane.QUESTION_MESSAGE));
    }

    public String showPINDialog()
    {
        return showPINDialog("Enter PIN:");
    }

    // Returns the PIN entered, or null when cancelled
    public String showPINDialog(String prompt)
    {
        return onEdt(() ->
        {
            JPasswordField field = new JPasswordField(16);
            // The Object[] message stacks the prompt above the password field, and
            // OK_CANCEL_OPTION supplies the buttons whose value is checked below.
            JOptionPane pane = new JOptionPane(new Object[] { prompt, field }, JOptionPane.QUESTION_MESSAGE,
                    JOptionPane.OK_CANCEL_OPTION)
            {
                // the PIN is typed straight away
                @Override
                public void selectInitialValue()
                {
                    field.requestFocusInWindow();
                }
            };
            JDialog dialog = pane.createDialog(m_frame, m_frame.getTitle());
            // The dialog is modal, so this blocks until a button is pressed or the window is
            // closed.
            dialog.setVisible(true);
            dialog.dispose();
            // Only OK yields the PIN; Cancel or closing the window leaves another value, which
            // gives null.
            return Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue()) ? new String(field.getPassword()) : null;
        });
    }

    // Returns the index of the item chosen, or -1 when cancelled
    public int showSelectionDialog(String prompt, String[] items)
    {
        return onEdt(() ->
        {
            Object choice = JOptionPane.showInputDialog(m_frame, prompt, m_frame.getTitle(), JOptionPane.QUESTION_MESSAGE,
                    null, items, items.length > 0 ? items[0] : null);
            // A cancelled dialog returns null, which skips the loop and gives -1; otherwise the
            // returned object is matched against the items by identity.
            for (int i = 0; choice != null && i < items.length; i++)
            {
                if (items[i] == choice)
                    return i;
            }
            return -1;
        });
    }

    // Swing is used from the event dispatch thread only; the samples call in from their main thread too
    private static <T> T onEdt(Supplier<T> task)
    {
        // invokeAndWait throws when called on the event dispatch thread itself, so a caller
        // already there runs the task directly.
        if (SwingUtilities.isEventDispatchThread())
            return task.get();

        // invokeAndWait takes a Runnable, so the task's result is carried back through this
        // reference.
        AtomicReference<T> result = new AtomicReference<>();
        try
        {
            SwingUtilities.invokeAndWait(() -> result.set(task.get()));
        }
        catch (Exception e)
        {
            // An interruption, or an exception thrown inside the task, reaches the caller as an
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
        return result.get();
    }
}
