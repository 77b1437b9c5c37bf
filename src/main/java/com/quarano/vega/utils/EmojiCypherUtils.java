/*
 * Maps ints and bytes onto a fixed table of values and builds strings from them, using each chosen
 * value as a Unicode code point. The direct byte methods index the table with the unsigned byte,
 * giving one character per byte. byteArrayToEmojisShrinked instead sums groups of destLength bytes
 * and reduces each sum modulo the table size, giving a shorter string.
 */
package com.quarano.vega.utils;

public class EmojiCypherUtils {
    /**
     * 256 entries, one per unsigned byte value 0..255, so src & 0xFF always indexes within range.
     */
    public static final int[] EMOJIS_ARRAY = {
            8986, 8987, 9000, 9201, 9729, 9730, 9731, 9742, 9749, 9762, 9824, 9827,
            9829, 9830, 9851, 9875, 9878, 9881, 9917, 9924, 9935, 9937, 9939, 9940, 9970, 9971, 9976, 9981, 9986, 9993,
            10004, 10006, 10052, 10067, 10071, 10133, 10134, 11088, 127183, 127752, 127754, 127755, 127769, 127774,
            127786, 127789, 127796, 127797, 127798, 127804, 127805, 127809, 127812, 127813, 127814, 127815, 127817,
            127819, 127820, 127821, 127822, 127826, 127828, 127829, 127846, 127849, 127850, 127851, 127852, 127856,
            127866, 127868, 127870, 127873, 127874, 127880, 127890, 127905, 127907, 127908, 127911, 127912, 127914,
            127917, 127918, 127919, 127920, 127921, 127922, 127923, 127927, 127928, 127931, 127934, 127935, 127936,
            127937, 127938, 127941, 127942, 127944, 127949, 127950, 127952, 127954, 127955, 127956, 127957, 127958,
            127967, 127968, 127975, 127981, 127984, 127993, 127994, 128005, 128009, 128010, 128011, 128012, 128013,
            128014, 128018, 128024, 128026, 128027, 128028, 128029, 128031, 128034, 128041, 128043, 128045, 128046,
            128052, 128053, 128056, 128060, 128063, 128064, 128081, 128082, 128083, 128084, 128085, 128086, 128094,
            128099, 128121, 128123, 128125, 128128, 128137, 128138, 128139, 128141, 128142, 128161, 128163, 128164,
            128165, 128167, 128169, 128173, 128175, 128179, 128187, 128197, 128204, 128206, 128207, 128213, 128222,
            128225, 128227, 128230, 128247, 128264, 128269, 128274, 128276, 128293, 128294, 128295, 128296, 128297,
            128298, 128300, 128346, 128375, 128376, 128395, 128424, 128444, 128465, 128477, 128481, 128508, 128640,
            128641, 128642, 128657, 128658, 128659, 128661, 128663, 128668, 128672, 128674, 128678, 128680, 128682,
            128684, 128690, 128701, 128703, 128718, 128719, 128722, 128736, 128738, 128752, 128757, 128758, 129302,
            129313, 129344, 129345, 129348, 129349, 129360, 129362, 129363, 129364, 129365, 129366, 129367, 129368,
            129369, 129370, 129408, 129410, 129412, 129413, 129414, 129415, 129416, 129417, 129418, 129419, 129421,
            129423, 129424, 129425, 129472
    };

    public static String intToEmojisDirect(int src){
        int [] array = new int[1];
        // Java % keeps the sign of src, so src must be non-negative for the index to fall inside
        // the table.
        array[0] = EMOJIS_ARRAY[src % EMOJIS_ARRAY.length];
        return new String(array, 0, array.length);
    }

    public static String byteToEmojisDirect(byte src){
        int [] array = new int[1];
        // & 0xFF turns a signed byte such as -1 into 255 before indexing.
        array[0] = EMOJIS_ARRAY[src & 0xFF];
        return new String(array, 0, array.length);
    }

    public static String byteArrayToEmojisDirect(byte [] src){
        if (src == null){
            return null;
        }
        // One code point per input byte; an empty array gives an empty string.
        int [] emojisArray = new int[src.length];
        for (int i=0; i<src.length; i++){
            emojisArray[i] = EMOJIS_ARRAY[src[i] & 0xFF];
        }

        return new String(emojisArray, 0, emojisArray.length);
    }

    public static String byteArrayToEmojisShrinked(byte [] src, int destLength){
        if (src == null){
            return null;
        }
        // One output slot per group of destLength bytes, the last group possibly short: 5 bytes
        // with destLength 2 give ceil(2.5) = 3 slots, for bytes {0,1}, {2,3} and {4}.
        int [] emojisArray = new int[(int)Math.ceil(src.length * 1.0/destLength * 1.0)];
        int sum = 0;
        int byteCount = 0;
        int emojiIdx = 0;
        for (int i=0; i<src.length; i++){
            sum += (src[i] & 0xFF);
            byteCount++;
            // Flushes on every full group and on the final byte, so a short trailing group still
            // yields a character; resetting sum keeps the groups independent.
            if ((byteCount % destLength == 0) || (i == src.length-1)){
                emojisArray[emojiIdx++] = EMOJIS_ARRAY[sum % EMOJIS_ARRAY.length];
                sum = 0;
            }
        }
        return new String(emojisArray, 0, emojisArray.length);
    }
}
