/*
 * Holds one animation track of keyed integer values and evaluates it at a given time. read fills
 * three parallel arrays from a stream: key time, key type and value. sample then finds the key in
 * effect and either holds its value or interpolates toward the next key, wrapping to the first key
 * when cyclic.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Keyframes {
    private int kind;
    private int[] values;
    private int[] keys;
    private int[] types;
    private int totalLength;
    private static final int[] EMPTY = new int[0];

    public Keyframes(int trackKind, int length) {
        kind = trackKind;
        totalLength = length;
    }

    public final void read(DataInputStream stream, boolean compact) throws IOException {
        int count;
        // The key count is one byte from read(), so a non-empty track holds 1 to 255 keys; a zero
        // count shares the EMPTY array across all three fields.
        if ((count = stream.read()) == 0) {
            values = EMPTY;
            keys = EMPTY;
            types = EMPTY;
        } else {
            values = new int[count];
            keys = new int[count];
            types = new int[count];
        }
        for (int i = 0; i < count; i++) {
            keys[i] = stream.readInt();
            types[i] = stream.read();
            int value = -1;
            // Value width depends on the kind: kinds 0, 3, 4 and 5 read four bytes, and kinds 1
            // and 2 read one byte when compact or two otherwise; any other kind stores -1 without
            // reading.
            if (kind == 0 || kind == 3 || kind == 4) {
                value = stream.readInt();
            } else if (kind == 1 || kind == 2) {
                if (compact) {
                    value = stream.readByte();
                } else {
                    value = stream.readShort();
                }
            } else if (kind == 5) {
                value = stream.readInt();
            }
            values[i] = value;
        }
    }

    public final int sample(int time, boolean cyclic) {
        if (keys.length == 0) {
            return kind == 0 ? Painter.NEUTRAL : ((kind == 3 || kind == 4) ? 1024 : 0);
        }
        int activeIdx = -1;
        // Scans backward for the last key at or before time; a time before the first key returns
        // the first value unchanged.
        for (int i = keys.length - 1; i >= 0; --i) {
            if (time >= keys[i]) {
                activeIdx = i;
                break;
            }
        }
        if (activeIdx == -1) {
            return values[0];
        }
        int currentType;
        if ((currentType = types[activeIdx]) == 1) {
            return values[activeIdx];
        }
        int elapsed = time - keys[activeIdx];
        int span;
        int nextIdx;
        if ((nextIdx = activeIdx + 1) == keys.length) {
            if (!cyclic) {
                return values[activeIdx];
            }
            nextIdx = 0;
            // The wrapping span runs from the last key to the track end. For example, with keys
            // {0, 100}, totalLength 200 and time 150, elapsed is 50 and span is 100, so the result
            // moves from values[1] halfway toward values[0].
            span = totalLength - keys[activeIdx];
        } else {
            span = keys[nextIdx] - keys[activeIdx];
        }
        if (currentType == 0) {
            return kind == 0 ? Assets.blendColor(values[activeIdx], values[nextIdx], elapsed, span) : Assets.linear(values[activeIdx], values[nextIdx], elapsed, span);
        } else {
            return -1;
        }
    }

    public final int size() {
        return keys.length;
    }
}
