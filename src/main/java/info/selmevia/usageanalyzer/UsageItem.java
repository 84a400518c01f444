package info.selmevia.usageanalyzer;

/**
 * Ranked label with a count. Defaults are rank 0, empty label and count 0.
 */
public class UsageItem {
    public UsageItem() {

    }

    public int rank = 0;
    public String label = "";
    public int count = 0;
}
