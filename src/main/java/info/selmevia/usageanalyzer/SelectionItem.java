package info.selmevia.usageanalyzer;

/**
 * Position starts at -1; name and value start empty, not null.
 */
public class SelectionItem
{
	public int position;
	public String name;
	public String value;
	
	public SelectionItem()
	{
		this.position = -1;
		this.name = "";
		this.value = "";
	}
}
