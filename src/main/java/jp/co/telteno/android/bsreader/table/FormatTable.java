/*
 * A fixed table of seven entries read by position through static getters; a position outside 0..6
 * throws ArrayIndexOutOfBoundsException. Each entry holds a value, an optional eight-element map
 * with its extra number, and a boolean flag.
 */
package jp.co.telteno.android.bsreader.table;

public class FormatTable {

  /**
   * Only the last entry sets flag, and none passes an index, so getIndex returns 0 for every
   * entry.
   */
  private static final FormatEntry[] formats =
  {
    new FormatEntry(8),
    new FormatEntry(10),
    new FormatEntry(11),
    new FormatEntry(14),
    new FormatEntry(17),
    new FormatEntry(21, 4, new int[]{ 0, 3, 5, 1, 7, 6, 2, 4 }),
    new FormatEntry(30, 56, new int[]{ 6, 4, 5, 1, 7, 3, 2, 0 }, true),
  };

  public static int getIndex(int i)
  {
    return formats[i].getIndex();
  }

  public static int getExtra(int i)
  {
    return formats[i].getExtra();
  }

  public static int[] getMap(int i)
  {
    return formats[i].getMap();
  }

  public static int count()
  {
    return formats.length;
  }

  public static int getValue(int i)
  {
    return formats[i].getValue();
  }

  public static boolean isFlag(int i)
  {
    return formats[i].isFlag();
  }

  private static class FormatEntry
  {
    /**
     * In the longer forms the second argument is stored as extra and the boolean as flag.
     */
    public FormatEntry(int value)
    {
      this(value, 0, null, false, 0);
    }

    public FormatEntry(int value, int flag, int[] map)
    {
      this(value, flag, map, false);
    }

    public FormatEntry(int value, int flag, int[] map, boolean type)
    {
      this(value, flag, map, type, 0);
    }

    public FormatEntry(int value, int flag, int[] map, boolean type, int index)
    {
      init(value, flag, map);
      this.flag = type;
      this.index = index;
    }

    private void init(int value, int extra, int[] map)
    {
      this.value = value;
      // Without a map, extra is forced to 0 whatever was passed.
      if ( map == null )
      {
        this.extra = 0;
        this.map = null;
        return;
      }
      this.extra = extra;
      // Exactly eight elements are copied, so a shorter map throws and a longer one is truncated;
      // later changes to the caller's array do not reach the table.
      this.map = new int[8];
      for ( int i = 0; i < 8; ++i )
        this.map[i] = map[i];
    }

    public int getIndex()
    {
      return index;
    }

    public int getExtra()
    {
      return extra;
    }

    public int[] getMap()
    {
      if ( map == null )
        return null;
      // Returns a fresh copy so callers cannot alter the shared table.
      int[] map_ = new int[8];
      for ( int i = 0; i < 8; ++i )
        map_[i] = map[i];
      return map_;
    }

    public int getValue()
    {
      return value;
    }

    public boolean isFlag()
    {
      return flag;
    }

    private int value;
    private int extra;
    private int[] map;
    private boolean flag;
    private int index;
  }

}
