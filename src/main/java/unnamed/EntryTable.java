/*
 * Loads a binary table resource into an array of entries and looks entries up by id. The stream
 * holds a short entry count, then for each entry a short id, a type byte, a short component count
 * and that many components of a sheet id, x and y offsets and two bytes. Each component is packed
 * into 5 bytes of the entry's data. Entries with no components keep null data. indexOf relies on
 * the ids appearing in ascending order in the file, and clear drops all entries so load must run
 * again before indexOf.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class EntryTable {

   public TableEntry[] entries;

   /**
    * Returns this for chaining; when the resource is missing, entries keeps whatever it held
    * before.
    */
   public final EntryTable load(String path, ImageSheetLoader sheet) throws IOException {

      InputStream in = getClass().getResourceAsStream(path);

      if (in != null) {
         // Setup stream
         DataInputStream ds = new DataInputStream(in);

         // Header
         short entityCount = ds.readShort();
         this.entries = new TableEntry[entityCount];

         // Parse table
         for (int i = 0; i < entityCount; i++) {

            TableEntry item = new TableEntry();
            item.id = ds.readShort();
            item.type = ds.readByte();
            short componentCount = ds.readShort();

            if (componentCount > 0) {
               short prevX = 0;
               short prevY = 0;
               item.data = new byte[componentCount * 5];
               int readPos = 0;
               for (int component = 0; component < componentCount; component++, readPos += 5) {

                  short id = ds.readShort();
                  // The sheet id is replaced by the sheet's lookup result, cut to one byte.
                  item.data[readPos] = (byte) sheet.lookup(id);

                  short offX = ds.readShort();
                  short offY = ds.readShort();

                  // Offsets are stored relative to the previous component
                  item.data[readPos + 1] = (byte) (offX - prevX);
                  item.data[readPos + 2] = (byte) (offY - prevY);

                  // The deltas are taken against the previous component's raw offsets, so offsets
                  // 10 then 25 store 10 and 15; each delta is cast to one byte.
                  prevX = offX;
                  prevY = offY;
                  item.data[readPos + 3] = ds.readByte();
                  item.data[readPos + 4] = ds.readByte();
               }
            }
            this.entries[i] = item;
         }

         ds.close();

      }
      return this;
   }


   public final void clear() {

      if (this.entries != null) {
         for (int i = this.entries.length - 1; i >= 0; i--) {
            this.entries[i].data = null;
            this.entries[i] = null;
         }
         this.entries = null;
      }
   }

   /**
    * Binary search over ids, which assumes entries are sorted ascending by id; returns -1 when
    * absent, including for an empty table.
    */
   public final int indexOf(int lookupId) {

      int iMinItem = 0;
      int iMaxItem = this.entries.length - 1;

      while (iMinItem <= iMaxItem) {
         int mid = (iMinItem + iMaxItem) >> 1;

         if (this.entries[mid].id == lookupId) {
            return mid;
         }

         if (lookupId > this.entries[mid].id) {
            iMinItem = mid + 1;
         } else {
            iMaxItem = mid - 1;
         }
      }
      return -1;
   }
}
