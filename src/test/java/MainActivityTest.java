/*
 * Tests a Swing window that joins part files, reaching its private fields and methods by
 * reflection and driving it on the event thread. part writes files into a per-test temp directory.
 * add puts those files straight into the window's parts list and totsize. It then lets Add Part's
 * own sorting and listing run by clicking the button and closing the FileDialog it opens. message
 * and shown find a showing dialog by polling the open windows, then read it and dispose it.
 * closeFrames disposes every frame after each test, so a window left by one test is not found by
 * the next.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainActivityTest {
    @TempDir
    Path dir;

    @AfterEach
    void closeFrames() {
        for (Frame frame : Frame.getFrames()) frame.dispose();
    }

    @Test
    void mainShowsTheWindowWithItsTable() {
        MainActivity.main(new String[0]);
        JFrame frame = null;
        // Keeps the last showing frame, so the test depends on earlier frames having been disposed
        // by closeFrames.
        for (Frame f : Frame.getFrames()) if (f.isShowing()) frame = (JFrame) f;
        assertEquals("HTTP-Downloder File Joiner", frame.getTitle());
        assertEquals(JFrame.EXIT_ON_CLOSE, frame.getDefaultCloseOperation());
        JScrollPane scroll = null;
        for (var c : frame.getContentPane().getComponents()) if (c instanceof JScrollPane) scroll = (JScrollPane) c;
        // The five columns are the ones row reads: number, name, size, up arrow and down arrow.
        assertEquals(5, ((JTable) scroll.getViewport().getView()).getColumnCount());
    }

    @Test
    void addedPartsAreListedByTheNumberInTheirNames() throws Exception {
        MainActivity app = open();
        // The parts are added in reverse order; keys 10 and 2 from Helper put f.part2 first.
        add(app, part("f.part10", 1536000), part("f.part2", 500));
        JTable table = get(app, "parts_table");
        assertEquals(List.of(1, "f.part2", "500.0bytes", "↑", "↓"), row(table, 0));
        // 1536000 / 1024 / 1024 is about 1.4648, which shows as 1.46MB. String.format makes the
        // expected text use the default locale's decimal mark.
        assertEquals(List.of(2, "f.part10", String.format("%.2fMB", 1.46), "↑", "↓"), row(table, 1));
    }

    @Test
    void arrowCellsMoveAPartOnePlace() throws Exception {
        MainActivity app = open();
        add(app, part("x.part1", 1), part("x.part2", 1), part("x.part3", 1));
        JTable table = get(app, "parts_table");
        // Column 3 is the up arrow, so clicking it on row 1 swaps the first two parts, and the
        // selection follows the moved part to row 0.
        click(table, 1, 3);
        assertEquals(List.of("x.part2", "x.part1", "x.part3"), names(app));
        assertEquals(0, table.getSelectedRow());
        // Up on the first row and down on the last row must leave the order unchanged.
        click(table, 0, 3);
        click(table, 2, 4);
        assertEquals(List.of("x.part2", "x.part1", "x.part3"), names(app));
        click(table, 1, 4);
        assertEquals(List.of("x.part2", "x.part3", "x.part1"), names(app));
        // Checks that the table itself was refreshed, not only the list.
        assertEquals("x.part1", table.getValueAt(2, 1));
    }

    @Test
    void removePartTakesOutTheSelectedRowOnly() throws Exception {
        MainActivity app = open();
        add(app, part("a.part1", 10), part("a.part2", 20));
        JTable table = get(app, "parts_table");
        JButton remove = get(app, "removePartButton");
        // No row is selected yet, so this click must remove nothing.
        remove.doClick();
        assertEquals(2, names(app).size());
        table.setRowSelectionInterval(0, 0);
        remove.doClick();
        assertEquals(List.of("a.part2"), names(app));
        // totsize drops by the removed part's 10 bytes, from 30 to 20.
        assertEquals(20L, (long) get(app, "totsize"));
        assertEquals(1, table.getRowCount());
    }

    @Test
    void anOutputPathNamingAnInputCountsAsThatInput() throws Exception {
        MainActivity app = open();
        File input = part("a.part1", 1);
        // Creates sub so that the path below goes up through a directory that exists.
        Files.createDirectory(dir.resolve("sub"));
        Method equals = MainActivity.class.getDeclaredMethod("equals", File.class, File.class);
        equals.setAccessible(true);
        // sub/../a.part1 names the same file as input and must count as equal.
        assertTrue((boolean) equals.invoke(app, input, dir.resolve("sub/../a.part1").toFile()));
        assertFalse((boolean) equals.invoke(app, input, dir.resolve("a.part2").toFile()));
    }

    @Test
    void joinWritesThePartsInListOrder() throws Exception {
        MainActivity app = open();
        // The parts have different sizes and fill bytes, so any wrong order or missing part
        // changes the output.
        add(app, part("b.part2", 3000), part("b.part1", 700));
        File out = dir.resolve("joined").toFile();
        ((JTextField) get(app, "fileName")).setText(out.getPath());
        assertEquals("Done", message(get(app, "joinButton")));
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(Files.readAllBytes(dir.resolve("b.part1")));
        expected.write(Files.readAllBytes(dir.resolve("b.part2")));
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(out.toPath()));
        // A finished join leaves the progress bar at 100 and its label at 100%.
        assertEquals(100, ((JProgressBar) get(app, "progressBar")).getValue());
        assertEquals("100%", ((JLabel) get(app, "outputLabel")).getText());
    }

    @Test
    void joinReportsWhatStopsIt() throws Exception {
        MainActivity app = open();
        JButton join = get(app, "joinButton");
        add(app, part("c.part1", 5));
        assertEquals("Add more than one parts!", message(join));
        File missing = dir.resolve("c.part2").toFile();
        // File.length gives 0 for a missing file, so it is listed as a second part of size 0.
        add(app, missing);
        assertEquals("Pick the output File!", message(join));
        ((JTextField) get(app, "fileName")).setText(dir.resolve("joined").toString());
        // Opening the missing part fails, and the exception's text is shown as the message.
        assertEquals(new java.io.FileNotFoundException(missing.getPath() + " (No such file or directory)").toString(), message(join));
        ((JTextField) get(app, "fileName")).setText(dir.resolve("c.part1").toString());
        assertEquals("This file is already selected as an input!", message(join));
        // The input must still hold its 5 bytes, so a rejected join must not open it for writing.
        assertEquals(5, dir.resolve("c.part1").toFile().length());
    }

    @Test
    void partKeyIsTheLastRunOfDigits() {
        assertEquals(10, Helper.Companion.nameToComparableLong("v2.part10"));
        // Leading zeros are dropped: 003 gives 3.
        assertEquals(3, Helper.Companion.nameToComparableLong("backup.zip.003"));
        assertEquals(0, Helper.Companion.nameToComparableLong("readme"));
        // Twenty nines exceed Long's range, so toLongOrNull fails and the key falls back to 0.
        assertEquals(0, Helper.Companion.nameToComparableLong("a.part99999999999999999999"));
    }

    private static MainActivity open() throws Exception {
        // Builds the window through its private no-argument constructor, without going through
        // main.
        Constructor<MainActivity> constructor = MainActivity.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private File part(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Every byte is the low 8 bits of the name's hash, so parts with different names usually
        // differ in content.
        Arrays.fill(bytes, (byte) name.hashCode());
        return Files.write(dir.resolve(name), bytes).toFile();
    }

    /**
     * Puts the files in the list as Add Part's dialog hands them over, then runs Add Part with its
     * dialog cancelled, so that its own sorting and listing take them in.
     */
    private static void add(MainActivity app, File... files) throws Exception {
        // The field's own list comes back, so adding to it changes the window's state directly.
        List<File> parts = get(app, "parts");
        Field totsize = MainActivity.class.getDeclaredField("totsize");
        totsize.setAccessible(true);
        for (File file : files) {
            parts.add(file);
            // Keeps totsize equal to the sum of the listed lengths.
            totsize.setLong(app, totsize.getLong(app) + file.length());
        }
        // The click is only queued because this thread has to find and close the FileDialog it
        // opens.
        SwingUtilities.invokeLater(((JButton) get(app, "addPartButton"))::doClick);
        SwingUtilities.invokeAndWait(shown(FileDialog.class)::dispose);
        // An empty task queued after the dispose returns only after the event thread has moved
        // past it, so Add Part finishes before the test reads its results.
        SwingUtilities.invokeAndWait(() -> {});
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(MainActivity app, String name) throws Exception {
        // Reads any private field by name. The unchecked cast fails only where the caller assigns
        // the value to the wrong type.
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(app);
    }

    private static List<String> names(MainActivity app) throws Exception {
        return ((List<File>) get(app, "parts")).stream().map(File::getName).toList();
    }

    private static List<Object> row(JTable table, int row) {
        List<Object> cells = new ArrayList<>();
        for (int column = 0; column < table.getColumnCount(); column++) cells.add(table.getValueAt(row, column));
        return cells;
    }

    private static void click(JTable table, int row, int column) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Uses the cell's centre in table coordinates, so the table maps the click back to
            // that row and column.
            Rectangle cell = table.getCellRect(row, column, false);
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                    (int) cell.getCenterX(), (int) cell.getCenterY(), 1, false));
        });
    }

    /** Clicks the button on the event thread, then reads and closes the message dialog it shows. */
    private static Object message(JButton button) throws Exception {
        // Queued rather than run here, since the modal message dialog would block this thread
        // until it closed.
        SwingUtilities.invokeLater(button::doClick);
        JDialog dialog = shown(JDialog.class);
        // Takes the option pane to be the first component in the dialog's content pane.
        Object message = ((JOptionPane) dialog.getContentPane().getComponent(0)).getMessage();
        SwingUtilities.invokeAndWait(dialog::dispose);
        return message;
    }

    private static <T extends Window> T shown(Class<T> kind) throws Exception {
        // Polls up to 200 times, 50 ms apart, which is about 10 seconds before failing.
        for (int tries = 0; tries < 200; tries++) {
            for (Window window : Window.getWindows()) {
                if (kind.isInstance(window) && window.isShowing()) return kind.cast(window);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog shown");
    }
}
