/*
 * Starts the program inside the test JVM and operates its Swing window by the visible texts of
 * buttons, labels and list items. Every lookup walks the frame's component tree through all, and
 * field builds on the layout rule that an input sits right after its label in the same parent.
 * Reads and clicks go through onEdt or run so they execute on the event thread, and waitFor polls
 * a condition there every 50 ms for up to 10 seconds. freshStartFolder has to come before
 * startProgram, and choose is the helper that can answer a modal file chooser.
 */
package production;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Drives the program's window the way a user does: by the texts of its buttons and labels. */
final class Gui {

    private Gui() { }

    /**
     * Makes the start folder (this JVM's working folder, under target/) look like a fresh
     * install: the shipped states.tab and countries.tab, and no persisted/ folder.
     */
    static void freshStartFolder() throws IOException {
        // Comparing the working folder with the repository root keeps the delete and copies below
        // away from the repository's own tab files and persisted folder.
        Path root = Path.of(System.getProperty("project.root"));
        Path here = Path.of("").toAbsolutePath();
        if (here.equals(root.toAbsolutePath())) {
            fail("tests must not run in the repository root");
        }
        // Removing persisted/ makes the start behave as a first run; REPLACE_EXISTING lets the
        // copies overwrite those left by an earlier run.
        deleteTree(here.resolve("persisted"));
        for (String tab : new String[] {"states.tab", "countries.tab"}) {
            Files.copy(root.resolve(tab), here.resolve(tab), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void startProgram() throws Exception {
        ImagingWorkflowApplication.main(new String[0]);
        // Polling for the titled frame lets callers look up components as soon as this returns.
        waitFor("the window", () -> frame() != null);
    }

    /**
     * Sorting in reverse puts every child path before its parent, because a parent is a prefix of
     * its children, so files go before the folders that hold them; a missing path is left alone
     * and failed deletes are ignored.
     */
    private static void deleteTree(Path p) throws IOException {
        if (Files.exists(p)) {
            try (Stream<Path> walk = Files.walk(p)) {
                walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    /**
     * Returns null until a showing frame carries exactly this title; helpers that pass frame() to
     * all need it non-null.
     */
    static Frame frame() {
        for (Frame f : Frame.getFrames()) {
            if (f.isShowing() && "Image Collection Workflow".equals(f.getTitle())) {
                return f;
            }
        }
        return null;
    }

    /**
     * Must be called off the event thread, since invokeAndWait refuses to run from it. The result
     * and any throwable are carried out through atomic references because the Runnable cannot
     * throw; Errors, including the AssertionErrors the lookups throw, are rethrown unchanged and
     * anything else as an Exception.
     */
    static <T> T onEdt(Callable<T> c) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(c.call());
            } catch (Throwable e) {
                error.set(e);
            }
        });
        if (error.get() instanceof Error) {
            throw (Error) error.get();
        } else if (error.get() != null) {
            throw (Exception) error.get();
        }
        return result.get();
    }

    static void run(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /**
     * With a 10 000 ms deadline and 50 ms sleeps the condition is tried roughly 200 times; an
     * exception from the condition ends the wait at once instead of being retried.
     */
    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!onEdt(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /**
     * Depth-first and pre-order: a matching container is listed before its own descendants, so
     * get(0) elsewhere means the first match in that order. Dialogs are separate windows and are
     * not reached from the frame.
     */
    static <T extends Component> List<T> all(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(all((Container) child, type));
            }
        }
        return found;
    }

    /** Whether some label of the window holds text that passes the test. */
    static boolean showsLabel(java.util.function.Predicate<String> test) {
        // Labels without text are skipped so the predicate only sees strings.
        for (JLabel l : all(frame(), JLabel.class)) {
            if (l.getText() != null && test.test(l.getText())) {
                return true;
            }
        }
        return false;
    }

    static void waitForLabel(String text) throws Exception {
        waitFor("the label " + text, () -> showsLabel(text::equals));
    }

    static AbstractButton button(String text) {
        // AbstractButton includes check boxes, so persist boxes titled like fields, such as
        // Collector, are found here, while a label with the same text is found by label.
        for (AbstractButton b : all(frame(), AbstractButton.class)) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    static JLabel label(String text) {
        for (JLabel l : all(frame(), JLabel.class)) {
            if (text.equals(l.getText())) {
                return l;
            }
        }
        throw new AssertionError("no label " + text);
    }

    /** The input that stands right after its label in the same row. */
    static Component field(String labelText) {
        // The label's next sibling is returned; a label that is last in its row makes getComponent
        // throw an index error rather than the AssertionError.
        JLabel l = label(labelText);
        Container row = l.getParent();
        for (int i = 0; i < row.getComponentCount(); i++) {
            if (row.getComponent(i) == l) {
                return row.getComponent(i + 1);
            }
        }
        throw new AssertionError("no field beside " + labelText);
    }

    @SuppressWarnings("unchecked")
    static JComboBox<Object> combo(String labelText) {
        // The cast throws ClassCastException when the component after the label is not a combo
        // box; text behaves the same for text fields.
        return (JComboBox<Object>) field(labelText);
    }

    static JTextField text(String labelText) {
        return (JTextField) field(labelText);
    }

    /** The exsiccati column dropdown, which stands between the mapping labels and their values. */
    @SuppressWarnings("unchecked")
    static JComboBox<Object> columnBox() {
        // Two levels up from the name-mapping label is the panel holding the label column at index
        // 0, this dropdown at index 1 and the mapped values at index 2, which mappings reads.
        return (JComboBox<Object>) label("Set Exsiccati Name Column ->").getParent().getParent()
                .getComponent(1);
    }

    /** The mapped columns, in the order name, number, scientific name. */
    static List<String> mappings() {
        // Labels are collected in tree order, so the list follows the panel's layout; unmapped
        // entries come back as empty strings.
        Container shown = (Container) label("Set Exsiccati Name Column ->").getParent().getParent()
                .getComponent(2);
        List<String> texts = new ArrayList<>();
        for (JLabel l : all(shown, JLabel.class)) {
            texts.add(l.getText());
        }
        return texts;
    }

    static JTabbedPane tabs() {
        return all(frame(), JTabbedPane.class).get(0);
    }

    static List<String> items(JComboBox<?> box) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < box.getItemCount(); i++) {
            // String.valueOf turns a null item into "null" instead of failing.
            items.add(String.valueOf(box.getItemAt(i)));
        }
        return items;
    }

    static void select(JComboBox<?> box, String itemText) {
        for (int i = 0; i < box.getItemCount(); i++) {
            if (itemText.equals(String.valueOf(box.getItemAt(i)))) {
                // Setting the index fires the box's listeners on the calling thread, so the
                // program reacts as to a user's choice; callers run this inside run.
                box.setSelectedIndex(i);
                return;
            }
        }
        throw new AssertionError("no item " + itemText);
    }

    static void clickLabel(JLabel l) {
        // Labels have no doClick, so a single MOUSE_CLICKED at (1,1) with no modifiers and a click
        // count of 1 is dispatched straight to the label's mouse listeners.
        l.dispatchEvent(new MouseEvent(l, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                0, 1, 1, 1, false));
    }

    static void click(String buttonText) throws Exception {
        // Blocks until doClick and every listener it triggers return; a button that opens a modal
        // dialog would not return here, which is what choose handles.
        run(() -> button(buttonText).doClick());
    }

    /**
     * Clicks a button that opens a JFileChooser and answers it: with the files given, or with
     * Cancel when none are given.
     */
    static void choose(String buttonText, File... files) throws Exception {
        AtomicReference<Boolean> done = new AtomicReference<>(false);
        // invokeLater leaves this thread free while doClick sits inside the modal chooser; done
        // turns true only once the button's listener has returned.
        SwingUtilities.invokeLater(() -> {
            button(buttonText).doClick();
            done.set(true);
        });
        AtomicReference<JFileChooser> chooser = new AtomicReference<>();
        waitFor("a file chooser", () -> {
            for (Window w : Window.getWindows()) {
                // The main window is excluded so only dialogs are searched for the chooser.
                if (w.isShowing() && w != frame()) {
                    List<JFileChooser> found = all(w, JFileChooser.class);
                    if (!found.isEmpty()) {
                        chooser.set(found.get(0));
                        return true;
                    }
                }
            }
            return false;
        });
        run(() -> {
            if (files.length == 0) {
                chooser.get().cancelSelection();
            } else {
                // setSelectedFiles also sets the single selected file to the first entry, so
                // single- and multi-selection choosers both get the answer.
                chooser.get().setSelectedFiles(files);
                chooser.get().approveSelection();
            }
        });
        // Waiting for done ensures the listener's effects are in place before the caller checks
        // them.
        waitFor("the button's listener to finish", done::get);
    }
}
