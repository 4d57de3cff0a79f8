/*
 * Sums the values of a SparseIntArray by key threshold: the total of all values, the values whose
 * key is above 16, and those whose key is above 700. Totals carries these three sums.
 */
package app.stats;

import android.util.SparseIntArray;

public class SparseTotals {
	
	public static class Totals {
		int total,
			overSixteen,
			overSevenHundred;
		
		public Totals(int total, int overSixteen, int overSevenHundred) {
			this.total = total;
			this.overSixteen = overSixteen;
			this.overSevenHundred = overSevenHundred;
		}
		/**
		 * Field-by-field difference returned in a new Totals; neither operand changes.
		 */
		public Totals subtract(Totals t) {
			return new Totals(total - t.getTotal(),
					overSixteen - t.getOverSixteen(),
					overSevenHundred - t.getOverSevenHundred());
		}
		public int getOverSevenHundred() {
			return overSevenHundred;
		}
		public int getOverSixteen() {
			return overSixteen;
		}
		public int getTotal() {
			return total;
		}
	}
	
	/**
	 * Only the first array is read, and a null array or first element gives all zeros. For
	 * example, {10:3, 20:5, 800:2} gives 10, 7 and 2.
	 */
	public static Totals sumTotals(SparseIntArray[] dataLetture) {
		int totalHundreds = 0;
		int totalOverX = 0;
		int totalOverHundred = 0;
		SparseIntArray totali = (dataLetture != null ? dataLetture[0] : null);

		if (dataLetture != null && totali != null) {
			for (int i = 0; i < totali.size(); i++) {
				int hundred = totali.keyAt(i);
				int valore = totali.valueAt(i);

				totalHundreds += valore;

				if (hundred > 16)
					totalOverX += valore;
				if (hundred > 700)
					totalOverHundred += valore;
			}
		}
		Totals tt = new Totals(totalHundreds, totalOverX, totalOverHundred);
		return tt;		
	}
}
