/*
 * Reads the per-interface counters file under /proc/net/xt_qtaguid in two ways. hasActiveIface
 * loads the whole file through readFileLowercase and tests it for substrings. readIfaceTotals
 * splits it line by line into TrafficEntry objects. Both use the one static File, and neither lets
 * an exception escape: each prints the stack trace and returns false or the entries collected so
 * far.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Scanner;

public class IfaceStatsReader {

    private static File ifaceStatAllFile = new File("/proc/net/xt_qtaguid/iface_stat_all");


    /**
     * Checks whether iface_stat_all mentions any known interface name.
     */
    public static boolean hasActiveIface() {
        boolean result = false;
        try {
            if (!ifaceStatAllFile.exists())
                return false;

            if (!ifaceStatAllFile.canRead())
                return false;

            String f = IfaceStatsReader.readFileLowercase(ifaceStatAllFile);
            if (f == null)
                return false;

            // These are plain substring tests over the whole lowercased text, so a match inside a
            // longer word also counts. A failed read yields "---", which matches none of them and
            // gives false.
            if (f.contains("wlan") || f.contains("lo") || f.contains("p2p")
                    || f.contains("eth") || f.contains("em") || f.contains("tun")
                    || f.contains("rmnet"))
                result = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static ArrayList<TrafficEntry> readIfaceTotals(Context c) {
        ArrayList<TrafficEntry> result = new ArrayList<TrafficEntry>();
        StatsTokenReader st = null;
        try {
            // Tokens are read per line in this order: name, active flag, four ignored counters,
            // receive bytes, receive packets, transmit bytes, transmit packets. For example,
            // "wlan0 1 0 0 0 0 5000 40 3000 30" gives wlan0 with rx 5000/40 and tx 3000/30.
            st = new StatsTokenReader(new FileInputStream(ifaceStatAllFile));

            while (st.hasNext()) {
                String iface = st.nextToken();
                int activeState = st.nextInt();

                long rxBytes, rxPackets, txBytes, txPackets;
                TrafficEntry trafficItem = new TrafficEntry();

                st.nextLong();
                st.nextLong();
                st.nextLong();
                st.nextLong();

                rxBytes = st.nextLong();
                rxPackets = st.nextLong();

                txBytes = st.nextLong();
                txPackets = st.nextLong();

                st.skip();                      // rest of line

                // The line is consumed before this check, so a dropped entry still leaves the
                // reader at the next line's name token.
                if (activeState == 0) {         // if inactive, don't further parse, go to next line
                    continue;
                }

                trafficItem.rxBytes = rxBytes;
                trafficItem.txBytes = txBytes;
                trafficItem.rxPackets = rxPackets;
                trafficItem.txPackets = txPackets;
                trafficItem.iface = iface;

                result.add(trafficItem);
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
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // file as one token. Locale.US keeps the lowercasing independent of the device locale.
            // An empty or missing file throws here, and the method returns "---" instead of null.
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
