/*
 * Mutable data holder with package-private fields; displayName also starts empty.
 */
package info.selmevia.usageanalyzer;

/**
 * One active SIM. The subscriber id is empty, never null, when it cannot be read; the slot index
 * is 0-based.
 */
public class SimCard {
    String subscriberId = "";
    String displayName = "";
    int slotIndex = 0;
}
