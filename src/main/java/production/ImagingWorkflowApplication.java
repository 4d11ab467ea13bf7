/*
 * A Swing desktop tool for photographing specimens. It builds a six-tab window in which the user
 * picks a working folder, where processing and destination subfolders are created, loads a
 * scientific-name list and an optional exsiccati table, and starts a session. Starting a session
 * creates a dated destination subfolder with a skeletal CSV and launches a background thread that
 * watches the processing folder through a WatchService. When files arrive, Enter renames them to
 * the typed barcode inside the session folder and appends one CSV row built from the form fields.
 * Nearly all state lives in static fields shared by the static helpers, the listener inner classes
 * and main, so main must fill the dropdowns and restore persisted settings before and while the
 * window is built. Other tabs delete stored images together with their CSV rows, and copy session
 * folders into an archive folder.
 */
package production;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

	/*
	 * The ImagingWorkflowApplication class provides the container for a six-tab GUI.
	 */

	public class ImagingWorkflowApplication extends JPanel {
	    /*
	     * private fields  
	     */  
		private static Vector<PoliticalEntity> states = new Vector<PoliticalEntity>();
		
		// user guidance
		private static JTextArea workingFolderInstructions = new JTextArea(4, 45);
		/**
		 * Both instruction areas are rewritten by setArchiveTabElements and setManagingTabElements
		 * whenever the working-folder state changes, so their constructor text is only a starting
		 * value.
		 */
		private static JTextArea archiveInstructions = new JTextArea(4, 45);
		private static JTextArea managingInstructions = new JTextArea(4, 45);

		// user data entry
		private static JTextField imageRecorder = new JTextField();
	    private static JTextField institutionCode = new JTextField();
	    private static JTextField institutionName = new JTextField();
	    private static JTextField collectionCode = new JTextField();
	    private static JTextField barcode = new JTextField();
	    private static JTextField collectionName = new JTextField();
	    private static JTextField collectionDate = new JTextField();
	    private static JTextField county = new JTextField();
	    private static JTextField collector = new JTextField();
	    private static JTextField collectorNum = new JTextField();
	    private static JTextField tfLabelType = new JTextField();
	    private static JTextField tfIdQualifier = new JTextField();

	    // dropdowns
	    private static JComboBox<String> sciNameBox = new JComboBox<String>();	
	    private static JComboBox<String> exsiccatiNameBox = new JComboBox<String>();	
	    private static JComboBox<String> exsiccatiNumBox = new JComboBox<String>();	
	    private static JComboBox<String> exsiccatiColumnNameBox = new JComboBox<String>();		    
	    /**
	     * Kept as a raw JComboBox because it holds PoliticalEntity items plus an empty String at
	     * index 0, and it is made editable later, so its editor may also hold typed text that
	     * processFile reads when no listed state is selected.
	     */
	    private static JComboBox stateBox = new JComboBox();
	    /**
	     * After initializeCountryBox, index 0 is a PoliticalEntity with id 0 and an empty name;
	     * setMetadataFieldImageValues and the country listener treat index 0 as "no country".
	     */
	    private static JComboBox<PoliticalEntity> countryBox = new JComboBox<PoliticalEntity>();

	    // status labels
	    private static JLabel statusLabel = new JLabel();
	    private static JLabel archiveStatusLabel = new JLabel();
	    private static JLabel managingStatusLabel = new JLabel();
	    
	    // file handles
	    private static File processingDir;
	    /**
	     * Parent of every session subfolder; ManageL and ArchiveL only act on folders and files
	     * found relative to it, and editMetadataFile writes its backup copies directly into it.
	     */
	    private static File destinationDir;
	    private static File sciNameFile;
	    private static File metadataDir;
	    /**
	     * Skeletal CSV of the current session, replaced by every New Session click; EnterL appends
	     * one row per new barcode to whichever file this holds at that moment.
	     */
	    private static File metadataFile;
	    /**
	     * Set by main to the relative folder "persisted" before anything else runs;
	     * saveSessionData calls isDirectory on it, so it must never be null by the time a file is
	     * entered.
	     */
	    private static File persistedFolder;
	    /**
	     * Stays null until main finds or creates the persisted folder, or until saveSessionData
	     * creates it lazily on the first successful entry.
	     */
	    private static File dataFile = null;
	    /**
	     * Read again on every scientific-name or exsiccati-name change, so replacing it through
	     * the Upload button takes effect on the next selection without a restart.
	     */
	    private static File exsiccatiDataFile;	    
	    
	    // buttons
	    private static JButton removeFile = new JButton("Delete");
	    private static JButton enter = new JButton("Enter");
	    private static JButton startSession = new JButton("New Session");
	    private static JButton selectWorkingFolderButton = 
	        new JButton("Select a Working Folder");
	    private static JButton uploadSciNameFile = new JButton("Upload a Name File");
	    private static JButton archiveButton = new JButton("Archive"); 
	    private static JButton managingDeleteButton = new JButton("Delete Files");
	    
	    // file processing 
	    private static HashMap<WatchKey,Path> keys = new HashMap<WatchKey,Path>();
	    /**
	     * The keys map above pairs each registered WatchKey with its directory so processEvents
	     * can resolve a bare file name back to a full path; this watcher is replaced inside
	     * processEvents if taking a key fails.
	     */
	    private static WatchService watcher;
	    
	    // labels
	    private static JLabel nameFileLabel = new JLabel("Select a source file for scientific names.");
	    private static JLabel processingFolderNameLabel = new JLabel(
	            "Before accumulating images you must select a working folder");
	    private static JLabel setExsiccatiNameLabel = new JLabel("Set Exsiccati Name Column ->");
	    private static JLabel setExsiccatiNumLabel = new JLabel("Set Exsiccati Number Column ->");
	    private static JLabel setExsiccatiSciNameLabel = new JLabel("Set Exsiccati Scientific Name Column ->");

	    private static JLabel showExsiccatiNameLabel = new JLabel("");
	    private static JLabel showExsiccatiNumLabel = new JLabel("");
	    private static JLabel showExsiccatiSciNameLabel = new JLabel("");

	    // check boxes
	    private static JCheckBox exsiccatiPersist = new JCheckBox("Exsiccati",false);
	    private static JCheckBox exsiccatiNumPersist = new JCheckBox("Exsiccati Number",false);
	    private static JCheckBox collectionDateImagePersist = 
	        new JCheckBox("Collection Date",false);
	    private static JCheckBox countryImagePersist = new JCheckBox("Country",false);
	    private static JCheckBox stateImagePersist = new JCheckBox("State",false);
	    private static JCheckBox countyImagePersist = new JCheckBox("County",false);
	    private static JCheckBox idQualifierImagePersist = new JCheckBox("ID Qualifier",false);
	    private static JCheckBox collectorImagePersist = new JCheckBox("Collector",false);
	    private static JCheckBox collectorNumPersist = new JCheckBox("Collector Number",false);
	    /**
	     * Scientific name and label type persist between images by default; every other per-image
	     * field is cleared after each entry unless its box is ticked.
	     */
	    private static JCheckBox sciNameImagePersist = new JCheckBox("Scientific Name", true);
	    private static JCheckBox labelTypePersist = new JCheckBox("Label Type", true);
	    private static JCheckBox cbOverWriteArchive = new JCheckBox("Overwrite", false);
	    /**
	     * Decides three things at once: whether the exsiccati column dropdown shows header names
	     * or 1-based numbers, how getExsiccatiColumnNums matches columns, and whether the
	     * listeners reopen the file so the first line is also read as data.
	     */
	    private static JCheckBox cbExsiccatiFileColNames = 
	        new JCheckBox("Column names in first row", false);

	    // containers
	    private static JTabbedPane tabbedPane = new JTabbedPane();

	    // objects
	    private static boolean workingFolderChosen = false;
	    /**
	     * Only run sets this to true, after its watch loop has ended; while monitoring is live it
	     * stays false, so a second New Session click reaches start() again on the same thread
	     * object and that listener catches the resulting IllegalThreadStateException.
	     */
	    private static boolean monitoringThreadStarted = false;

	    /**
	     * Empty until populateExsiccatiColNameBox finds a tab or a comma in the header line;
	     * getExsiccatiColumnNums returns all zeros while it is empty, and the listeners split
	     * every row on it.
	     */
	    private static String exsiccatiFileDelimiter = "";

	    
	    /*
	     * The createAndShowGUI method creates a JFrame and adds an instance of the 
	     * ImagingWorkflowApplication to it.  The integer input is the index of the
	     * tab selected at start.
	     */
	    @SuppressWarnings("serial")
		private static void createAndShowGUI(int pane) {
	        // Create and set up the window.
	        JFrame aWindow = new JFrame( "Image Collection Workflow" );
	        // Closing the window disposes only this frame; the monitoring thread is marked as a
	        // daemon, so it does not keep the JVM alive afterwards.
	        aWindow.setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );

	        // Add content to the window.
	        aWindow.add( new ImagingWorkflowApplication( pane ), BorderLayout.CENTER );

	        // Display the window.
	        aWindow.pack();
	        aWindow.setVisible( true );
	        // Called after pack and setVisible, so the frame already has its final size when it is
	        // raised above other windows; later layout changes go through resetWindowSize.
	        aWindow.setAlwaysOnTop( true );
	    }

	    /*
	     * The PoliticalEntity inner class provides objects for the country and state
	     * dropdowns.  It stores a numerical id and String name for the political entity.
	     */
	    static class PoliticalEntity {
	        /**
	         * For a country this is its own id; for a state the same field holds the id of the
	         * country it belongs to, which is how populateStateBox filters states and how
	         * setCountry finds a state's country.
	         */
	        private int id;
	        private String name;

	        public PoliticalEntity(int id, String name) {
	            this.id = id;
	            this.name = name;
	        }

	        public int getID() { return id; }
	        public String getName() { return name; }

	        /**
	         * JComboBox renders its items through toString, so returning the bare name makes the
	         * dropdowns show names while the selected item still carries the id.
	         */
	        public String toString() { return name; }
	    }

	    /**
	     * Called with false from the constructor and with true once a working folder has been
	     * chosen, so the Archive button and the Overwrite box appear only when destinationDir
	     * exists.
	     */
	    static void setArchiveTabElements( boolean hasWorkingFolder) {
	        // Archive tab elements
	        archiveButton.setVisible(hasWorkingFolder);
	        cbOverWriteArchive.setVisible(hasWorkingFolder);
	        if (hasWorkingFolder) {
	            archiveInstructions.setText("The button below will copy -- overwriting if " + 
	                    "the checkbox below is checked -- all files in the destination folder " +
	            "to the selected folder.");
	        } else {
	            archiveInstructions.setText("Select a working folder before archiving data.");
	        }

	    }

	    /**
	     * Mirrors setArchiveTabElements for the Manage tab: ManageL opens its chooser at
	     * destinationDir, so the delete button is hidden until that folder is known.
	     */
	    static void setManagingTabElements(boolean hasWorkingFolder) {
	        // Managing tab elements
	        managingDeleteButton.setVisible(hasWorkingFolder);
	        if (hasWorkingFolder) {
	            managingInstructions.setText("The button below allows the user to delete images "+
	                    "that have already been entered.  " +
	                    "References to that image in the skeletal file will be removed as well.");
	        } else {
	            managingInstructions.setText("Select a working folder before managing data.");
	        }

	    }

	    
	    /**
	     * Hidden during construction and shown by populateExsiccatiColNameBox once an exsiccati
	     * file has been read, so the column-mapping controls only appear when there are columns to
	     * map.
	     */
	    static void setExsiccatiMappingVisibility(boolean setting) {
            setExsiccatiNameLabel.setVisible(setting);
            setExsiccatiNumLabel.setVisible(setting);
            setExsiccatiSciNameLabel.setVisible(setting);
            exsiccatiColumnNameBox.setVisible(setting);
            showExsiccatiNameLabel.setVisible(setting);
            showExsiccatiNumLabel.setVisible(setting);
            showExsiccatiSciNameLabel.setVisible(setting);

	    }
	    
	    /**
	     * Climbs five parents from the tabbed pane: this panel, the frame's content pane, the
	     * layered pane, the root pane and finally the JFrame, then packs it. Callers must run
	     * after createAndShowGUI, because before that the chain ends in null.
	     */
	    static void resetWindowSize() {
	        ((Window)(tabbedPane.getParent().getParent().getParent().getParent().getParent())).pack();
	    }
	    
	    /*
	     * The populateSciNameBoxFromFile method uses the sciNameFile  to repopulate
	     * the sciNameBox. Names may be given one per line or comma-separated.
	     */
	    static boolean populateSciNameBoxFromFile() {
	        // Clearing first means a failed read leaves the dropdown empty, and processFile then
	        // refuses every entry until a name file loads.
	        sciNameBox.removeAllItems();
	        
	        try{
	            BufferedReader input =
	                new BufferedReader(new FileReader(sciNameFile));
	            try {
	                String line = null; //not declared within while loop
	                /*
	                 * readLine is a bit quirky :
	                 * it returns the content of a line MINUS the newline.
	                 * it returns null only for the END of the stream.
	                 * it returns an empty String if two newlines appear in a row.
	                 */
	                while (( line = input.readLine()) != null){
	                    // A line counts as a list only when a comma appears after position 0. For
	                    // example, "Acer rubrum, Quercus alba" yields two trimmed items, while a
	                    // line whose only comma is its first character falls through to the
	                    // single-name branch.
	                    if (line.indexOf(",") > 0) {
	                        if (line.indexOf("\"") < 0) {
	                            // Plain split is used only when the line has no quote character at
	                            // all; empty pieces, such as from a trailing comma, are skipped.
	                            String[] sLine = line.split(",");
	                            for (int i=0; i<sLine.length; i++) {
	                                String item = sLine[i].trim();
	                                if (item.length() > 0){
	                                    sciNameBox.addItem(item);
	                                }
	                            }	                            
	                        } else {
	                            // Quoted lines are split only on a quote next to a comma. For
	                            // example, "Aa, bb",Cc splits into "Aa, bb (still with its leading
	                            // quote) and Cc, so the comma inside the quotes survives.
	                            String[] sLine = line.split("\",|,\"");
	                            for (int i=0; i<sLine.length; i++) {
	                                String item = sLine[i].trim();
	                                if (item.length() > 0){
	                                    // Removes the one leading quote left behind by the split;
	                                    // a closing quote is consumed by the split pattern, except
	                                    // on the last field of the line, where it is removed here.
	                                    if (item.indexOf("\"") == 0){
	                                        item = item.substring(1);
	                                    }
	                                    if (i == sLine.length - 1 && item.endsWith("\"")) {
	                                        item = item.substring(0, item.length() - 1);
	                                    }
	                                    // Doubled quotes, the usual CSV escape, are collapsed back
	                                    // to single quotes before the name is stored.
	                                    sciNameBox.addItem(item.replace("\"\"", "\""));
	                                }
	                            }
	                        }
	                    } else {
	                        // Each remaining line becomes one item with every quote removed; a
	                        // blank line is added as an empty item.
	                        sciNameBox.addItem(line.replace("\"",""));
	                    }
	                }
	            }
	            catch (FileNotFoundException fnfe){
	                System.err.println("Error, file not found.");
                    return false;
	            }    
	            finally {
	                // Closes the reader even when a line throws; an IOException from the read or
	                // from close reaches the outer catch, and the method returns false.
	                input.close();
	            }
	            
	            // Puts a blank choice at the top only when the list does not already start with
	            // one, so a forced "no selection" exists without duplicating blanks.
	            addEmptyLine(sciNameBox);
                uploadSciNameFile.setText("Upload a New Name File");

	            return true;
	        }
	        catch (IOException ioe){
	            ioe.printStackTrace();
	            return false;
	        }
	    }
	    
	    /*
	     * The populateStateBox method uses data from the Vector states and the input
	     * to populate the stateBox elements.  Setting the input to 0 sets all the
	     * states in the Vector to the dropdown.
	     */
	    static boolean populateStateBox(int countryID){
	        // A negative id leaves the dropdown untouched and returns false; zero lists every
	        // state, and a positive id lists only states whose stored country id matches. For
	        // example, id 5 keeps exactly the states read with 5 in their first column.
	        if (countryID > -1) {
	            stateBox.removeAllItems();
	            try{
	                int sSize = states.size();
	                for (int i=0; i<sSize; i++){
	                    PoliticalEntity politicalEntity = states.elementAt(i);
	                    // Items are the same PoliticalEntity objects held in the states vector, so
	                    // the state listener can reselect an item after this rebuild by passing
	                    // the same reference.
	                    if (countryID > 0) {
	                        if (politicalEntity.getID() == countryID){
	                            stateBox.addItem(politicalEntity);
	                        }
	                    } else {
	                        stateBox.addItem(politicalEntity);
	                    }
	                }
	            }
	    		catch (Exception e) {
	    			e.printStackTrace();
	    			return false;
	    		}
	            // The blank String at index 0 is what the state listener and processFile treat as
	            // "no listed state", which is why they only act on indices above 0.
	            stateBox.insertItemAt("", 0);
	            stateBox.setSelectedIndex(0);

	            return true;
	        } else {
	            return false;
	        }
	    }

	    /*
	     * The initializeStateBox uses the states.tab file to populate the stateBox
	     * and the states Vector.
	     * The file contains state names with quotes around them in the second field
	     * and a state id number in the first field.  The method removes the quotes.
	     */
	    static boolean initializeStateBox() {
            // Reads "states.tab" from the process's current folder as UTF-8; each usable line is
            // an integer country id, a tab, and a state name that may be wrapped in quotes.
            stateBox.removeAllItems();

	        try{
	            BufferedReader input =
	                new BufferedReader(new InputStreamReader(new FileInputStream("states.tab"),"UTF-8"));
	            try {
	                String line = null; //not declared within while loop
	                /*
	                 * readLine is a bit quirky :
	                 * it returns the content of a line MINUS the newline.
	                 * it returns null only for the END of the stream.
	                 * it returns an empty String if two newlines appear in a row.
	                 */
	                while (( line = input.readLine()) != null){
	                    // Lines without a tab after position 0 are ignored, so blank lines and
	                    // lines starting with a tab add nothing.
	                    if (line.indexOf("\t") > 0) {
	                            String[] sLine = line.split("\t");
	                            String sID = sLine[0];
	                            if (sID != null){
	                                sID = sID.trim();
	                                // A first field that does not parse as an integer, such as a
	                                // header row, skips the line; the id becomes the state's
	                                // country link used by populateStateBox.
	                                if (isInteger(sID)){
	                                    int index = new Integer(sID);
			                            // The second field is trimmed and one surrounding pair of
			                            // quotes is removed, so "Ohio" in quotes becomes Ohio; an
			                            // empty result is skipped.
			                            String item = removeEndQuotes(sLine[1].trim());
			                            if (item.length() > 0){
			                                PoliticalEntity politicalEntity = 
			                                    new PoliticalEntity(index, item);
			                                states.add(politicalEntity);
			                                stateBox.addItem(politicalEntity);
		                                }
	                                
	                                }
	                            }
	                    }
	                }
	            }
	            catch (FileNotFoundException fnfe){
	                System.err.println("Error, state file not found.");
                    return false;
	            }    
	            finally {
	                input.close();
	            }
	            // Index 0 becomes an empty String, matching what populateStateBox produces, so
	            // both fill paths leave the same layout.
	            stateBox.insertItemAt("", 0);
	            stateBox.setSelectedIndex(0);
	            return true;
	        }
	        catch (IOException ioe){
	            ioe.printStackTrace();
	            return false;
	        }
	    }
	    
	    /**
	     * Selects the country whose id equals the given id; an id of zero or less is ignored, and
	     * when nothing matches the selection does not change.
	     */
	    static void setCountry(int countryID) {
	        if (countryID > 0) {
	            try {
	                // Selecting a country fires the country listener, which rebuilds stateBox for
	                // that country; the state listener depends on this and reselects its state
	                // afterwards.
	                int countryCount = countryBox.getItemCount();
                    for (int i=0; i<countryCount; i++) {
                        PoliticalEntity c = countryBox.getItemAt(i);
                        if (c.getID() == countryID) {
                            countryBox.setSelectedItem(c);
                        }
                    }
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
	    }
	    
	    /*
	     * The initializeCountryBox uses the countries.tab file to populate the 
	     * countryBox.
	     */
	    static boolean initializeCountryBox() {
            // Reads "countries.tab" from the current folder with the platform default charset;
            // lines have the same id-tab-name layout as the states file.
            countryBox.removeAllItems();

	        try{
	            BufferedReader input =
	                new BufferedReader(new FileReader("countries.tab"));
	            try {
	                String line = null; //not declared within while loop
	                /*
	                 * readLine is a bit quirky :
	                 * it returns the content of a line MINUS the newline.
	                 * it returns null only for the END of the stream.
	                 * it returns an empty String if two newlines appear in a row.
	                 */
	                while (( line = input.readLine()) != null){
	                    // A line needs a tab after position 0, a non-empty second field and an
	                    // integer first field; for example, a header line fails the integer test
	                    // and is skipped.
	                    if (line.indexOf("\t") > 0) {
                            String[] sLine = line.split("\t");
                            String item = sLine[1].trim();
                            String id = sLine[0].trim();
                            if (item.length() > 0 && isInteger(id)){
                          	countryBox.addItem(
                          	        new PoliticalEntity(new Integer(id),removeEndQuotes(item)));
                        }
	                }
	            }
	            }
	            catch (FileNotFoundException fnfe){
	                System.err.println("Error, state file not found.");
                    return false;
	            }    
	            finally {
	                input.close();
	            }
	            // The blank id-0 entry is only added when at least one country loaded, so an empty
	            // file leaves an empty dropdown.
	            if (countryBox.getItemCount() > 0) {
	                addEmptyPoliticalEntity(countryBox);
	            }
	            return true;
	        }
	        catch (IOException ioe){
	            ioe.printStackTrace();
	            return false;
	        }
	    }
	    
	    private static boolean isInteger(String pInt){
	        // Parsing is the test: anything Integer rejects, including null, surrounding spaces
	        // and values beyond the int range, counts as not an integer, which is why callers trim
	        // first.
	        try{
	            new Integer(pInt);
	        }
	        catch (NumberFormatException nfe){
	            return false;
	        }
	        return true;
	    }

        static void addEmptyPoliticalEntity(JComboBox<PoliticalEntity> jcb) {
            // An empty box returns null here and gets nothing inserted; a box already starting
            // with a blank name is left alone, so repeated calls add at most one blank.
            PoliticalEntity firstItem = jcb.getItemAt(0);
            if (firstItem != null && firstItem.getName().length() > 0) {
                jcb.insertItemAt(new PoliticalEntity(0,""), 0);
                jcb.setSelectedIndex(0);
            }
        }
        
        static void addEmptyLine(JComboBox<String> jcb) {
            // Same rule as addEmptyPoliticalEntity for String boxes; selecting index 0 afterwards
            // fires the box's action listeners when any are attached.
            String firstItem = jcb.getItemAt(0);
            if (firstItem != null && firstItem.length() > 0) {
                jcb.insertItemAt("", 0);
                jcb.setSelectedIndex(0);
            }
        }

        
        /*
         * The populateExsiccatiColNameBox method reads the first line of the exsiccati
         * data file, detects its delimiter and fills the column dropdown with column
         * names or column numbers.
         */
        static void populateExsiccatiColNameBox() {
            // Only the first line is read, to decide the delimiter and the column choices; the
            // data rows are read later by the scientific-name and exsiccati-name listeners.
            try{
                BufferedReader input =
                    new BufferedReader(new FileReader(exsiccatiDataFile));
                // clear old entries
                exsiccatiColumnNameBox.removeAllItems();
                try {
                    String line = null; //not declared within while loop
                    if (( line = input.readLine()) != null && line.length() > 0){
                        // A tab wins over a comma. When neither appears after position 0, the
                        // delimiter keeps its previous value, which is empty on first use, so no
                        // columns are offered.
                        if (line.indexOf("\t") > 0) {
                            exsiccatiFileDelimiter = "\t";
                        } else if (line.indexOf(",") > 0) {
                            exsiccatiFileDelimiter = ",";
                        }
                        // For example, a header "name<TAB>number<TAB>taxon" offers those three
                        // names when the header box is ticked, or "1", "2", "3" when it is not.
                        if (exsiccatiFileDelimiter.length() > 0) {
                            String[] sLine = line.split(exsiccatiFileDelimiter);
                            for (int i=0; i<sLine.length; i++) {
                                if (cbExsiccatiFileColNames.isSelected()) {
                                    exsiccatiColumnNameBox.addItem(sLine[i]);
                                } else {
                                    exsiccatiColumnNameBox.addItem(new Integer(i+1).toString());
                                }
                            }
                        }
                    }
                    // The mapping controls are shown and the window repacked even when no columns
                    // were found; resetWindowSize requires the frame to exist already.
                    setExsiccatiMappingVisibility(true);
                    resetWindowSize();
                    
                }
                catch (FileNotFoundException fnfe){
                    System.err.println("Error, file not found.");
                }    
                finally {
                    input.close();
                }
            }
            catch (IOException ioe){
                ioe.printStackTrace();
            }
        }
	    
        /*
         * The class StartSessionListener listens for the startSession button click.
         * It creates folders, and files for metadata.
         */
            class StartSessionListener extends Thread 
	            implements ActionListener {
	            /**
	             * One instance serves as both the New Session button listener and the monitoring
	             * thread. Each click creates a new session folder and CSV, but the watch thread is
	             * started only on the first successful click.
	             */
	            public void actionPerformed(ActionEvent e) {

	                Calendar cal = Calendar.getInstance();
	                String year, month, day;
	                year = new Integer(cal.get(Calendar.YEAR)).toString();
	                // Calendar.MONTH counts from zero, hence the +1; no value is zero-padded, so a
	                // month of 3 appears as 3, not 03.
	                month = new Integer(cal.get(Calendar.MONTH) + 1).toString();
	                day = new Integer(cal.get(Calendar.DAY_OF_MONTH)).toString();

	                int fileSequence = 1;
	                statusLabel.setText("Monitoring " + processingDir + " and subfolders");

	                // The folder name is year-month-day; the loop below appends _1, _2 and so on
	                // until the name is free. For example, if the plain name and name_1 both
	                // exist, the session uses name_2.
	                String baseMetadataDirName = year + "-" + month + "-" + day;
	                String realMetadataDirName = baseMetadataDirName;
	                
	                metadataDir = 
	                    new File(destinationDir, realMetadataDirName); 
	                while(metadataDir.exists()) {
	                    realMetadataDirName = baseMetadataDirName + "_" + fileSequence++;
	                    metadataDir = new File(destinationDir, realMetadataDirName);
	                }

	                // If the folder cannot be created, nothing else changes and metadataFile keeps
	                // pointing at the previous session's CSV.
	                if ( metadataDir.mkdir() ){
	                    
	                    // The CSV is named skeletaldata_ plus the folder name; editMetadataFile
	                    // finds it by that prefix, so the prefix must not change.
	                    metadataFile = 
	                        new File(metadataDir, "skeletaldata_" + realMetadataDirName + ".csv");

	                    try {
	                        // The header's seventeen columns must stay in the same order as the
	                        // values processFile writes for each image.
	                        Writer output = new BufferedWriter(new FileWriter(metadataFile));
	                        // add headers for main panel data
	                        output.write("catalogNumber,sciname,identificationQualifier,"
	                                +"imageRecorder,institutionCode,institutionName,"
	                                +"collectionCode,collectionName,verbatimEventDate,"
	                                +"recordedBy,recordNumber,country,stateProvince,county,"
	                                +"exsiccati,exsiccatiNumber,preferredParsingProfile\n");
	                        output.close();
	                        // Hiding the working-folder button before monitoring starts keeps
	                        // processingDir fixed for the watcher, which registered paths under
	                        // it.
	                        if (!monitoringThreadStarted) {
	                            selectWorkingFolderButton.setVisible(false);
	                            // start monitoring the processing folder in the background
	                            this.setDaemon(true);
	                            // Daemon status means the JVM does not wait for the blocking watch
	                            // loop when the window is closed.
	                            this.start();
	                        }
	                    } catch (IllegalThreadStateException ex) {   
	                        // monitoring thread already running
	                    } catch (Exception ex) {
	                        System.out.println(ex.toString());
	                    }
	                }
	            }

	            /**
	             * Registers the processing folder and all its subfolders, then blocks in
	             * processEvents until no watched folder remains valid or the watch service fails.
	             */
	            public void run(){
	                Path pDir = FileSystems.getDefault().getPath( processingDir.getPath() );
	                try {
	                    // A fresh WatchService per run; processEvents may replace it with another
	                    // one if taking a key fails.
	                    watcher = FileSystems.getDefault().newWatchService();
	                    registerAll(pDir);
	                    processEvents();

	                    watcher.close(); // close watcher upon completion

	                } catch (Exception excep) {
	                    System.out.println(excep.toString());       
	                    this.interrupt();   
	                }
	                
	                // Reached only after monitoring stops, so New Session clicks made while the
	                // thread is still running do not see this flag set.
	                monitoringThreadStarted = true;
	            }
	        }

	    static void setMetadataFieldImageValues() {
            // Runs after each successful Enter: every field whose persist box is unticked returns
            // to empty or to its blank first entry, ready for the next barcode.
            if (!collectionDateImagePersist.isSelected()) { collectionDate.setText(""); }
            // Selecting index 0 fires the country listener, which refills stateBox with every
            // state and selects its blank entry, so a persisted state is put back afterwards.
            Object state = stateBox.getEditor().getItem();
            if (!countryImagePersist.isSelected()) { countryBox.setSelectedIndex(0); }
            if (!stateImagePersist.isSelected()) { stateBox.setSelectedIndex(0); } else { stateBox.setSelectedItem(state); }
            if (!countyImagePersist.isSelected()) { county.setText(""); }
            if (!collectorImagePersist.isSelected()) { collector.setText(""); }
            if (!collectorNumPersist.isSelected()) { collectorNum.setText(""); }
            // Resetting the scientific name fires SciNameListener, which rebuilds the exsiccati
            // name list for the blank choice.
            if (!sciNameImagePersist.isSelected() && sciNameBox.getItemCount() > 0) { sciNameBox.setSelectedIndex(0); }
            if (!exsiccatiPersist.isSelected() && exsiccatiNameBox.getItemCount() > 0) { exsiccatiNameBox.setSelectedIndex(0); }
            if (!exsiccatiNumPersist.isSelected() && exsiccatiNumBox.getItemCount() > 0) { exsiccatiNumBox.setSelectedIndex(0); }
            if (!labelTypePersist.isSelected()) { tfLabelType.setText(""); }
            if (!idQualifierImagePersist.isSelected()) { tfIdQualifier.setText(""); }

	    }

	    /*
	     * The saveSessionData method stores data entered for 
	     * metadata fields for easy retrieval when the application 
	     * is launched again.
	     */
	    static void saveSessionData() {

	        // Writes twenty-two lines in a fixed order that main reads back by position, cases 0
	        // to 21. Adding or reordering a line here requires the same change in main's switch.
	        String tSciNameFile, tExsiccatiDataFile;

	        if (sciNameFile == null) {
	            tSciNameFile = "";
	        } else {
	            tSciNameFile = sciNameFile.getPath();
	        }
	        if (exsiccatiDataFile == null) {
	            tExsiccatiDataFile = "";
	        } else {
	            tExsiccatiDataFile = exsiccatiDataFile.getPath();
	        }
	        
	        // The data file is created lazily inside the persisted folder; if that folder neither
	        // exists nor can be made, dataFile stays null and the write below fails inside the
	        // try, so nothing is saved.
	        if (dataFile == null) {
	            if ( persistedFolder.isDirectory() ) {
	                dataFile = new File(persistedFolder, "dataFile.txt");
	            } else if (persistedFolder.mkdir() ) {
	                dataFile = new File(persistedFolder, "dataFile.txt");
	            } 
	        } 

	        // Nothing is saved until a working folder exists; the first line stores the working
	        // folder itself, the parent of processingDir, so main can rebuild both subfolders from
	        // it.
	        if (processingDir != null) {
	            try {
	                Writer output = new BufferedWriter(new FileWriter(dataFile));
	                // Booleans are written as "true" or "false" so main can restore them with new
	                // Boolean, which treats anything other than a case-insensitive "true" as
	                // false.
	                output.write(processingDir.getParent() + "\n" +
	                        tSciNameFile + "\n" +
	                        new Boolean(cbExsiccatiFileColNames.isSelected()).toString() + "\n" +
	                        tExsiccatiDataFile + "\n" +
	                        collectionCode.getText() + "\n" +
	                        collectionName.getText() + "\n" +
	                        institutionCode.getText() + "\n" +
	                        institutionName.getText() + "\n" +
	                        imageRecorder.getText() + "\n" +
	                        new Boolean(collectionDateImagePersist.isSelected()).toString() + "\n" +
	                        new Boolean(countryImagePersist.isSelected()).toString() + "\n" +
	                        new Boolean(stateImagePersist.isSelected()).toString() + "\n" +
	                        new Boolean(countyImagePersist.isSelected()).toString() + "\n" +
	                        new Boolean(collectorImagePersist.isSelected()).toString() + "\n" + 
	                        new Boolean(collectorNumPersist.isSelected()).toString() + "\n" + 
	                        new Boolean(sciNameImagePersist.isSelected()).toString() + "\n" + 
	                        new Boolean(exsiccatiPersist.isSelected()).toString() + "\n" + 
	                        new Boolean(exsiccatiNumPersist.isSelected()).toString() + "\n" + 
	                        showExsiccatiNameLabel.getText() + "\n" +
	                        showExsiccatiNumLabel.getText() + "\n" +
	                        showExsiccatiSciNameLabel.getText() + "\n" +
	                        new Boolean(labelTypePersist.isSelected()).toString() );
	                output.close();
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
	    }

	    /*
	     * The processMetadataItems method performs changes to 
	     * metadata data that is intended to go directly into 
	     * the skeletal file.
	     */
	    static String processMetadataItems(String item) {
	        // Prepares one CSV field: null becomes empty, quotes are doubled, and the whole value
	        // is quoted when it contains a comma after position 0 or a quote. For example,
	        // Smith, J. becomes "Smith, J.", and 6" tall becomes "6"" tall".
	        if (item == null) { 
	            return "";
	        } else {
	            item = item.trim();
	            if (item.indexOf(",") > 0 || item.indexOf("\"") > -1) {
	                return "\"" + item.replace("\"", "\"\"") + "\"";
	            } else {
	                return item;
	            }
	        }
	    }

	    /*
	     * Monitor and System-specific codes follow ...
	     */

	    
	    /**
	     * Register the given directory with the WatchService
	     */
	    private void register(Path dir) throws IOException {
	        // Only creation events are requested, so renames, edits and deletions inside the
	        // processing folder never wake the watch loop.
	        WatchKey key = dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE);
	        keys.put(key, dir);
	       }

	    /**
	     * Register the given directory, and all its sub-directories, with the
	     * WatchService.
	     */
	    private void registerAll(final Path start) throws IOException {
	    // register directory and sub-directories
	        Files.walkFileTree(start, new SimpleFileVisitor<Path>() {
	            @Override
	            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
	                    throws IOException
	            {
	                // Every directory met while walking the tree, including the starting one, gets
	                // its own key, because a WatchService key only covers the direct children of
	                // one directory.
	                register(dir);
	                return FileVisitResult.CONTINUE;
	            }
	        });
	    }

	    /**
	     * Process all events for keys queued to the watcher
	     */
	    void processEvents() {
	        // Loops until every registered directory has become invalid or the watch service
	        // fails; take blocks this thread between events.
	        for (;;) {
	            // wait for key to be signaled
	            WatchKey key;
	            try {
	                // If take fails, for example because the service was closed or the thread was
	                // interrupted, a new service is built, the whole tree is re-registered and the
	                // loop restarts recursively; this outer loop then ends.
	                key = watcher.take();
	            } catch (Exception x) {
	                try {
	                    watcher = FileSystems.getDefault().newWatchService();
	                    Path pDir = FileSystems.getDefault().getPath( processingDir.getPath() );
	                    registerAll(pDir);
	                    processEvents();

	                    watcher.close(); // close watcher upon completion
	                } catch (Exception thisException) {
	                    thisException.printStackTrace();
	                    break;
	                }
	                x.printStackTrace();
	                break;
	            }

	            // Keys are looked up in the shared map; a key missing from it is reported and
	            // skipped without a reset.
	            Path dir = keys.get(key);
	            if (dir == null) {
	                System.err.println("WatchKey not recognized!!");
	                continue;
	            }

	            for (WatchEvent<?> event: key.pollEvents()) {
	                WatchEvent.Kind kind = event.kind();

	                // OVERFLOW means events were lost; it carries no file name, so it is skipped
	                // rather than resolved.
	                if (kind == StandardWatchEventKinds.OVERFLOW) {
	                    continue;
	                }

	                @SuppressWarnings("unchecked")
	                    WatchEvent<Path> ev = (WatchEvent<Path>)event;
	                Path name = ev.context();
	                Path child = dir.resolve(name);

	                // if directory is created, and watching recursively, then
	                // register it and its sub-directories 
	                if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
	                    try {
	                        // A newly created subfolder is registered with its own subtree, so
	                        // files later dropped into it are also reported.
	                        if (Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) {
	                            registerAll(child);

	                        } else if (Files.isRegularFile(child, LinkOption.NOFOLLOW_LINKS)){
	                            // On a new regular file, every entry of that file's folder is
	                            // listed and joined with commas for the status line. For example,
	                            // a.jpg and b.jpg waiting together show "a.jpg, b.jpg received."
	                            File p = new File(child.toString()).getParentFile();
	                            String labelText = "";
	                            String kid;
	                            String[] children = p.list();
	                            for(int i=0; i<children.length; i++) {
	                                kid = children[i];
	                                if (i==0) {
	                                    labelText+=kid.substring(kid.lastIndexOf("\\")+1);
	                                } else {
	                                    labelText+=", " + kid.substring(kid.lastIndexOf("\\")+1);
	                                }
	                            }
	                            // Moves keyboard focus to the barcode field and reveals Enter and
	                            // Delete, the two actions that handle the waiting files.
	                            barcode.requestFocusInWindow();
	                            removeFile.setVisible(true);
	                            enter.setVisible(true);
	                            statusLabel.setText(labelText + " received.");
	                        }
	                    } catch (IOException x) {
	                        System.out.println(x.toString());
	                    }
	                }
	            }

	            // reset key and remove from set if directory no longer accessible
	            boolean valid = key.reset();
	            // reset must run after each batch or the key stops delivering events; an invalid
	            // key means its directory is gone, and once none remain the loop ends.
	            if (!valid) {
	                keys.remove(key);

	                // all directories are inaccessible
	                if (keys.isEmpty()) {
	                    break;
	                }
	            }
	        }
	    }

	    /*
	     * The setProcessingAndDestinationFolders method tries to get existing 
	     * processing and destination folder handles.  If no such folder exists,
	     * it creates one.
	     */
	    static boolean setProcessingAndDestinationFolders(File workingFolder) {
	        // Reuses existing "processing" and "destination" subfolders of the chosen folder, or
	        // creates them. It returns false if either cannot be made, for example when a plain
	        // file already has that name.
	        File tSourceFile = new File(workingFolder, "processing");
	        if (tSourceFile.exists() && tSourceFile.isDirectory()) {
	            processingDir = tSourceFile;
	        } else {
	            processingDir = new File(workingFolder, "processing");
	            if (!processingDir.mkdir()) {
	                return false;
	            }
	        }
	        
	        // processingDir may already be updated when this second step fails, so a false return
	        // can leave the first folder changed.
	        File tDestFile = new File(workingFolder, "destination");
	        if (tDestFile.exists() && tDestFile.isDirectory()) {
	            destinationDir = tDestFile;
	        } else {
	            destinationDir = new File(workingFolder, "destination");
	            return destinationDir.mkdir();
	        }
	        return true;
	    }
	    
	    /*
	     * The removeEndQuotes method strips any quotation marks
	     * surrounding a term.
	     */
	    static String removeEndQuotes(String term) {
	        // Removes one leading quote, and then one trailing quote only if a leading one was
	        // removed. For example, "Ohio" in quotes becomes Ohio, a value missing its closing
	        // quote still loses its opening one, and Ohio" with a trailing quote only is returned
	        // unchanged.
	        String result = term;
	        if (term != null && term.length() > 0) {
	            // A lone quote character is left as is, while two quotes in a row reduce to the
	            // empty string.
	            if (term.indexOf("\"") == 0 && term.length() > 1) {
	                result = term.substring(1);
	                int termIndex = result.length() - 1;
	                if (result.lastIndexOf("\"") == termIndex) {
	                    result = result.substring(0,termIndex);
	                }
	            }
	        }
	        return result;
	    }
	    
	    /**
	     * processingDir must already be set by setProcessingAndDestinationFolders, because the
	     * instruction text includes its path.
	     */
	    static void setWorkingFolderLabelsAndButton(boolean workingFoldersValid, File workingFolder) {
	        if (workingFoldersValid) {
                    processingFolderNameLabel.setText("Working Folder: " + 
                            workingFolder.toString() + ".");
                    workingFolderInstructions.setText("Processing and destination folders have been created " +
                    	"within the working folder.  The processing folder will be monitored for " +
                    	"incoming files from the camera.  The destination folder will receive files " +
                    			"after processing.  The working folder cannot be changed after the session has " +
                    			"been started.\n\nSet your camera to send images to " + 
                    			processingDir.toString() + ".");
                    selectWorkingFolderButton.setText("Select a New Working Folder");
                } else {
                    statusLabel.setText("Select a working folder.");
                }
	        
	        // New Session is only offered when the folders are valid, because the session listener
	        // builds its folder inside destinationDir.
	        startSession.setVisible(workingFoldersValid);
	    }


	class SciNameListener implements ActionListener {
	    public void actionPerformed(ActionEvent e) {
	        // Rebuilds the exsiccati name list for the chosen scientific name. It runs on every
	        // sciNameBox selection change once attached, and only when an exsiccati file is
	        // readable.
	        if (sciNameBox.getItemCount() > 0 && exsiccatiDataFile != null 
	                && exsiccatiDataFile.exists() && exsiccatiDataFile.canRead()) {
	            try{
	                BufferedReader bReader =
	                    new BufferedReader(new FileReader(exsiccatiDataFile));
	                exsiccatiNameBox.removeAllItems();
                    exsiccatiNumBox.removeAllItems();
                    // get the column numbers to avoid repeating the exercise with each row
                    int[] colArray = getExsiccatiColumnNums(bReader.readLine());
                    // account for files with no headings and processing with BufferedReader
                    if ( !cbExsiccatiFileColNames.isSelected() ) {
                        // With a header row, the first readLine above has consumed the headers and
                        // reading continues from the first data row; without one, the file is
                        // reopened so the first line is read as data too.
                        bReader.close();
                        bReader =
                            new BufferedReader(new FileReader(exsiccatiDataFile));
                    }

                    String s, thisSciName;
	                // Each row is trimmed and split on the detected delimiter; rows too short for
	                // the mapped columns are skipped by the next check.
	                while ((s = bReader.readLine()) != null) {
	                    s = s.trim();
	                    String[] sLine = s.split( exsiccatiFileDelimiter );
	                    // check for sufficient number of fields before processing the line
	                    if (sLine.length > getMaxIntValue(colArray)) {
    	                    // For example, with column indexes {0, 2, 1}, the largest is 2, so a
    	                    // row needs at least three fields before those indexes are read.
    	                    String sciName = ((String)(sciNameBox.getSelectedItem()));
    	                    thisSciName = sLine[colArray[2]].trim();
    	                    String thisExsiccatiName = removeEndQuotes(sLine[colArray[0]].trim());
    	                    // Names are matched exactly against the selected scientific name and
    	                    // added only once each, keeping the list distinct in file order.
    	                    if ( sciName.equals(thisSciName) &&
    	                            !boxContains(thisExsiccatiName, exsiccatiNameBox)){
    	                        exsiccatiNameBox.addItem(thisExsiccatiName);
    	                    }
	                    }
	                }
	                bReader.close();
	            }
	            catch (FileNotFoundException fnfe){
	                System.err.println("Error, file not found.");
	            }
	            catch (IOException ioe){
	                System.err.println("Input Exception.");
	                ioe.printStackTrace();
	            }
	            // A leading blank lets the user choose no exsiccati; the window is repacked
	            // because the dropdown width may have changed.
	            addEmptyLine(exsiccatiNameBox);
	            resetWindowSize();
	        }
	    }
	}
    static int getMaxIntValue(int[] values) {
        // Starts at 0, so an empty array or all-negative values give 0; for example {3, 0, 1}
        // gives 3.
        int result = 0;
        int aLength = values.length;
        for (int i=0; i<aLength; i++) {
            int thisInt = values[i];
            if (thisInt > result) {
                result = thisInt;
            }
        }
        return result;
    }
	    
	class ExsiccatiNameListener implements ActionListener {
	    public void actionPerformed(ActionEvent e) {
	        // Rebuilds the exsiccati number list for the selected exsiccati name and scientific
	        // name, using the same file-reading pattern as SciNameListener.
	        if (exsiccatiNameBox.getItemCount() > 0 && exsiccatiDataFile != null 
	                && exsiccatiDataFile.exists() && exsiccatiDataFile.canRead()) {
	            try{
	                BufferedReader bReader =
	                    new BufferedReader(new FileReader(exsiccatiDataFile));
	                // Only the number list is cleared; the name list that triggered this listener
	                // stays as it is.
	                exsiccatiNumBox.removeAllItems();
	                // get the column numbers to avoid repeating the exercise with each row
	                int[] colArray = getExsiccatiColumnNums(bReader.readLine());
	                // account for files with no headings and processing with BufferedReader
	                if ( !cbExsiccatiFileColNames.isSelected() ) {
	                    // Reopened for the same reason as in SciNameListener, so a file without
	                    // headers has its first row counted.
	                    bReader.close();
	                    bReader =
	                        new BufferedReader(new FileReader(exsiccatiDataFile));
	                }
	                String s;
	                while ((s = bReader.readLine()) != null) {
	                    s = s.trim();
	                    String[] sLine = s.split(exsiccatiFileDelimiter);
                        // check for sufficient number of fields before processing the line
                        if (sLine.length > getMaxIntValue(colArray)) {
        	                // The name box is editable, so the selected value may be text the user
        	                // typed rather than a listed name.
        	                String exsiccatiName = ((String)(exsiccatiNameBox.getSelectedItem()));
    	                    String sciName = ((String)(sciNameBox.getSelectedItem()));
    	                    String thisSciName = sLine[colArray[2]].trim();
    	                    String thisExsiccatiName = removeEndQuotes(sLine[colArray[0]].trim());
    	                    String exsiccatiNumber = sLine[colArray[1]].trim();
    	                    // A number is offered only when both the scientific name and the
    	                    // exsiccati name match the row exactly, and each number appears once.
    	                    if ( sciName.equals(thisSciName) && exsiccatiName.equals(thisExsiccatiName)
    	                            && !boxContains(exsiccatiNumber, exsiccatiNumBox) ) {
    	                        exsiccatiNumBox.addItem(exsiccatiNumber);
    	                    }
                        }
	                }
	                bReader.close();
	            }
	            catch (FileNotFoundException fnfe){
	                System.err.println("Error, file not found.");
	            }
	            catch (IOException ioe){
	                System.err.println("Input Exception.");
	                ioe.printStackTrace();
	            }
	            addEmptyLine(exsiccatiNumBox);
	        }
	    }
	}

	static int[] getExsiccatiColumnNums(String line) {
	    int[] result = new int[3];
	    // Returns three 0-based indexes ordered as name, number and scientific name. Any role left
	    // unmatched stays 0 and so reads the first column.
	    if (line != null && line.length() > 0 && exsiccatiFileDelimiter.length() > 0) {
            String thisCol;
            String[] sCNames = line.split(exsiccatiFileDelimiter);
            int sCNamesLength = sCNames.length;
            // Fewer than three columns leaves all three indexes at 0.
            if (sCNamesLength > 2) {
                for (int scn=0; scn<sCNamesLength; scn++) {
                    // With headers, columns match the stored header texts; without them, 1-based
                    // column numbers are compared as strings. For example, labels "2", "3", "1"
                    // give {1, 2, 0}.
                    if (cbExsiccatiFileColNames.isSelected()) {
                        thisCol = sCNames[scn];
                        if (thisCol.equals(showExsiccatiNameLabel.getText())) {
                            result[0] = scn;
                        } else if (thisCol.equals(showExsiccatiNumLabel.getText())) {
                            result[1] = scn;
                        } else if (thisCol.equals(showExsiccatiSciNameLabel.getText())) {
                            result[2] = scn;
                        } 
                    } else {
                        // The chain of else-if means one column can fill only the first role whose
                        // label it matches; if the same column was chosen twice, the later role
                        // keeps 0.
                        thisCol = new Integer(scn+1).toString();
                        if (thisCol.equals(showExsiccatiNameLabel.getText())) {
                            result[0] = scn;
                        } else if (thisCol.equals(showExsiccatiNumLabel.getText())) {
                            result[1] = scn;
                        } else if (thisCol.equals(showExsiccatiSciNameLabel.getText())) {
                            result[2] = scn;
                        } 
                    }
                }
            } 
	    }
	    return result;
	}

	static boolean boxContains(String entry, JComboBox<String> jcb) {
	    // Exact, case-sensitive comparison of each item; entry must not be null, since equals is
	    // called on it.
	    int ic = jcb.getItemCount();
	    for (int i=0; i<ic; i++) {
	        if (entry.equals(jcb.getItemAt(i))) {
	            return true;
	        }
	    }
	    return false;
	}

	    /*
	     * slots for buttons
	     */

	    /*
	     * class DeleteL allows the removeFile button to delete files in the
	     * source folder.
	     */
	    class DeleteL implements ActionListener {
	        public void actionPerformed(ActionEvent e) {
	            // The buttons hide and the status changes only when every file was removed; after
	            // a partial failure they stay visible so the user can try again.
	            if (deleteFiles(processingDir)) {
    	            removeFile.setVisible(false);
    	            enter.setVisible(false);
                    statusLabel.setText("Processing folder cleared. Waiting ...");
	            }
	        }
	        /**
	         * Deletes files at every depth but never the folders themselves, so the processing
	         * tree keeps the directories already registered with the watcher.
	         */
	        private boolean deleteFiles( File f ) {
	            String fs[] = f.list();
	            boolean allFilesDeleted = true;
	            for ( int i = 0; i < fs.length; i++ ) {
	                File file = new File( f, fs[i] );
	                // Any single failed deletion makes the whole result false, while the remaining
	                // files are still attempted.
	                if ( file.isDirectory() ) {
	                    if (!( deleteFiles( file ) )) { allFilesDeleted = false; }
	                } else {
	                    if (!( file.delete() )) { allFilesDeleted = false; }
	                }
	            }
	            return allFilesDeleted;
	        }
	    }

	    /*
	     * class ManageL allows the user to delete files from 
	     * the destination folder and remove them from the 
	     * skeletal file.
	     */
	    class ManageL implements ActionListener {
	        public void actionPerformed(ActionEvent e) {
	            // The chooser opens at destinationDir and allows several files and folders at
	            // once; each selection is handled on its own.
	            JFileChooser c = new JFileChooser(destinationDir);
	            // allow file and folder selection
	            c.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
	            c.setMultiSelectionEnabled(true);
	            int rVal = c.showDialog(null, "Select");
	            if (rVal == JFileChooser.APPROVE_OPTION) {
	                File[] selectedFiles = c.getSelectedFiles();
	                int sFLength = selectedFiles.length;
	                for (int s=0; s<sFLength; s++) {
	                    File sf = selectedFiles[s];
	                    File sfParent = sf.getParentFile();
	                    // Folders are only removed when they sit directly inside destinationDir
	                    // and are not the current session folder, which EnterL is still writing
	                    // to.
	                    if (sf.isDirectory()) {
	                        if (sfParent.equals(destinationDir)) {
    	                        // The folder's direct files are deleted first, because File.delete
    	                        // only removes a folder that is empty.
    	                        if (!sf.equals(metadataDir)){
        	                        File[] contents = sf.listFiles();
        	                        int cLength = contents.length;
        	                        for(int t=0;t<cLength;t++) {
        	                            contents[t].delete();
        	                        }
        	                        sf.delete();
        	                        managingStatusLabel.setText("Folder(s) deleted.");
    	                        } else {
                                    managingStatusLabel.setText("Start a new session before"
                                            + " deleting the current session destination subfolder.");
    	                        }
	                        } else {
	                            managingStatusLabel.setText("You can only delete files in the destination subfolder"
	                                    + " of the working folder.");
	                        }
	                    } else if (sf.isFile()) {
	                        // Image files go through processMetadataFile, which deletes the image
	                        // only after its CSV row has been handled.
	                        if (processMetadataFile(sf,sfParent)){
                                managingStatusLabel.setText("File(s) deleted and skeletal data "
                                        + "file modified, if appropriate.");
	                        } else {
	                            managingStatusLabel.setText("File(s) not deleted.");
	                        }
	                    }
	                }
	            } else if (rVal == JFileChooser.CANCEL_OPTION) {
	                managingStatusLabel.setText("Operation cancelled.");
	            }
	            // Each selection overwrites the status text, so after a multi-selection the label
	            // reports the last item handled.
	            managingStatusLabel.setVisible(true);
	        }
	        
	        private boolean processMetadataFile( File f, File p ) {
	            // The image must lie in a session folder, one level below destinationDir; files
	            // anywhere else are left alone and false is returned.
	            File gfP = p.getParentFile();
	            if (gfP.equals(destinationDir)){
	                String fName = f.getName();
	                // The barcode is the name up to the first dot, and only a ".jpg" extension in
	                // any case qualifies. For example, AB12.JPG gives AB12, while a.b.jpg is
	                // skipped because its extension reads ".b.jpg".
	                int dIndex = fName.indexOf(".");
	                // avoid altering skeleton files
	                if (dIndex > 0 && (fName.substring(dIndex)).toUpperCase().equals(".JPG")) {
	                    // The image is deleted only when the skeletal file was rewritten, so a
	                    // folder without a skeletal CSV keeps its image.
	                    if (editMetadataFile(p, fName.substring(0,dIndex))) {
	                        f.delete();
	                        return true;
	                    }
	                }
	            }
	            return false;
	        }
	        
	        private boolean editMetadataFile(File p, String deletedBarcode) {
	            try
	            {
	                // The first file whose name starts with "skeletaldata" is rewritten and the
	                // method returns; a folder without one returns false.
	                File[] kids = p.listFiles();
	                int kidsLength = kids.length;
	                for (int k=0; k<kidsLength; k++) {
	                    File kid = kids[k];
	                    String kName = kid.getName();
	                    if (kName.indexOf("skeletaldata") == 0) {
                            String newContent = ""; // this will include the headers
                            String s = "";
                            BufferedReader bReader =
                                new BufferedReader(new FileReader(kid));
                            while ((s = bReader.readLine()) != null) {
                                // Only the first comma-separated field is compared, and it is the
                                // barcode written without quoting. The header row survives because
                                // its first field is "catalogNumber".
                                String[] fields = s.split(",");
                                if (fields.length > 0) {
                                    String barcode = fields[0];
                                    // Every row whose barcode equals the deleted name is dropped.
                                    // Suffixed duplicates such as AB12_a never had rows, so
                                    // rewriting for them changes nothing.
                                    if (!barcode.equals(deletedBarcode)) {
                                        newContent += s + "\n";
                                    }
                                }
                            }
                            bReader.close();
                            // The old file is kept as a backup in destinationDir, with the prefix
                            // swapped to "copy", and any earlier backup of that name is replaced;
                            // for example, skeletaldata_X.csv is backed up as copy_X.csv.
                            File newFile = new File(destinationDir, kName.replace(
                                    "skeletaldata", "copy"));
                            if (newFile.exists()) {
                                newFile.delete();
                            }
                            kid.renameTo(newFile); 
                            // The filtered content is written under the original name in the
                            // session folder, so later appends from EnterL still find the file.
                            BufferedWriter bWriter =
                                new BufferedWriter(new FileWriter(new File(p,kName)));
                            bWriter.write(newContent);
                            bWriter.close();
                            return true;
		                }
	                }
	                return false;
	            }
	            catch (FileNotFoundException ex) {
	                System.out.println(ex.getMessage() + " in the specified directory.");
	                return false;
	            }
	            catch (IOException ioe) {
	                System.out.println(ioe.getMessage());
	                return false;
	            }
	            catch (Exception e) {
	                System.out.println("Exception in editMetadataFile method: "
	                        + e.getMessage());
	                return false;
	            }
	        }
	    }

	    /*
	     * class ArchiveL allows users to archive the files in the 
	     * destination folder.
	     */
	    class ArchiveL implements ActionListener {
	        public void actionPerformed(ActionEvent e) {
	            // Copies each session folder of destinationDir into the chosen archive folder.
	            // Plain files directly in destinationDir, such as the backup copies, are not
	            // archived.
	            JFileChooser c = new JFileChooser();
	            // only allow folder selection
	            c.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	            int rVal = c.showDialog(null, "Select");
	            boolean archiveSuccessful = true;
	            if (rVal == JFileChooser.APPROVE_OPTION) {
	                File archiveDir = c.getSelectedFile();
	                // get session-specific folders from destination folder
	                File[] foldersToArchive = destinationDir.listFiles();
	                // A folder missing from the archive is created and filled completely; one that
	                // exists as a folder gets only the files it lacks, plus replacements when
	                // Overwrite is ticked; a non-folder of that name is skipped.
	                for (int i=0; i<foldersToArchive.length; i++) {
	                    File folderToArchive = foldersToArchive[i];
	                    if (folderToArchive.isDirectory()) {
	                        File archiveFolder = 
	                            new File(archiveDir, folderToArchive.getName());
	                        // if this folder isn't already archived, archive
	                        if (!archiveFolder.exists()) {
	                            archiveFolder.mkdir();
	                            File[] filesToArchive = folderToArchive.listFiles();
	                            for (int k=0; k<filesToArchive.length; k++) {
	                                File fileToArchive = filesToArchive[k];
	                                if (!transferFile( archiveFolder, fileToArchive )) {
	                                    archiveSuccessful = false;
	                                }
	                            }
	                        } else if (archiveFolder.isDirectory()) {
	                            // process files individually within the folder
	                            File[] filesToArchive = folderToArchive.listFiles();
	                            for (int j=0; j<filesToArchive.length; j++) {
	                                File fileToArchive = filesToArchive[j];
	                                File alreadyArchivedFile = 
	                                    new File(archiveFolder, fileToArchive.getName());
	                                // An existing archived file is kept unless Overwrite is
	                                // ticked; if the old copy cannot be deleted, it counts as a
	                                // failure and the new copy is not attempted.
	                                if (alreadyArchivedFile.exists()) {
	                                    if (cbOverWriteArchive.isSelected()) {
	                                        if (alreadyArchivedFile.delete()) {
	                                            if (!transferFile( archiveFolder, fileToArchive )) {
	                                                archiveSuccessful = false;
	                                            }
	                                        } else {
	                                            archiveSuccessful = false;
	                                        }
	                                    }
	                                } else {
	                                    if (!transferFile( archiveFolder, fileToArchive )) {
	                                        archiveSuccessful = false;
	                                    }
	                                }
	                            }
	                        }
	                    }
	                }
	                // A single failed copy anywhere turns the whole result into the failure
	                // message; a cancelled chooser changes nothing.
	                if (archiveSuccessful) {
	                    archiveStatusLabel.setVisible(true);
	                    archiveStatusLabel.setText("File successfully archived.");
	                } else {
	                    archiveStatusLabel.setVisible(true);
	                    archiveStatusLabel.setText("Unable to archive files.");
	                }
	            }
	        }
	        private boolean transferFile( File folder, File s ) {
	            // The copy keeps the source's file name inside the target folder.
	            File d = new File(folder, s.getName());
	            return copyFile( s, d );
	        }
	        private boolean copyFile(File src, File dest)
	            {
	            try
	            {
	                OutputStream out = new FileOutputStream(dest);
	                InputStream in = new FileInputStream(src);
	                // Copies in 1024-byte chunks; the output stream truncates an existing target
	                // first, so a partly failed copy can leave a shorter file behind.
	                byte[] buf = new byte[1024];
	                int len;
	                // read returns -1 at end of file, which ends the loop; with a non-empty buffer
	                // it never returns 0.
	                while ((len = in.read(buf)) > 0) {
	                    out.write(buf, 0, len);
	                }
	                in.close();
	                out.close();
	                return true;
	            }
	            catch (FileNotFoundException ex) {
	                System.out.println(ex.getMessage() + " in the specified directory.");
	                return false;
	            }
	            catch (IOException ioe)
	            {
	                System.out.println(ioe.getMessage());
	                return false;
	            }
	            }
	    }

	    /*
	     * class EnterL allows processing of the file once the user has 
	     * filled the metadata fields and pressed enter.
	     */
	    class EnterL implements ActionListener {
	        // Set once this Enter has written its CSV row, so that the other files filed under
	        // the same barcode, whatever their extension, add none.
	        private boolean skeletaldataRowWritten;
	        public void actionPerformed(ActionEvent e) {
	            // All files waiting anywhere under the processing folder are filed under the one
	            // barcode typed; the form resets and the session is saved only if every file
	            // succeeded.
	            skeletaldataRowWritten = false;
	            if (processFiles( processingDir )) {
	                // consequences of successful file processing
	                setMetadataFieldImageValues();
	                barcode.setText("");
    	            removeFile.setVisible(false);
    	            enter.setVisible(false);
                    statusLabel.setText("File processed. Watching processing folder ...");
                    archiveStatusLabel.setVisible(false);
                    managingStatusLabel.setVisible(false);
                    // Settings are persisted after each successful entry, so a restart resumes
                    // with the same folders, files and checkboxes.
                    saveSessionData();
	            }
	        }
	        
	        private boolean processFiles( File f ) {
	            // Recurses through subfolders like DeleteL; a failure on one file leaves the
	            // others processed but makes the whole result false.
	            String fs[] = f.list();
	            boolean allFilesProcessed = true;
	            for ( int i = 0; i < fs.length; i++ ) {
	                File file = new File( f, fs[i] );
	                if ( file.isDirectory() ) {
	                    if (!( processFiles( file ) )) { allFilesProcessed = false; }
	                } else {
	                    if (!( processFile( file ) )) { allFilesProcessed = false; }
	                }
	            }
	            return allFilesProcessed;
	        }
	        private boolean processFile( File f ) {
	            // try to get file extension
	            String fName = f.getName();
	            String exten = "";
	            // The extension is taken from the last dot, dot included; a name with no dot, or
	            // only a leading one, gets none. For example, IMG.1.JPG keeps ".JPG".
	            if ( fName.indexOf(".") > 0 ) {
	                exten = fName.substring(fName.lastIndexOf("."));    
	            }
	            try
	            {
	                // No entry is possible until a name file has filled the dropdown.
	                if (sciNameBox.getItemCount() < 1) {
                        statusLabel.setText("Select a source for scientific names.");
                        return false;
	                } else {
                        String sciName = ((String)(sciNameBox.getSelectedItem()));
                        String bNewFileName = barcode.getText();
                        // Both a scientific name and a barcode are required; the extension is
                        // attached to the barcode to form the new name.
                        if (
                                sciName.length() > 0 && bNewFileName.length() > 0 ) {
                            File newFile = new File(metadataDir, bNewFileName + exten );
                            // Suffixes run from a to l. The first file with a barcode gets a CSV
                            // row; further files with that barcode become _a, _b and so on, and
                            // they and other files of the same Enter get no new row. For example,
                            // with B1.jpg present, the next file becomes B1_a.jpg.
                            String[] alphabet = {"a","b","c","d","e","f","g","h","i","j","k","l"};
                            int alphaIndex = 0;
                            String newFileName = bNewFileName;
                            boolean newSkeletaldataFileEntry = !skeletaldataRowWritten;
                            
                            // repeated barcodes get a letter suffix and no new skeletal data line
                            while (newFile.exists()) {
                                newFileName = bNewFileName + "_" + alphabet[alphaIndex++];
                                newFile = new File(metadataDir, newFileName + exten);
                                newSkeletaldataFileEntry = false;
                            }
                            // Only the first file for a barcode writes a row, which is what
                            // editMetadataFile later removes by barcode.
                            if (newSkeletaldataFileEntry) {
                                String s = "";
                                // A listed state supplies its name; otherwise the editable box's
                                // typed text is used, so a state not in the file can still be
                                // entered.
                                if (stateBox.getItemCount() > 1) {
                                    int selectedIndex = stateBox.getSelectedIndex();
                                    if (selectedIndex > 0) {
                                        s = ((PoliticalEntity)(stateBox.getItemAt(selectedIndex))).getName();
                                    } else {
                                        s = (String)(stateBox.getEditor().getItem());
                                    }
                                } else {
                                    s = (String)(stateBox.getEditor().getItem());
                                }
                                String c = "";
                                // A country is written only when a real entry above the blank
                                // index 0 is selected; otherwise the field is empty.
                                if (countryBox.getItemCount() > 0) {
                                    int selectedIndex = countryBox.getSelectedIndex();
                                    if (selectedIndex > 0) {
                                        c = countryBox.getItemAt(selectedIndex).getName();
                                    }
                                } 
                                    
                                // Opened in append mode so each row is added after the header
                                // written at session start.
                                Writer output = new BufferedWriter(new FileWriter(metadataFile,true));
                                // Values follow the header's column order; only the barcode is
                                // written raw, everything else passes through processMetadataItems
                                // for CSV quoting.
                                output.write(newFileName + "," 
                                        + processMetadataItems((String)sciNameBox.getSelectedItem()) + "," 
                                        + processMetadataItems(tfIdQualifier.getText()) + "," 
                                        + processMetadataItems(imageRecorder.getText()) + "," 
                                        + processMetadataItems(institutionCode.getText()) + "," 
                                        + processMetadataItems(institutionName.getText()) + "," 
                                        + processMetadataItems(collectionCode.getText()) + "," 
                                        + processMetadataItems(collectionName.getText()) + "," 
                                        + processMetadataItems(collectionDate.getText()) + "," 
                                        + processMetadataItems(collector.getText()) + "," 
                                        + processMetadataItems(collectorNum.getText()) + "," 
                                        + processMetadataItems(c) + "," 
                                        + processMetadataItems(s) + "," 
                                        + processMetadataItems(county.getText()) + "," 
                                        + processMetadataItems((String)(exsiccatiNameBox.getSelectedItem())) + "," 
                                        + processMetadataItems((String)(exsiccatiNumBox.getSelectedItem())) + "," 
                                        + processMetadataItems(tfLabelType.getText()) + "\n");
                                output.close();
                                skeletaldataRowWritten = true;
                            }
                            // Moving the file into the session folder under its barcode name is
                            // the final step; its success decides the method's result.
                            return f.renameTo( newFile );
                        } else {
                            statusLabel.setText("Barcode and scientific name required.");
                            return false;
                        }
	                }
	            } catch (FileNotFoundException fnfEx) {
	                System.out.println(fnfEx.toString());
	            // FileWriter raises this when the CSV cannot be opened, for example while another
	            // program holds it open, and the status line asks the user to check for that.
	            statusLabel.setText("FileNotFoundException: is the metadata file in use by another process?");
	                return false;
	            } catch (Exception ex) {
	                ex.printStackTrace();
	                return false;
	            }
	        }
	    }

	    /*
	     * class MyKeySelectionManager allows users to access dropdown items by pressing 
	     * initial characters.
	     */
	    class MyKeySelectionManager implements JComboBox.KeySelectionManager {

	        /**
	         * Time of the previous keystroke; starting at 0 makes the first keystroke always begin
	         * a new pattern.
	         */
	        long lastKeyTime = 0;

	        /**
	         * Lower-case prefix typed so far; it is matched against each item's lower-cased text.
	         */
	        String pattern = "";

	        public int selectionForKey(char aKey, ComboBoxModel model) {
	            // Find index of selected item
	            int selIx = 1;
	            // Finds the current selection's index, defaulting to 1 when nothing is selected,
	            // so the search starts after it.
	            Object sel = model.getSelectedItem();
	            if (sel != null) {
	                for (int i=0; i<model.getSize(); i++)
	                    if (sel.equals(model.getElementAt(i))) {
	                        selIx = i;
	                        break;
	                    }
	            }

	            // Get the current time
	            long curTime = System.currentTimeMillis();

	            // Compute time difference in milliseconds
	            long timeDiff = curTime - lastKeyTime; 

	            // Store time of current keystroke
	            lastKeyTime = curTime;

	            // Keystrokes less than 1.5 seconds apart extend the pattern,
	            // otherwise a new pattern is started
	            if (timeDiff < 1500) {
	                pattern += (""+aKey).toLowerCase();
	            } else {
	                pattern = (""+aKey).toLowerCase();
	            }

	            // Look for a match
	            int startIx = selIx + 1;
	            // Searches forward from after the selection, then wraps to the items before it, so
	            // repeating one letter steps through all items with that initial.
	            for (int i=startIx; i<model.getSize(); i++) {
	                String s = model.getElementAt(i).toString().toLowerCase();
	                if (s.startsWith(pattern)) {
	                    return i;
	                }
	            }

	            for (int i=0; i<selIx; i++) {
	                if (model.getElementAt(i) != null) {
	                    String s = model.getElementAt(i).toString().toLowerCase();
	                    if (s.startsWith(pattern)) {
	                        return i;
	                    }
	                }
	            }

	            // Returning -1 leaves the selection unchanged. For example, with "Acer", "Alnus",
	            // "Betula" and Alnus selected, a quick "al" finds no later or earlier match and
	            // Alnus stays selected.
	            return -1;
	        }
	    }

	    /*
	     * The constructor implements the event listeners and creates
	     * and places the items on the six tabbed panels.  The input is
	     * the index of the tab selected at start.
	     */
	    public ImagingWorkflowApplication(int pane) {

	        // A one-cell grid makes the tabbed pane fill the panel. Components are static fields,
	        // so this constructor wires them into panels and attaches all listeners.
	        super(new GridLayout(1, 1));

	        // Labels
	        JLabel imageRecorderLabel = new JLabel("Image Recorder Name");
	        JLabel exsiccatiLabel = new JLabel("Exsiccati");
	        JLabel exsiccatiNumLabel = new JLabel("Exsiccati Number");
	        JLabel collectionSpecificMetadataLabel = 
	            new JLabel("Collection-specific Metadata (persists between sessions)");
	        JLabel collectionDateLabel = new JLabel("Collection Date");
	        JLabel collectorNumLabel = new JLabel("Collector Number");
	        JLabel countyLabel = new JLabel("County");
	        JLabel countryLabel = new JLabel("Country"); 
	        JLabel collectionCodeLabel = new JLabel("Collection Code");
	        JLabel institutionNameLabel = new JLabel("Institution Name");
	        JLabel stateLabel = new JLabel("State/Province");
	        JLabel institutionCodeLabel = new JLabel("Institution Code");
	        JLabel collectionNameLabel = new JLabel("Collection Name");
	        JLabel barcodeLabel = new JLabel("Barcode");
	        JLabel persistBoxLabel = 
	            new JLabel("Select metadata fields to persist between images");
	        JLabel sciNameLabel = new JLabel("Scientific Name");
	        JLabel collectorLabel = new JLabel("Collector");
	        JLabel labelIdQualifier = new JLabel("ID Qualifier");
	        JLabel exsiccatiFileLabel = new JLabel( "Upload an Exsiccati Data Text File" );
	        JLabel labelTypeLabel = new JLabel( "Label Type" );

	        JButton uploadExsiccatiDataFile = new JButton("Upload");
            // Choosing an exsiccati file reads its header at once and clears the three column
            // mappings, since indexes from a previous file would no longer apply.
            uploadExsiccatiDataFile.addActionListener( new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // import users file
                    final JFileChooser jfc = new JFileChooser();
                    int rVal = jfc.showOpenDialog(null);
                    if (rVal == JFileChooser.APPROVE_OPTION) {
                        exsiccatiDataFile = jfc.getSelectedFile();
                        populateExsiccatiColNameBox();
                        showExsiccatiNameLabel.setText("");
                        showExsiccatiNumLabel.setText("");
                        showExsiccatiSciNameLabel.setText("");
                    }
                }
            } );

	        // uploadSciNameFile Button functionality
	        uploadSciNameFile.addActionListener( new ActionListener() {
	                public void actionPerformed(ActionEvent e) {
	                    // import users file
	                    final JFileChooser jfc = new JFileChooser();
	                    int rVal = jfc.showOpenDialog(null);
	                    if (rVal == JFileChooser.APPROVE_OPTION) {
	                        sciNameFile = jfc.getSelectedFile();
	                        
	                        // On a successful load, New Session appears only if a working folder
	                        // is already chosen, so a session can start no earlier than when both
	                        // sources exist.
	                        if (populateSciNameBoxFromFile()) {
	                            nameFileLabel.setText("The scientific name " +
	                                    "file has been used to populate the dropdown.");
	                            resetWindowSize();
	                            
	                            // only start monitoring after both folders chosen
	                            if (workingFolderChosen) {
	                                startSession.setVisible(true);
	                                if (!monitoringThreadStarted) {
	                                    statusLabel.setText("Click \"New Session\" to begin " +
	                                            "monitoring the processing folder");
	                                }
	                            }
	                        }
	                        
	                    }
	                }
	            } );

	        // selectWorkingFolderButton Button functionality
	        selectWorkingFolderButton.addActionListener( new ActionListener() {
	                public void actionPerformed(ActionEvent e) {
	                    try {
	                        // choose the working folder
	                        JFileChooser c = new JFileChooser();
	                        // only allow folder selection
	                        c.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	                        int rVal = c.showDialog(null, "Select");
	                        if (rVal == JFileChooser.APPROVE_OPTION) {
                                File curDir = c.getSelectedFile();
                                // A folder that yields valid subfolders enables the Manage and
                                // Archive tabs and offers New Session; a failure only changes the
                                // folder label.
                                if (setProcessingAndDestinationFolders(curDir)) {
                                    setWorkingFolderLabelsAndButton(true, curDir);
                                    workingFolderChosen = true;
                                    setArchiveTabElements(true);
                                    setManagingTabElements(true);
                                    startSession.setVisible(true);
                                    managingStatusLabel.setVisible(false);
                                    statusLabel.setText("Click \"New Session\" to begin " +
                                            "monitoring the processing folder");
                                    resetWindowSize();
                                    
                                } else {
	                            processingFolderNameLabel.setText("Unable to create Working folders.");
	                        }
	                        } 
	                    } catch (Exception x) {
	                        System.out.println(x.toString());
	                        processingFolderNameLabel.setText("Unable to create Working folders.");
	                    }
	                }
	            } );

	        /*
	    	 * modifies sciNameBox to allow keyboard letter strokes to select items in the 
	    	 * dropdown
	    	 */
	        sciNameBox.setKeySelectionManager(new MyKeySelectionManager());
	        // Listeners attached here do not see the fills main performs before the window exists,
	        // so the exsiccati list loads only after the next scientific-name selection.
	        sciNameBox.addActionListener(new SciNameListener());

	        // The Delete button clears waiting files from the processing folder without filing
	        // them.
	        removeFile.addActionListener(new DeleteL());
            uploadSciNameFile.setVisible(true);

            /*
             * mouse listeners assign the column selected in exsiccatiColumnNameBox
             * to the exsiccati name, number and scientific name fields
             */
            setExsiccatiNameLabel.addMouseListener( 
                    new java.awt.event.MouseListener() {
                        public void mousePressed(java.awt.event.MouseEvent e) { }
                        public void mouseReleased(java.awt.event.MouseEvent e) { }
                        // Clicking a mapping label copies the current column choice into the
                        // matching display label; getExsiccatiColumnNums later matches columns
                        // against these display texts.
                        public void mouseClicked(java.awt.event.MouseEvent e) {
                            showExsiccatiNameLabel.setText((String)exsiccatiColumnNameBox.getSelectedItem());
                            resetWindowSize();
                        }
                        public void mouseEntered(java.awt.event.MouseEvent e) { }
                        public void mouseExited(java.awt.event.MouseEvent e) { }
                    });
            
            setExsiccatiNumLabel.addMouseListener( 
                    new java.awt.event.MouseListener() {
                        public void mousePressed(java.awt.event.MouseEvent e) { }
                        public void mouseReleased(java.awt.event.MouseEvent e) { }
                        public void mouseClicked(java.awt.event.MouseEvent e) {
                            showExsiccatiNumLabel.setText((String)exsiccatiColumnNameBox.getSelectedItem());
                            resetWindowSize();
                        }
                        public void mouseEntered(java.awt.event.MouseEvent e) { }
                        public void mouseExited(java.awt.event.MouseEvent e) { }
                    });
            setExsiccatiSciNameLabel.addMouseListener( 
                    new java.awt.event.MouseListener() {
                        public void mousePressed(java.awt.event.MouseEvent e) { }
                        public void mouseReleased(java.awt.event.MouseEvent e) { }
                        public void mouseClicked(java.awt.event.MouseEvent e) {
                            showExsiccatiSciNameLabel.setText((String)exsiccatiColumnNameBox.getSelectedItem());
                            resetWindowSize();
                        }
                        public void mouseEntered(java.awt.event.MouseEvent e) { }
                        public void mouseExited(java.awt.event.MouseEvent e) { }
                    });
            

	        // colors for tabs
	        Color tab1Color = new Color(249, 243, 234);
	        Color tab2Color = new Color(234, 249, 228);
	        Color tab3Color = new Color(234, 243, 249);
	        Color tab5Color = new Color(225, 249, 246);
	        // Tabs four and six share one colour value, so their content panels look the same.
	        Color tab4Color = new Color(252,255,237);
	        Color tab6Color = new Color(252,255,237);

	        /* 
	         * Add tabs, each containing more than one Panel
	         */

	        // First Tab: delineates workingFolder
            GridLayout outerGL = new GridLayout(1,1);
            // The first tab's content panel uses a one-cell grid, so its single child fills it;
            // the vertical gap has no effect with one cell.
            outerGL.setVgap(12);
            JPanel cp = new JPanel( outerGL );
	    	GridLayout pGL = new GridLayout(3,1);
	    	pGL.setVgap(3);
	    	FlowLayout fl = new FlowLayout(FlowLayout.CENTER);
	        JPanel p = new JPanel(pGL);
	        JPanel p2 = new JPanel( fl );
            p2.setBackground(tab1Color);
            p2.add( processingFolderNameLabel );
            p.add( p2 );

            workingFolderInstructions.setBackground(tab1Color);
            workingFolderInstructions.setEditable(false);
            workingFolderInstructions.setFont(processingFolderNameLabel.getFont());
            workingFolderInstructions.setLineWrap(true);
            workingFolderInstructions.setWrapStyleWord(true);
            p2 = new JPanel( fl );
            p2.setBackground(tab1Color);
            p.setBackground(tab1Color);
            p2.add( workingFolderInstructions );
            p.add( p2 );

            p2 = new JPanel();
            p2.setBackground(tab1Color);
              // This FlowLayout object is shared by all three rows of the first tab, so the new
              // vertical gap applies to the two rows built earlier as well.
              fl.setVgap( 24 );
            p2.setLayout( fl );
            p2.add(selectWorkingFolderButton);
            p.add(p2);
            // The NORTH string is passed to the layout only as a name; GridLayout and FlowLayout
            // ignore it, so p is simply the panel's only child.
            cp.add(BorderLayout.NORTH,p);
            tabbedPane.addTab("Working Folder", cp);

            //Second Tab, delineates nameFile and exsiccati file
        	cp = new JPanel();
            cp.setBackground(tab2Color);
            
            pGL = new GridLayout(6,1);
            FlowLayout initButtonGL = new FlowLayout(FlowLayout.LEFT);
            initButtonGL.setHgap( 36 );
	    	p2 = new JPanel( initButtonGL );
            p2.setBackground(tab2Color);
            p2.add( nameFileLabel );
            p = new JPanel( pGL );
            p.setBackground(tab2Color);
            p.add(p2);
            JPanel initButtonPanel = new JPanel();
            initButtonPanel.setBackground(tab2Color);
            initButtonGL = new FlowLayout(FlowLayout.LEFT);
             initButtonGL.setHgap( 60 );
            initButtonPanel.setLayout( initButtonGL );
            initButtonPanel.add(uploadSciNameFile);
            p.add(initButtonPanel);
            initButtonPanel = new JPanel( initButtonGL );
            initButtonPanel.setBackground(tab2Color);
            p.add( initButtonPanel );
            
            initButtonGL = new FlowLayout(FlowLayout.LEFT);
            initButtonGL.setHgap( 12 );
            initButtonPanel = new JPanel( initButtonGL );
            initButtonPanel.setBackground(tab2Color);
            initButtonPanel.add( exsiccatiFileLabel );
            cbExsiccatiFileColNames.setBackground(tab2Color);
            initButtonPanel.add( cbExsiccatiFileColNames );
            p.add( initButtonPanel );

            fl = new FlowLayout(FlowLayout.LEFT);
            // This row reuses initButtonGL, the layout just given to the exsiccati label row, so a
            // later gap change on it affects both rows.
            p2 = new JPanel( initButtonGL );
            p2.setBackground(tab2Color);
            p2.add(uploadExsiccatiDataFile);
            p.add(p2);
            
            fl = new FlowLayout(FlowLayout.LEFT);

            JPanel p3 = new JPanel();
            p3.setBackground(tab2Color);
            p3.setLayout( new BoxLayout(p3, BoxLayout.Y_AXIS) );
            p2 = new JPanel( initButtonGL );
            p2.setBackground(tab2Color);
            // Changing the gap after several panels took this layout object changes their spacing
            // too, since they all hold the same instance.
            initButtonGL.setHgap( 36 );

            // The column-mapping controls stay hidden until populateExsiccatiColNameBox has read
            // an exsiccati file.
            setExsiccatiMappingVisibility(false);
            p3.add( setExsiccatiNameLabel);
            p3.add( setExsiccatiNumLabel);
            p3.add( setExsiccatiSciNameLabel);
            p2.add(p3);
            p2.add(exsiccatiColumnNameBox);

            p3 = new JPanel();
            p3.setBackground(tab2Color);
            p3.setLayout( new BoxLayout(p3, BoxLayout.Y_AXIS) );
            p3.add( showExsiccatiNameLabel);
            p3.add( showExsiccatiNumLabel);
            p3.add( showExsiccatiSciNameLabel);
            p2.add(p3);

            p.add(p2);
            
            cp.add(BorderLayout.NORTH,p);
            tabbedPane.addTab("Select Data Sources", cp);

            // Third tab: Settings that can be persisted between images
        	GridLayout gl = new GridLayout(1,2);
            cp = new JPanel();
            cp.setBackground(tab3Color);
            outerGL = new GridLayout(11,1);
            outerGL.setVgap(9);
            p = new JPanel( outerGL );
            p.setBackground(tab3Color);
            p.add(collectionSpecificMetadataLabel);
            p2 = new JPanel(gl);
            p2.setBackground(tab3Color);
            p2.add(imageRecorderLabel);
            p2.add(imageRecorder);
            p.add(p2);
            p2 = new JPanel(gl);
            p2.setBackground(tab3Color);
            p2.add(institutionCodeLabel);
            p2.add(institutionCode);
            p.add(p2);
            p2 = new JPanel(gl);
            p2.setBackground(tab3Color);
            p2.add(institutionNameLabel);
            p2.add(institutionName);
            p.add(p2);
            p2 = new JPanel(gl);
            p2.setBackground(tab3Color);
            p2.add(collectionCodeLabel);
            p2.add(collectionCode);
            p.add(p2);
            p2 = new JPanel(gl);
            p2.setBackground(tab3Color);
            p2.add(collectionNameLabel);
            p2.add(collectionName);
            p.add(p2);
            
            // check boxes for metadata fields
            p.add(persistBoxLabel);
            p.setVisible(true);
            cp.setVisible(true);
            // With rows fixed at 1, GridLayout ignores the column count and makes one column per
            // component, so the three-box rows here and the two-component rows of the entry tab
            // split their width evenly.
            gl = new GridLayout(1,3);
            p2 = new JPanel( gl );
            p2.setBackground(tab3Color);
            collectionDateImagePersist.setBackground(tab3Color);
            countryImagePersist.setBackground(tab3Color);
            stateImagePersist.setBackground(tab3Color);
            p2.add(collectionDateImagePersist);
            p2.add(countryImagePersist);
            p2.add(stateImagePersist);
            p.add(p2);
            p2 = new JPanel( gl );
            p2.setBackground(tab3Color);
            countyImagePersist.setBackground(tab3Color);
            collectorImagePersist.setBackground(tab3Color);
            collectorNumPersist.setBackground(tab3Color);
            p2.add(countyImagePersist);
            p2.add(collectorImagePersist);
            p2.add(collectorNumPersist);
            p.add(p2);
            p2 = new JPanel( gl );
            p2.setBackground(tab3Color);
            sciNameImagePersist.setBackground(tab3Color);
            exsiccatiPersist.setBackground(tab3Color);
            exsiccatiNumPersist.setBackground(tab3Color);
            p2.add(sciNameImagePersist);
            p2.add(exsiccatiPersist);
            p2.add(exsiccatiNumPersist);
            p.add(p2);
            p2 = new JPanel( gl );
            p2.setBackground(tab3Color);
            labelTypePersist.setBackground( tab3Color );
            idQualifierImagePersist.setBackground(tab3Color);
            p2.add( labelTypePersist );
            p2.add(idQualifierImagePersist);
            p.add(p2);
            cp.add(BorderLayout.NORTH,p);
            tabbedPane.addTab("Persist Metadata", cp);

            // Fourth tab: metadata entry form elements
            p = new JPanel();
            p.setBackground(tab4Color);
            // Fourteen one-row panels stacked in a grid, so every row of the entry form has the
            // same height.
            p.setLayout(new GridLayout(14,1));

            // row 1
            p2 = new JPanel(gl);
            p2.setBackground(tab4Color);
            p2.add(barcodeLabel);
            p2.add(barcode);
            p.add(p2);

            // row 2
            p2 = new JPanel(gl);
            p2.setBackground(tab4Color);
            p2.add(sciNameLabel);
            sciNameBox.setBackground(tab4Color);
            p2.add(sciNameBox);
            p.add(p2);
            
            // row 3
            p2 = new JPanel(gl);
            p2.setBackground(tab4Color);
            p2.add(labelIdQualifier);
            p2.add(tfIdQualifier);
            p.add(p2);

            // row 4
            p2 = new JPanel(gl);
            p2.setBackground(tab4Color);
            p2.add(collectorLabel);
            p2.add(collector);
            p.add(p2);

            // row 5
            p2 = new JPanel(gl);
            p2.setBackground(tab4Color);
            p2.add(collectorNumLabel);
            p2.add(collectorNum);
            p.add(p2);

            // row 6
            p2 = new JPanel(gl);
            p2.setBackground(tab4Color);
            p2.add(collectionDateLabel);
            p2.add(collectionDate);
            p.add(p2);

            // row 7
            p2 = new JPanel(gl);
            p2.setBackground(tab4Color);
            p2.add(countryLabel);
            countryBox.setBackground(tab4Color);
            countryBox.addActionListener( new ActionListener() {
                public void actionPerformed(ActionEvent e){
                    // Selecting a real country restricts the states to that country; selecting the
                    // blank entry restores the full state list.
                    int selectedIndex = countryBox.getSelectedIndex();
                    if (selectedIndex > 0) {
                        PoliticalEntity c = countryBox.getItemAt(selectedIndex);
                        // Rebuilding the states also resets the state selection to its blank
                        // entry.
                        populateStateBox(c.getID());
                        countryBox.setSelectedItem(c);
                    } else {
                        populateStateBox(0);
                        countryBox.setSelectedIndex(0);
                    }
                }
            } );
            p2.add(countryBox);
            p.add(p2);

            // row 8
            p2 = new JPanel(gl);
            p2.setBackground(tab4Color);
            p2.add(stateLabel);
            stateBox.addActionListener( new ActionListener() {
                public void actionPerformed(ActionEvent e){
                    // Choosing a state selects its country as well, using the country id stored in
                    // the state entry.
                    int si = stateBox.getSelectedIndex();
                    if (si > 0) {
                        PoliticalEntity s = (PoliticalEntity) stateBox.getItemAt(si);
                        if (s != null) {
                            setCountry(s.getID());
                            // setCountry fires the country listener, which rebuilds stateBox and
                            // selects the blank; reselecting the same object restores the user's
                            // choice, since it is still in the rebuilt list.
                            stateBox.setSelectedItem(s);
                        }
                    }
                }
            } );
            // Editable so a state missing from the file can be typed; processFile reads the editor
            // text whenever no listed state is selected.
            stateBox.setEditable(true);
            p2.add(stateBox);
            p.add(p2);

            // row 9
            p2 = new JPanel(gl);
            p2.setBackground(tab4Color);
            p2.add(countyLabel);
            p2.add(county);
            p.add(p2);

            // row 10
            p2 = new JPanel( gl );
            p2.setBackground(tab4Color);
            p2.add( exsiccatiLabel );
            exsiccatiNameBox.addActionListener( new ExsiccatiNameListener() );
            // Editable so an exsiccati or number that is not in the data file can still be entered
            // by hand.
            exsiccatiNameBox.setEditable(true);
            p2.add( exsiccatiNameBox );
            p.add( p2 );

            // row 11, exsiccati number selection
            p2 = new JPanel( gl );
            p2.setBackground(tab4Color);
            p2.add( exsiccatiNumLabel );
            exsiccatiNumBox.setEditable(true);
            p2.add( exsiccatiNumBox );
            p.add( p2 );

            // row 12
            p2 = new JPanel( gl );
            p2.setBackground(tab4Color);
            p2.add( labelTypeLabel );
            p2.add( tfLabelType );
            p.add( p2 );

            // row 13 jlabel statuses
            p2 = new JPanel();
            p2.setBackground(tab4Color);
            p2.setLayout(new GridLayout(1,1));
            p2.add(statusLabel);
            p.add(p2);
            
            // row 14: buttons
            p2 = new JPanel();
            p2.setBackground(tab4Color);
            GridLayout gl2 = new GridLayout(1,3);
            gl2.setHgap( 90 );
            p2.setLayout(gl2);
            // Reset each time the panel is built, so a new window starts with no running monitor
            // recorded.
            monitoringThreadStarted = false; 
            removeFile.setVisible(false);
            enter.setVisible(false);
            // New Session shows from the start only when the window opens on the Enter Data tab,
            // which main chooses when both a working folder and a name file were restored.
            if (pane == 3) {
                startSession.setVisible(true);
            } else {
                startSession.setVisible(false);
            }
            statusLabel.setHorizontalAlignment(JLabel.CENTER);
            // Exactly one StartSessionListener exists, and it is also the thread, so monitoring
            // can be started only once per window.
            startSession.addActionListener(new StartSessionListener());
            enter.addActionListener(new EnterL());
            p2.add(startSession);
            p2.add(enter);
            p2.add(removeFile);
            p.add(p2);

            cp = new JPanel();
            cp.setBackground(tab4Color);
            cp.add(BorderLayout.NORTH,p);
            cp.setVisible(true);
            tabbedPane.addTab("Enter Data", cp);

            // Fifth Tab: Manage Data
            // managingDeleteButton, instructions, status
        	p = new JPanel();
            cp = new JPanel();
            cp.setBackground(tab6Color);
            p.setLayout(new GridLayout(5,1));
            p.setBackground(tab6Color);
            p2 = new JPanel( new FlowLayout( FlowLayout.CENTER ));
            p2.setBackground(tab6Color);
            managingInstructions.setBackground(tab6Color);
            managingInstructions.setEditable(false);
            managingInstructions.setFont(processingFolderNameLabel.getFont());
            managingInstructions.setLineWrap(true);
            managingInstructions.setWrapStyleWord(true);
            p.add(managingInstructions);
            // The managing and archive controls start hidden or shown according to whether main
            // already restored a working folder.
            managingDeleteButton.addActionListener(new ManageL());
            setManagingTabElements(workingFolderChosen);
            p2.add(managingDeleteButton);
            p.add(p2);
            p2 = new JPanel( new FlowLayout( FlowLayout.CENTER ));
            p2.setBackground(tab6Color);
            p2.add(managingStatusLabel);
            p.add(p2);
            cp.add(BorderLayout.NORTH,p);
            tabbedPane.addTab("Manage Data", cp);

            // Sixth Tab: Archive Data
            // archiveButton, overwrite checkbox, instructions, and status
        	p = new JPanel();
        	cp = new JPanel();
        	cp.setBackground(tab5Color);
        	p.setLayout(new GridLayout(5,1));
            p.setBackground(tab5Color);
            p2 = new JPanel( new FlowLayout( FlowLayout.CENTER ));
            p2.setBackground(tab5Color);
            archiveInstructions.setBackground(tab5Color);
            archiveInstructions.setEditable(false);
            archiveInstructions.setFont(processingFolderNameLabel.getFont());
            archiveInstructions.setLineWrap(true);
            archiveInstructions.setWrapStyleWord(true);
            p.add(archiveInstructions);
            p2 = new JPanel();
            p2.setLayout( new FlowLayout(FlowLayout.LEFT) );
            p2.setBackground(tab5Color);
            cbOverWriteArchive.setBackground(tab5Color);
            p2.add(cbOverWriteArchive);
            p.add(p2);
            p2 = new JPanel( new FlowLayout( FlowLayout.CENTER ));
            p2.setBackground(tab5Color);
            archiveButton.addActionListener(new ArchiveL());
            setArchiveTabElements(workingFolderChosen);
            p2.add(archiveButton);
            p.add(p2);
            p2 = new JPanel( new FlowLayout( FlowLayout.CENTER ));
            p2.setBackground(tab5Color);
            p2.add(archiveStatusLabel);
            p.add(p2);
            cp.add(BorderLayout.NORTH,p);
            tabbedPane.addTab("Archive Data", cp);

            // Scrolling tab layout keeps all six tabs on one row instead of wrapping when the
            // window is narrow.
            tabbedPane.setTabLayoutPolicy( JTabbedPane.SCROLL_TAB_LAYOUT );
	        // Add background colors to the tabs.
	        tabbedPane.setBackgroundAt( 0, tab1Color );
	        tabbedPane.setBackgroundAt( 1, tab2Color );
	        tabbedPane.setBackgroundAt( 2, tab3Color );
	        tabbedPane.setBackgroundAt( 3, tab4Color );
	        tabbedPane.setBackgroundAt( 4, tab5Color );
	        tabbedPane.setBackgroundAt( 5, tab6Color );
	        tabbedPane.setVisible(true);
	        add(tabbedPane);
	        // pane selects the tab shown first: 0 for the working folder, 3 for data entry.
	        tabbedPane.setSelectedIndex( pane );
	    }

	    public static void main(String[] args) {

	        // Relative path, so persisted settings, like states.tab and countries.tab, live in the
	        // folder the program is started from.
	        persistedFolder = new File("persisted");
	        boolean isSciNameSourcePersisted = false;

	        // Both dropdowns are filled before the window is built, so the constructor only places
	        // them.
	        initializeStateBox();
	        initializeCountryBox();
	        
	        // Restores each setting from one line of the data file by line position; the order
	        // matches the lines written by saveSessionData.
	        if ( persistedFolder.exists() && persistedFolder.isDirectory() ) {
	            dataFile = new File(persistedFolder, "dataFile.txt");
	            if ( dataFile.exists() && dataFile.canRead() ) {
	                try{
	                    BufferedReader bReader =
	                        new BufferedReader(new FileReader(dataFile));
                        File newFileS;

                        // index counts lines read, choosing the switch case; lines beyond the
                        // twenty-two known ones are ignored.
                        int index = 0;
	                    String s;
	                    while ((s = bReader.readLine()) != null) {
	                        s = s.trim();
	                        switch (index++) {
	                        case 0 :
	                            // set processing folder.
	                            if (s.length() > 0) {
                                    newFileS = new File(s);
                                    if (setProcessingAndDestinationFolders(newFileS)) {
                                        setWorkingFolderLabelsAndButton(true, newFileS);
                                        workingFolderChosen = true;
                                    }
	                            }
	                            break;
                        case 1 :
                            // set sciNameFile.
                            if (s.length() > 0) {
                                sciNameFile = new File(s);
                                // A name file that still exists and loads opens the window on the
                                // Enter Data tab when a working folder was also restored,
                                // otherwise on the first tab.
                                if (sciNameFile.exists() && populateSciNameBoxFromFile()) {
                                    isSciNameSourcePersisted = true;
                                    nameFileLabel.setText("The scientific name " +
                                            "file has been used to populate the dropdown.");
                                   if (workingFolderChosen) {
                                        createAndShowGUI(3);
                                    } else {
                                        createAndShowGUI(0);
                                    }
                                    resetWindowSize();
                                }
                            }
                            // show the GUI even when no scientific name source could be restored
                            if (!isSciNameSourcePersisted) {
                                // A missing or unreadable name file still opens the window, on the
                                // first tab, so the user can choose sources again.
                                createAndShowGUI(0);
                            }
                            break;
                        case 2 :
                            // fill in cbExsiccatiFileColNames
                            if (s.length() > 0) {
                                cbExsiccatiFileColNames.setSelected( new Boolean(s) );
                            }
                            break;
                        case 3 :
                            // set exsiccatiDataFile if it exists.
                            if (s.length() > 0) {
                                exsiccatiDataFile = new File(s);
                                if (exsiccatiDataFile.exists()) {
                                    populateExsiccatiColNameBox();
                                }
                            }
                            break;
	                        case 4 :
	                            // Text fields for the collection-wide metadata are restored as
	                            // stored, including empty values.
	                            collectionCode.setText(s);
	                            break;
	                        case 5 :
	                            collectionName.setText(s);
	                            break;
	                        case 6 :
	                            institutionCode.setText(s);
	                            break;
	                        case 7 :
	                            institutionName.setText(s);
	                            break;
	                        case 8 :
	                            imageRecorder.setText(s);
	                            break;
	                        case 9 :
	                            if (s.length() > 0) {
	                                // Checkbox states are restored only for non-empty lines, so a
	                                // blank line keeps each box's default.
	                                collectionDateImagePersist.setSelected(new Boolean(s));
	                            }
	                            break;
	                        case 10 :
	                            if (s.length() > 0) {
	                                countryImagePersist.setSelected(new Boolean(s));
	                            }
	                            break;
	                        case 11 :
	                            if (s.length() > 0) {
	                                stateImagePersist.setSelected(new Boolean(s));
	                            }
	                            break;
	                        case 12 :
	                            if (s.length() > 0) {
	                                countyImagePersist.setSelected(new Boolean(s));
	                            }
	                            break;
	                        case 13 :
	                            if (s.length() > 0) {
	                                collectorImagePersist.setSelected(new Boolean(s));
	                            }
	                            break;
	                        case 14 :
	                            if (s.length() > 0) {
	                                collectorNumPersist.setSelected(new Boolean(s));
	                            }
	                            break;
	                        case 15 :
	                            if (s.length() > 0) {
	                                sciNameImagePersist.setSelected(new Boolean(s));
	                            }
	                            break;
	                        case 16 :
	                            if (s.length() > 0) {
	                                exsiccatiPersist.setSelected(new Boolean(s));
	                            }
	                            break;
	                        case 17 :
	                            if (s.length() > 0) {
	                                exsiccatiNumPersist.setSelected(new Boolean(s));
	                            }
	                            break;
	                        case 18 :
	                            if (s.length() > 0) {
	                                // Mapping texts are restored last, after the column dropdown
	                                // exists; getExsiccatiColumnNums compares against these exact
	                                // strings.
	                                showExsiccatiNameLabel.setText(s);
	                            }
	                            break;
	                        case 19 :
	                            if (s.length() > 0) {
	                                showExsiccatiNumLabel.setText(s);
	                            }
	                            break;
	                        case 20 :
	                            if (s.length() > 0) {
	                                showExsiccatiSciNameLabel.setText(s);
	                            }
	                            break;
	                        case 21 :
	                            if (s.length() > 0) {
	                                labelTypePersist.setSelected(new Boolean(s));
	                            }
	                            break;
	                        default :
	                            break;
	                        }
	                    }
	                    bReader.close();
	                }
	                catch (Exception e) {
	                    // A failure while reading is only printed; settings restored before the
	                    // failing line remain.
	                    e.printStackTrace();
	                }
	            } else {
	                // no readable data file
	                createAndShowGUI(0);
	            }
	        } else {
	            // if not persistedFolder, create
	            if (persistedFolder.mkdir()) {
	                dataFile = new File(persistedFolder, "dataFile.txt");
	                createAndShowGUI(0);                
	            } else {
	                createAndShowGUI(0);                
	            }
	        }
	        
	        // polish instructions and status labels
	        if (workingFolderChosen) {
	            if (isSciNameSourcePersisted) {
	                statusLabel.setText("Click \"New Session\" to begin " +
	                        "monitoring the processing folder");
	            } else {
	                statusLabel.setText("Select scientific names.");
	            }
	        } else {
	            if (isSciNameSourcePersisted) {
	                statusLabel.setText("Set a working Folder.");
	            } else {
	                statusLabel.setText("Set a working Folder and select scientific names.");
	            }
	        }

	    }
}
