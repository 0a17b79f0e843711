public final class ColorUtil {

    /**
     * Packs separate red, green and blue channel values into a packed 0xRRGGBB colour integer.
     *
     * @param red   red channel (0-255)
     * @param green green channel (0-255)
     * @param blue  blue channel (0-255)
     * @return the packed colour value
     */
    public static final int rgb(int red, int green, int blue) {
        // Channels are not masked, so 256 spills into the next channel: rgb(0, 256, 0) is
        // 0x010000.
        return 0
                | (red << 16)
                | (green << 8)
                | (blue << 0);
    }

}
