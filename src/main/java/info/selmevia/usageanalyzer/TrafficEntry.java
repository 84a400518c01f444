/*
 * Mutable holder with one package-private field per column; strings start empty and counters at
 * zero.
 */
package info.selmevia.usageanalyzer;

/**
 * One row of the kernel's per-uid or per-interface traffic statistics.
 */
public class TrafficEntry {
    long idx = 0;
    String iface = "";
    String tag = "";
    long uid = 0;
    long cntSet = 0;
    long rxBytes = 0;
    long rxPackets = 0;
    long txBytes = 0;
    long txPackets = 0;
}
