import java.util.Properties;

/**
 * The program's one settings store. getProperty(name, default) returns the value set under that
 * name with setProperty, else the default.
 */
public class DataStore extends Properties
{
	/**
	 * Created once on class load and shared by every caller, so tests clear it afterwards.
	 */
	private static final DataStore m_instance = new DataStore();

	public static DataStore getInstance()
	{
		return m_instance;
	}
}
