/*
 * Checks that a start from a saved session restores it: the settings file is written by hand
 * before the program starts, then each saved value is looked for in the window. The lines pair
 * with the assertions: entries 5 to 9 fill the five code and name fields, entries 10 to 18 the
 * persist boxes from Collection Date to Exsiccati Number, and entries 19 to 21 the column mapping.
 */
package production;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static production.Gui.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A second start, in a JVM of its own, from the settings an earlier start saved. */
class RestartTest {

    @TempDir
    static Path tmp;

    @BeforeAll
    static void start() throws Exception {
        freshStartFolder();
        // freshStartFolder deletes persisted/, so the settings file is written after it and before
        // startProgram reads it.
        Path work = Files.createDirectory(tmp.resolve("work"));
        Path names = Files.writeString(tmp.resolve("names.txt"), "Acer rubrum\nBetula lenta\n");
        Path exs = Files.writeString(tmp.resolve("exsiccati.tab"),
                "name\tnumber\ttaxon\nLichenes Exs.\t12\tAcer rubrum\n");
        // The 22 lines saveSessionData writes, in its order.
        Files.createDirectory(Path.of("persisted"));
        Files.write(Path.of("persisted", "dataFile.txt"), List.of(work.toString(), names.toString(),
                "true", exs.toString(), "CC", "Coll", "IC", "Inst", "Recorder",
                "true", "false", "true", "false", "true", "false", "false", "true", "false",
                "name", "number", "taxon", "false"));
        startProgram();
    }

    @Test
    void job13RestartRestoresTheSavedSession() throws Exception {
        // Index 3 is the Enter Data tab in the tab order the workflow test checks; a restored
        // session opens there with New Session showing.
        assertEquals(3, onEdt(() -> tabs().getSelectedIndex()));
        assertTrue(onEdt(() -> button("New Session").isVisible()));
        waitForLabel("Working Folder: " + tmp.resolve("work") + ".");
        // The processing subfolder is recreated under the restored working folder at start.
        assertTrue(Files.isDirectory(tmp.resolve("work/processing")));
        // The restored name file yields its two names after the blank first item.
        assertEquals(List.of("", "Acer rubrum", "Betula lenta"), onEdt(() -> items(combo("Scientific Name"))));

        assertEquals(List.of("CC", "Coll", "IC", "Inst", "Recorder"), onEdt(() -> List.of(
                text("Collection Code").getText(),
                text("Collection Name").getText(),
                text("Institution Code").getText(),
                text("Institution Name").getText(),
                text("Image Recorder Name").getText())));
        assertEquals(List.of(true, false, true, false, true, false, false, true, false, false),
                onEdt(() -> List.of("Collection Date", "Country", "State", "County", "Collector",
                        "Collector Number", "Scientific Name", "Exsiccati", "Exsiccati Number",
                        "Label Type").stream().map(t -> button(t).isSelected()).toList()));

        assertTrue(onEdt(() -> button("Column names in first row").isSelected()));
        // With the header box restored as ticked, the first row of the tab file supplies the
        // column names, and the three mapping entries restore each mapping by name.
        assertEquals(List.of("name", "number", "taxon"), onEdt(() -> items(columnBox())));
        assertEquals(List.of("name", "number", "taxon"), onEdt(Gui::mappings));
        run(() -> select(combo("Scientific Name"), "Acer rubrum"));
        // Selecting Acer rubrum narrows the exsiccati list to rows whose mapped taxon column holds
        // that name.
        assertEquals(List.of("", "Lichenes Exs."), onEdt(() -> items(combo("Exsiccati"))));
    }
}
