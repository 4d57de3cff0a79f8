/*
 * Static facade whose methods forward their arguments unchanged to j_2 or k_2 and return whatever
 * those return.
 */
package xa;

import hb.Function1;

import java.io.IOException;

public final class g_2 extends k_2 {
   public g_2() {
      super();
   }

   public static Object[] c(Object[] array1, Object[] array2, int index1, int index2, int index3) {
      return j_2.c(array1, array2, index1, index2, index3);
   }

   public static Object[] d(Object[] array, int index1, int index2) {
      return j_2.d(array, index1, index2);
   }

   /**
    * Returns nothing, so its only effect is what j_2.e does with the array it is given.
    */
   public static void e(int[] array, int value1, int value2, int value3) {
      j_2.e(array, value1, value2, value3);
   }

   /**
    * Declares IOException so that a checked IOException from k_2.i passes through; callers must
    * catch it or declare it.
    */
   public static String i(Object[] array, CharSequence sequence1, CharSequence sequence2, CharSequence sequence3, int number, CharSequence sequence4, Function1 function, int flags, Object extra) throws IOException {
      return k_2.i(array, sequence1, sequence2, sequence3, number, sequence4, function, flags, extra);
   }

   public static char j(char[] chars) {
      return k_2.j(chars);
   }

   public static Object k(Object[] array) {
      return k_2.k(array);
   }
}
