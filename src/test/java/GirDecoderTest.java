/*
 * JUnit tests that drive the GirDecoder window by sending it the same action events its buttons
 * and menu items send, while a helper thread started by answer fills in and closes each modal
 * dialog a press opens. Each test builds .gir files and piece files in a temporary folder from a
 * fixed header plus piece records. The tests then check the decoded output, the dialog text, and
 * that failures reset the selected file and write nothing. The local crc method reproduces the
 * checksum, so expected values are computed rather than hard-coded.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Event;
import java.awt.FileDialog;
import java.awt.MenuItem;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives GirDecoder through its own action(Event,Object); a helper thread answers the modal dialogs it opens. */
public class GirDecoderTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	GirDecoder g = new GirDecoder();

	@After public void close(){ g.dispose(); }

	/** Sends to c the event that the button or menu item target sends. */
	static void press(Component c, Object target, String label){ c.action(new Event(target, Event.ACTION_EVENT, label), label); }

	/** Runs caller, and what on the modal window of class c that caller shows; fails when none shows or what fails. */
	static <T extends Window> void answer(Class<T> c, Consumer<T> what, Runnable caller) throws Exception {
		// err starts as a failure, so if no matching window shows within 100 polls of 100 ms
		// (about 10 s), join returns and the test fails with "no ... shown".
		Throwable[] err = { new AssertionError("no " + c.getName() + " shown") };
		// The helper needs its own thread because caller blocks until the modal window it shows is
		// closed.
		Thread t = new Thread(() -> {
			for(int i = 0; i < 100; i++){
				for(Window w : Window.getWindows())
					if(c.isInstance(w) && w.isShowing()){
						// The helper waits 200 ms after the window is showing before acting on it.
						// On failure it disposes the window, so caller's modal show returns and
						// join cannot hang.
						try{ Thread.sleep(200); what.accept(c.cast(w)); err[0] = null; }
						catch(Throwable e){ err[0] = e; w.dispose(); }
						return;
					}
				try{ Thread.sleep(100); }catch(InterruptedException e){ return; }
			}
		});
		t.start();
		// caller runs on the test thread and returns only after the helper has closed the window.
		caller.run();
		t.join();
		// Rethrows here so that a failure inside the helper thread fails the test itself.
		if(err[0] != null) throw new AssertionError(err[0]);
	}

	void open(File gir) throws Exception {
		// Hiding the FileDialog ends its modal show; the directory is given a trailing separator,
		// and the file is read back from the dialog's directory and file fields.
		answer(FileDialog.class, fd -> { fd.setDirectory(gir.getParent() + File.separator); fd.setFile(gir.getName()); fd.setVisible(false); },
			() -> press(g, g.bSelectFile, "Open"));
	}

	/** Opens gir, presses Decode! and answers the dialog: its three lines. */
	String decode(File gir) throws Exception {
		open(gir);
		String[] msg = { null };
		// Joins the three message lines with "|" so one string holds all of them; an empty line
		// shows as two bars in a row.
		answer(infDlgBox.class, d -> { msg[0] = d.msg1.getText() + "|" + d.msg2.getText() + "|" + d.msg3.getText(); press(d, d.buok, "OK"); },
			() -> press(g, g.bDecode, "Decode!"));
		return msg[0];
	}

	/** Concatenates bytes, one-byte ints and ISO-8859-1 strings. */
	static byte[] bytes(Object... parts){
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for(Object p : parts)
			if(p instanceof Integer) o.write((Integer)p);
			else o.writeBytes(p instanceof String ? ((String)p).getBytes(StandardCharsets.ISO_8859_1) : (byte[])p);
		return o.toByteArray();
	}

	/**
	 * 16 magic chars, then 6 + "sample" and 3 + "txt", then 351 zero bytes: 378 bytes in total,
	 * read back as original name "sample.txt".
	 */
	static final byte[] HEADER = bytes("GochaHeaderType2", 6, "sample", 3, "txt", new byte[351]);

	/** CRC-16 as the .gir format takes it: reflected 0x8408, start 0xFFFF, no final xor. */
	static int crc(byte[] b, int from, int to){
		// Worked number: "123456789" gives 0x6F91, the value asserted in makecrcTakesPartOfAFile.
		int c = 0xFFFF;
		for(int i = from; i < to; i++){
			c ^= b[i] & 0xFF;
			for(int k = 0; k < 8; k++) c = (c & 1) != 0 ? (c >> 1) ^ 0x8408 : c >> 1;
		}
		return c;
	}

	static String hex(byte[] b){ return String.format("%04X", crc(b, 0, b.length)); }

	File write(String name, byte[] b) throws Exception { File f = new File(tmp.getRoot(), name); Files.write(f.toPath(), b); return f; }

	/** Each of cs lies wholly inside its parents, up to window w. */
	static void assertShown(Window w, Component... cs){
		for(Component c : cs)
			for(Component p = c; p != w; p = p.getParent())
				assertTrue(p.toString(), new Rectangle(p.getParent().getSize()).contains(p.getBounds()));
	}

	@Test public void startShowsEveryControl(){
		g.start();
		assertShown(g, g.bFilelist, g.bSelectFile, g.bDecode, g.tDecodeLocation, g.tDecodeFile, g.tOriginalName);
	}

	@Test public void openReadsTheHeaderOrResets() throws Exception {
		File gir = write("a.gir", HEADER);
		open(gir);
		assertEquals(gir.getPath(), g.tDecodeFile.getText());
		assertEquals("sample.txt", g.tOriginalName.getText());

		File out = tmp.newFolder("out");
		// One header lacks the magic text and the other names "../sample". Each must reset the
		// file field, and a later Decode must write nothing in out or in its parent folder.
		for(byte[] b : new byte[][]{ bytes("NoHeader", new byte[400]), bytes("GochaHeaderType2", 9, "../sample", 3, "txt", new byte[351]) }){
			open(write("b.gir", b));
			assertEquals("Select GirFile", g.tDecodeFile.getText());
			g.tDecodeLocation.setText(out + File.separator);
			press(g, g.bDecode, "Decode!");
			assertFalse(new File(out, "sample.txt").exists() || new File(tmp.getRoot(), "sample.txt").exists());
		}
	}

	@Test public void selectEntersAFolderOrCancels() throws Exception {
		File dir = tmp.newFolder("out1"), sub1 = new File(dir, "sub1");
		sub1.mkdir();
		new File(dir, "sub2").mkdir();
		g.tDecodeLocation.setText(dir.getPath());
		answer(FileComDialog.class, d -> {
			// Selecting sub1 and sending dirList's action enters that folder, whose list then
			// starts with "..".
			d.dirList.select(Arrays.asList(d.dirList.getItems()).indexOf("sub1"));
			press(d, d.dirList, "sub1");
			assertEquals("..", d.dirList.getItem(0));
			press(d, d.okButton, "OK");
		}, () -> press(g, g.bFilelist, "Select"));
		// The chosen folder comes back with a trailing separator.
		assertEquals(sub1.getPath() + File.separator, g.tDecodeLocation.getText());

		g.tDecodeLocation.setText(dir.getPath());
		answer(FileComDialog.class, d -> {
			d.dirList.select(Arrays.asList(d.dirList.getItems()).indexOf("sub2"));
			press(d, d.okButton, "OK");
		}, () -> press(g, g.bFilelist, "Select"));
		assertEquals(new File(dir, "sub2").getPath() + File.separator, g.tDecodeLocation.getText());

		g.tDecodeLocation.setText("");
		// Cancel leaves the location field as it was.
		answer(FileComDialog.class, d -> press(d, d.cancelButton, "CANCEL"), () -> press(g, g.bFilelist, "Select"));
		assertEquals("", g.tDecodeLocation.getText());
	}

	@Test public void decodeJoinsThePieces() throws Exception {
		byte[] p0 = new byte[70000], p1 = bytes("xxxxone"), p2 = bytes("zzzthree");
		new Random(1).nextBytes(p0);
		write("p0.a", p0); write("p1.b", p1); write("p2.c", p2);
		File out = tmp.newFolder("out");
		// The 80000-byte file already in place is longer than the 70012-byte result, so the
		// exact-content check shows the old bytes do not survive.
		Files.write(new File(out, "sample.txt").toPath(), new byte[80000]);
		g.tDecodeLocation.setText(out.getPath() + File.separator);
		// Records traced through the expected output: type 0 copies p0.a whole; type 1 on
		// "xxxxone" with 4,"HEAD" gives "HEADone"; type 2 on "zzzthree" with 1,"3" gives "three".
		// Types 0 and 1 carry a hex CRC of the piece file.
		String msg = decode(write("s.gir", bytes(HEADER, 0, 2, "p0", 1, "a", hex(p0),
			1, 2, "p1", 1, "b", 4, "HEAD", hex(p1), 2, 2, "p2", 1, "c", 1, "3", "NULL")));
		assertEquals("terminated to make this file |sample.txt|", msg);
		assertArrayEquals(bytes(p0, "HEADonethree"), Files.readAllBytes(new File(out, "sample.txt").toPath()));
	}

	@Test public void decodeFailuresLeaveNoOutput() throws Exception {
		byte[] p0 = bytes("piece");
		write("p0.a", p0);
		File out = tmp.newFolder("out");
		int crc = crc(p0, 0, p0.length);
		// bad differs from the true CRC in its lowest bit. The expected message shows the stored
		// hex, then the computed CRC in decimal.
		String bad = String.format("%04X", crc ^ 1);
		// The cases are a CRC mismatch, a second piece "no.a" that does not exist, and a piece
		// name containing "../".
		Object[][] cases = {
			{ bytes(HEADER, 0, 2, "p0", 1, "a", bad), "Deviding File is Broken|p0.a|" + bad + " -> " + crc },
			{ bytes(HEADER, 0, 2, "p0", 1, "a", hex(p0), 0, 2, "no", 1, "a", "NULL"), "File Not Found" },
			{ bytes(HEADER, 0, 5, "../p0", 1, "a", "NULL"), "GirFile is Broken!" },
		};
		for(Object[] c : cases){
			g.tDecodeLocation.setText(out.getPath() + File.separator);
			assertTrue(decode(write("e.gir", (byte[])c[0])).startsWith((String)c[1]));
			assertFalse(new File(out, "sample.txt").exists());
			assertEquals("Select GirFile", g.tDecodeFile.getText());
		}
	}

	@Test public void aboutShowsTheVersion() throws Exception {
		MenuItem about = g.hpMenu.getItem(0);
		answer(infDlgBox.class, d -> {
			assertEquals("GochaGiri Information File Decoder for JAVA V0.60", d.msg1.getText());
			assertShown(d, d.msg1);
			press(d, d.buok, "OK");
		}, () -> press(g, about, "about.."));
	}

	@Test public void makecrcTakesPartOfAFile() throws Exception {
		CRCChecker c = new CRCChecker();
		// As traced against crc, the two ints are byte counts left out at the start and at the end
		// of the file; 0, 0 covers all nine bytes.
		assertEquals(0x6F91, c.makecrc(write("nine", bytes("123456789")), 0, 0));
		byte[] big = new byte[130001];
		new Random(2).nextBytes(big);
		assertEquals(crc(big, 10, big.length - 100), c.makecrc(write("big", big), 10, 100));
		// A directory and a missing file both give -1.
		assertEquals(-1, c.makecrc(tmp.getRoot(), 0, 0));
		assertEquals(-1, c.makecrc(new File(tmp.getRoot(), "missing"), 0, 0));
	}
}
