/*
 * Static facade whose methods take and return List, Iterable and Collection values. Each one
 * forwards its arguments unchanged to n_2, o_2, p_2 or w_2 and returns the result.
 */
package xa;

import hb.Function1;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

public final class m_2 extends w_2 {
   public m_2() {
      super();
   }

   public static List a(List list) {
      return n_2.a(list);
   }

   public static List b() {
      return n_2.b();
   }

   public static List d() {
      return o_2.d();
   }

   /**
    * The w_2 qualifier is required here and in m, p, q and n: an unqualified call would resolve to
    * this class's own static method and recurse.
    */
   public static Object j(List list) {
      return w_2.j(list);
   }

   public static List c(Object element) {
      return n_2.c(element);
   }

   public static List e(Object... elements) {
      return o_2.e(elements);
   }

   public static int h(Iterable iterable, int number) {
      return p_2.h(iterable, number);
   }

   /**
    * Takes and returns nothing, so its only effect is whatever o_2.g does.
    */
   public static void g() {
      o_2.g();
   }

   /**
    * Declares IOException so that a checked IOException from w_2.m reaches the caller.
    */
   public static String m(Iterable iterable, CharSequence sequence1, CharSequence sequence2, CharSequence sequence3, int number, CharSequence sequence4, Function1 function, int flags, Object extra) throws IOException {
      return w_2.m(iterable, sequence1, sequence2, sequence3, number, sequence4, function, flags, extra);
   }

   public static int[] p(Collection collection) {
      return w_2.p(collection);
   }

   public static List q(Iterable iterable) {
      return w_2.q(iterable);
   }

   public static List n(Iterable iterable) {
      return w_2.n(iterable);
   }
}
