/*
 * Holder of counters that all start at zero; long fields let byte totals pass the int limit of
 * about two gigabytes.
 */
package info.selmevia.usageanalyzer;

/**
 * One row of iface_stat_fmt: rx and tx totals, then rx and tx split into tcp, udp and other, each
 * as bytes and packets.
 */
public class IfaceStatDetail {
    long rxBytes, rxPackets, txBytes, txPackets;
    long rxTcpBytes, rxTcpPackets, rxUdpBytes, rxUdpPackets, rxOtherBytes, rxOtherPackets;
    long txTcpBytes, txTcpPackets, txUdpBytes, txUdpPackets, txOtherBytes, txOtherPackets;
}
