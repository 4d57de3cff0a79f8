/*
 * Counts rows for summary figures: radio-data alerts and errors, preavviso notices, readings by
 * state and filter, extra users, and readings and supply points waiting for upload. Each method
 * runs one or two independent queries, through ActiveAndroid's Select builder or as raw SQL on the
 * shared database, and returns the row count; raw cursors are closed before returning. The only
 * call to another class is to ReadingsDAO for the postcard code.
 */
package it.fenletec.gea5.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.RadioDato;
import it.fenletec.gea5.db.entities.Segnalazione;

public class StatisticsDAO {

	/**
	 * Sum of rows keyed ERROR_FLAGS and rows keyed STATUS whose value is not '0'.
	 */
	public static int getAlertMetersNr() {
		int batteryErrorcount = new Select().from(RadioDato.class).where("chiave = 'ERROR_FLAGS'").count();
		int notReadFlags = new Select().from(RadioDato.class).where("chiave = 'STATUS'").where("valore != '0'").count();
		
		return batteryErrorcount + notReadFlags;
	}
	
	public static int getAlertNr() {		
		return new Select().from(RadioDato.class).where("chiave = 'ERROR_APP'").count();
	}	
	
	
	/**
	 * A NULL esito_contatto matches neither this count nor the next, since comparing NULL with ''
	 * is never true.
	 */
	public static int getAvvisiDaRilasciare() {		
		return new Select().from(Lettura.class).where("modalita_preavviso = 4 AND esito_contatto == ''").count();
	}
	
	public static int getAvvisiRilasciati() {		
		return new Select().from(Lettura.class).where("modalita_preavviso = 4 AND esito_contatto != ''").count();
	}
	
    /**
     * Counts readings in state 'SPE', which getLettureCount leaves out.
     */
    public static int getCountOldReadings(){
		int count =0;
		final SQLiteDatabase db = ActiveAndroid.getDatabase();
		String sql = "select * from letture where stato = 'SPE'";
		Cursor cursor=db.rawQuery(sql, null);
		count = cursor.getCount();
		cursor.close();

    	return count;
    }
	
	/**
	 * Counts readings not in state 'SPE', adding one AND condition per non-empty filter with
	 * values bound in the order added. For example state 'LET' and accNuova 'S' give '... stato !=
	 * 'SPE' and stato = ? and acc_nuova = ?' with args [LET, S]. modalitaRadio 'walkby' or
	 * 'manual' filters on whether matricola_radio is set; any other value adds nothing.
	 */
	public static int getLettureCount(String state, String stateExcluded, String letturaEseguita, String letturaEseguitaEsclusa, String accNuova, String cartolina, String modalitaRadio){
		
		// Filter values are passed as bind arguments
		List<String> args = new ArrayList<>();
		String query = "select * from letture where stato != 'SPE'";
		if (state == null || state.isEmpty())
			query = "select * from letture where stato != 'SPE'";
		else {
			query = "select * from letture where stato != 'SPE' and stato = ?";
			args.add(state);
		}
		
		if (stateExcluded != null && !stateExcluded.isEmpty()) {
			query+= " and stato != ?";
			args.add(stateExcluded);
		}
		
		if (letturaEseguita != null && !letturaEseguita.isEmpty()) {
			query+= " and lettura_eseguita = ?";
			args.add(letturaEseguita);
		}
		
		if (letturaEseguitaEsclusa != null && !letturaEseguitaEsclusa.isEmpty()) {
			// The null test is needed because lettura_eseguita != ? is not true for NULL values.
			query+= " and (lettura_eseguita is null or lettura_eseguita != ?)";
			args.add(letturaEseguitaEsclusa);
		}
		
		if (accNuova != null && !accNuova.isEmpty()) {
			query+= " and acc_nuova = ?";
			args.add(accNuova);
		}
		
		if (cartolina != null && !cartolina.isEmpty())
		{
			Segnalazione segnalazionePostcard = ReadingsDAO.getSegnalazioneCodeForPostcard();
			if (segnalazionePostcard != null){
				String codice = segnalazionePostcard.codice;
				// The postcard filter is added only when a postcard code exists; the pattern is
				// bound once per segn column, and a positive cartolina also matches.
				query+=" and  (segn1 like ?  or  segn2 like ?  or segn3 like ? or cartolina>0)";
				args.add("%" + codice + "%");
				args.add("%" + codice + "%");
				args.add("%" + codice + "%");
			}
		}

		
		if (modalitaRadio != null ){
			switch  (modalitaRadio){
				case "walkby":
					query+=" and matricola_radio IS NOT NULL and matricola_radio != ''";
					break;
				case "manual":
					query+=" and (matricola_radio IS NULL or matricola_radio = '')";
					break;
			}
		}

		final SQLiteDatabase db = ActiveAndroid.getDatabase();
    	
		Cursor cursor=db.rawQuery(query, args.toArray(new String[0]));
		int count = cursor.getCount();
		cursor.close();
        return count;
    }

	public static int getLettureExtraCount(){
		
		String sql = "select * from nuove_utenze";
		final SQLiteDatabase db = ActiveAndroid.getDatabase();
		
		Cursor cursor=db.rawQuery(sql, null);
		int count = cursor.getCount();
		cursor.close();
        return count;
    }
	
	/**
	 * Readings in state LET, or in ASS or CAR once a first pass date or contact outcome is
	 * recorded; soloEseguiteApp adds the condition lettura_eseguita = 'E'.
	 */
	public static int getLettureToUploadCount(boolean soloEseguiteApp) {
		From query = new Select()
				.from(Lettura.class)
				.where("(stato = 'LET' OR (stato IN ('ASS', 'CAR') AND ((data_primo_passaggio IS NOT NULL AND data_primo_passaggio != '') OR (esito_contatto IS NOT NULL AND esito_contatto != ''))))");
		if (soloEseguiteApp) {
			query = query.where("lettura_eseguita = ?", "E");
		}
		return query.count();
	}
	
	/**
	 * DISTINCT counts a supply point once even when several erogazione rows are modified, and the
	 * inner join leaves out points with no erogazione row.
	 */
	public static int getPreseToUploadCount(){
		String sql = "SELECT DISTINCT p.punto_presa_id  " +
                "  FROM punti_presa p  " +
                "  JOIN punti_erogazione e ON p.punto_presa_id = e.punto_presa_id " +
                " WHERE p.modificato = 1 OR e.modificato = 1";
		final SQLiteDatabase db = ActiveAndroid.getDatabase();
		Cursor cursor=db.rawQuery(sql, null);
		int count = cursor.getCount();
		cursor.close();
        return count;
    }
}
