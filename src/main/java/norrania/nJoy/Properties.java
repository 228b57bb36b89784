/*
 * File names for the stored settings and the saved computer list.
 */
package norrania.nJoy;

public class Properties 
{
	public static final String SettingsFile 	 = "nJoy_settings.ini";
	public static final String ComputerListFile = "computers.list";
}
