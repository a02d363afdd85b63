public class DVScheduler
{
	/**
	 * Writes each message as one line to standard output.
	 */
	public static void log(String message)
	{
		System.out.println(message);
	}
}
