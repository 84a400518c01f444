/*
 * Holder for one permission row, with package-private fields and no behaviour.
 */
package info.selmevia.usageanalyzer;

/**
 * New instances start with an empty label and both flags false.
 */
public class PermissionItem {		
	String label = "";
	boolean granted = false;
	boolean dangerous = false;
}
