/**
 * Hook the MIDlet hands to GameController: switches the whole game to another language
 * (GameController calls it from its constructor and for actions 30 and 34).
 */
public interface DCHook
{
	void setLanguage(int languageIndex);
}
