/*
 * Holds a title, summary and detail text, each starting empty.
 */
package info.selmevia.usageanalyzer;

public class TextInfo
{
	public String title;
	public String summary;
	public String detail;
	
	public TextInfo()
	{
		this.title = "";
		this.summary = "";
		this.detail = "";
	}
}
