/** Boolean-valued table of key/value pairs. */
public final class PairTable {
   
   /** Table key values. */
   private byte[] keys;
   
   /** Table values for looked-up keys. */
   private byte[] values;
   
   /** Table status flag.*/
   private boolean found = false;
   
   /** Name of this table. */
   private String name;

   public PairTable() { }

   /**
    * Construct a boolean-valued look-up table.
    * @param keys    the list of keys
    * @param values  the list of values
    * @param name    the name to assign the table
    */
   public PairTable(byte[] keys, byte[] values, String name) {
      setKeys(keys);
      setValues(values);
      setName(name);
   }
   
   /**
    * Search the table for the given key/value pair.
    * @param key    the key
    * @param value  the value
    * @return       the table flag, set once a pair has matched
    */
   public final boolean matchPair(byte key, byte value) {
      for(var n=0; n<keys.length; n++) {
         if(key == keys[n] && value == values[n]) {
            found = true;
            break;
         }
      }
      return found;
   }

   // ~~~~~~~~~~~~~~~~~~~~ Mutator Methods ~~~~~~~~~~~~~~~~~~~~

   /**
    * Set table Boolean flag.
    * @param flag  the flag value to set
    */
   public final void setFound(boolean flag) { this.found = flag; }

   /**
    * Query table flag value.
    * @return   the flag value
    */
   public final boolean isFound() { return found; }

   /**
    * Set table key data.
    * @param keys  the key table
    */
   public final void setKeys(byte[] keys) { this.keys = keys; }

   /**
    * Set table value data.
    * @param values   the values
    */
   public final void setValues(byte[] values) { this.values = values; }

   /**
    * Get table name.
    * @return   the table name
   */
   public final String getName() { return name; }

   /**
    * Set table name.
    * @param name   the table name to set
    */
   public final void setName(String name) { this.name = name; }
}
