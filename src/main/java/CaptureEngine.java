import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Vector;

public class CaptureEngine
{
	/**
	 * Only engine type 0 is recognised by setEngine(int); any other value finds no matching line
	 * in scan.ce.
	 */
	public final static int TYPE_INTERNAL_EPG_SCAN = 0;
	/**
	 * Size limit in bytes for scan.ce and for .stc files; engine .ce files use their own, smaller
	 * limit of 8192.
	 */
	public final static int MAX_FILE_SIZE = 16384;

	private String m_name = "";
	private boolean m_bStdin = true;
	private boolean m_bStdout = true;
	private boolean m_bExitTerminate = false;
	private boolean bCanRecordMultiple = false;
	private String m_initialCommand = "";
	private String m_captureEngineReadyMessage = "";
	private String m_recordingStartedMessage = "";
	private String m_recordingFinishedMessage = "";
	private String m_recordingErrorMessage = "";
	private String m_stopRecordingCommand = "";
	private String m_recordingStoppedMessage = "";
	private String m_exitCommand = "";
	private String m_captureEngineExitingMessage = "";
	/**
	 * Kept in step with m_charSubstitutionTos, so that index i of both lists forms one
	 * substitution pair.
	 */
	private Vector<String> m_charSubstitutionFroms = new Vector<String>();
	private Vector<String> m_charSubstitutionTos = new Vector<String>();
	private String m_initialLocalPreviewCommand = "";
	private String m_initialRemotePreviewCommand = "";
	private String m_initialLocalSurfCommand = "";
	private String m_initialRemoteSurfCommand = "";
	private String m_changeSettingCommand = "";
	private String m_signalStatisticCommand = "";
	/**
	 * Prefix matching tests start from this initial value unless the engine file sets one.
	 */
	private String m_signalStatisticMessageStart = "uweVl92j257fK";
	private String m_signalStatisticMessageEnd = "uweVl92j257fK";
	private String m_frequencyStatisticCommand = "";
	private String m_frequencyStatisticMessageStart = "uweVl92j257fK";
	private String m_frequencyStatisticMessageEnd = "uweVl92j257fK";
	private String m_pidChangeMessage = "";
	private String m_channelScanCommand = "";
	private String m_providerScanCommand = "";
	private String m_initialEpgScanCommand = "";
	private String m_epgScanCommand = "";
	private String m_stopEpgScanCommand = "";
	private String m_epgScanStartedMessage = "";
	/**
	 * An engine may list several finished messages; isEpgScanFinished accepts any of them.
	 */
	private Vector<String> m_epgScanFinishedMessages = new Vector<String>();
	private String m_streamTranscodingCommand = "";

	private String m_deviceListCommand = "";
	/**
	 * Stays -1 when the file has no "Device Index Base->" line or its value is not an integer.
	 */
	private int m_deviceIndexBase = -1;

	/**
	 * Parallel to m_keywordTos. Each source token appears once, because addKeyword merges
	 * duplicates.
	 */
	private Vector<String> m_keywordFroms = new Vector<String>();
	private Vector<String> m_keywordTos = new Vector<String>();

	/**
	 * Returns everything after the first "->". Callers only pass lines whose prefix contains "->",
	 * so the arrow is found. For "Keyword->$x<-To->y" this gives "$x<-To->y", because the prefix's
	 * arrow comes before the one in "<-To->".
	 */
	protected String getValue(String line)
	{
		return line.substring(line.indexOf("->") + 2);
	}

	/**
	 * Falls back to dflt on any parse failure, such as text, spaces or an out-of-range number.
	 */
	protected int getValueInt(String line, int dflt)
	{
		try
		{
			return Integer.parseInt(getValue(line));
		}
		catch (Exception e)
		{
		}

		return dflt;
	}

	/**
	 * Opens scan.ce in the engine path and takes the name from its first "Internal EPG Scan
	 * Engine->" line. It then loads "<name>.ce" from the same directory, so the outcome of the
	 * second load decides the result.
	 */
	public boolean setEngine(int engineType)
	{
		try
		{
			DataStore dataStore = DataStore.getInstance();
			String type = null;
			String engineFile = "scan.ce";
			String fileName = dataStore.getProperty("Capture.engine.path", "util") + File.separator + engineFile;
			File file = new File(fileName);
			if (file.exists() && file.isFile())
			{
				// An oversized file is rejected before any reading, as is a path that is missing
				// or names a directory.
				if (file.length() > MAX_FILE_SIZE)
				{
					DVScheduler.log("Scan file file (" + engineFile + ") > " + MAX_FILE_SIZE + " bytes - too big, check for error");
					return false;
				}
			}
			else
			{
				DVScheduler.log("Scan file (" + engineFile + ") doesn't exist");
				return false;
			}
	
			BufferedReader reader = new BufferedReader(new FileReader(fileName));
			String line = null;
			while ((line = reader.readLine()) != null)
			{
				String nextLine = line.trim();
				// Lines are trimmed first, so indented entries still match; the loop stops at the
				// first match.
				if (engineType == TYPE_INTERNAL_EPG_SCAN && nextLine.startsWith("Internal EPG Scan Engine->"))
				{
					type = getValue(nextLine).trim();
					break;
				}
			}
			reader.close();

			return setEngine(type, dataStore.getProperty("Capture.engine.path", "util") + File.separator + type + ".ce");
		}
		catch (Exception e)
		{
			DVScheduler.log("Error reading Scan file");
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Parses one engine file into the fields and returns false, after logging, if the file is
	 * missing, over 8192 bytes, unreadable, or has a malformed Keyword or substitution line.
	 * m_name changes only on success. Lists and multi-line commands are cleared first, but
	 * single-value fields and flags are not, so they keep earlier values when the new file omits
	 * their line.
	 */
	public boolean setEngine(String type, String fileName)
	{
		DataStore dataStore = DataStore.getInstance();
		// When this is "Yes", PID Change Message lines are ignored. m_pidChangeMessage then stays
		// at its prior value, "" at first, and an empty message makes isPidChange always false.
		boolean changeContinue = dataStore.getProperty("Capture.changeContinue", "No").equals("Yes");

		m_charSubstitutionFroms.removeAllElements();
		m_charSubstitutionTos.removeAllElements();
		m_keywordFroms.clear();
		m_keywordTos.clear();
		m_epgScanFinishedMessages.clear();
		m_changeSettingCommand = "";
		m_signalStatisticCommand = "";
		m_frequencyStatisticCommand = "";
		m_stopRecordingCommand = "";
		m_exitCommand = "";
		m_channelScanCommand = "";
		m_providerScanCommand = "";
		m_epgScanCommand = "";
		m_stopEpgScanCommand = "";
		m_deviceListCommand = "";
		// Clearing this drops any text set by an earlier setStreamTranscoding, hence that call
		// must come after this one.
		m_streamTranscodingCommand = "";

		try
		{
			File file = new File(fileName);
			if (file.exists() && file.isFile())
			{
				final int MAX_SIZE = 8192;
				if (file.length() > MAX_SIZE)
				{
					DVScheduler.log("Capture engine file (" + fileName + ") > " + MAX_SIZE + " bytes - too big, check for error");
					return false;
				}
			}
			else
			{
				DVScheduler.log("Capture engine file (" + fileName + ") doesn't exist");
				return false;
			}
	
			BufferedReader reader = new BufferedReader(new FileReader(fileName));
			String line = null;
			while ((line = reader.readLine()) != null)
			{
				line = line.trim();
				// The branches below test prefixes in turn, and the first match wins. A line
				// matching no prefix, such as a blank line or a comment, is ignored.
				if (line.startsWith("Keyword->"))
				{
					// The value must split into exactly two parts with a non-empty source.
					// "a<-To->b" works, while "a<-To->" fails because split drops the trailing
					// empty part, leaving one part.
					String[] fromTo = getValue(line).split("<-To->");
					if (fromTo.length == 2 && fromTo[0].length() > 0)
						addKeyword(fromTo[0], fromTo[1]);
					else
					{
						DVScheduler.log("Error with " + line);
						reader.close();
						return false;
					}
				}
				else if (line.startsWith("Can Record Multiple->"))
					bCanRecordMultiple = (line.substring(21).trim().equals("1"));
				else if (line.startsWith("Stdin->"))
					m_bStdin = (line.substring(7).trim().equals("1"));
				else if (line.startsWith("Stdout->"))
					m_bStdout = (line.substring(8).trim().equals("1"));
				else if (line.startsWith("ExitTerminate->"))
					m_bExitTerminate = (line.substring(15).trim().equals("1"));
				else if (line.startsWith("Initial Command->"))
				    m_initialCommand = line.substring(17);
				else if (line.startsWith("Initial Local Preview Command->"))
					m_initialLocalPreviewCommand = getValue(line);
				else if (line.startsWith("Initial Remote Preview Command->"))
					m_initialRemotePreviewCommand = getValue(line);
				else if (line.startsWith("Initial Local Surf Command->"))
					m_initialLocalSurfCommand = getValue(line);
				else if (line.startsWith("Initial Remote Surf Command->"))
					m_initialRemoteSurfCommand = getValue(line);
				else if (line.startsWith("Change Setting Command->"))
					m_changeSettingCommand += getValue(line) + "\n";
				else if (line.startsWith("Signal Statistic Command->"))
					m_signalStatisticCommand += getValue(line) + "\n";
				else if (line.startsWith("Signal Statistic Message Start->"))
					m_signalStatisticMessageStart = getValue(line);
				else if (line.startsWith("Signal Statistic Message End->"))
					m_signalStatisticMessageEnd = getValue(line);
				else if (line.startsWith("Frequency Statistic Command->"))
					m_frequencyStatisticCommand += getValue(line) + "\n";
				else if (line.startsWith("Frequency Statistic Message Start->"))
					m_frequencyStatisticMessageStart = getValue(line);
				else if (line.startsWith("Frequency Statistic Message End->"))
					m_frequencyStatisticMessageEnd = getValue(line);
				else if (line.startsWith("Capture Engine Ready Message->"))
				    m_captureEngineReadyMessage = line.substring(30);
				else if (line.startsWith("Recording Started Message->"))
				    m_recordingStartedMessage = line.substring(27);
			    else if (line.startsWith("Recording Finished Message->"))
			        m_recordingFinishedMessage = getValue(line);
			    else if (line.startsWith("Recording Error Message->"))
			        m_recordingErrorMessage = line.substring(25);
				else if (!changeContinue && line.startsWith("PID Change Message->"))
					m_pidChangeMessage = getValue(line);
				else if (line.startsWith("EPG Scan Started Message->"))
				    m_epgScanStartedMessage = getValue(line);
			    else if (line.startsWith("EPG Scan Finished Message->"))
			    	m_epgScanFinishedMessages.add(getValue(line));
				else if (line.startsWith("Stop Recording Command->"))
					m_stopRecordingCommand += getValue(line) + "\n";
				else if (line.startsWith("Recording Stopped Message->"))
				    m_recordingStoppedMessage = line.substring(27);
				else if (line.startsWith("Exit Command->"))
					m_exitCommand += getValue(line) + "\n";
				else if (line.startsWith("Capture Engine Exiting Message->"))
				    m_captureEngineExitingMessage = line.substring(32);
				else if (line.startsWith("Filename Character Substitution->"))
				{
					// 33 is the length of "Filename Character Substitution->". The same two-part
					// rule as Keyword lines applies, and a bad line aborts the whole load.
					String[] fromTo = line.substring(33).split("<-To->");
					if (fromTo.length == 2 && fromTo[0].length() > 0)
					{
						m_charSubstitutionFroms.add(fromTo[0]);
						m_charSubstitutionTos.add(fromTo[1]);
					}
					else
					{
						DVScheduler.log("Error with " + line);
						reader.close();
						return false;
					}
				}
				else if (line.startsWith("Channel Scan Command->"))
				    m_channelScanCommand += getValue(line) + "\n";
				else if (line.startsWith("Provider Scan Command->"))
				    m_providerScanCommand += getValue(line) + "\n";
				else if (line.startsWith("Initial EPG Scan Command->"))
				    m_initialEpgScanCommand = getValue(line);
				else if (line.startsWith("EPG Scan Command->"))
					m_epgScanCommand += getValue(line) + "\n";
				else if (line.startsWith("Stop EPG Scan Command->"))
					m_stopEpgScanCommand += getValue(line) + "\n";
				else if (line.startsWith("Device List Command->"))
					m_deviceListCommand += getValue(line) + "\n";
				else if (line.startsWith("Device Index Base->"))
					m_deviceIndexBase = getValueInt(line, -1);
			}
			reader.close();
		}
		catch (Exception e)
		{
			DVScheduler.log("Error reading capture engine file (" + fileName + ")");
			e.printStackTrace();
			return false;
		}

		// Keyword expansion runs only after parsing, so keywords defined late in the file still
		// reach values read earlier. Some values are not expanded here: the frequency statistic
		// command and markers, and the signal statistic end marker.
		m_name = type;
		m_initialCommand = replaceKeywordsUser(m_initialCommand);
		m_captureEngineReadyMessage = replaceKeywordsUser(m_captureEngineReadyMessage);
		m_recordingStartedMessage = replaceKeywordsUser(m_recordingStartedMessage);
		m_recordingFinishedMessage = replaceKeywordsUser(m_recordingFinishedMessage);
		m_recordingErrorMessage = replaceKeywordsUser(m_recordingErrorMessage);
		m_epgScanStartedMessage = replaceKeywordsUser(m_epgScanStartedMessage);
		m_stopRecordingCommand = replaceKeywordsUser(m_stopRecordingCommand);
		m_recordingStoppedMessage = replaceKeywordsUser(m_recordingStoppedMessage);
		m_exitCommand = replaceKeywordsUser(m_exitCommand);
		m_captureEngineExitingMessage = replaceKeywordsUser(m_captureEngineExitingMessage);
		m_initialLocalPreviewCommand = replaceKeywordsUser(m_initialLocalPreviewCommand);
		m_initialRemotePreviewCommand = replaceKeywordsUser(m_initialRemotePreviewCommand);
		m_initialLocalSurfCommand = replaceKeywordsUser(m_initialLocalSurfCommand);
		m_initialRemoteSurfCommand = replaceKeywordsUser(m_initialRemoteSurfCommand);
		m_changeSettingCommand = replaceKeywordsUser(m_changeSettingCommand);
		m_signalStatisticCommand = replaceKeywordsUser(m_signalStatisticCommand);
		m_pidChangeMessage = replaceKeywordsUser(m_pidChangeMessage);
		m_signalStatisticMessageStart = replaceKeywordsUser(m_signalStatisticMessageStart);
		m_initialEpgScanCommand = replaceKeywordsUser(m_initialEpgScanCommand);
		m_channelScanCommand = replaceKeywordsUser(m_channelScanCommand);
		m_providerScanCommand = replaceKeywordsUser(m_providerScanCommand);
		m_epgScanCommand = replaceKeywordsUser(m_epgScanCommand);
		m_stopEpgScanCommand = replaceKeywordsUser(m_stopEpgScanCommand);
		m_deviceListCommand = replaceKeywordsUser(m_deviceListCommand);
		m_streamTranscodingCommand = replaceKeywordsUser(m_streamTranscodingCommand);
		// Each finished message is expanded in place, since the list may hold several.
		for(int i = 0; i < m_epgScanFinishedMessages.size(); i++)
			m_epgScanFinishedMessages.set(i, replaceKeywordsUser(m_epgScanFinishedMessages.get(i)));

		return true;
	}

	public String getName()
	{
		return m_name;
	}

	public boolean isCanRecordMultiple()
	{
		return bCanRecordMultiple;
	}

	public boolean isStdin()
	{
		return m_bStdin;
	}

	public boolean isStdout()
	{
		return m_bStdout;
	}

	public boolean isExitTerminate()
	{
		return m_bExitTerminate;
	}

	public String getInitialCommand()
	{
		return m_initialCommand;
	}

	public String getInitialLocalPreviewCommand()
	{
		return m_initialLocalPreviewCommand;
	}

	public String getInitialRemotePreviewCommand()
	{
		return m_initialRemotePreviewCommand;
	}

	public String getInitialLocalSurfCommand()
	{
		return m_initialLocalSurfCommand;
	}

	public String getInitialRemoteSurfCommand()
	{
		return m_initialRemoteSurfCommand;
	}

	/**
	 * Any stream-transcoding text comes first, so its lines are sent before the engine's own
	 * change-setting lines.
	 */
	public String getChangeSettingCommand()
	{
		return m_streamTranscodingCommand + m_changeSettingCommand;
	}

	public String getSignalStatisticCommand()
	{
		return m_signalStatisticCommand;
	}

	public String getFrequencyStatisticCommand()
	{
		return m_frequencyStatisticCommand;
	}

	/**
	 * Transcoding lines come first here too, ahead of the engine's stop-recording lines.
	 */
	public String getStopRecordingCommand()
	{
		return m_streamTranscodingCommand + m_stopRecordingCommand;
	}

	public String getExitCommand()
	{
		return m_exitCommand;
	}

	/**
	 * Matches a line against a message that may contain "$rid" and requires the number there to
	 * equal rid. For "Rec $rid done" with "Rec 42 done", the prefix "Rec " is 4 characters and the
	 * suffix " done" is 5. The line is 11 long, so the middle is 11-4-5=2 characters starting at
	 * index 4, which gives "42". That is a match only when rid is 42.
	 */
	protected boolean isMessage(String nextLine, String checkMessage, long rid)
	{
		// An empty message counts as unconfigured and never matches, even against an empty line.
		if (checkMessage.isEmpty() || nextLine.isEmpty())
			return false;
		String keyword = "$rid";
		int midx = checkMessage.indexOf(keyword);
		if (midx >= 0)
		{
		    String message1 = checkMessage.substring(0, midx);
		    String message2 = checkMessage.substring(midx + keyword.length());
			if (nextLine.startsWith(message1) && nextLine.endsWith(message2))
			{
			    // A positive middle length also rejects lines where the prefix and suffix overlap.
			    if (nextLine.length() - message1.length() - message2.length() > 0)
			    {
			    	try
			    	{
			            // midx is a valid start in nextLine because nextLine begins with message1,
			            // whose length is midx. Text that is not a number, such as "Rec ab done",
			            // falls to the catch and gives false.
			            long idnum = Long.parseLong(nextLine.substring(midx, midx + (nextLine.length() - message1.length() - message2.length())));
			            if (rid != idnum)
			                return false;
			            return true;
			    	}
			        catch (Exception e)
			        {
			        }
			    }
			}
			return false;
		}
		

		// Without "$rid", only an exact match counts.
		return nextLine.equals(checkMessage);
	}

	/**
	 * Like the rid version, but any text of at least one character between the prefix and suffix
	 * counts, even if it is not a number.
	 */
	protected boolean isMessage(String nextLine, String checkMessage)
	{
		if (checkMessage.isEmpty() || nextLine.isEmpty())
			return false;
		String keyword = "$rid";
		int midx = checkMessage.indexOf(keyword);
		if (midx >= 0)
		{
		    String message1 = checkMessage.substring(0, midx);
		    String message2 = checkMessage.substring(midx + keyword.length());
		    return (nextLine.startsWith(message1) &&
		            nextLine.endsWith(message2) &&
		            nextLine.length() - message1.length() - message2.length() > 0);
		}

		return nextLine.equals(checkMessage);
	}

	/**
	 * Pulls the "$rid" number out of a matching line. It returns null when the message has no
	 * "$rid", the line doesn't fit it, or the middle text is not a number. Unlike isMessage, it
	 * has no empty-string guard.
	 */
	protected Long getRID(String nextLine, String checkMessage)
	{
		String keyword = "$rid";
		int midx = checkMessage.indexOf(keyword);
		if (midx >= 0)
		{
		    String message1 = checkMessage.substring(0, midx);
		    String message2 = checkMessage.substring(midx + keyword.length());
			if (nextLine.startsWith(message1) && nextLine.endsWith(message2))
			{
			    if (nextLine.length() - message1.length() - message2.length() > 0)
			    {
			    	try
			    	{
			    		return Long.parseLong(nextLine.substring(midx, midx + (nextLine.length() - message1.length() - message2.length())));
			    	}
			        catch (Exception e)
			        {
			        }
			    }
			}
		}
		
		return null;
	}

	/**
	 * Only the started, finished, error and stopped messages come in both a rid-checked form and a
	 * form that accepts any id.
	 */
	public boolean isRecordingStarted(String nextLine, long rid)
	{
	    return isMessage(nextLine, m_recordingStartedMessage, rid);
	}
	
    public boolean isRecordingStarted(String nextLine)
    {
        return isMessage(nextLine, m_recordingStartedMessage);
    }

	public boolean isRecordingFinished(String nextLine, long rid)
	{
		return isMessage(nextLine, m_recordingFinishedMessage, rid);
	}

    public boolean isRecordingFinished(String nextLine)
    {
        return isMessage(nextLine, m_recordingFinishedMessage);
    }

	public Long getRecordingFinished(String nextLine)
	{
		return getRID(nextLine, m_recordingFinishedMessage);
	}

	public boolean isRecordingError(String nextLine, long rid)
	{
		return isMessage(nextLine, m_recordingErrorMessage, rid);
	}

    public boolean isRecordingError(String nextLine)
    {
        return isMessage(nextLine, m_recordingErrorMessage);
    }

    public Long getRecordingError(String nextLine)
    {
        return getRID(nextLine, m_recordingErrorMessage);
    }

	public boolean isPidChange(String nextLine)
	{
		return isMessage(nextLine, m_pidChangeMessage);
	}

	/**
	 * Only gives a value when the PID change message contains "$rid".
	 */
	public Long getPidChange(String nextLine)
	{
		return getRID(nextLine, m_pidChangeMessage);
	}

	public boolean isRecordingStopped(String nextLine, long rid)
	{
		return isMessage(nextLine, m_recordingStoppedMessage, rid);
	}

	public boolean isRecordingStopped(String nextLine)
	{
		return isMessage(nextLine, m_recordingStoppedMessage);
	}

	/**
	 * Unlike isMessage, these plain equality tests have no empty check, so an empty line matches
	 * an unset "" message.
	 */
	public boolean isEpgScanStarted(String nextLine)
	{
		return nextLine.equals(m_epgScanStartedMessage);
	}
	
	/**
	 * Returns true if the line equals any of the configured finished messages; with none
	 * configured it is always false.
	 */
	public boolean isEpgScanFinished(String nextLine)
	{
	    for(int i = 0; i < m_epgScanFinishedMessages.size(); i++)
	    {
	    	if (m_epgScanFinishedMessages.get(i).equals(nextLine))
                return true;
	    }
        
		return false;
	}
	
	public boolean isCaptureEngineReady(String nextLine)
	{
	    return nextLine.equals(m_captureEngineReadyMessage);
	}
	
	public boolean isCaptureEngineExiting(String nextLine)
	{
	    return nextLine.equals(m_captureEngineExitingMessage);
	}	

	/**
	 * Statistic markers match by prefix, so the line may carry data after the marker. An empty
	 * marker would match every line.
	 */
	public boolean isSignalStatisticStart(String nextLine)
	{
		return nextLine.startsWith(m_signalStatisticMessageStart);
	}

	public boolean isSignalStatisticEnd(String nextLine)
	{
		return nextLine.startsWith(m_signalStatisticMessageEnd);
	}

	public boolean isFrequencyStatisticStart(String nextLine)
	{
		return nextLine.startsWith(m_frequencyStatisticMessageStart);
	}

	public boolean isFrequencyStatisticEnd(String nextLine)
	{
		return nextLine.startsWith(m_frequencyStatisticMessageEnd);
	}

	public String getChannelScanCommand()
	{
		return m_channelScanCommand;
	}

	public String getProviderScanCommand()
	{
		return m_providerScanCommand;
	}

	public String getInitialEpgScanCommand()
	{
	    return m_initialEpgScanCommand;
	}	
    
	public String getEpgScanCommand()
	{
	    return m_epgScanCommand;
	}
	
    public String getStopEpgScanCommand()
    {
        return m_stopEpgScanCommand;
    }

    public String getDeviceListCommand()
    {
        return m_deviceListCommand;
    }

    /**
     * Returns -1 unless the engine file gave a valid "Device Index Base".
     */
    public int getdeviceIndexBase()
    {
        return m_deviceIndexBase;
    }

   /**
    * Applies the substitutions in file order, each working on the previous result. With ":"→"_"
    * then "_"→"-", "a:b" becomes "a_b" and then "a-b".
    */
   public String formatFileName(String fileName)
    {
	   String result = fileName;

        for(int i = 0; i < m_charSubstitutionFroms.size(); i++)
            result = result.replace(m_charSubstitutionFroms.get(i), m_charSubstitutionTos.get(i));

        return result;
    }

	/**
	 * A repeated source token appends the new text on a new line instead of adding a second entry.
	 * Two "$x" lines with "p" and "q" give "p\nq", so one keyword can expand to several command
	 * lines.
	 */
	private void addKeyword(String from, String to)
	{
		for(int i = 0; i < m_keywordFroms.size(); i++)
		{
			if (m_keywordFroms.get(i).equals(from))
			{
			    m_keywordTos.set(i, m_keywordTos.get(i) + "\n" + to);
			    return;
			}
		}

		m_keywordFroms.add(from);
		m_keywordTos.add(to);
	}

	/**
	 * Replaces each source token in list order. A replacement that contains a later token is
	 * therefore expanded again by that later token.
	 */
	private String replaceKeywordsUser(String commandString)
	{
		String newCommandString = commandString;

		for(int i = 0; i < m_keywordFroms.size(); i++)
			newCommandString = newCommandString.replace(m_keywordFroms.get(i), m_keywordTos.get(i));

		return newCommandString;
	}

	/**
	 * Adds "$captureenginename" on top of the file's keywords. That name is only known once
	 * setEngine has succeeded.
	 */
	public String replaceKeywords(String commandString)
	{
		String newCommandString = replaceKeywordsUser(commandString);
		newCommandString = newCommandString.replace("$captureenginename", getName());

		return newCommandString;
	}

	/**
	 * Chooses the channel's transcoding profile, falling back to the "stream.transcoding" property
	 * and then to "Main". It appends the non-comment, non-blank lines of "<type>.stc" to the
	 * transcoding text. Because it appends, calling it twice without an setEngine in between adds
	 * the lines twice.
	 */
	public boolean setStreamTranscoding(Channel channel)
	{
		final DataStore dataStore = DataStore.getInstance();
		String type = channel.getStreamTranscoding();

		// "<Default>", null and empty all mean the channel has no profile of its own.
		if (type == null || type.isEmpty() || type.equals("<Default>"))
		{
			type = dataStore.getProperty("stream.transcoding", "Main");
			// An empty or "*UNDEFINED*" property also falls back to "Main".
			if (type.isEmpty() || type.equals("*UNDEFINED*"))
				type = "Main";
		}

		String fileName = dataStore.getProperty("Capture.engine.path", "util") + File.separator + type + ".stc";
		File file = new File(fileName);
		if (file.exists() && file.isFile())
		{
			if (file.length() > MAX_FILE_SIZE)
			{
				DVScheduler.log("Stream transcoding file (" + type + ") > " + MAX_FILE_SIZE + " bytes - too big, check for error");
				return false;
			}
		}
		else
		{
			DVScheduler.log("Stream transcoding file (" + type + ") doesn't exist");
			return false;
		}
	
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader(fileName));
			String line = null;
			while ((line = reader.readLine()) != null)
			{
				line = line.trim();
				// Lines are trimmed first, so indented "//" comments and blank lines are skipped
				// too.
				if (line.startsWith("//") || line.isEmpty())
					continue;
				// Each kept line ends with a newline, matching the multi-line command format built
				// in setEngine.
				m_streamTranscodingCommand += line + "\n";
			}
			reader.close();		
			return true;
		}
		catch (Exception e)
		{
			DVScheduler.log("Error reading stream transcoding file (" + type + ")");
			e.printStackTrace();
			return false;
		}
	}

	public String getStreamTranscodingCommand()
	{
		return m_streamTranscodingCommand;
	}
}
