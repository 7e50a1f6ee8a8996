/*
 * Plain record holding an id, a type and packed data bytes.
 */
package unnamed;

public final class TableEntry {

   public short id;
   public byte type;
   public byte[] data;
}
