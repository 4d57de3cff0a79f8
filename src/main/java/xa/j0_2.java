/*
 * Static facade that forwards Set-returning calls unchanged to k0_2 or l0_2. Because e takes
 * varargs, callers may pass separate elements or an array.
 */
package xa;

import java.util.Set;

public final class j0_2 extends m0_2 {
   public j0_2() {
      super();
   }

   public static Set a(Set set) {
      return k0_2.a(set);
   }

   public static Set d() {
      return l0_2.d();
   }

   public static Set b() {
      return k0_2.b();
   }

   public static Set c(Object element) {
      return k0_2.c(element);
   }

   public static Set e(Object... elements) {
      return l0_2.e(elements);
   }
}
