/*
 * Tests CaptureEngine against engine files (.ce) and stream transcoding files (.stc) written into
 * a JUnit temporary folder. setUp points the Capture.engine.path setting at that folder, each test
 * writes its files with write and loads them with load, then checks the parsed commands, the
 * message matching, keyword expansion and file name substitution. The DataStore singleton is
 * shared by every test, so tearDown clears it to stop settings such as Capture.changeContinue or
 * stream.transcoding leaking into the next test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CaptureEngineTest
{
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	/**
	 * This is the process-wide singleton rather than a fresh store, which is why tearDown must
	 * clear it.
	 */
	private DataStore m_dataStore = DataStore.getInstance();
	private CaptureEngine m_engine = new CaptureEngine();

	@Before
	public void setUp()
	{
		// The engine is expected to look for its .ce and .stc files under this path.
		m_dataStore.setProperty("Capture.engine.path", m_folder.getRoot().getPath());
	}

	@After
	public void tearDown()
	{
		// clear drops every property, including ones that single tests set.
		m_dataStore.clear();
	}

	/**
	 * Files.write puts a line separator after each given line; the full path is returned so load
	 * can pass it to setEngine.
	 */
	private String write(String fileName, String... lines) throws Exception
	{
		File file = new File(m_folder.getRoot(), fileName);
		Files.write(file.toPath(), Arrays.asList(lines));
		return file.getPath();
	}

	private boolean load(String type, String... lines) throws Exception
	{
		// The file is named after the type, so the engine name read back by getName equals type.
		return m_engine.setEngine(type, write(type + ".ce", lines));
	}

	@Test
	public void loadsEngineFile() throws Exception
	{
		// Repeated Exit Command lines are expected to pile up as "quit\nbye\n", while the two
		// Keyword values for $opt are joined into "-a\n-b" with no trailing newline.
		assertTrue(load("tv", "Stdin->0", "Exit Command->quit", "Exit Command->bye", "Initial Command->run $opt",
				"Keyword->$opt<-To->-a", "Keyword->$opt<-To->-b"));
		assertEquals("tv", m_engine.getName());
		assertFalse(m_engine.isStdin());
		assertEquals("quit\nbye\n", m_engine.getExitCommand());
		assertEquals("run -a\n-b", m_engine.getInitialCommand());
	}

	@Test
	public void failedLoadKeepsName() throws Exception
	{
		// An empty file loads; then a missing file, an 8193-character line, an empty keyword and a
		// substitution with no "<-To->" part must each fail and leave the name "tv".
		assertTrue(load("tv"));
		assertFalse(m_engine.setEngine("missing", m_folder.getRoot() + "/missing.ce"));
		assertFalse(load("big", "x".repeat(8193)));
		assertFalse(load("keyword", "Keyword-><-To->x"));
		assertFalse(load("substitution", "Filename Character Substitution->a"));
		assertEquals("tv", m_engine.getName());
	}

	@Test
	public void changeContinueIgnoresPidChange() throws Exception
	{
		// With Capture.changeContinue set to "Yes", even a matching line is expected not to count
		// as a PID change.
		m_dataStore.setProperty("Capture.changeContinue", "Yes");
		assertTrue(load("tv", "PID Change Message->pid $rid"));
		assertFalse(m_engine.isPidChange("pid 5"));
	}

	@Test
	public void loadsShippedEpgScanEngine() throws Exception
	{
		// Without the path setting the scan engine is still expected to load, and a null
		// transcoding yields an empty command.
		m_dataStore.remove("Capture.engine.path");
		assertTrue(m_engine.setEngine(CaptureEngine.TYPE_INTERNAL_EPG_SCAN));
		assertTrue(m_engine.replaceKeywords(m_engine.getInitialEpgScanCommand()).contains(m_engine.getName()));
		assertTrue(m_engine.setStreamTranscoding(new Channel(null)));
		assertEquals("", m_engine.getStreamTranscodingCommand());
	}

	@Test
	public void scanFile() throws Exception
	{
		// Loading fails with no scan.ce, with no "Internal EPG Scan Engine" entry, and with a
		// 16385-character line.
		assertFalse(m_engine.setEngine(CaptureEngine.TYPE_INTERNAL_EPG_SCAN));
		write("scan.ce", "Other->x");
		assertFalse(m_engine.setEngine(CaptureEngine.TYPE_INTERNAL_EPG_SCAN));
		write("scan.ce", "x".repeat(16385));
		assertFalse(m_engine.setEngine(CaptureEngine.TYPE_INTERNAL_EPG_SCAN));
		// Of two entries the first wins, with its spaces trimmed: " first " names first.ce, whose
		// "go" message is then recognised.
		write("scan.ce", "Internal EPG Scan Engine-> first ", "Internal EPG Scan Engine->second");
		load("first", "EPG Scan Started Message->go");
		load("second");
		assertTrue(m_engine.setEngine(CaptureEngine.TYPE_INTERNAL_EPG_SCAN));
		assertEquals("first", m_engine.getName());
		assertTrue(m_engine.isEpgScanStarted("go"));
	}

	@Test
	public void loadingAgainForgetsEpgScanFinishedMessages() throws Exception
	{
		load("a", "EPG Scan Finished Message->A done");
		// Loading b is expected to discard a's finished message rather than add to it.
		load("b", "EPG Scan Finished Message->B done");
		assertFalse(m_engine.isEpgScanFinished("A done"));
		assertTrue(m_engine.isEpgScanFinished("B done"));
	}

	@Test
	public void recognisesMessages() throws Exception
	{
		load("tv", "Recording Started Message->start $rid", "Recording Finished Message->rec $rid done",
				"Recording Error Message->error $rid", "Recording Stopped Message->stopped $rid",
				"PID Change Message->pid $rid", "EPG Scan Started Message->epg", "EPG Scan Finished Message->epg done",
				"EPG Scan Finished Message->epg over", "Capture Engine Ready Message->ready",
				"Capture Engine Exiting Message->bye", "Signal Statistic Message Start->sig<",
				"Signal Statistic Message End->sig>", "Frequency Statistic Message Start->freq<",
				"Frequency Statistic Message End->freq>");
		// Forms taking an id need the number in place of $rid to equal it; the one-argument forms
		// accept other text such as "x".
		assertTrue(m_engine.isRecordingStarted("start 7", 7));
		assertTrue(m_engine.isRecordingFinished("rec 7 done", 7));
		assertTrue(m_engine.isRecordingError("error 7", 7));
		assertTrue(m_engine.isRecordingStopped("stopped 7", 7));
		assertTrue(m_engine.isRecordingStarted("start x"));
		assertTrue(m_engine.isRecordingFinished("rec x done"));
		assertTrue(m_engine.isRecordingError("error x"));
		assertTrue(m_engine.isRecordingStopped("stopped x"));
		assertEquals(Long.valueOf(7), m_engine.getRecordingFinished("rec 7 done"));
		assertEquals(Long.valueOf(8), m_engine.getRecordingError("error 8"));
		assertEquals(Long.valueOf(9), m_engine.getPidChange("pid 9"));
		assertTrue(m_engine.isPidChange("pid 9"));
		assertTrue(m_engine.isEpgScanStarted("epg"));
		// Both finished messages are kept, so the second, "epg over", also matches.
		assertTrue(m_engine.isEpgScanFinished("epg over"));
		assertTrue(m_engine.isCaptureEngineReady("ready"));
		assertTrue(m_engine.isCaptureEngineExiting("bye"));
		// The statistic start messages match as prefixes: "sig< 50%" starts with "sig<".
		assertTrue(m_engine.isSignalStatisticStart("sig< 50%"));
		assertTrue(m_engine.isSignalStatisticEnd("sig>"));
		assertTrue(m_engine.isFrequencyStatisticStart("freq< 1"));
		assertTrue(m_engine.isFrequencyStatisticEnd("freq>"));
	}

	@Test
	public void messagesThatDoNotMatch() throws Exception
	{
		load("tv", "Recording Finished Message->rec $rid done", "Capture Engine Ready Message->ready");
		assertFalse(m_engine.isRecordingFinished("rec 8 done", 7));
		// The other message checks must match the whole line with non-empty text for $rid: "x"
		// fails against id 7, an empty id and a trailing "!" fail, and getters give null for
		// non-numbers or unconfigured messages.
		assertFalse(m_engine.isRecordingFinished("rec x done", 7));
		assertFalse(m_engine.isRecordingFinished("rec  done"));
		assertFalse(m_engine.isRecordingFinished("rec 7 done!"));
		assertNull(m_engine.getRecordingFinished("rec x done"));
		assertNull(m_engine.getRecordingError("error 7"));
		assertFalse(m_engine.isRecordingStarted("start 7"));
		assertFalse(m_engine.isCaptureEngineReady("ready!"));
	}

	@Test
	public void formatsFileName() throws Exception
	{
		// Substitutions apply in order: "news:10-00" becomes "news-10-00", then "news_10_00".
		load("tv", "Filename Character Substitution->:<-To->-", "Filename Character Substitution->-<-To->_");
		assertEquals("news_10_00", m_engine.formatFileName("news:10-00"));
	}

	@Test
	public void expandsCommand() throws Exception
	{
		// A replacement may hold $captureenginename, so "open $dev" expands to "open
		// /dev/$captureenginename" and then "open /dev/tv".
		load("tv", "Keyword->$dev<-To->/dev/$captureenginename");
		assertEquals("open /dev/tv", m_engine.replaceKeywords("open $dev"));
	}

	@Test
	public void appliesStreamTranscoding() throws Exception
	{
		load("tv", "Change Setting Command->tune", "Stop Recording Command->stop");
		// The comment line and blank line are skipped and "x264 on" is trimmed, then put before
		// both commands.
		write("HD.stc", "// high definition", "", "  x264 on  ");
		assertTrue(m_engine.setStreamTranscoding(new Channel("HD")));
		assertEquals("x264 on\ntune\n", m_engine.getChangeSettingCommand());
		assertEquals("x264 on\nstop\n", m_engine.getStopRecordingCommand());
	}

	@Test
	public void streamTranscodingFallbacksAndErrors() throws Exception
	{
		write("Main.stc", "main");
		write("SD.stc", "sd");
		// "<Default>" picks Main.stc even before any engine loads; later an empty name falls back
		// to the stream.transcoding setting, SD.
		assertTrue(m_engine.setStreamTranscoding(new Channel("<Default>")));
		assertEquals("main\n", m_engine.getStreamTranscodingCommand());
		m_dataStore.setProperty("stream.transcoding", "SD");
		load("tv");
		assertTrue(m_engine.setStreamTranscoding(new Channel("")));
		assertEquals("sd\n", m_engine.getStreamTranscodingCommand());
		// A missing .stc file or a 16385-character one is expected to make setStreamTranscoding
		// fail.
		assertFalse(m_engine.setStreamTranscoding(new Channel("missing")));
		write("big.stc", "x".repeat(16385));
		assertFalse(m_engine.setStreamTranscoding(new Channel("big")));
	}
}
