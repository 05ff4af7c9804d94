import java.io.DataInputStream;
import java.io.IOException;

public final class Keyframes {
    private int kind;
    private int[] values;
    private int[] keys;
    private int[] types;
    private int totalLength;
    private static final int[] EMPTY = new int[0];

    public Keyframes(int type, int length) {
        kind = type;
        totalLength = length;
    }

    public final void read(DataInputStream stream, boolean byteWided) throws IOException {
        int count;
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
            int key = stream.readInt();
            keys[i] = key;
            types[i] = stream.read();
            int value = -1;
            if (kind == 0 || kind == 3 || kind == 4) {
                value = stream.readInt();
            } else if (kind == 1 || kind == 2) {
                if (byteWided) {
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
            return kind == 0 ? -8355712 : ((kind == 3 || kind == 4) ? 1024 : 0);
        }
        int activeIdx = -1;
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
        int time2 = time - keys[activeIdx];
        int endTime;
        int nextIdx;
        if ((nextIdx = activeIdx + 1) == keys.length) {
            if (!cyclic) {
                return values[activeIdx];
            }
            nextIdx = 0;
            endTime = totalLength - keys[activeIdx];
        } else {
            endTime = keys[nextIdx] - keys[activeIdx];
        }
        if (currentType == 0) {
            return kind == 0 ? Assets.smooth(values[activeIdx], values[nextIdx], time2, endTime) : Assets.linear(values[activeIdx], values[nextIdx], time2, endTime);
        } else {
            return -1;
        }
    }

    public final int size() {
        return keys.length;
    }
}
