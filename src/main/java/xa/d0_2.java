/*
 * Static facade whose methods pass their arguments unchanged to static methods of f0_2 or g0_2 and
 * return the results. The constructor only calls the i0_2 superclass.
 */
package xa;

import java.util.Map;

public final class d0_2 extends i0_2 {
   public d0_2() {
      super();
   }

   public static Map b(Map map) {
      return f0_2.b(map);
   }

   public static Map c() {
      return f0_2.c();
   }

   public static Map g() {
      return g0_2.g();
   }

   public static Map j(Map map, wa.i_2 item) {
      return g0_2.j(map, item);
   }

   public static Object h(Map map, Object key) {
      return g0_2.h(map, key);
   }

   public static int d(int size) {
      return f0_2.d(size);
   }

   public static Map l(Iterable iterable) {
      return g0_2.l(iterable);
   }
}
