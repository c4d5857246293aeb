package org.valnevo.sdo.wallpaper.patch;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a tile (rectangular area of an image painted with a solid color) and identifies the range of pixels it
 * covers and the color it should be filled with.
 */
public class ImageTile
{
   //Known tile constants, used to select which tiles to fill

   final private static String COMP094335193 = "COMP094335193";
   final private static String COMP211193171 = "COMP211193171";
   final private static String COMP304211171 = "COMP304211171";
   final private static String COMPHMI171 = "COMPHMI171";
   final private static String HMIB = "HMIB";
   final private static String HMIBC = "HMIBC";
   final private static String HMII = "HMII";
   final private static String HMIIC = "HMIIC";
   final private static String HMID = "HMID";
   final private static String HMIIF = "HMIIF";
   /**
    * Type strings are HashMap keys, so imageType must match them exactly, including case.
    */
   final private static String AIA_0094 = "aia_0094";
   final private static String AIA_0131 = "aia_0131";
   final private static String AIA_0171 = "aia_0171";
   final private static String AIA_0193 = "aia_0193";
   final private static String AIA_0211 = "aia_0211";
   final private static String AIA_0304 = "aia_0304";
   final private static String AIA_0335 = "aia_0335";
   final private static String AIA_1600 = "aia_1600";
   final private static String AIA_1700 = "aia_1700";
   final private static String AIA_4500 = "aia_4500";

   /**
    * Only these four square sizes have tile tables; any other size yields null.
    */
   final private static int SIZE_512 = 512;
   final private static int SIZE_1024 = 1024;
   final private static int SIZE_2048 = 2048;
   final private static int SIZE_4096 = 4096;

   /**
    * Horizontal pixel distance from upper-left corner of image.
    */
   public int xOffset;
   /**
    * Vertical pixel distance from upper-left corner of image.
    */
   public int yOffset;
   /**
    * Number of pixels in width.
    */
   public int columns;
   /**
    * Number of pixels in height.
    */
   public int rows;
   /**
    * Color value to fill the tile area with.
    */
   public int fillValue;
   /**
    * Pixels to fill the tile area with.
    */
   public int[] pixels;

   /**
    * Construct a new instance with the specified properties.
    *
    * @param xOffset Horizontal pixel distance from upper-left corner of image.
    * @param yOffset Vertical pixel distance from upper-left corner of image.
    * @param columns Number of pixels in width.
    * @param rows Number of pixels in height.
    * @param fillValue Color value to fill the tile area with.
    */
   private ImageTile(int xOffset, int yOffset, int columns, int rows, int fillValue)
   {
      this.xOffset = xOffset;
      this.yOffset = yOffset;
      this.columns = columns;
      this.rows = rows;
      this.fillValue = fillValue;

      // One int per pixel, columns × rows; e.g. the 512 "1" tile holds 247 × 17 = 4199 entries.
      this.pixels = new int[columns * rows];
      // Every pixel gets the same value; all tables here pass 0.
      Arrays.fill(pixels, fillValue);
   }

   /**
    * Find the tile data for a certain image type and image size. Tiles are specific to each filter and size.
    *
    * @param imageType The SDO image type represented by the tile
    * @param size The width and height for square images
    * @return The known tiles for the type and image size, or null
    */
   public static List<ImageTile> findTiles(String imageType, int size)
   {
      List<ImageTile> tiles = null;
      // The code map is rebuilt on each call; types sharing a code share one layout, e.g. every
      // aia_ type uses "1".
      final String code = tileCodeMap().get(imageType);
      if (code != null)
      {
         // Builds a fresh map of new tiles per call, so callers may alter pixels without affecting
         // later calls.
         final Map<String, List<ImageTile>> allForSize = tilesForSize(size);
         if (allForSize != null)
            tiles = allForSize.get(code);
      }
      // Null for an unknown type or unsupported size, so callers must check.
      return tiles;
   }

   //*********************TILE DATA TABLES****************************
   private static Map<String,String> tileCodeMap()
   {
      // Code strings only need to match the keys used in every tilesForNNN table.
      Map<String,String> codes = new HashMap<String,String>();
      codes.put(AIA_0094, "1");
      codes.put(AIA_0131, "1");
      codes.put(AIA_0171, "1");
      codes.put(AIA_0193, "1");
      codes.put(AIA_0211, "1");
      codes.put(AIA_0304, "1");
      codes.put(AIA_0335, "1");
      codes.put(AIA_1600, "1");
      codes.put(AIA_1700, "1");
      codes.put(AIA_4500, "1");
      codes.put(COMP094335193, "+1");
      codes.put(COMP211193171, "+2");
      codes.put(COMP304211171, "+3");
      codes.put(COMPHMI171, "-1");
      codes.put(HMIB, "-2");
      codes.put(HMIBC, "-2");
      codes.put(HMID, "-3");
      codes.put(HMII, "-3");
      codes.put(HMIIC, "-2");
      codes.put(HMIIF, "-2");
      return codes;
   }

   /**
    * Exact match only; e.g. 2000 returns null rather than the nearest table.
    */
   private static Map<String, List<ImageTile>> tilesForSize(int size)
   {
      if (size == SIZE_512)
      {
         return tilesFor512();
      }
      else if (size == SIZE_1024)
      {
         return tilesFor1024();
      }
      else if (size == SIZE_2048)
      {
         return tilesFor2048();
      }
      else if (size == SIZE_4096)
      {
         return tilesFor4096();
      }
      return null;
   }

   /**
    * Coordinates are pixels of a 512×512 image; e.g. the "1" tile spans x 4–250, y 490–506, inside
    * 0–511.
    */
   private static Map<String, List<ImageTile>> tilesFor512()
   {
      Map<String, List<ImageTile>> tiles = new HashMap<String, List<ImageTile>>();
      tiles.put("1", Arrays.asList(new ImageTile(4, 490, 247, 17, 0)));
      // The right-hand tile is identical for +1, +2 and +3; only the left tile differs.
      tiles.put("+1", Arrays.asList(new ImageTile(0, 456, 130, 41, 0), new ImageTile(378, 469, 130, 40, 0)));
      tiles.put("+2", Arrays.asList(new ImageTile(0, 477, 130, 29, 0), new ImageTile(378, 469, 130, 40, 0)));
      tiles.put("+3", Arrays.asList(new ImageTile(0, 439, 130, 66, 0), new ImageTile(378, 469, 130, 40, 0)));
      tiles.put("-1", Arrays.asList(new ImageTile(0, 486, 128, 10, 0)));
      tiles.put("-2", Arrays.asList(new ImageTile(0, 496, 172, 9, 0)));
      tiles.put("-3", Arrays.asList(new ImageTile(0, 505, 135, 7, 0)));
      return tiles;
   }

   /**
    * Values are near but not exactly double the 512 table (247 wide becomes 489), so each size is
    * listed separately.
    */
   private static Map<String, List<ImageTile>> tilesFor1024()
   {
      Map<String, List<ImageTile>> tiles = new HashMap<String, List<ImageTile>>();
      tiles.put("1", Arrays.asList(new ImageTile(8, 986, 489, 25, 0)));
      tiles.put("+1", Arrays.asList(new ImageTile(0, 919, 260, 72, 0), new ImageTile(758, 938, 257, 80, 0)));
      tiles.put("+2", Arrays.asList(new ImageTile(0, 956, 260, 53, 0), new ImageTile(758, 938, 257, 80, 0)));
      tiles.put("+3", Arrays.asList(new ImageTile(0, 880, 259, 130, 0), new ImageTile(758, 938, 257, 80, 0)));
      tiles.put("-1", Arrays.asList(new ImageTile(0, 974, 253, 18, 0)));
      tiles.put("-2", Arrays.asList(new ImageTile(0, 992, 341, 16, 0)));
      tiles.put("-3", Arrays.asList(new ImageTile(0, 1013, 268, 11, 0)));
      return tiles;
   }

   private static Map<String, List<ImageTile>> tilesFor2048()
   {
      Map<String, List<ImageTile>> tiles = new HashMap<String, List<ImageTile>>();
      tiles.put("1", Arrays.asList(new ImageTile(19, 1971, 975, 50, 0)));
      tiles.put("+1", Arrays.asList(new ImageTile(0, 1837, 520, 148, 0), new ImageTile(1519, 1877, 509, 157, 0)));
      tiles.put("+2", Arrays.asList(new ImageTile(0, 1912, 520, 106, 0), new ImageTile(1519, 1877, 509, 157, 0)));
      tiles.put("+3", Arrays.asList(new ImageTile(0, 1762, 520, 258, 0), new ImageTile(1519, 1877, 509, 157, 0)));
      tiles.put("-1", Arrays.asList(new ImageTile(0, 1950, 504, 32, 0)));
      tiles.put("-2", Arrays.asList(new ImageTile(0, 1987, 679, 28, 0)));
      tiles.put("-3", Arrays.asList(new ImageTile(0, 2026, 529, 22, 0)));
      return tiles;
   }

   /**
    * The "+3" left tile alone is 1031 × 511 = 526,841 ints, about 2 MB, allocated on each call.
    */
   private static Map<String, List<ImageTile>> tilesFor4096()
   {
      Map<String, List<ImageTile>> tiles = new HashMap<String, List<ImageTile>>();
      tiles.put("1", Arrays.asList(new ImageTile(41, 3942, 1924, 99, 0)));
      tiles.put("+1", Arrays.asList(new ImageTile(0, 3676, 1030, 288, 0), new ImageTile(3040, 3755, 1015, 311, 0)));
      tiles.put("+2", Arrays.asList(new ImageTile(0, 3825, 1031, 202, 0), new ImageTile(3040, 3755, 1015, 311, 0)));
      tiles.put("+3", Arrays.asList(new ImageTile(0, 3526, 1031, 511, 0), new ImageTile(3040, 3755, 1015, 311, 0)));
      tiles.put("-1", Arrays.asList(new ImageTile(0, 3902, 1006, 60, 0)));
      tiles.put("-2", Arrays.asList(new ImageTile(0, 3976, 1356, 51, 0)));
      tiles.put("-3", Arrays.asList(new ImageTile(0, 4054, 1054, 39, 0)));
      return tiles;
   }
}
