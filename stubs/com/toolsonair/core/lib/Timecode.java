package com.toolsonair.core.lib;

/** Stand-in for the workflow host's API. */
public class Timecode {
    private final int[] fields = new int[4];
    private final boolean valid;

    /** Parses HH:MM:SS:FF; anything else, or a field out of range, gives an invalid timecode. */
    public Timecode(String _text) {
        int[] max = { 24, 60, 60, 30 };
        boolean ok = _text != null && _text.matches("\\d\\d:\\d\\d:\\d\\d:\\d\\d");
        for (int i = 0; ok && i < 4; i++) {
            fields[i] = Integer.parseInt(_text.substring(3 * i, 3 * i + 2));
            ok = fields[i] < max[i];
        }
        valid = ok;
    }

    public boolean isValid() {
        return valid;
    }

    @Override
    public String toString() {
        return String.format("%02d:%02d:%02d:%02d", fields[0], fields[1], fields[2], fields[3]);
    }
}
