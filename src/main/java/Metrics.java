/**
 * Payload lengths of the script commands from 100 up, indexed by opcode - 100. Opcodes 104 and 110
 * read one byte more than they step over, so their lengths include it.
 */
public interface Metrics {
   /**
    * Entry opcode - 100: opcode 107 carries 22 bytes, while an entry of 0 carries none.
    */
   int[] tableValues = {0, 2, 4, 0, 5, 6, 8, 22, 0, 0, 9, 2, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
}
