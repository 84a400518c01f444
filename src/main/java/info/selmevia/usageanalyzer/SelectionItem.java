package info.selmevia.usageanalyzer;

/**
 * The uid starts at -1; label and packageName start empty, not null.
 */
public class SelectionItem
{
	public int uid;
	public String label;
	public String packageName;
	
	public SelectionItem()
	{
		this.uid = -1;
		this.label = "";
		this.packageName = "";
	}
}
