package info.selmevia.usageanalyzer;

/**
 * Call type with a label and a count. Defaults are type 0, empty label and count 0.
 */
public class UsageItem {
    public UsageItem() {

    }

    public int type = 0;
    public String label = "";
    public int count = 0;
}
