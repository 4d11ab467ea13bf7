/*
 * Runs one program instance through a user's jobs in @Order sequence, each test starting from the
 * state the earlier ones left: the session folder made in job 7 receives the entries of jobs 9 and
 * 6, is trimmed in job 11 and archived in job 12, and the name and exsiccati lists loaded in jobs
 * 3 and 4 feed the later entries. Static fields carry the folders and today's date between tests,
 * and arrive writes a file into the watched processing folder and waits for the program's report.
 * Results are checked in the window, in the session CSV files and in the persisted settings file.
 */
package production;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static production.Gui.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * One user's session with the program, job by job, in the order the program allows them: the
 * state of one step is what the next one works on.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WorkflowJobsTest {

    /**
     * The first line of every new session CSV, 17 columns; each data row fills them in this order,
     * so recordedBy is the 10th field and stateProvince the 13th.
     */
    static final String HEADER = "catalogNumber,sciname,identificationQualifier,"
            + "imageRecorder,institutionCode,institutionName,collectionCode,collectionName,"
            + "verbatimEventDate,recordedBy,recordNumber,country,stateProvince,county,"
            + "exsiccati,exsiccatiNumber,preferredParsingProfile";

    @TempDir
    static Path tmp;
    /**
     * Static so the ordered tests share them; olderSession and session are set in job 7 and used
     * up to job 13.
     */
    static File work, processing, destination, olderSession, session;
    static String today;

    @BeforeAll
    static void start() throws Exception {
        freshStartFolder();
        work = tmp.resolve("work").toFile();
        work.mkdir();
        processing = new File(work, "processing");
        destination = new File(work, "destination");
        LocalDate d = LocalDate.now();
        // Built without zero padding, so the third month and ninth day give "-3-9", the form the
        // session folder names are expected to take.
        today = d.getYear() + "-" + d.getMonthValue() + "-" + d.getDayOfMonth();
        startProgram();
    }

    static void arrive(String name) throws Exception {
        // Three bytes suffice since only the arrival is checked.
        Files.write(processing.toPath().resolve(name), new byte[] {1, 2, 3});
        String shown = new File(name).getName();
        // The report ends in " received.", 10 characters that substring drops; the rest is split
        // on ", " so a report such as "a.jpg, b.jpg received." matches either file. Only the base
        // name is compared, so "sub/b.jpg" waits for "b.jpg".
        waitFor(shown + " received", () -> showsLabel(
                t -> t.endsWith(" received.") && Arrays.asList(
                        t.substring(0, t.length() - 10).split(", ")).contains(shown)));
    }

    /** Picks each column in the dropdown and clicks its mapping label, as a user does. */
    static void mapColumns(String name, String number, String sciName) throws Exception {
        // All six steps run in one event-thread task; each select sets the dropdown before the
        // following click assigns that column to the label's mapping.
        run(() -> {
            select(columnBox(), name);
            clickLabel(label("Set Exsiccati Name Column ->"));
            select(columnBox(), number);
            clickLabel(label("Set Exsiccati Number Column ->"));
            select(columnBox(), sciName);
            clickLabel(label("Set Exsiccati Scientific Name Column ->"));
        });
    }

    static File csvFile(File folder) {
        // For example, a session folder named <today>_1 holds skeletaldata_<today>_1.csv.
        return new File(folder, "skeletaldata_" + folder.getName() + ".csv");
    }

    static List<String> csv(File folder) throws Exception {
        return Files.readAllLines(csvFile(folder).toPath());
    }

    @Test
    @Order(1)
    void job1StartOpensSixTabsWithFilledPlaces() throws Exception {
        assertEquals(List.of("Working Folder", "Select Data Sources", "Persist Metadata",
                "Enter Data", "Manage Data", "Archive Data"), onEdt(() -> {
                    String[] titles = new String[tabs().getTabCount()];
                    for (int i = 0; i < titles.length; i++) {
                        titles[i] = tabs().getTitleAt(i);
                    }
                    return Arrays.asList(titles);
                }));
        // A blank comes first, then the countries from the shipped countries.tab.
        assertEquals(List.of("", "United States", "Canada"), onEdt(() -> items(combo("Country"))));
        List<String> states = onEdt(() -> items(combo("State/Province")));
        // 65 is a blank plus 64 states and provinces: 51 under United States and 13 under Canada,
        // as job 5's counts of 52 and 14 show.
        assertEquals(65, states.size());
        assertEquals("", states.get(0));
        assertTrue(states.containsAll(List.of("Ohio", "District of Columbia", "Ontario", "Yukon")));
        // The program makes persisted/ at start, since freshStartFolder removed it.
        assertTrue(new File("persisted").isDirectory());
    }

    @Test
    @Order(2)
    void job2WorkingFolderCreatesItsSubfolders() throws Exception {
        File blocked = tmp.resolve("blocked").toFile();
        blocked.mkdir();
        // A plain file named processing stops the program from creating that subfolder, which must
        // end in the error message with Archive still hidden.
        new File(blocked, "processing").createNewFile();
        choose("Select a Working Folder", blocked);
        waitForLabel("Unable to create Working folders.");
        assertFalse(onEdt(() -> button("Archive").isVisible()));

        choose("Select a Working Folder", work);
        assertTrue(processing.isDirectory() && destination.isDirectory());
        waitForLabel("Working Folder: " + work + ".");
        // The first text area in tree order carries the instructions, ending with the processing
        // path.
        assertTrue(onEdt(() -> all(frame(), JTextArea.class).get(0).getText()
                .endsWith("Set your camera to send images to " + processing + ".")));
        assertTrue(onEdt(() -> button("Select a New Working Folder").isVisible()
                && button("Delete Files").isVisible() && button("Archive").isVisible()));
    }

    @Test
    @Order(3)
    void job7NewSessionMakesDatedFolderWithHeader() throws Exception {
        // The first session of the day gets a folder named by the date alone and a second one the
        // same day gets "_1" added; session stays the current one, and olderSession is deleted in
        // job 11.
        click("New Session");
        olderSession = new File(destination, today);
        assertEquals(List.of(HEADER), csv(olderSession));
        waitForLabel("Monitoring " + processing + " and subfolders");

        click("New Session");
        session = new File(destination, today + "_1");
        assertEquals(List.of(HEADER), csv(session));
    }

    @Test
    @Order(4)
    void job8ArrivalIsReportedAlsoFromNewSubfolders() throws Exception {
        arrive("a.jpg");
        assertTrue(onEdt(() -> button("Enter").isVisible() && button("Delete").isVisible()));
        new File(processing, "sub").mkdir();
        // The pause gives the program time to start watching the new subfolder before a file lands
        // in it.
        Thread.sleep(1000);
        arrive("sub/b.jpg");
    }

    @Test
    @Order(5)
    void enterWithoutNameFileAsksForOne() throws Exception {
        // Enter with no name source is refused, and a.jpg stays waiting.
        click("Enter");
        waitForLabel("Select a source for scientific names.");
        assertTrue(new File(processing, "a.jpg").exists());
    }

    @Test
    @Order(6)
    void job3NameFileFillsScientificNames() throws Exception {
        Path names = tmp.resolve("names.txt");
        // The expected list shows the parsing: commas outside double quotes split names, quotes
        // are removed, spaces trimmed, the empty field after a trailing comma dropped, and a blank
        // item comes first.
        Files.writeString(names, "Acer rubrum\n"
                + "Betula lenta, Betula nigra,\n"
                + "\"Quercus alba, var. x\",Alnus incana\n"
                + "Carya ovata,\"Pinus strobus, f. y\"\n"
                + "\"Bromus inermis\"\n");
        choose("Upload a Name File", names.toFile());
        assertEquals(List.of("", "Acer rubrum", "Betula lenta", "Betula nigra",
                "Quercus alba, var. x", "Alnus incana", "Carya ovata", "Pinus strobus, f. y",
                "Bromus inermis"), onEdt(() -> items(combo("Scientific Name"))));
    }

    @Test
    @Order(7)
    void job4ExsiccatiFileMapsColumnsAndFillsLists() throws Exception {
        Path exs = tmp.resolve("exsiccati.tab");
        Files.writeString(exs, "name\tnumber\ttaxon\n"
                + "Lichenes Exs.\t12\tAcer rubrum\n"
                + "Lichenes Exs.\t13\tAcer rubrum\n"
                + "Flora Exs.\t7\tAcer rubrum\n"
                + "Flora Exs.\t8\tBetula lenta\n");
        // The box starts unticked at a fresh start, so this click ticks it and the header row
        // supplies the column names.
        click("Column names in first row");
        choose("Upload", exs.toFile());
        assertEquals(List.of("name", "number", "taxon"), onEdt(() -> items(columnBox())));
        mapColumns("name", "number", "taxon");
        assertEquals(List.of("name", "number", "taxon"), onEdt(Gui::mappings));
        // Header rows are matched by name, wherever the mapped columns stand.
        assertArrayEquals(new int[] {1, 2, 0},
                ImagingWorkflowApplication.getExsiccatiColumnNums("taxon\tname\tnumber"));

        // Each choice narrows the next list: the name keeps the exsiccati rows whose taxon is Acer
        // rubrum, and the series keeps its numbers 12 and 13.
        run(() -> select(combo("Scientific Name"), "Acer rubrum"));
        assertEquals(List.of("", "Lichenes Exs.", "Flora Exs."), onEdt(() -> items(combo("Exsiccati"))));
        run(() -> select(combo("Exsiccati"), "Lichenes Exs."));
        assertEquals(List.of("", "12", "13"), onEdt(() -> items(combo("Exsiccati Number"))));
    }

    @Test
    @Order(8)
    void job5StateSelectsCountryAndCountryNarrowsStates() throws Exception {
        // Picking Ontario sets the country to Canada and cuts the state list to 14, a blank plus
        // 13.
        run(() -> select(combo("State/Province"), "Ontario"));
        assertEquals("Canada", onEdt(() -> String.valueOf(combo("Country").getSelectedItem())));
        assertEquals("Ontario", onEdt(() -> String.valueOf(combo("State/Province").getSelectedItem())));
        assertEquals(14, onEdt(() -> combo("State/Province").getItemCount()));

        run(() -> select(combo("Country"), "United States"));
        List<String> states = onEdt(() -> items(combo("State/Province")));
        assertEquals(52, states.size());
        assertTrue(states.contains("Texas") && !states.contains("Ontario"));

        // A blank country restores all 65 entries.
        run(() -> select(combo("Country"), ""));
        assertEquals(65, onEdt(() -> combo("State/Province").getItemCount()));
    }

    @Test
    @Order(9)
    void job9EnterFilesWaitingImagesUnderTheBarcode() throws Exception {
        arrive("c.jpg");
        // The first Enter is refused because Barcode is empty; c.cr2 then arrives, so four files
        // wait: a.jpg, sub/b.jpg, c.jpg and c.cr2.
        click("Enter");
        waitForLabel("Barcode and scientific name required.");
        arrive("c.cr2");

        run(() -> {
            text("Barcode").setText("B1");
            text("Collector").setText("Smith, J. \"Jr\"");
            // Typing into the editor gives a state that is not in the list; the row shows it still
            // lands in stateProvince.
            JComboBox<Object> state = combo("State/Province");
            ((JTextField) state.getEditor().getEditorComponent()).setText("Tasmania");
            // Lichenes Exs. and Acer rubrum are still selected from job 4, so 13 is among the
            // numbers.
            select(combo("Exsiccati Number"), "13");
        });
        click("Enter");
        waitForLabel("File processed. Watching processing folder ...");

        // Four waiting files, one barcode: one row, and letter suffixes where an extension repeats.
        assertEquals(List.of("B1.cr2", "B1.jpg", "B1_a.jpg", "B1_b.jpg", csvFile(session).getName()),
                Arrays.asList(session.list()).stream().sorted().toList());
        // The collector holds a comma and quotes, so the field is quoted and each inner quote
        // doubled; country is empty because job 5 left it blank.
        assertEquals(List.of(HEADER, "B1,Acer rubrum,,,,,,,,\"Smith, J. \"\"Jr\"\"\",,,Tasmania,,"
                + "Lichenes Exs.,13,"), csv(session));
        // Entered files leave processing, but the sub folder stays.
        assertEquals(List.of("sub"), Arrays.asList(processing.list()));
        // Collector and Barcode clear after the entry while the scientific name stays, which job 6
        // reverses by toggling both persist boxes.
        assertEquals("", onEdt(() -> text("Collector").getText() + text("Barcode").getText()));
        assertEquals("Acer rubrum", onEdt(() -> combo("Scientific Name").getSelectedItem()));

        List<String> saved = Files.readAllLines(Path.of("persisted", "dataFile.txt"));
        assertEquals(22, saved.size());
        assertEquals(work.toString(), saved.get(0));
        assertEquals(tmp.resolve("names.txt").toString(), saved.get(1));
        // Entries 19 to 21 hold the column mapping from job 4.
        assertEquals(List.of("name", "number", "taxon"), saved.subList(18, 21));
    }

    @Test
    @Order(10)
    void job6PersistBoxesDecideWhatStaysAfterAnEntry() throws Exception {
        run(() -> {
            // The five code and name fields are set for the next entry, and clicking the Collector
            // and Scientific Name boxes flips which of the two stays after it.
            text("Image Recorder Name").setText("Imager");
            text("Institution Code").setText("NY");
            text("Institution Name").setText("Garden, Bronx");
            text("Collection Code").setText("V");
            text("Collection Name").setText("Vascular");
            button("Collector").doClick();
            button("Scientific Name").doClick();
            select(combo("Scientific Name"), "Betula lenta");
            text("Barcode").setText("B2");
            text("Collector").setText("Jones");
            text("Collection Date").setText("1999");
        });
        arrive("d.jpg");
        click("Enter");
        waitForLabel("File processed. Watching processing folder ...");

        // In the second data row the five new fields fill columns 4 to 8, the institution name is
        // quoted for its comma, and 1999 goes into verbatimEventDate.
        assertEquals("B2,Betula lenta,,Imager,NY,\"Garden, Bronx\",V,Vascular,1999,Jones,,,,,,,",
                csv(session).get(2));
        // Jones stays and the name clears, the reverse of job 9; the date clears too.
        assertEquals("Jones", onEdt(() -> text("Collector").getText()));
        assertEquals("", onEdt(() -> text("Collection Date").getText()));
        assertEquals("", onEdt(() -> combo("Scientific Name").getSelectedItem()));
        List<String> saved = Files.readAllLines(Path.of("persisted", "dataFile.txt"));
        // Entries 5 to 9 keep the fields in the order collection code, collection name,
        // institution code, institution name, image recorder; entries 14 and 16 are the Collector
        // and Scientific Name boxes.
        assertEquals(List.of("V", "Vascular", "NY", "Garden, Bronx", "Imager"), saved.subList(4, 9));
        assertEquals(List.of("true", "false"), List.of(saved.get(13), saved.get(15)));
    }

    @Test
    @Order(11)
    void job10DeleteClearsWaitingFilesButKeepsFolders() throws Exception {
        // e.jpg is written straight into sub without waiting, so Delete must also clear
        // subfolders; only f.jpg's arrival is awaited.
        Files.write(processing.toPath().resolve("sub/e.jpg"), new byte[] {1});
        arrive("f.jpg");
        click("Delete");
        waitForLabel("Processing folder cleared. Waiting ...");
        // Files are removed at every depth, but the sub folder itself remains.
        assertEquals(List.of("sub"), Arrays.asList(processing.list()));
        assertEquals(0, new File(processing, "sub").list().length);
        assertFalse(onEdt(() -> button("Enter").isVisible()));
    }

    @Test
    @Order(12)
    void job11ManageDeletesImagesWithTheirRowsAndOldSessions() throws Exception {
        String current = session.getName();
        // Deleting one of B1's images drops the B1 row, leaving the header and the B2 row, and the
        // previous CSV is kept as copy_<session>.csv in destination.
        choose("Delete Files", new File(session, "B1.jpg"));
        waitForLabel("File(s) deleted and skeletal data file modified, if appropriate.");
        assertFalse(new File(session, "B1.jpg").exists());
        assertEquals(2, csv(session).size());
        assertTrue(csv(session).get(1).startsWith("B2,"));
        List<String> backup = Files.readAllLines(destination.toPath().resolve("copy_" + current + ".csv"));
        assertTrue(backup.get(1).startsWith("B1,"));

        choose("Delete Files", olderSession);
        waitForLabel("Folder(s) deleted.");
        assertFalse(olderSession.exists());

        // The next four calls each meet a refusal: the current session folder, a folder outside
        // destination, the session CSV itself, and a cancelled chooser; none of them changes the
        // files.
        choose("Delete Files", session);
        waitForLabel("Start a new session before deleting the current session destination subfolder.");
        File outside = tmp.resolve("outside").toFile();
        outside.mkdir();
        choose("Delete Files", outside);
        waitForLabel("You can only delete files in the destination subfolder of the working folder.");
        choose("Delete Files", csvFile(session));
        waitForLabel("File(s) not deleted.");
        assertTrue(session.isDirectory() && outside.isDirectory() && csv(session).size() == 2);

        choose("Delete Files");
        waitForLabel("Operation cancelled.");
    }

    @Test
    @Order(13)
    void job12ArchiveCopiesSessionsAndOverwritesOnlyWhenTicked() throws Exception {
        File archive = tmp.resolve("archive").toFile();
        archive.mkdir();
        choose("Archive", archive);
        waitForLabel("File successfully archived.");
        // The archive holds a folder named like the session; B1.jpg is gone after job 11 and
        // B2.jpg came from job 6.
        File copied = new File(archive, session.getName());
        assertEquals(List.of("B1.cr2", "B1_a.jpg", "B1_b.jpg", "B2.jpg", csvFile(session).getName()),
                Arrays.asList(copied.list()).stream().sorted().toList());

        File archivedCsv = new File(copied, csvFile(session).getName());
        // Without Overwrite ticked, a second archive leaves the changed copy as it is; after
        // ticking it, the copy matches the session CSV again.
        Files.writeString(archivedCsv.toPath(), "old");
        choose("Archive", archive);
        assertEquals("old", Files.readString(archivedCsv.toPath()));

        click("Overwrite");
        choose("Archive", archive);
        assertEquals(csv(session), Files.readAllLines(archivedCsv.toPath()));
    }

    @Test
    @Order(14)
    void job14TypeAheadSelectsNamesByPrefix() throws Exception {
        JComboBox<Object> names = onEdt(() -> combo("Scientific Name"));
        run(() -> names.setSelectedIndex(0));
        // From the blank item, 'b' selects the first name starting with b.
        run(() -> names.selectWithKeyChar('b'));
        assertEquals("Betula lenta", onEdt(names::getSelectedItem));
        // The pause lets the typed prefix lapse, so the next 'b' starts afresh and moves from
        // Betula lenta to Betula nigra; 'r' right after extends the prefix to "br", which only
        // Bromus inermis matches.
        Thread.sleep(1600);
        run(() -> names.selectWithKeyChar('b'));
        assertEquals("Betula nigra", onEdt(names::getSelectedItem));
        run(() -> names.selectWithKeyChar('r'));
        assertEquals("Bromus inermis", onEdt(names::getSelectedItem));
    }

    @Test
    @Order(15)
    void csvFieldsAreQuotedAndQuotesRemoved() {
        // processMetadataItems turns null into "", trims, and quotes a value holding a comma or a
        // quote, doubling each inner quote, so 6" tall becomes "6"" tall".
        assertEquals("", ImagingWorkflowApplication.processMetadataItems(null));
        assertEquals("plain", ImagingWorkflowApplication.processMetadataItems(" plain "));
        assertEquals("\"a, \"\"b\"\"\"", ImagingWorkflowApplication.processMetadataItems("a, \"b\""));
        assertEquals("\"6\"\" tall\"", ImagingWorkflowApplication.processMetadataItems("6\" tall"));

        // removeEndQuotes drops a leading quote and a trailing one after it; a trailing quote with
        // no leading one stays, and a lone quote is returned unchanged.
        assertEquals("Ohio", ImagingWorkflowApplication.removeEndQuotes("\"Ohio\""));
        assertEquals("Ohio", ImagingWorkflowApplication.removeEndQuotes("\"Ohio"));
        assertEquals("Ohio\"", ImagingWorkflowApplication.removeEndQuotes("Ohio\""));
        assertEquals("\"", ImagingWorkflowApplication.removeEndQuotes("\""));
    }

    @Test
    @Order(16)
    void exsiccatiFileWithoutHeaderIsMappedByColumnNumber() throws Exception {
        Path exs = tmp.resolve("exsiccati.csv");
        Files.writeString(exs, "12,Lichenes Exs.,Acer rubrum\n7,Flora Exs.,Acer rubrum\n");
        // Job 4 ticked the box, so this click unticks it; columns are then named 1, 2 and 3 and
        // the earlier mapping is cleared.
        click("Column names in first row");
        choose("Upload", exs.toFile());
        assertEquals(List.of("1", "2", "3"), onEdt(() -> items(columnBox())));
        assertEquals(List.of("", "", ""), onEdt(Gui::mappings));
        mapColumns("2", "1", "3");
        // Mapping name to column 2, number to 1 and scientific name to 3 gives the zero-based
        // indices 1, 0, 2; a line with too few fields for that mapping gives all zeros.
        assertArrayEquals(new int[] {1, 0, 2},
                ImagingWorkflowApplication.getExsiccatiColumnNums("12,Lichenes Exs.,Acer rubrum"));
        assertArrayEquals(new int[] {0, 0, 0},
                ImagingWorkflowApplication.getExsiccatiColumnNums("12,Lichenes Exs."));

        // With no header, the first line is data too.
        run(() -> select(combo("Scientific Name"), "Acer rubrum"));
        assertEquals(List.of("", "Lichenes Exs.", "Flora Exs."), onEdt(() -> items(combo("Exsiccati"))));
    }

    @Test
    @Order(17)
    void stateListIsRebuiltOnlyForACountryId() throws Exception {
        // Id 2 is Canada's place in the Country list and yields its 14 entries; -1 returns false
        // and leaves the list as it was.
        assertTrue(onEdt(() -> ImagingWorkflowApplication.populateStateBox(2)));
        assertEquals(14, onEdt(() -> combo("State/Province").getItemCount()));
        assertFalse(onEdt(() -> ImagingWorkflowApplication.populateStateBox(-1)));
        assertEquals(14, onEdt(() -> combo("State/Province").getItemCount()));
    }
}
