import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The scheduler's part of an EPG scan: loads the engine named in scan.ce, prints the commands to
 * send, then says which message each line that the capture program prints on standard input is.
 */
public class EpgScan
{
	/**
	 * Exits with status 1 when the engine named in scan.ce cannot be loaded, so no commands are
	 * printed.
	 */
	public static void main(String[] args) throws Exception
	{
		CaptureEngine engine = new CaptureEngine();
		if (!engine.setEngine(CaptureEngine.TYPE_INTERNAL_EPG_SCAN))
			System.exit(1);
		System.out.println("Initial EPG scan command: " + engine.replaceKeywords(engine.getInitialEpgScanCommand()));
		System.out.print("EPG scan command: " + engine.replaceKeywords(engine.getEpgScanCommand()));

		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		String line = null;
		while ((line = reader.readLine()) != null)
		{
			String message = "no message";
			// Checks run in this order and the first match wins, so a line matching several
			// messages gets only the earliest label.
			if (engine.isCaptureEngineReady(line))
				message = "engine ready";
			else if (engine.isEpgScanStarted(line))
				message = "EPG scan started";
			else if (engine.isEpgScanFinished(line))
				message = "EPG scan finished";
			else if (engine.isCaptureEngineExiting(line))
				message = "engine exiting";
			System.out.println(line + ": " + message);
		}
	}
}
