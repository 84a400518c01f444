/*
 * Gathers network statistics from two sources. One is the xt_qtaguid files under /proc/net, read
 * either whole through readFileLowercase or token by token through StatsTokenReader. The other is
 * the ifconfig command, run as a child process. The probe methods return flags or status codes,
 * and the readers return lists filtered by an exact interface name. Each method catches the
 * failures it handles, prints the stack trace and falls back to a default: an empty string, false,
 * a status code, or the entries gathered before the error.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Scanner;

public class TrafficStatsReader {

    /**
     * Both files are opened anew on each call, and nothing read from them is kept between calls.
     */
    private static File statsFile = new File("/proc/net/xt_qtaguid/stats");
    private static File ifaceStatFmtFile = new File("/proc/net/xt_qtaguid/iface_stat_fmt");

    /**
     * hasIfconfigLinkLine runs this to call ifconfig with no interface argument.
     */
    public static final String[] ifconfigCommand = {"ifconfig"};

    public static String runIfconfig(String iface) {
        InputStream ins = null;
        Scanner s = null;
        Process p = null;
        try {
            // Passing an argument array runs ifconfig directly, with iface as one argument and no
            // shell between.
            String ifaceCommand[] = {"ifconfig", iface};
            p = Runtime.getRuntime().exec(ifaceCommand);
            ins = p.getInputStream();
            s = new Scanner(ins);
            s.useDelimiter("\n");
            StringBuilder sb = new StringBuilder();
            while (s.hasNext()) {
                String line = s.next();
                // Header, counter, collision and MTU lines are dropped, and every other line is
                // kept trimmed.
                if (line.contains("Link encap:") || line.contains("RX ") || line.contains("TX ") || line.contains("collision") || line.contains("MTU"))
                    continue;

                sb.append(line.trim()).append("\n");
            }

            String result = sb.toString();

            // The replacements split each label from its value onto separate lines. For example,
            // "inet addr:A  Bcast:B  Mask:M" becomes "inet addr", "A", "Bcast", "B", "Mask", "M".
            // The line "inet6 addr: X Scope:Link" first has " Scope" moved to a new line, and
            // "Scope:" then becomes "Scope" followed by "Link" on the next line.
            String result2 = result
                    .replace("  Mask:", "\nMask\n")
                    .replace("  Bcast:", "\nBcast\n")
                    .replace(" Scope", "\nScope")
                    .replace(" addr:", " addr\n")
                    .replace("Scope:", "Scope\n");

            return result2;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        } finally {
            // This cleanup runs on the normal return and after caught failures alike, so the child
            // process is destroyed in both cases.
            try {
                if (ins != null)
                    ins.close();
                if (s != null)
                    s.close();
                if (p != null)
                    p.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public static boolean hasIfconfigLinkLine() {
        InputStream ins = null;
        Scanner s = null;
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(ifconfigCommand);
            ins = p.getInputStream();
            s = new Scanner(ins);
            s.useDelimiter("\n");

            // Only the first output line is inspected, and it must contain "Link encap:" for the
            // method to return true.
            if (s.hasNext()) {
                String line = s.next();
                if (line.contains("Link encap:"))
                    return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        } finally {
            try {
                if (ins != null)
                    ins.close();
                if (s != null)
                    s.close();
                if (p != null)
                    p.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static boolean isIfaceStatFmtSupported() {
        boolean result = false;
        try {
            if (!ifaceStatFmtFile.exists())
                return false;

            if (!ifaceStatFmtFile.canRead())
                return false;

            String f = TrafficStatsReader.readFileLowercase(ifaceStatFmtFile);
            if (f == null)
                return false;

            // If the read fails, the returned "---" holds neither marker, so the method returns
            // false.
            if (f.contains("ifname") || f.contains("proc_net_xt_qtaguid_iface_stat_fmt"))
                result = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * -1: stats file missing or unreadable; 1: only entries of the given uid seen, or read error;
     * 2: an entry of another uid seen; android.R.id.list: stats file not found
     */
    public static int checkUidStats(Context c, int uid) {
        if (!statsFile.exists())
            return -1;

        if (!statsFile.canRead())
            return -1;

        StatsTokenReader st = null;
        try {
            st = new StatsTokenReader(new FileInputStream(statsFile));
            while (st.hasNext()) {
                String data = st.nextToken();
                // A header line whose first token is "idx" is skipped whole. The last branch skips
                // any other line that does not start with a number in the same way.
                if (data.equals("idx")) {
                    st.skip();
                } else if (AppUtils.isNumeric(data)) {
                    long idx = Long.parseLong(data);
                    data = st.nextToken(); // iface
                    data = st.nextToken(); // tag

                    // Fields are read in the order index, interface, tag, uid, and the int uid is
                    // widened to long for the comparison. For example, with uid 10050, the line "3
                    // wlan0 0x0 1000 ..." returns 2 at once. A file holding only 10050 rows
                    // reaches its end and returns 1. Returning inside the loop still runs the
                    // finally block that closes the reader.
                    long trafficUid = st.nextLong();

                    st.skip();              // rest of line

                    if (trafficUid != uid) {
                        return 2;
                    }
                } else {
                    st.skip();
                }
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            // This path is reached if the file disappears or becomes unopenable between the
            // exists/canRead checks and the open.
            return (android.R.id.list);
        } catch (IOException e) {
            e.printStackTrace();
            return 1;
        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return 1;
    }


    /**
     * Returns one TrafficEntry per stats line whose interface token equals iface exactly
     * (case-sensitive), in file order. For example, for "wlan0" the line "2 wlan0 0x0 10050 1 800
     * 6 400 5" gives uid 10050, cntSet 1, rx 800 bytes/6 packets and tx 400 bytes/5 packets. An
     * I/O error returns whatever was collected before it.
     */
    public static ArrayList<TrafficEntry> readUidStatsForIface(String iface, Context c) {
        ArrayList<TrafficEntry> result = new ArrayList<TrafficEntry>();

        StatsTokenReader st = null;
        try {
            st = new StatsTokenReader(new FileInputStream(statsFile));

            while (st.hasNext()) {
                String data = st.nextToken();
                if (data.equals("idx")) {
                    st.skip();
                } else if (AppUtils.isNumeric(data)) {
                    long idx = Long.parseLong(data);
                    data = st.nextToken(); // iface
                    if (iface.equals(data)) {
                        long rx_bytes, rx_packets, tx_bytes, tx_packets,
                                trafficUid, cnt_set;
                        String tag;

                        tag = st.nextToken();

                        trafficUid = st.nextLong();

                        cnt_set = st.nextLong();

                        rx_bytes = st.nextLong();
                        rx_packets = st.nextLong();

                        tx_bytes = st.nextLong();
                        tx_packets = st.nextLong();

                        st.skip();              // rest of line

                        TrafficEntry trafficItem = new TrafficEntry();
                        trafficItem.idx = idx;
                        trafficItem.iface = iface;
                        trafficItem.tag = tag;
                        trafficItem.uid = trafficUid;
                        trafficItem.cntSet = cnt_set;
                        trafficItem.rxBytes = rx_bytes;
                        trafficItem.rxPackets = rx_packets;
                        trafficItem.txBytes = tx_bytes;
                        trafficItem.txPackets = tx_packets;
                        result.add(trafficItem);
                    } else {
                        // A line for another interface is skipped once its interface token is
                        // read, so the next token read is the following line's index.
                        st.skip();
                    }
                } else {
                    st.skip();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }


    /**
     * Collects one IfaceStatDetail per iface_stat_fmt line whose first token equals iface. After
     * the name come sixteen counters: four totals, then receive TCP, UDP and other byte/packet
     * pairs, then the same six for transmit. The "ifname" header line is skipped, several matching
     * lines give several entries, and a missing file gives an empty list.
     */
    public static ArrayList<IfaceStatDetail> readIfaceStatDetails(String iface) {
        ArrayList<IfaceStatDetail> result = new ArrayList<IfaceStatDetail>();

        StatsTokenReader st = null;
        try {
            st = new StatsTokenReader(new FileInputStream(ifaceStatFmtFile));

            while (st.hasNext()) {
                String data = st.nextToken();
                if (data.equals("ifname")) {
                    st.skip();
                } else if (iface.equals(data)) {
                    long rxBytes = st.nextLong();
                    long rxPackets = st.nextLong();
                    long txBytes = st.nextLong();
                    long txPackets = st.nextLong();

                    long rxTcpBytes = st.nextLong();
                    long rxTcpPackets = st.nextLong();
                    long rxUdpBytes = st.nextLong();
                    long rxUdpPackets = st.nextLong();
                    long rxOtherBytes = st.nextLong();
                    long rxOtherPackets = st.nextLong();

                    long txTcpBytes = st.nextLong();
                    long txTcpPackets = st.nextLong();
                    long txUdpBytes = st.nextLong();
                    long txUdpPackets = st.nextLong();
                    long txOtherBytes = st.nextLong();
                    long txOtherPackets = st.nextLong();

                    st.skip();              // rest of line

                    IfaceStatDetail detail = new IfaceStatDetail();
                    detail.rxBytes = rxBytes;
                    detail.rxPackets = rxPackets;
                    detail.txBytes = txBytes;
                    detail.txPackets = txPackets;

                    detail.rxTcpBytes = rxTcpBytes;
                    detail.rxTcpPackets = rxTcpPackets;
                    detail.rxUdpBytes = rxUdpBytes;
                    detail.rxUdpPackets = rxUdpPackets;
                    detail.rxOtherBytes = rxOtherBytes;
                    detail.rxOtherPackets = rxOtherPackets;

                    detail.txTcpBytes = txTcpBytes;
                    detail.txTcpPackets = txTcpPackets;
                    detail.txUdpBytes = txUdpBytes;
                    detail.txUdpPackets = txUdpPackets;
                    detail.txOtherBytes = txOtherBytes;
                    detail.txOtherPackets = txOtherPackets;

                    result.add(detail);
                } else {
                    st.skip();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    static String readFileLowercase(File f) {
        Scanner s2 = null;
        try {
            s2 = new Scanner(f);
            // The whole file becomes one lowercased token. An empty or missing file makes the call
            // throw, and the method then returns "---" rather than null.
            return s2.useDelimiter("\\A").next().toLowerCase(Locale.US);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (s2 != null)
                s2.close();
        }
        return "---";
    }
}
