/*
 * Turns a text stream into parsed fields. Callers loop on hasNext, read values with nextToken,
 * nextLong or nextInt, and call skip to move past the rest of a line. tokens and pos form the
 * shared cursor over the current line, and close releases the wrapped stream.
 */
package info.selmevia.usageanalyzer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a /proc statistics file as whitespace-separated tokens, line by line. skip() drops the
 * rest of the current line, so the next token starts the next line.
 */
public class StatsTokenReader implements Closeable {
    private final BufferedReader reader;
    private String[] tokens = null;
    private int pos = 0;

    public StatsTokenReader(InputStream in) {
        reader = new BufferedReader(new InputStreamReader(in));
    }

    /**
     * The loop exists because a blank line leaves tokens null, so reading continues until a line
     * has tokens; false comes only at end of stream. The trim keeps leading spaces from producing
     * an empty first token.
     */
    public boolean hasNext() throws IOException {
        while (tokens == null || pos >= tokens.length) {
            String line = reader.readLine();
            if (line == null) {
                return false;
            }
            line = line.trim();
            tokens = line.isEmpty() ? null : line.split("\\s+");
            pos = 0;
        }
        return true;
    }

    public String nextToken() throws IOException {
        if (!hasNext()) {
            throw new IOException("no more tokens");
        }
        return tokens[pos++];
    }

    /**
     * A malformed number is rethrown as IOException, so callers handle one exception type. The
     * token is consumed either way.
     */
    public long nextLong() throws IOException {
        try {
            return Long.parseLong(nextToken());
        } catch (NumberFormatException e) {
            throw new IOException(e);
        }
    }

    public int nextInt() throws IOException {
        return (int) nextLong();
    }

    /**
     * This drops nothing when no line has been read yet. To pass a header line, call hasNext or
     * read a token first.
     */
    public void skip() {
        tokens = null;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
