public class Channel
{
	private String m_streamTranscoding;

	/**
	 * Tests pass null, an empty name and "<Default>"; the value is stored unchanged.
	 */
	public Channel(String streamTranscoding)
	{
		m_streamTranscoding = streamTranscoding;
	}

	public String getStreamTranscoding()
	{
		return m_streamTranscoding;
	}
}
