package ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

/**
 * Drives a sample as its user would, for the samples' tests: runs a scenario from the main
 * window's button and answers the dialogs that come up, in order. A dialog that asks for
 * something takes the next answer (null cancels it, as does running out of answers); a message
 * is acknowledged. The prompt of every dialog is kept.
 */
public class SampleDriver
{
    private final List<String> m_prompts = new ArrayList<>();
    private JFrame m_frame;

    // Creates the sample, acknowledging its intro message, and finds its main window
    public static SampleDriver start(Runnable createSample) throws Exception
    {
        SampleDriver driver = new SampleDriver();
        // Creating the sample may show its intro message. The answerer acknowledges it, so this
        // does not hang.
        driver.answering(createSample);
        SwingUtilities.invokeAndWait(() ->
        {
            for (Frame frame : Frame.getFrames())
            {
                // If several frames are showing, the last one listed is kept.
                if (frame.isShowing() && frame instanceof JFrame)
                    driver.m_frame = (JFrame) frame;
            }
        });
        return driver;
    }

    // Runs the scenario at the index from the window's button, and returns the whole log
    public String run(int index, String... answers) throws Exception
    {
        m_prompts.clear();
        answering(() ->
        {
            try
            {
                // The click runs the scenario on the event dispatch thread, so this call returns
                // only once the scenario ends. Its modal dialogs are answered meanwhile by the
                // answering thread.
                SwingUtilities.invokeAndWait(() ->
                {
                    first(m_frame, JComboBox.class).setSelectedIndex(index);
                    first(m_frame, JButton.class).doClick();
                });
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        }, answers);
        return log();
    }

    public List<String> prompts()
    {
        return m_prompts;
    }

    public String title()
    {
        return m_frame.getTitle();
    }

    public List<Object> scenarioNames()
    {
        JComboBox<?> box = first(m_frame, JComboBox.class);
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < box.getItemCount(); i++)
            names.add(box.getItemAt(i));
        return names;
    }

    public String log() throws Exception
    {
        AtomicReference<String> text = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> text.set(first(m_frame, JTextPane.class).getText()));
        return text.get();
    }

    public void close() throws Exception
    {
        SwingUtilities.invokeAndWait(m_frame::dispose);
    }

    // Points a stand-in at a copy of its shipped card file (a resource) with some settings changed
    public static void useCard(String property, String resource, String... keysAndValues) throws Exception
    {
        Properties card = new Properties();
        try (InputStream in = SampleDriver.class.getResourceAsStream(resource))
        {
            card.load(in);
        }
        for (int i = 0; i < keysAndValues.length; i += 2)
            card.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        File file = File.createTempFile("card", ".properties");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file))
        {
            card.store(out, null);
        }
        System.setProperty(property, file.getPath());
    }

    private void answering(Runnable action, String... answers) throws Exception
    {
        AtomicBoolean done = new AtomicBoolean();
        Thread answerer = new Thread(() ->
        {
            int next = 0;
            // The done flag is checked only between dialogs. The thread polls every 20 ms until
            // the action has ended.
            while (!done.get())
            {
                JDialog dialog = showingDialog();
                if (dialog == null)
                {
                    pause();
                    continue;
                }
                Object message = first(dialog, JOptionPane.class).getMessage();
                // The PIN dialog's message is an array of the prompt and the password field; its
                // first element is the prompt.
                m_prompts.add(String.valueOf(message instanceof Object[] ? ((Object[]) message)[0] : message));
                // JPasswordField is a JTextField, so PIN dialogs count as asking. Message dialogs
                // have neither field nor box and get "", which presses OK.
                boolean asks = first(dialog, JTextField.class) != null || first(dialog, JComboBox.class) != null;
                // Only dialogs that ask use up answers. Once the answers run out, they are
                // cancelled.
                String answer = !asks ? "" : next < answers.length ? answers[next++] : null;
                try
                {
                    SwingUtilities.invokeAndWait(() -> answer(dialog, answer));
                }
                catch (Exception e)
                {
                    throw new IllegalStateException(e);
                }
            }
        });
        answerer.start();
        try
        {
            action.run();
        }
        finally
        {
            done.set(true);
            // join waits for a dialog that is being answered, so the prompts are complete when run
            // returns.
            answerer.join();
        }
    }

    // Types or chooses the answer and presses OK, or presses Cancel for null
    private static void answer(JDialog dialog, String answer)
    {
        List<JButton> buttons = all(dialog, JButton.class);
        if (answer == null)
        {
            // In an OK/Cancel dialog the last button is Cancel.
            buttons.get(buttons.size() - 1).doClick();
            return;
        }
        JTextField field = first(dialog, JTextField.class);
        if (field != null)
            field.setText(answer);
        JComboBox<?> box = first(dialog, JComboBox.class);
        // JComboBox selects the model's own element that equals the answer, which is what the
        // identity check in showSelectionDialog needs. A name not in the list leaves the first
        // item selected.
        if (box != null)
            box.setSelectedItem(answer);
        buttons.get(0).doClick();
    }

    private static JDialog showingDialog()
    {
        for (Window window : Window.getWindows())
        {
            if (window.isShowing() && window instanceof JDialog)
                return (JDialog) window;
        }
        return null;
    }

    private static void pause()
    {
        try
        {
            Thread.sleep(20);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    private static <T> T first(Container container, Class<T> type)
    {
        List<T> found = all(container, type);
        return found.isEmpty() ? null : found.get(0);
    }

    // The components of the type, in order, leaving out the insides of combo boxes
    private static <T> List<T> all(Container container, Class<T> type)
    {
        List<T> found = new ArrayList<>();
        for (Component child : container.getComponents())
        {
            if (type.isInstance(child))
                found.add(type.cast(child));
            // A combo box's arrow button and editor would otherwise count as the first JButton or
            // as a text field.
            if (child instanceof Container && !(child instanceof JComboBox))
                found.addAll(all((Container) child, type));
        }
        return found;
    }
}
