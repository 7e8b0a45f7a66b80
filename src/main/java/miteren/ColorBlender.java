/*
 * Averages four packed ARGB colours channel by channel in linear light. Each 8-bit value is raised
 * to the power 2.2 through a 256-entry table built once, the four results are averaged, and the
 * average is raised to 1/2.2 and truncated. Two 255s and two 0s give 186, not 127.
 */
package miteren;

public final class ColorBlender {
  private static final float[] gammaTable;

  static {
    float[] table = new float[256];

    for (int i = 0; i < 256; i++) {
      table[i] = ((float) Math.pow(i / 255.0D, 2.2D));
    }

    gammaTable = table;
  }

  public static int blendColors(int a, int b, int c, int d, boolean alpha) {
    // In alpha mode, inputs with alpha 0 become 0 so their colour does not tint the mix, and a
    // blended alpha below 96 is forced to 0.
    if (alpha) {
      if (a >>> 24 == 0) {
        a = 0;
      }

      if (b >>> 24 == 0) {
        b = 0;
      }

      if (c >>> 24 == 0) {
        c = 0;
      }

      if (d >>> 24 == 0) {
        d = 0;
      }

      int na = blendChannel(a, b, c, d, 24);
      int nr = blendChannel(a, b, c, d, 16);
      int ng = blendChannel(a, b, c, d, 8);
      int nb = blendChannel(a, b, c, d, 0);

      if (na < 96) {
        na = 0;
      }

      return na << 24 | nr << 16 | ng << 8 | nb;
    }

    return blendChannel(a, b, c, d, 24) << 24 | blendChannel(a, b, c, d, 16)
                                                << 16 | blendChannel(a, b, c, d, 8) << 8 | blendChannel(
        a, b, c, d, 0);
  }

  // Averages one channel of four colours in linear space and converts back with gamma 1/2.2
  private static int blendChannel(int a, int b, int c, int d, int shift) {
    return (int) (Math.pow((gammaTable[(a >> shift & 0xFF)] + gammaTable[(b >> shift & 0xFF)] + gammaTable[(c >> shift & 0xFF)] + gammaTable[(d >> shift & 0xFF)]) * 0.25F, 0.45454545454545453D) * 255.0D);
  }
}
