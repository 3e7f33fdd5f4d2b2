/*
 * Parses a raw memory image read from the connected device into measurement records and merges
 * them into the application's global data. analyse copies the global name lists into a working
 * Data object and hands it to the A17 or A00 reader chosen by Global.productId. It then copies the
 * per-device counters back, appends the new records, installs the extended name lists and sorts.
 * Both readers walk, for each connected device, a linked chain of fixed-size cells in the shared
 * byte array mem, resolve each cell's date record and timestamp, and skip timestamps already
 * present globally. Name tables for objects, materials and fasteners come partly from text
 * resources and partly from the image, and are mapped to list ids before any cell is read.
 */
import java.io.UnsupportedEncodingException;
import java.util.GregorianCalendar;
import java.util.Locale;

class Analyzer {
  /**
   * Reads the image from Global.memory and fills Global.data. The nine counters are static, so
   * they are zeroed first; otherwise a second call would add its tallies to those of the previous
   * one.
   */
  static public void analyse() {
    agDataRead = 0;
    agDataAdded = 0;
    agDataMatched = 0;
    osDataRead = 0;
    osDataAdded = 0;
    osDataMatched = 0;
    nkDataRead = 0;
    nkDataAdded = 0;
    nkDataMatched = 0;
    // Cached in a static so every helper, including the nested readers, reads the same image
    // without it being passed around.
    mem = Global.memory;
    // The readers append generated name entries to this working object's lists. The global name
    // lists are only replaced at the end, once reading has finished.
    Data data = new Data();
    for (int i = 0; i < Global.data.agObjList.getCount(); i++) data.agObjList.add(Global.data.agObjList.getItem(i));
    for (int i = 0; i < Global.data.osMaterialList.getCount(); i++) data.osMaterialList.add(Global.data.osMaterialList.getItem(i));
    for (int i = 0; i < Global.data.nkFastenerList.getCount(); i++) data.nkFastenerList.add(Global.data.nkFastenerList.getItem(i));

    // Product id 17 selects the A17 layout, whose table bases come from Global; every other id
    // falls back to the fixed-address A00 layout.
    if (Global.productId == 17) {
      new A17().analyse(data);
    } else {
      new A00().analyse(data);
    }

    // Publish the per-device tallies. For each device, read equals matched plus added, because
    // every walked cell increments exactly one of matched or added, and read once.
    Global.agDataRead = agDataRead;
    Global.agDataAdded = agDataAdded;
    Global.agDataMatched = agDataMatched;
    Global.osDataRead = osDataRead;
    Global.osDataAdded = osDataAdded;
    Global.osDataMatched = osDataMatched;
    Global.nkDataRead = nkDataRead;
    Global.nkDataAdded = nkDataAdded;
    Global.nkDataMatched = nkDataMatched;
    // Records created in this pass, each checked against the global list before creation, are
    // appended after the existing global records.
    for (int i = 0; i < data.agList.getCount(); i++) Global.data.agList.add(data.agList.getItem(i));
    for (int i = 0; i < data.osList.getCount(); i++) Global.data.osList.add(data.osList.getItem(i));
    for (int i = 0; i < data.nkList.getCount(); i++) Global.data.nkList.add(data.nkList.getItem(i));
    // The name lists are swapped wholesale rather than appended, because the working copies
    // already contain every original entry plus any entries generated during reading.
    Global.data.agObjList = data.agObjList;
    Global.data.osMaterialList = data.osMaterialList;
    Global.data.nkFastenerList = data.nkFastenerList;

    // Sorting runs after merging so that newly appended records take their ordered place; the
    // ordering itself is defined in Data.
    Global.data.sort();
  }
  /**
   * Size in bytes of the image for the active layout: 0x20000 (131072) for product 17, 0x10000
   * (65536) otherwise. It tests the same condition as analyse, so both pick the same layout class.
   */
  static public int getMemSize() {
    if (Global.productId == 17) {
      return A17.MEM_SIZE;
    } else {
      return A00.MEM_SIZE;
    }
  }
  /**
   * Assembles an unsigned little-endian integer from bytesCount bytes starting at addr. For
   * example, bytes 0x34 then 0x12 with bytesCount 2 give 0x1234 = 4660, and bytesCount 0 gives 0.
   * Counts above 4 would shift bytes past the 32 bits of an int.
   */
  static private int readInt(byte[] bArray, int addr, int bytesCount) {
    int result = 0;
    for (int i = 0; i < bytesCount; i++) {
      // Masking with 0xff prevents Java's sign extension, so a byte 0xFF contributes 255 rather
      // than -1 before it is shifted into byte position i.
      result |= (0xff & bArray[addr+i]) << (8 * i);
    }
    return result;
  }
  /**
   * Reinterprets four little-endian bytes as an IEEE 754 single. Bytes 00 00 80 3F form
   * 0x3F800000, which is 1.0f.
   */
  static private float readFloat(byte[] bArray, int addr) {
    return Float.intBitsToFloat(readInt(bArray, addr, 4));
  }
  /**
   * Converts a packed BCD word of eight nibbles to its decimal value, taking the most significant
   * nibble first. For example, 0x00001234 is read as the digits 0,0,0,0,1,2,3,4 and yields 1234.
   */
  static private int bdToD(int bd) {
    int result = 0;
    // The unsigned shift keeps a set top bit from pulling sign bits into the nibble. Each step
    // multiplies the running value by ten and adds the next nibble.
    for (int i = 7; i >= 0; i--) result = 10*result + ((bd >>> 4*i) & 0x0f);
    return result;
  }
  /**
   * Language indices double as slot offsets in the name tables: the Russian entry of a user slot
   * comes before the English one. LANG_COUNT bounds the language values that the name getters
   * accept.
   */
  private static final int LANG_COUNT = 2;
  private static final int LANG_RUS   = 0;
  private static final int LANG_ENG   = 1;
  /**
   * Tallies filled by the nested readers during one analyse call. Read counts cells walked,
   * Matched counts cells whose timestamp already exists in the global list, and Added counts cells
   * turned into new records.
   */
  private static int agDataRead;
  private static int agDataMatched;
  private static int agDataAdded;
  private static int osDataRead;
  private static int osDataMatched;
  private static int osDataAdded;
  private static int nkDataRead;
  private static int nkDataMatched;
  private static int nkDataAdded;
  /**
   * Device image shared by A17 and A00. It stays null until analyse assigns it, and every reader
   * and name getter indexes it directly.
   */
  private static byte[] mem = null;

  /**
   * Reader for the layout used when the product id is 17. Device table bases and configuration
   * bases come from Global, and the offsets below are relative to those bases.
   */
  static public class A17 {
    /**
     * Offset of the user-defined name slots inside each device's configuration area. It is added
     * to Global.agCfgAddress, osCfgAddress or nkCfgAddress respectively.
     */
    private final static int CFG_AG_OBJECTS_ADDR        = 100;
    private final static int CFG_OS_MATERIALS_ADDR      = 100;
    private final static int CFG_NK_FASTENERS_ADDR      = 100;

    /**
     * Each kind has a fixed number of slots. The first CONST ones are built-in names taken from
     * text resources, and the rest are user slots stored in the image. For AG, slots 0 to 3 are
     * built in and slots 4 to 7 are user slots.
     */
    private final static int AG_OBJECTS_COUNT           = 8;
    private final static int AG_CONST_OBJECTS_COUNT     = 4;
    private final static int OS_MATERIALS_COUNT         = 8;
    private final static int OS_CONST_MATERIALS_COUNT   = 2;
    private final static int NK_FASTENERS_COUNT         = 4;
    private final static int NK_CONST_FASTENERS_COUNT   = 1;
    /**
     * Every user name slot is one marker byte followed by this many character bytes, so each slot
     * occupies 11 bytes.
     */
    private final static int AG_OBJECT_STR_LEN          = 10;
    private final static int OS_MATERIAL_STR_LEN        = 10;
    private final static int NK_FASTENER_STR_LEN        = 10;

    /**
     * Image size for this layout, returned by getMemSize.
     */
    public final static int MEM_SIZE = 0x20000;

    /**
     * Header offsets within a device table. The code reads only MEM_USED_CELLS, a 2-byte cell
     * count, and MEM_CELL_FIRST, the 2-byte index of the first cell in the chain.
     */
    private final static int MEM_USED_DATES  =   0;
    private final static int MEM_DATE_FIRST  =   1;
    private final static int MEM_DATE_LAST   =   2;
    private final static int MEM_USED_CELLS  =   3;
    private final static int MEM_CELL_FIRST  =   5;
    private final static int MEM_CELL_LAST   =   7;
    private final static int MEM_DATE_SYS    =  10;
    private final static int MEM_DATE_SYS_SIZE = 10;
    private final static int MEM_CELL_SYS    =  20;
    private final static int MEM_CELL_SYS_SIZE = 100;
    /**
     * Date records start 120 bytes into the table and cells start 1200 bytes in. A record index is
     * multiplied by its record size and added to one of these.
     */
    private final static int MEM_DATES       = 120;
    private final static int MEM_CELLS       = 1200;
    private final static int MEM_DATES_SIZE  = 80;
    private final static int MEM_CELLS_SIZE_MAX = 800;

    /**
     * A date record is 13 bytes. Its first three bytes, at MEM_DATE, hold the day, the month and
     * the year offset, one byte each.
     */
    private final static int MEM_DATE_SIZE         = 13;
    private final static int MEM_DATE              =  0;
    private final static int MEM_DATE_PREV         =  3;
    private final static int MEM_DATE_NEXT         =  4;
    private final static int MEM_DATE_CELL_FIRST   =  5;
    private final static int MEM_DATE_CELL_LAST    =  7;
    private final static int MEM_DATE_CELLS_NUMBER =  9;
    private final static int MEM_DATE_NUMBER       = 11;

    /**
     * Common cell header. It holds one byte naming the owning date record, 2-byte previous and
     * next cell indices, a 2-byte record number, and three time bytes (hour, minute, second) at
     * MEM_CELL_TIME.
     */
    private final static int MEM_CELL_OWNER        =  0;
    private final static int MEM_CELL_PREV         =  1;
    private final static int MEM_CELL_NEXT         =  3;
    private final static int MEM_CELL_NUMBER       =  5;
    private final static int MEM_CELL_TIME         =  7;
    private final static int MEM_BASE_CELL_SIZE    = 10;
    /**
     * AG cell body: a one-byte object slot, the geometry bytes and the step count, then 4-byte
     * floats for epsilon, the final F and R, five F steps and five R steps. F0 and R0 are 20 bytes
     * apart, which is room for five 4-byte values.
     */
    private final static int MEM_AG_CELL_OBJECT           = MEM_BASE_CELL_SIZE +  0;
    private final static int MEM_AG_CELL_GEOMETRY         = MEM_BASE_CELL_SIZE +  1;
    private final static int MEM_AG_CELL_GEOMETRYRECTANGLEW = MEM_BASE_CELL_SIZE +  2;
    private final static int MEM_AG_CELL_GEOMETRYRECTANGLEH = MEM_BASE_CELL_SIZE +  3;
    private final static int MEM_AG_CELL_GEOMETRYCIRCLED  = MEM_BASE_CELL_SIZE +  4;
    private final static int MEM_AG_CELL_MEASURECOUNT     = MEM_BASE_CELL_SIZE +  5;
    private final static int MEM_AG_CELL_EPSILON          = MEM_BASE_CELL_SIZE +  6;
    private final static int MEM_AG_CELL_F                = MEM_BASE_CELL_SIZE + 10;
    private final static int MEM_AG_CELL_R                = MEM_BASE_CELL_SIZE + 14;
    private final static int MEM_AG_CELL_F0               = MEM_BASE_CELL_SIZE + 18;
    private final static int MEM_AG_CELL_F1               = MEM_BASE_CELL_SIZE + 22;
    private final static int MEM_AG_CELL_F2               = MEM_BASE_CELL_SIZE + 26;
    private final static int MEM_AG_CELL_F3               = MEM_BASE_CELL_SIZE + 30;
    private final static int MEM_AG_CELL_F4               = MEM_BASE_CELL_SIZE + 34;
    private final static int MEM_AG_CELL_R0               = MEM_BASE_CELL_SIZE + 38;
    private final static int MEM_AG_CELL_R1               = MEM_BASE_CELL_SIZE + 42;
    private final static int MEM_AG_CELL_R2               = MEM_BASE_CELL_SIZE + 46;
    private final static int MEM_AG_CELL_R3               = MEM_BASE_CELL_SIZE + 50;
    private final static int MEM_AG_CELL_R4               = MEM_BASE_CELL_SIZE + 54;
    /**
     * A 10-byte header plus a 58-byte body gives 68 bytes per AG cell, so cell n starts at base +
     * MEM_CELLS + 68n.
     */
    private final static int MEM_AG_CELL_SIZE             = MEM_BASE_CELL_SIZE + 58;
    private final static int MEM_NK_CELL_FASTENER         = MEM_BASE_CELL_SIZE +  0;
    private final static int MEM_NK_CELL_MEASURECOUNT     = MEM_BASE_CELL_SIZE +  1;
    private final static int MEM_NK_CELL_ANCHORD          = MEM_BASE_CELL_SIZE +  2;
    private final static int MEM_NK_CELL_EPSILON          = MEM_BASE_CELL_SIZE +  3;
    private final static int MEM_NK_CELL_F                = MEM_BASE_CELL_SIZE +  7;
    private final static int MEM_NK_CELL_V                = MEM_BASE_CELL_SIZE + 11;
    private final static int MEM_NK_CELL_F0               = MEM_BASE_CELL_SIZE + 15;
    private final static int MEM_NK_CELL_F1               = MEM_BASE_CELL_SIZE + 19;
    private final static int MEM_NK_CELL_F2               = MEM_BASE_CELL_SIZE + 23;
    private final static int MEM_NK_CELL_F3               = MEM_BASE_CELL_SIZE + 27;
    private final static int MEM_NK_CELL_F4               = MEM_BASE_CELL_SIZE + 31;
    /**
     * NK cells hold force values only: 10 + 35 = 45 bytes, with the five F steps filling offsets
     * 25 through 44.
     */
    private final static int MEM_NK_CELL_SIZE             = MEM_BASE_CELL_SIZE + 35;
    private final static int MEM_OS_CELL_MATERIAL         = MEM_BASE_CELL_SIZE +  0;
    private final static int MEM_OS_CELL_HARDENING        = MEM_BASE_CELL_SIZE +  1;
    private final static int MEM_OS_CELL_EXPECTEDR        = MEM_BASE_CELL_SIZE +  2;
    private final static int MEM_OS_CELL_ANCHORH          = MEM_BASE_CELL_SIZE +  3;
    private final static int MEM_OS_CELL_ANCHORD          = MEM_BASE_CELL_SIZE +  4;
    private final static int MEM_OS_CELL_CRUSHEDSTONESIZE = MEM_BASE_CELL_SIZE +  5;
    private final static int MEM_OS_CELL_MEASURECOUNT     = MEM_BASE_CELL_SIZE +  6;
    private final static int MEM_OS_CELL_EPSILON          = MEM_BASE_CELL_SIZE +  7;
    private final static int MEM_OS_CELL_F                = MEM_BASE_CELL_SIZE + 11;
    private final static int MEM_OS_CELL_R                = MEM_BASE_CELL_SIZE + 15;
    private final static int MEM_OS_CELL_SLIP             = MEM_BASE_CELL_SIZE + 19;
    private final static int MEM_OS_CELL_F0               = MEM_BASE_CELL_SIZE + 23;
    private final static int MEM_OS_CELL_F1               = MEM_BASE_CELL_SIZE + 27;
    private final static int MEM_OS_CELL_F2               = MEM_BASE_CELL_SIZE + 31;
    private final static int MEM_OS_CELL_F3               = MEM_BASE_CELL_SIZE + 35;
    private final static int MEM_OS_CELL_F4               = MEM_BASE_CELL_SIZE + 39;
    private final static int MEM_OS_CELL_R0               = MEM_BASE_CELL_SIZE + 43;
    private final static int MEM_OS_CELL_R1               = MEM_BASE_CELL_SIZE + 47;
    private final static int MEM_OS_CELL_R2               = MEM_BASE_CELL_SIZE + 51;
    private final static int MEM_OS_CELL_R3               = MEM_BASE_CELL_SIZE + 55;
    private final static int MEM_OS_CELL_R4               = MEM_BASE_CELL_SIZE + 59;
    private final static int MEM_OS_CELL_SLIP0            = MEM_BASE_CELL_SIZE + 63;
    private final static int MEM_OS_CELL_SLIP1            = MEM_BASE_CELL_SIZE + 67;
    private final static int MEM_OS_CELL_SLIP2            = MEM_BASE_CELL_SIZE + 71;
    private final static int MEM_OS_CELL_SLIP3            = MEM_BASE_CELL_SIZE + 75;
    private final static int MEM_OS_CELL_SLIP4            = MEM_BASE_CELL_SIZE + 79;
    /**
     * OS cells add slip values: the final F, R and slip, then five steps each of F, R and slip,
     * for 10 + 83 = 93 bytes.
     */
    private final static int MEM_OS_CELL_SIZE             = MEM_BASE_CELL_SIZE + 83;

    /**
     * Runs each device reader whose bit is set, in AG, OS, NK order. All three may run in one
     * call; each writes only its own record list, name list and counters.
     */
    public void analyse(Data data) {
      // connectedDevice is a bit mask: 1 = AG, 2 = OS, 4 = NK
      if((Global.connectedDevice & Global.DEVICE_AG) != 0) analyseAg(data);
      if((Global.connectedDevice & Global.DEVICE_OS) != 0) analyseOs(data);
      if((Global.connectedDevice & Global.DEVICE_NK) != 0) analyseNk(data);
    }
    /**
     * Reads the AG table. It first resolves the eight object slots to list ids for both languages,
     * then follows the cell chain for usedCells steps. Cells are visited by their next indices, so
     * the order is chain order rather than storage order.
     */
    private static void analyseAg(Data data) {
      int[] agObj_eng = new int[AG_OBJECTS_COUNT];
      int[] agObj_rus = new int[AG_OBJECTS_COUNT];
      // Both arrays must be filled before the loop: a cell stores only a slot index, while the
      // record keeps a list id for each language.
      makeAgObjArray(data.agObjList, agObj_eng, LANG_ENG, "english");
      makeAgObjArray(data.agObjList, agObj_rus, LANG_RUS, "russian");
      // Table base supplied by Global for this layout; every header, date and cell offset below is
      // relative to it.
      int addr = Global.agBaseAddress;
      int usedCells = readInt(mem, addr + MEM_USED_CELLS, 2);
      int cellNumb = readInt(mem, addr + MEM_CELL_FIRST, 2);
      // The loop is bounded by the stored count, not by an end marker. A count of zero reads no
      // cells, and on the last iteration the next index is read but no further cell follows.
      for (int i = 0; i < usedCells; i++) {
        // Example: cellNumb 2 puts the cell at addr + 1200 + 2*68 = addr + 1336.
        int cellAddr = addr + MEM_CELLS + cellNumb * MEM_AG_CELL_SIZE;
        int dateNumb = readInt(mem, cellAddr + MEM_CELL_OWNER, 1);
        // The owner byte selects the date record; owner 3 gives addr + 120 + 3*13 = addr + 159.
        int dateAddr = addr + MEM_DATES + dateNumb * MEM_DATE_SIZE;
        int day   = readInt(mem, dateAddr + MEM_DATE +  0, 1);
        // The stored month is one-based while GregorianCalendar months are zero-based, hence the
        // minus one. The year byte is an offset from 2000, so a byte n gives year 2000 + n.
        int month = readInt(mem, dateAddr + MEM_DATE +  1, 1) - 1;
        int year  = readInt(mem, dateAddr + MEM_DATE +  2, 1) + 2000;
        int hour   = readInt(mem, cellAddr + MEM_CELL_TIME +  0, 1);
        int min    = readInt(mem, cellAddr + MEM_CELL_TIME +  1, 1);
        int sec    = readInt(mem, cellAddr + MEM_CELL_TIME +  2, 1);
        // This timestamp, built from the date record and the cell's time bytes, is the key for the
        // duplicate check that follows.
        GregorianCalendar date = new GregorianCalendar(year, month, day, hour, min, sec);
        // The lookup is against the global list as it stood before this pass. New items go to the
        // working data and are merged only after every reader has finished.
        if(Global.data.agList.find(date) >= 0) {
          agDataMatched++;
        } else {
          Data.AgItem item = new Data.AgItem();
          item.date = date;
          item.number = readInt(mem, cellAddr + MEM_CELL_NUMBER, 2);
          // The object byte must be below AG_OBJECTS_COUNT to index the id arrays. It maps to the
          // English and Russian list ids resolved before the loop.
          int obj = readInt(mem, cellAddr + MEM_AG_CELL_OBJECT, 1);
          item.objEng = agObj_eng[obj];
          item.objRus = agObj_rus[obj];
          item.geometry = readInt(mem, cellAddr + MEM_AG_CELL_GEOMETRY, 1);
          item.geometryRectangleW = readInt(mem, cellAddr + MEM_AG_CELL_GEOMETRYRECTANGLEW, 1);
          item.geometryRectangleH = readInt(mem, cellAddr + MEM_AG_CELL_GEOMETRYRECTANGLEH, 1);
          item.geometryCircleD    = readInt(mem, cellAddr + MEM_AG_CELL_GEOMETRYCIRCLED, 1);
          item.measureF = new Float(readFloat(mem, cellAddr + MEM_AG_CELL_F));
          item.measureR = new Float(readFloat(mem, cellAddr + MEM_AG_CELL_R));
          // With a count of 0 or 1, neither epsilon nor steps is set here, so only multi-step
          // measurements carry per-step arrays.
          int stepCount = readInt(mem, cellAddr + MEM_AG_CELL_MEASURECOUNT, 1);
          if(stepCount > 1) {
            item.epsilon = new Float(readFloat(mem, cellAddr + MEM_AG_CELL_EPSILON));
            item.steps = new Data.AgStep[stepCount];
            for(int j = 0; j < stepCount; j++) {
              item.steps[j] = new Data.AgStep();
              // Step j is at F0 + 4j; for j = 2 that is cell offset 10 + 18 + 8 = 36, with the
              // matching R value 20 bytes further on.
              item.steps[j].measureF = readFloat(mem, cellAddr + MEM_AG_CELL_F0 + 4*j);
              item.steps[j].measureR = readFloat(mem, cellAddr + MEM_AG_CELL_R0 + 4*j);
            }
          }
          // The record joins the working data; analyse later appends it to the global list.
          data.agList.add(item);
          agDataAdded++;
        }
        // Counted whether the cell matched an existing record or produced a new one.
        agDataRead++;
        // Moves along the chain by reading the 2-byte next index stored in this cell.
        cellNumb = readInt(mem, cellAddr + MEM_CELL_NEXT, 2);
      }
    }
    /**
     * Same walk as analyseAg over the OS table, with 93-byte cells. Besides F and R, each record
     * also takes a slip value, and the material byte indexes the material id arrays.
     */
    private static void analyseOs(Data data) {
      int[] osMaterial_eng = new int[OS_MATERIALS_COUNT];
      int[] osMaterial_rus = new int[OS_MATERIALS_COUNT];
      makeOsMaterialArray(data.osMaterialList, osMaterial_eng, LANG_ENG, "english");
      makeOsMaterialArray(data.osMaterialList, osMaterial_rus, LANG_RUS, "russian");
      int addr = Global.osBaseAddress;
      int usedCells = readInt(mem, addr + MEM_USED_CELLS, 2);
      int cellNumb = readInt(mem, addr + MEM_CELL_FIRST, 2);
      for (int i = 0; i < usedCells; i++) {
        int cellAddr = addr + MEM_CELLS + cellNumb * MEM_OS_CELL_SIZE;
        int dateNumb = readInt(mem, cellAddr + MEM_CELL_OWNER, 1);
        int dateAddr = addr + MEM_DATES + dateNumb * MEM_DATE_SIZE;
        int day   = readInt(mem, dateAddr + MEM_DATE +  0, 1);
        int month = readInt(mem, dateAddr + MEM_DATE +  1, 1) - 1;
        int year  = readInt(mem, dateAddr + MEM_DATE +  2, 1) + 2000;
        int hour   = readInt(mem, cellAddr + MEM_CELL_TIME +  0, 1);
        int min    = readInt(mem, cellAddr + MEM_CELL_TIME +  1, 1);
        int sec    = readInt(mem, cellAddr + MEM_CELL_TIME +  2, 1);
        GregorianCalendar date = new GregorianCalendar(year, month, day, hour, min, sec);
        if (Global.data.osList.find(date) >= 0) {
          osDataMatched++;
        } else {
          Data.OsItem item = new Data.OsItem();
          item.date = date;
          item.number = readInt(mem, cellAddr + MEM_CELL_NUMBER, 2);
          item.hardening = readInt(mem, cellAddr + MEM_OS_CELL_HARDENING, 1);
          item.expectedR = readInt(mem, cellAddr + MEM_OS_CELL_EXPECTEDR, 1);
          item.anchorH = readInt(mem, cellAddr + MEM_OS_CELL_ANCHORH, 1);
          item.anchorD = readInt(mem, cellAddr + MEM_OS_CELL_ANCHORD, 1);
          item.crushedStoneSize = readInt(mem, cellAddr + MEM_OS_CELL_CRUSHEDSTONESIZE, 1);
          int material = readInt(mem, cellAddr + MEM_OS_CELL_MATERIAL, 1);
          item.materialEng = osMaterial_eng[material];
          item.materialRus = osMaterial_rus[material];
          item.measureF = new Float(readFloat(mem, cellAddr + MEM_OS_CELL_F));
          item.measureR = new Float(readFloat(mem, cellAddr + MEM_OS_CELL_R));
          item.measureSlip = readFloat(mem, cellAddr + MEM_OS_CELL_SLIP);
          int stepCount = readInt(mem, cellAddr + MEM_OS_CELL_MEASURECOUNT, 1);
          if(stepCount > 1) {
            item.epsilon = new Float(readFloat(mem, cellAddr + MEM_OS_CELL_EPSILON));
            item.steps = new Data.OsStep[stepCount];
            for(int j = 0; j < stepCount; j++) {
              item.steps[j] = new Data.OsStep();
              item.steps[j].measureF = readFloat(mem, cellAddr + MEM_OS_CELL_F0 + 4*j);
              item.steps[j].measureR = readFloat(mem, cellAddr + MEM_OS_CELL_R0 + 4*j);
              // Slip steps follow the R steps, so step j reads cell offset 10 + 63 + 4j.
              item.steps[j].measureSlip = readFloat(mem, cellAddr + MEM_OS_CELL_SLIP0 + 4*j);
            }
          }
          data.osList.add(item);
          osDataAdded++;
        }
        osDataRead++;
        cellNumb = readInt(mem, cellAddr + MEM_CELL_NEXT, 2);
      }
    }

    /**
     * NK walk with 45-byte cells. The record is built from the fastener slot, the anchor diameter,
     * the final F and, for multi-step measurements, the F steps.
     */
    private static void analyseNk(Data data) {
      int[] nkFastener_eng = new int[NK_FASTENERS_COUNT];
      int[] nkFastener_rus = new int[NK_FASTENERS_COUNT];
      makeNkFastenerArray(data.nkFastenerList, nkFastener_eng, LANG_ENG, "english");
      makeNkFastenerArray(data.nkFastenerList, nkFastener_rus, LANG_RUS, "russian");
      int addr = Global.nkBaseAddress;
      int usedCells = readInt(mem, addr + MEM_USED_CELLS, 2);
      int cellNumb = readInt(mem, addr + MEM_CELL_FIRST, 2);
      for (int i = 0; i < usedCells; i++) {
        // Example: cellNumb 1 puts the cell at addr + 1200 + 45 = addr + 1245.
        int cellAddr = addr + MEM_CELLS + cellNumb * MEM_NK_CELL_SIZE;
        int dateNumb = readInt(mem, cellAddr + MEM_CELL_OWNER, 1);
        int dateAddr = addr + MEM_DATES + dateNumb * MEM_DATE_SIZE;
        int day   = readInt(mem, dateAddr + MEM_DATE +  0, 1);
        int month = readInt(mem, dateAddr + MEM_DATE +  1, 1) - 1;
        int year  = readInt(mem, dateAddr + MEM_DATE +  2, 1) + 2000;
        int hour   = readInt(mem, cellAddr + MEM_CELL_TIME +  0, 1);
        int min    = readInt(mem, cellAddr + MEM_CELL_TIME +  1, 1);
        int sec    = readInt(mem, cellAddr + MEM_CELL_TIME +  2, 1);
        GregorianCalendar date = new GregorianCalendar(year, month, day, hour, min, sec);
        if (Global.data.nkList.find(date) >= 0) {
          nkDataMatched++;
        } else {
          Data.NkItem item = new Data.NkItem();
          item.date = date;
          item.number = readInt(mem, cellAddr + MEM_CELL_NUMBER, 2);
          item.anchorD = readInt(mem, cellAddr + MEM_NK_CELL_ANCHORD, 1);
          int fastener = readInt(mem, cellAddr + MEM_NK_CELL_FASTENER, 1);
          item.fastenerEng = nkFastener_eng[fastener];
          item.fastenerRus = nkFastener_rus[fastener];
          item.measureF = new Float(readFloat(mem, cellAddr + MEM_NK_CELL_F));
          int stepCount = readInt(mem, cellAddr + MEM_NK_CELL_MEASURECOUNT, 1);
          if(stepCount > 1) {
            item.epsilon = new Float(readFloat(mem, cellAddr + MEM_NK_CELL_EPSILON));
            item.steps = new Data.NkStep[stepCount];
            for(int j = 0; j < stepCount; j++) {
              item.steps[j] = new Data.NkStep();
              item.steps[j].measureF = readFloat(mem, cellAddr + MEM_NK_CELL_F0 + 4*j);
            }
          }
          data.nkList.add(item);
          nkDataAdded++;
        }
        nkDataRead++;
        cellNumb = readInt(mem, cellAddr + MEM_CELL_NEXT, 2);
      }
    }

    /**
     * Returns the display name of AG object slot index in the given language. It returns an empty
     * string when the language is LANG_COUNT or above, or when the slot is AG_OBJECTS_COUNT or
     * above.
     */
    private static String getAgObj(int language, int index) {
      int addr = Global.agCfgAddress;
      if(language >= Analyzer.LANG_COUNT) return "";
      if(index >= AG_OBJECTS_COUNT) return "";
      // Built-in slots are looked up in a per-language text resource under the key 1000 + index;
      // slot 2, for example, uses key "1002". A fresh TextResource is created and loaded on every
      // call.
      if(index < AG_CONST_OBJECTS_COUNT) {
        TextResource txtResource = new TextResource();
        if(language == LANG_ENG) {
          txtResource.setLocale(Locale.ENGLISH);
          txtResource.setFileName("resources/ag_objects_english.txt");
          txtResource.load();
        }
        if(language == LANG_RUS) {
          txtResource.setLocale(new Locale("ru", ""));
          txtResource.setFileName("resources/ag_objects_russian.txt");
          txtResource.load();
        }
        // Only LANG_ENG and LANG_RUS get past the LANG_COUNT check, so exactly one of the two
        // branches above has loaded a file.
        return txtResource.getValue(Integer.toString(1000 + index));
      }
      // User slots are renumbered from zero, so slot 4 becomes user entry 0.
      index -= AG_CONST_OBJECTS_COUNT;
      // Entries alternate by language and take 11 bytes each. Example: slot 6 in English becomes
      // entry 2 at cfg + 100 + (2*2 + 1)*11 = cfg + 155.
      addr += CFG_AG_OBJECTS_ADDR + (2*index + language)*(1 + AG_OBJECT_STR_LEN);
      // A marker byte of 0xFF, seen as -1 because Java bytes are signed, means the slot holds no
      // name. A numbered default is returned instead, one-based, so user entry 2 gets suffix 3.
      if(mem[addr] == -1) {
        switch(language) {
          case LANG_RUS:
            return "Без имени-" + Integer.toString(index+1);
          default:
            return "Noname-" + Integer.toString(index+1);
        }
      }
      String name = "";
      try {
        // Names are decoded with the Windows code page for the language: Cp1251 for Russian and
        // Cp1250 otherwise. If the JVM lacks that charset the exception is caught and the result
        // is an empty string.
        String encoding = "Cp1250";
        switch(language) {
          case LANG_RUS:
            encoding = "Cp1251";
            break;
        }
        // Exactly ten bytes after the marker are decoded, padding included. trim then strips
        // leading and trailing characters at or below the space character.
        name = new String(mem, addr + 1, AG_OBJECT_STR_LEN, encoding);
      } catch (UnsupportedEncodingException e) {}
      return name.trim();
    }
    /**
     * Fills array with a list id for each slot in one language. An existing entry found by name
     * and language is reused; otherwise a new entry is created with the next free id. The list is
     * re-sorted afterwards, which is why the array holds ids rather than positions.
     */
    private static void makeAgObjArray(Data.AgObjList objList, int[] array, int language, String languageName) {
      // New ids start one past the list's last id and rise by one per created entry. With a last
      // id of 12 and two unknown names, the new entries get 13 and 14.
      int generatedId = objList.getLastId() + 1;
      for(int i = 0; i < array.length; i++) {
        String value = getAgObj(language, i);
        // The lookup passes both the name and languageName, so the English and Russian passes
        // resolve their ids separately.
        int id = objList.find(value, languageName);
        if(id >= 0) {
          array[i] = id;
        } else {
          Data.Obj newItem = new Data.Obj();
          newItem.name = value;
          newItem.language = languageName;
          newItem.id = generatedId++;
          objList.add(newItem);
          array[i] = newItem.id;
        }
      }
      objList.sort();
    }

    /**
     * Material version of getAgObj: two built-in slots come from the material text resources, and
     * six user slots come from the image at cfg + 100.
     */
    private static String getOsMaterial(int language, int index) {
      int addr = Global.osCfgAddress;
      if(language >= Analyzer.LANG_COUNT) return "";
      if(index >= OS_MATERIALS_COUNT) return "";
      if(index < OS_CONST_MATERIALS_COUNT) {
        TextResource txtResource = new TextResource();
        if(language == LANG_ENG) {
          txtResource.setLocale(Locale.ENGLISH);
          txtResource.setFileName("resources/os_materials_english.txt");
          txtResource.load();
        }
        if(language == LANG_RUS) {
          txtResource.setLocale(new Locale("ru", ""));
          txtResource.setFileName("resources/os_materials_russian.txt");
          txtResource.load();
        }
        return txtResource.getValue(Integer.toString(1000 + index));
      }
      index -= OS_CONST_MATERIALS_COUNT;
      // Example: slot 3 in Russian becomes entry 1 at cfg + 100 + (2*1 + 0)*11 = cfg + 122.
      addr += CFG_OS_MATERIALS_ADDR + (2*index + language)*(1 + OS_MATERIAL_STR_LEN);
      if(mem[addr] == -1) {
        switch(language) {
          case LANG_RUS:
            return "Без имени-" + Integer.toString(index+1);
          default:
            return "Noname-" + Integer.toString(index+1);
        }
      }
      String name = "";
      try {
        String encoding = "Cp1250";
        switch(language) {
          case LANG_RUS:
            encoding = "Cp1251";
            break;
        }
        name = new String(mem, addr + 1, OS_MATERIAL_STR_LEN, encoding);
      } catch (UnsupportedEncodingException e) {}
      return name.trim();
    }
    /**
     * Same id resolution as makeAgObjArray, applied to the eight material slots.
     */
    private static void makeOsMaterialArray(Data.OsMaterialList list, int[] array, int language, String languageName) {
      int generatedId = list.getLastId() + 1;
      for(int i = 0; i < array.length; i++) {
        String value = getOsMaterial(language, i);
        int id = list.find(value, languageName);
        if(id >= 0) {
          array[i] = id;
        } else {
          Data.Material newItem = new Data.Material();
          newItem.name = value;
          newItem.language = languageName;
          newItem.id = generatedId++;
          list.add(newItem);
          array[i] = newItem.id;
        }
      }
      list.sort();
    }

    /**
     * Fastener lookup: one built-in slot from the resources and three user slots. Empty user slots
     * get a numbered fastener label rather than the noname label used for objects and materials.
     */
    private static String getNkFastener(int language, int index) {
      int addr = Global.nkCfgAddress;
      if(language >= Analyzer.LANG_COUNT) return "";
      if(index >= NK_FASTENERS_COUNT) return "";
      if(index < NK_CONST_FASTENERS_COUNT) {
        TextResource txtResource = new TextResource();
        if(language == LANG_ENG) {
          txtResource.setLocale(Locale.ENGLISH);
          txtResource.setFileName("resources/nk_fasteners_english.txt");
          txtResource.load();
        }
        if(language == LANG_RUS) {
          txtResource.setLocale(new Locale("ru", ""));
          txtResource.setFileName("resources/nk_fasteners_russian.txt");
          txtResource.load();
        }
        return txtResource.getValue(Integer.toString(1000 + index));
      }
      index -= NK_CONST_FASTENERS_COUNT;
      // Example: slot 1 in English becomes entry 0 at cfg + 100 + (0 + 1)*11 = cfg + 111.
      addr += CFG_NK_FASTENERS_ADDR + (2*index + language)*(1 + NK_FASTENER_STR_LEN);
      if(mem[addr] == -1) {
        switch(language) {
          case LANG_RUS:
            return "Крепеж-" + Integer.toString(index+1);
          default:
            return "Fastener-" + Integer.toString(index+1);
        }
      }
      String name = "";
      try {
        String encoding = "Cp1250";
        switch(language) {
          case LANG_RUS:
            encoding = "Cp1251";
            break;
        }
        name = new String(mem, addr + 1, NK_FASTENER_STR_LEN, encoding);
      } catch (UnsupportedEncodingException e) {}
      return name.trim();
    }
    /**
     * Resolves the four fastener slots to list ids for one language, creating entries where no
     * match exists.
     */
    private static void makeNkFastenerArray(Data.NkFastenerList list, int[] array, int language, String languageName) {
      int generatedId = list.getLastId() + 1;
      for(int i = 0; i < array.length; i++) {
        String value = getNkFastener(language, i);
        int id = list.find(value, languageName);
        if(id >= 0) {
          array[i] = id;
        } else {
          Data.Fastener newItem = new Data.Fastener();
          newItem.name = value;
          newItem.language = languageName;
          newItem.id = generatedId++;
          list.add(newItem);
          array[i] = newItem.id;
        }
      }
      list.sort();
    }
  }

  /**
   * Reader for every product id other than 17. The image layout is fixed, so table bases and name
   * tables are absolute offsets into mem rather than values from Global.
   */
  static public class A00 {
    private final static int AG_OBJECTS_COUNT           = 8;
    private final static int AG_CONST_OBJECTS_COUNT     = 4;
    private final static int OS_MATERIALS_COUNT         = 8;
    private final static int OS_CONST_MATERIALS_COUNT   = 2;
    private final static int NK_FASTENERS_COUNT         = 4;
    private final static int NK_CONST_FASTENERS_COUNT   = 1;
    private final static int AG_OBJECT_STR_LEN          = 10;
    private final static int OS_MATERIAL_STR_LEN        = 10;
    private final static int NK_FASTENER_STR_LEN        = 10;

    /**
     * Half the A17 image size; getMemSize returns it for these products.
     */
    public final static int MEM_SIZE = 0x10000;

    /**
     * Absolute start of each name table. The same 11-byte, language-interleaved slot scheme
     * applies as in A17.
     */
    private final static int MEM_AG_OBJECTS_ADDR = 200;
    private final static int MEM_OS_MATERIALS_ADDR = 400;
    private final static int MEM_NK_FASTENERS_ADDR = 532;
    /**
     * Absolute table bases. Which one a reader uses depends on the exact value of
     * Global.connectedDevice.
     */
    private final static int MEM_AG_SYS_ADDR1 = 0x834;
    private final static int MEM_AG_SYS_ADDR3 = 0x834;
    private final static int MEM_OS_SYS_ADDR1 = 0x6d60;
    private final static int MEM_OS_SYS_ADDR3 = 0x4e20;
    private final static int MEM_NK_SYS_ADDR1 = 0x834;
    private final static int MEM_NK_SYS_ADDR2 = 0x6d60;
    private final static int MEM_NK_SYS_ADDR3 = 0xabe0;

    /**
     * Header and record offsets match A17, except that date records start at 100 instead of 120.
     */
    private final static int MEM_USED_CELLS  =   3;
    private final static int MEM_CELL_FIRST  =   5;
    private final static int MEM_DATE_SYS    =  10;
    private final static int MEM_DATE_SYS_SIZE = 10;
    private final static int MEM_CELL_SYS    =  20;
    private final static int MEM_CELL_SYS_SIZE = 45;
    private final static int MEM_DATES       = 100;
    private final static int MEM_CELLS       = 1200;
    private final static int MEM_DATES_SIZE  = 80;
    private final static int MEM_CELLS_SIZE  = 360;

    private final static int MEM_DATE_SIZE         = 13;
    /**
     * The cell sizes equal the A17 ones (68, 93 and 45 bytes), so each step array again holds five
     * 4-byte values.
     */
    private final static int MEM_AG_CELL_SIZE      = 68;
    private final static int MEM_OS_CELL_SIZE      = 93;
    private final static int MEM_NK_CELL_SIZE      = 45;
    private final static int MEM_DATE              =  0;
    private final static int MEM_CELL_OWNER        =  0;
    private final static int MEM_CELL_NEXT         =  3;
    private final static int MEM_CELL_NUMBER       =  5;
    private final static int MEM_CELL_TIME         =  7;
    /**
     * Body offsets are written here as absolute cell offsets. Each one equals MEM_BASE_CELL_SIZE
     * plus the matching A17 relative offset; for example, AG F0 is 10 + 18 = 28.
     */
    private final static int MEM_AG_CELL_OBJECT           = 10;
    private final static int MEM_AG_CELL_GEOMETRY         = 11;
    private final static int MEM_AG_CELL_GEOMETRYRECTANGLEW = 12;
    private final static int MEM_AG_CELL_GEOMETRYRECTANGLEH = 13;
    private final static int MEM_AG_CELL_GEOMETRYCIRCLED  = 14;
    private final static int MEM_AG_CELL_MEASURECOUNT     = 15;
    private final static int MEM_AG_CELL_EPSILON          = 16;
    private final static int MEM_AG_CELL_F                = 20;
    private final static int MEM_AG_CELL_R                = 24;
    private final static int MEM_AG_CELL_F0               = 28;
    private final static int MEM_AG_CELL_R0               = 48;
    private final static int MEM_OS_CELL_MATERIAL         = 10;
    private final static int MEM_OS_CELL_HARDENING        = 11;
    private final static int MEM_OS_CELL_EXPECTEDR        = 12;
    private final static int MEM_OS_CELL_ANCHORH          = 13;
    private final static int MEM_OS_CELL_ANCHORD          = 14;
    private final static int MEM_OS_CELL_CRUSHEDSTONESIZE = 15;
    private final static int MEM_OS_CELL_MEASURECOUNT     = 16;
    private final static int MEM_OS_CELL_EPSILON          = 17;
    private final static int MEM_OS_CELL_F                = 21;
    private final static int MEM_OS_CELL_R                = 25;
    private final static int MEM_OS_CELL_SLIP             = 29;
    private final static int MEM_OS_CELL_F0               = 33;
    private final static int MEM_OS_CELL_R0               = 53;
    private final static int MEM_OS_CELL_SLIP0            = 73;
    private final static int MEM_NK_CELL_FASTENER         = 10;
    private final static int MEM_NK_CELL_MEASURECOUNT     = 11;
    private final static int MEM_NK_CELL_ANCHORD          = 12;
    private final static int MEM_NK_CELL_EPSILON          = 13;
    private final static int MEM_NK_CELL_F                = 17;
    private final static int MEM_NK_CELL_V                = 21;
    private final static int MEM_NK_CELL_F0               = 25;

    /**
     * Same dispatch as A17.analyse; the readers here differ only in how they pick the table base
     * and in how they adjust the date.
     */
    public void analyse(Data data) {
      // connectedDevice is a bit mask: 1 = AG, 2 = OS, 4 = NK
      if((Global.connectedDevice & Global.DEVICE_AG) != 0) analyseAg(data);
      if((Global.connectedDevice & Global.DEVICE_OS) != 0) analyseOs(data);
      if((Global.connectedDevice & Global.DEVICE_NK) != 0) analyseNk(data);
    }
    /**
     * AG walk over the fixed layout. Unlike A17, the base depends on the device combination, and
     * the date fields are adjusted according to the connection interface.
     */
    private static void analyseAg(Data data) {
      int[] agObj_eng = new int[AG_OBJECTS_COUNT];
      int[] agObj_rus = new int[AG_OBJECTS_COUNT];
      makeAgObjArray(data.agObjList, agObj_eng, LANG_ENG, "english");
      makeAgObjArray(data.agObjList, agObj_rus, LANG_RUS, "russian");
      int addr = MEM_AG_SYS_ADDR1;
      // Only an exact match with DEVICE_AG_OS_NK switches the base; any other value keeps
      // MEM_AG_SYS_ADDR1.
      if (Global.connectedDevice == Global.DEVICE_AG_OS_NK) addr = MEM_AG_SYS_ADDR3;
      int usedCells = readInt(mem, addr + MEM_USED_CELLS, 2);
      int cellNumb = readInt(mem, addr + MEM_CELL_FIRST, 2);
      for (int i = 0; i < usedCells; i++) {
        // Same arithmetic as in A17, with addr now a constant; cellNumb 2 gives addr + 1200 + 136.
        int cellAddr = addr + MEM_CELLS + cellNumb * MEM_AG_CELL_SIZE;
        int dateNumb = readInt(mem, cellAddr + MEM_CELL_OWNER, 1);
        int dateAddr = addr + MEM_DATES + dateNumb * MEM_DATE_SIZE;
        int day   = readInt(mem, dateAddr + MEM_DATE +  0, 1);
        // The month is read raw here and adjusted below according to the interface.
        int month = readInt(mem, dateAddr + MEM_DATE +  1, 1);
        int year  = readInt(mem, dateAddr + MEM_DATE +  2, 1) + 2000;
        // over USB the month is one-based, otherwise the day is zero-based
        if(Global.CONNECTION_INTERFACE_USB.equalsIgnoreCase(Global.connectionInterface)) {
          month-=1;
        } else {
          day+=1;
        }
        int hour   = readInt(mem, cellAddr + MEM_CELL_TIME +  0, 1);
        int min    = readInt(mem, cellAddr + MEM_CELL_TIME +  1, 1);
        int sec    = readInt(mem, cellAddr + MEM_CELL_TIME +  2, 1);
        GregorianCalendar date = new GregorianCalendar(year, month, day, hour, min, sec);
        // Duplicate check against the global list as it stood before this pass, as in A17.
        if(Global.data.agList.find(date) >= 0) {
          agDataMatched++;
        } else {
          Data.AgItem item = new Data.AgItem();
          item.date = date;
          item.number = readInt(mem, cellAddr + MEM_CELL_NUMBER, 2);
          int obj = readInt(mem, cellAddr + MEM_AG_CELL_OBJECT, 1);
          item.objEng = agObj_eng[obj];
          item.objRus = agObj_rus[obj];
          item.geometry = readInt(mem, cellAddr + MEM_AG_CELL_GEOMETRY, 1);
          item.geometryRectangleW = readInt(mem, cellAddr + MEM_AG_CELL_GEOMETRYRECTANGLEW, 1);
          item.geometryRectangleH = readInt(mem, cellAddr + MEM_AG_CELL_GEOMETRYRECTANGLEH, 1);
          item.geometryCircleD    = readInt(mem, cellAddr + MEM_AG_CELL_GEOMETRYCIRCLED, 1);
          item.measureF = new Float(readFloat(mem, cellAddr + MEM_AG_CELL_F));
          item.measureR = new Float(readFloat(mem, cellAddr + MEM_AG_CELL_R));
          int stepCount = readInt(mem, cellAddr + MEM_AG_CELL_MEASURECOUNT, 1);
          // Steps are read only for multi-step measurements; the R value of step j sits at cell
          // offset 48 + 4j.
          if(stepCount > 1) {
            item.epsilon = new Float(readFloat(mem, cellAddr + MEM_AG_CELL_EPSILON));
            item.steps = new Data.AgStep[stepCount];
            for(int j = 0; j < stepCount; j++) {
              item.steps[j] = new Data.AgStep();
              item.steps[j].measureF = readFloat(mem, cellAddr + MEM_AG_CELL_F0 + 4*j);
              item.steps[j].measureR = readFloat(mem, cellAddr + MEM_AG_CELL_R0 + 4*j);
            }
          }
          data.agList.add(item);
          agDataAdded++;
        }
        agDataRead++;
        cellNumb = readInt(mem, cellAddr + MEM_CELL_NEXT, 2);
      }
    }
    /**
     * OS walk over the fixed layout; the cell fields and step handling match A17.analyseOs.
     */
    private static void analyseOs(Data data) {
      int[] osMaterial_eng = new int[OS_MATERIALS_COUNT];
      int[] osMaterial_rus = new int[OS_MATERIALS_COUNT];
      makeOsMaterialArray(data.osMaterialList, osMaterial_eng, LANG_ENG, "english");
      makeOsMaterialArray(data.osMaterialList, osMaterial_rus, LANG_RUS, "russian");
      int addr = MEM_OS_SYS_ADDR1;
      // OS data uses MEM_OS_SYS_ADDR3 only when connectedDevice equals DEVICE_AG_OS_NK exactly,
      // and MEM_OS_SYS_ADDR1 otherwise.
      if (Global.connectedDevice == Global.DEVICE_AG_OS_NK) addr = MEM_OS_SYS_ADDR3;
      int usedCells = readInt(mem, addr + MEM_USED_CELLS, 2);
      int cellNumb = readInt(mem, addr + MEM_CELL_FIRST, 2);
      for (int i = 0; i < usedCells; i++) {
        int cellAddr = addr + MEM_CELLS + cellNumb * MEM_OS_CELL_SIZE;
        int dateNumb = readInt(mem, cellAddr + MEM_CELL_OWNER, 1);
        int dateAddr = addr + MEM_DATES + dateNumb * MEM_DATE_SIZE;
        int day   = readInt(mem, dateAddr + MEM_DATE +  0, 1);
        int month = readInt(mem, dateAddr + MEM_DATE +  1, 1);
        int year  = readInt(mem, dateAddr + MEM_DATE +  2, 1) + 2000;
        // over USB the month is one-based, otherwise the day is zero-based
        if(Global.CONNECTION_INTERFACE_USB.equalsIgnoreCase(Global.connectionInterface)) {
          month-=1;
        } else {
          day+=1;
        }
        int hour   = readInt(mem, cellAddr + MEM_CELL_TIME +  0, 1);
        int min    = readInt(mem, cellAddr + MEM_CELL_TIME +  1, 1);
        int sec    = readInt(mem, cellAddr + MEM_CELL_TIME +  2, 1);
        GregorianCalendar date = new GregorianCalendar(year, month, day, hour, min, sec);
        if (Global.data.osList.find(date) >= 0) {
          osDataMatched++;
        } else {
          Data.OsItem item = new Data.OsItem();
          item.date = date;
          item.number = readInt(mem, cellAddr + MEM_CELL_NUMBER, 2);
          item.hardening = readInt(mem, cellAddr + MEM_OS_CELL_HARDENING, 1);
          item.expectedR = readInt(mem, cellAddr + MEM_OS_CELL_EXPECTEDR, 1);
          item.anchorH = readInt(mem, cellAddr + MEM_OS_CELL_ANCHORH, 1);
          item.anchorD = readInt(mem, cellAddr + MEM_OS_CELL_ANCHORD, 1);
          item.crushedStoneSize = readInt(mem, cellAddr + MEM_OS_CELL_CRUSHEDSTONESIZE, 1);
          int material = readInt(mem, cellAddr + MEM_OS_CELL_MATERIAL, 1);
          item.materialEng = osMaterial_eng[material];
          item.materialRus = osMaterial_rus[material];
          item.measureF = new Float(readFloat(mem, cellAddr + MEM_OS_CELL_F));
          item.measureR = new Float(readFloat(mem, cellAddr + MEM_OS_CELL_R));
          item.measureSlip = readFloat(mem, cellAddr + MEM_OS_CELL_SLIP);
          int stepCount = readInt(mem, cellAddr + MEM_OS_CELL_MEASURECOUNT, 1);
          if(stepCount > 1) {
            item.epsilon = new Float(readFloat(mem, cellAddr + MEM_OS_CELL_EPSILON));
            item.steps = new Data.OsStep[stepCount];
            for(int j = 0; j < stepCount; j++) {
              item.steps[j] = new Data.OsStep();
              item.steps[j].measureF = readFloat(mem, cellAddr + MEM_OS_CELL_F0 + 4*j);
              item.steps[j].measureR = readFloat(mem, cellAddr + MEM_OS_CELL_R0 + 4*j);
              item.steps[j].measureSlip = readFloat(mem, cellAddr + MEM_OS_CELL_SLIP0 + 4*j);
            }
          }
          data.osList.add(item);
          osDataAdded++;
        }
        osDataRead++;
        cellNumb = readInt(mem, cellAddr + MEM_CELL_NEXT, 2);
      }
    }

    private static void analyseNk(Data data) {
      int[] nkFastener_eng = new int[NK_FASTENERS_COUNT];
      int[] nkFastener_rus = new int[NK_FASTENERS_COUNT];
      makeNkFastenerArray(data.nkFastenerList, nkFastener_eng, LANG_ENG, "english");
      makeNkFastenerArray(data.nkFastenerList, nkFastener_rus, LANG_RUS, "russian");
      int addr = MEM_NK_SYS_ADDR1;
      // The NK base is MEM_NK_SYS_ADDR2 for DEVICE_AG_NK and MEM_NK_SYS_ADDR3 for DEVICE_AG_OS_NK.
      // Every other value keeps MEM_NK_SYS_ADDR1, and if both tests held, the later assignment
      // would win.
      if (Global.connectedDevice == Global.DEVICE_AG_NK) addr = MEM_NK_SYS_ADDR2;
      if (Global.connectedDevice == Global.DEVICE_AG_OS_NK) addr = MEM_NK_SYS_ADDR3;
      int usedCells = readInt(mem, addr + MEM_USED_CELLS, 2);
      int cellNumb = readInt(mem, addr + MEM_CELL_FIRST, 2);
      for (int i = 0; i < usedCells; i++) {
        // Example: cellNumb 4 puts the cell at addr + 1200 + 4*45 = addr + 1380.
        int cellAddr = addr + MEM_CELLS + cellNumb * MEM_NK_CELL_SIZE;
        int dateNumb = readInt(mem, cellAddr + MEM_CELL_OWNER, 1);
        int dateAddr = addr + MEM_DATES + dateNumb * MEM_DATE_SIZE;
        int day   = readInt(mem, dateAddr + MEM_DATE +  0, 1);
        int month = readInt(mem, dateAddr + MEM_DATE +  1, 1);
        int year = readInt(mem, dateAddr + MEM_DATE +  2, 1) + 2000;
        // over USB the month is one-based, otherwise the day is zero-based
        if(Global.CONNECTION_INTERFACE_USB.equalsIgnoreCase(Global.connectionInterface)) {
          month-=1;
        } else {
          day+=1;
        }
        int hour   = readInt(mem, cellAddr + MEM_CELL_TIME +  0, 1);
        int min    = readInt(mem, cellAddr + MEM_CELL_TIME +  1, 1);
        int sec    = readInt(mem, cellAddr + MEM_CELL_TIME +  2, 1);
        GregorianCalendar date = new GregorianCalendar(year, month, day, hour, min, sec);
        if (Global.data.nkList.find(date) >= 0) {
          nkDataMatched++;
        } else {
          Data.NkItem item = new Data.NkItem();
          item.date = date;
          item.number = readInt(mem, cellAddr + MEM_CELL_NUMBER, 2);
          item.anchorD = readInt(mem, cellAddr + MEM_NK_CELL_ANCHORD, 1);
          int fastener = readInt(mem, cellAddr + MEM_NK_CELL_FASTENER, 1);
          item.fastenerEng = nkFastener_eng[fastener];
          item.fastenerRus = nkFastener_rus[fastener];
          item.measureF = new Float(readFloat(mem, cellAddr + MEM_NK_CELL_F));
          int stepCount = readInt(mem, cellAddr + MEM_NK_CELL_MEASURECOUNT, 1);
          // Only multi-step measurements get epsilon and the F steps, which start at cell offset
          // 25.
          if(stepCount > 1) {
            item.epsilon = new Float(readFloat(mem, cellAddr + MEM_NK_CELL_EPSILON));
            item.steps = new Data.NkStep[stepCount];
            for(int j = 0; j < stepCount; j++) {
              item.steps[j] = new Data.NkStep();
              item.steps[j].measureF = readFloat(mem, cellAddr + MEM_NK_CELL_F0 + 4*j);
            }
          }
          data.nkList.add(item);
          nkDataAdded++;
        }
        nkDataRead++;
        cellNumb = readInt(mem, cellAddr + MEM_CELL_NEXT, 2);
      }
    }
    /**
     * Same name resolution as A17.getAgObj, except that user slots are read from the absolute
     * table at MEM_AG_OBJECTS_ADDR.
     */
    private static String getAgObj(int language, int index) {
      if(language >= Analyzer.LANG_COUNT) return "";
      if(index >= AG_OBJECTS_COUNT) return "";
      if(index < AG_CONST_OBJECTS_COUNT) {
        TextResource txtResource = new TextResource();
        if(language == LANG_ENG) {
          txtResource.setLocale(Locale.ENGLISH);
          txtResource.setFileName("resources/ag_objects_english.txt");
          txtResource.load();
        }
        if(language == LANG_RUS) {
          txtResource.setLocale(new Locale("ru", ""));
          txtResource.setFileName("resources/ag_objects_russian.txt");
          txtResource.load();
        }
        return txtResource.getValue(Integer.toString(1000 + index));
      }
      index -= AG_CONST_OBJECTS_COUNT;
      // Example: slot 5 in Russian becomes entry 1 at 200 + (2*1 + 0)*11 = 222.
      int addr = MEM_AG_OBJECTS_ADDR + (2*index + language)*(1 + AG_OBJECT_STR_LEN);
      if(mem[addr] == -1) {
        switch(language) {
          case LANG_RUS:
            return "Без имени-" + Integer.toString(index+1);
          default:
            return "Noname-" + Integer.toString(index+1);
        }
      }
      String name = "";
      try {
        String encoding = "Cp1250";
        switch(language) {
          case LANG_RUS:
            encoding = "Cp1251";
            break;
        }
        // Ten bytes after the marker byte, decoded with the language's code page and trimmed on
        // return.
        name = new String(mem, addr + 1, AG_OBJECT_STR_LEN, encoding);
      } catch (UnsupportedEncodingException e) {}
      return name.trim();
    }
    /**
     * Same logic as the A17 version, but it calls this class's getAgObj, so user names come from
     * the A00 table.
     */
    private static void makeAgObjArray(Data.AgObjList objList, int[] array, int language, String languageName) {
      int generatedId = objList.getLastId() + 1;
      for(int i = 0; i < array.length; i++) {
        String value = getAgObj(language, i);
        int id = objList.find(value, languageName);
        if(id >= 0) {
          array[i] = id;
        } else {
          Data.Obj newItem = new Data.Obj();
          newItem.name = value;
          newItem.language = languageName;
          newItem.id = generatedId++;
          objList.add(newItem);
          array[i] = newItem.id;
        }
      }
      objList.sort();
    }

    /**
     * Material names come from the resources for slots 0 and 1, and from the table at 400 for
     * slots 2 to 7.
     */
    private static String getOsMaterial(int language, int index) {
      if(language >= Analyzer.LANG_COUNT) return "";
      if(index >= OS_MATERIALS_COUNT) return "";
      if(index < OS_CONST_MATERIALS_COUNT) {
        TextResource txtResource = new TextResource();
        if(language == LANG_ENG) {
          txtResource.setLocale(Locale.ENGLISH);
          txtResource.setFileName("resources/os_materials_english.txt");
          txtResource.load();
        }
        if(language == LANG_RUS) {
          txtResource.setLocale(new Locale("ru", ""));
          txtResource.setFileName("resources/os_materials_russian.txt");
          txtResource.load();
        }
        return txtResource.getValue(Integer.toString(1000 + index));
      }
      index -= OS_CONST_MATERIALS_COUNT;
      // Example: slot 7 in English becomes entry 5 at 400 + (2*5 + 1)*11 = 521; its 11 bytes end
      // just below the fastener table at 532.
      int addr = MEM_OS_MATERIALS_ADDR + (2*index + language)*(1 + OS_MATERIAL_STR_LEN);
      if(mem[addr] == -1) {
        switch(language) {
          case LANG_RUS:
            return "Без имени-" + Integer.toString(index+1);
          default:
            return "Noname-" + Integer.toString(index+1);
        }
      }
      String name = "";
      try {
        String encoding = "Cp1250";
        switch(language) {
          case LANG_RUS:
            encoding = "Cp1251";
            break;
        }
        name = new String(mem, addr + 1, OS_MATERIAL_STR_LEN, encoding);
      } catch (UnsupportedEncodingException e) {}
      return name.trim();
    }
    /**
     * Material id resolution for this layout, drawing names from this class's getOsMaterial.
     */
    private static void makeOsMaterialArray(Data.OsMaterialList list, int[] array, int language, String languageName) {
      int generatedId = list.getLastId() + 1;
      for(int i = 0; i < array.length; i++) {
        String value = getOsMaterial(language, i);
        int id = list.find(value, languageName);
        if(id >= 0) {
          array[i] = id;
        } else {
          Data.Material newItem = new Data.Material();
          newItem.name = value;
          newItem.language = languageName;
          newItem.id = generatedId++;
          list.add(newItem);
          array[i] = newItem.id;
        }
      }
      list.sort();
    }

    /**
     * Fastener names come from the resources for slot 0, and from the table at 532 for slots 1 to
     * 3.
     */
    private static String getNkFastener(int language, int index) {
      if(language >= Analyzer.LANG_COUNT) return "";
      if(index >= NK_FASTENERS_COUNT) return "";
      if(index < NK_CONST_FASTENERS_COUNT) {
        TextResource txtResource = new TextResource();
        if(language == LANG_ENG) {
          txtResource.setLocale(Locale.ENGLISH);
          txtResource.setFileName("resources/nk_fasteners_english.txt");
          txtResource.load();
        }
        if(language == LANG_RUS) {
          txtResource.setLocale(new Locale("ru", ""));
          txtResource.setFileName("resources/nk_fasteners_russian.txt");
          txtResource.load();
        }
        return txtResource.getValue(Integer.toString(1000 + index));
      }
      index -= NK_CONST_FASTENERS_COUNT;
      // Example: slot 3 in English becomes entry 2 at 532 + (2*2 + 1)*11 = 587.
      int addr = MEM_NK_FASTENERS_ADDR + (2*index + language)*(1 + NK_FASTENER_STR_LEN);
      if(mem[addr] == -1) {
        switch(language) {
          case LANG_RUS:
            return "Крепеж-" + Integer.toString(index+1);
          default:
            return "Fastener-" + Integer.toString(index+1);
        }
      }
      String name = "";
      try {
        String encoding = "Cp1250";
        switch(language) {
          case LANG_RUS:
            encoding = "Cp1251";
            break;
        }
        name = new String(mem, addr + 1, NK_FASTENER_STR_LEN, encoding);
      } catch (UnsupportedEncodingException e) {}
      return name.trim();
    }
    /**
     * Fastener id resolution for this layout, drawing names from this class's getNkFastener.
     */
    private static void makeNkFastenerArray(Data.NkFastenerList list, int[] array, int language, String languageName) {
      int generatedId = list.getLastId() + 1;
      for(int i = 0; i < array.length; i++) {
        String value = getNkFastener(language, i);
        int id = list.find(value, languageName);
        if(id >= 0) {
          array[i] = id;
        } else {
          Data.Fastener newItem = new Data.Fastener();
          newItem.name = value;
          newItem.language = languageName;
          newItem.id = generatedId++;
          list.add(newItem);
          array[i] = newItem.id;
        }
      }
      list.sort();
    }
  }
}
