/*
 * Static ActiveAndroid helpers that read and write the app's local tables. Reads build a Select
 * with ? placeholders and return a list, a count or a single row. Writes run between
 * beginTransaction and endTransaction, calling setTransactionSuccessful only after every step, so
 * an exception leaves the tables unchanged. The createOrUpdate family matches incoming objects to
 * stored rows by id: an update overwrites the matched row and an unmatched object is saved as a
 * new row.
 */
package it.fenletec.gea5.db;

import android.util.Log;

import app.core.StringUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import it.fenletec.gea5.db.entities.ActivityEntity;
import it.fenletec.gea5.db.entities.Alert;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Attivita;
import it.fenletec.gea5.db.entities.CaricoTerminale;
import it.fenletec.gea5.db.entities.Configurazione;
import it.fenletec.gea5.db.entities.Dispositivo;
import it.fenletec.gea5.db.entities.Fascetta;
import it.fenletec.gea5.db.entities.Form;
import it.fenletec.gea5.db.entities.GeaSystem;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaFoto;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.Letturista;
import it.fenletec.gea5.db.entities.Magazzino;
import it.fenletec.gea5.db.entities.MagazzinoConsumabili;
import it.fenletec.gea5.db.entities.Messaggio;
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.db.entities.PuntoPresa;
import it.fenletec.gea5.db.entities.RadioDato;
import it.fenletec.gea5.db.entities.Segnalazione;
import it.fenletec.gea5.db.entities.TipoRilevazione;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonsDAO
{

	public static Letturista getLetturista()
	{
        // Returns the first stored row; the table is treated as holding a single reader.
        return new Select().from(Letturista.class)
                .executeSingle();
	}
	
    public static List<TipoRilevazione> getTipiRilevazione()
    {
		Log.d("LOG_DB_QUERY", "getTipiRilevazione ");
        return new Select().from(TipoRilevazione.class)
        		.execute();
    }
    

	public static void dropConfigurazioni()
	{
		// This deletes every row of the table and runs outside any transaction.
		new Delete().from(Configurazione.class).execute();
	}

	public static Form getForm(int formId)
	{
        return new Select().from(Form.class)
                .where("form_id = ?", formId)
                .executeSingle();
	}

	public static void dropAppalti()
	{
		new Delete().from(Appalto.class).execute();
	}

	public static Alert getAlert(int alertId)
	{
        return new Select().from(Alert.class)
                .where("alert_id = ?", alertId)
                .executeSingle();
	}

	public static Map<String, String> getEncryptionKeys()
	{

		// Only these three columns are loaded, so the other fields of each returned Lettura are
		// left unset. Readings with state SPE are excluded.
		List<Lettura> toKeys = new Select("lettura_id", "matricola_radio", "chiave_decriptazione")
				.from(Lettura.class)
				.where("stato != 'SPE'")
				.execute();

		Map<String, String> keyMap = new HashMap<>();
		for (Lettura r: toKeys)
		{
			// A pair is kept only if the radio number is non-empty and the key is non-empty with
			// no spaces. If two readings share a radio number, the later row's key replaces the
			// earlier one.
			if (r.matricola_radio != null && !r.matricola_radio.isEmpty()
					&& r.chiave_decriptazione != null && !r.chiave_decriptazione.isEmpty()
					&& !r.chiave_decriptazione.contains(" ")
					)
			{
				keyMap.put(r.matricola_radio, r.chiave_decriptazione);
			}
		}

		// Only the radio numbers are logged, not the keys.
		Log.i("keyMap", keyMap.keySet().toString());

		return keyMap;
	}

	public static List<Messaggio> getMessaggioForList()
	{
        return new Select().from(Messaggio.class)
                .orderBy("data_ora desc")
                .execute();
	}

	public static String getPDRLabelByAppaltoId(int appalto_id)
	{
		// This expects an Appalto with the given id to exist, since the result is dereferenced
		// directly. A null or empty label falls back to "PDR".
		String pdrLabel = getAppaltoById(appalto_id).pdr_alternative_label;
		return pdrLabel != null && !pdrLabel.isEmpty() ? pdrLabel : "PDR";
	}

	public static void createOrUpdateDispositivo(Dispositivo dispositivo)
	{
		// The lookup and the write share one transaction, so they act as a single step.
		ActiveAndroid.beginTransaction();
		try
		{
			// dispositivo_id is passed to load as the row id to look up.
			Dispositivo entity = Dispositivo.load(Dispositivo.class, dispositivo.dispositivo_id);
			Log.d("LOG_DB_QUERY", "Dispositivo "+dispositivo.dispositivo_id+" = "+dispositivo.toString());
			if (entity !=  null)
			{
				// When a row is found, SQLUtils.update writes the incoming object over it using
				// that row's id; otherwise the object is saved as a new row.
				SQLUtils.update(dispositivo, entity.getId());
			} else
				dispositivo.save();

			ActiveAndroid.setTransactionSuccessful();
		} finally
		{
			ActiveAndroid.endTransaction();
		}
	}

	public static void deletePhoto(LetturaFoto photo)
	{
		ActiveAndroid.beginTransaction();
		try
		{
			photo.delete();
			ActiveAndroid.setTransactionSuccessful();
		} finally
		{
			ActiveAndroid.endTransaction();
		}
	}

	public static List<Messaggio> getUndreadMessaggi()
	{
		// Unread messages are returned oldest first, the reverse of getMessaggioForList.
		return new Select().from(Messaggio.class)
				.where("flag_letto = ?", false)
				.orderBy("data_ora asc")
				.execute();
	}

	public static Messaggio getMessaggioById(int messaggio_id)
	{
		return new Select().from(Messaggio.class)
				.where("id = ?", messaggio_id)
				.executeSingle();
	}

    public static void insertFascette(List<Fascetta> fascette)
    {
        // effettuo l'inserimento dei dati
		Log.d("LOG_DB_QUERY", "Save fascette List "+fascette.size());
        // Each band is saved inside one transaction, so a failure partway through keeps none of
        // them.
        ActiveAndroid.beginTransaction();

        try {
			for (Fascetta f: fascette)
			{
				f.save();
			}

            ActiveAndroid.setTransactionSuccessful();
        } finally
        {
            ActiveAndroid.endTransaction();
        }
    }

	/**
	 * Restituisce i messaggi letti non ancora inviati
	 */
	public static List<Messaggio> getMessaggiToSend()
	{
		// These are messages already read but not yet sent.
		return new Select().from(Messaggio.class)
				.where("flag_letto = ?", true)
				.and("flag_inviato = ?", false)
				.execute();
	}

	public static List<RadioDato> getAlarms(String radioId)
	{
        return new Select()
                .from(RadioDato.class)
                .where("matricola_radio = ? AND chiave = 'ERROR_APP'", String.valueOf(radioId))
                .execute();
	}

	public static boolean hasAlarms(String radioId)
	{
        // This counts with the same condition as getAlarms, without loading the rows.
        return new Select()
                .from(RadioDato.class)
                .where("matricola_radio = ? AND chiave = 'ERROR_APP'", String.valueOf(radioId))
                .count() > 0;
	}
	
	public static GeaSystem getGeaSystem()
	{
		Log.d("LOG_DB_QUERY", "getGeaSystem ");
        return new Select()
        				.from(GeaSystem.class)
                .executeSingle();
	}

	public static List<CaricoTerminale> getCarichi()
	{
		return new Select().from(CaricoTerminale.class).execute();
	}
	
	public static CaricoTerminale getCaricoById(int idCarico)
	{
		return new Select().from(CaricoTerminale.class)
				.where("carico_id = ?", idCarico)
				.executeSingle();
	}

    public static List<MagazzinoConsumabili> getAvailableConsumabiliByEnte(int ente_id)
    {
        // Only items with stock left are returned, sorted by article.
        return new Select()
        				.from(MagazzinoConsumabili.class)
        				.where("ente_id = ?", ente_id)
        				.and("quantita_residua > 0")
        				.orderBy("articolo")
        				.execute();
    }

    public static MagazzinoConsumabili getConsumabileByArticoloAndEnte(String articolo, int ente)
    {
        return new Select()
        				.from(MagazzinoConsumabili.class)
        				.where("articolo = ?", articolo)
        				.and("ente_id = ?", ente)
        				.executeSingle();
    }

    public static Magazzino getMagazzinoByArticoloAndMatricola(String articolo, String matricola)
    {
        return new Select()
        				.from(Magazzino.class)
        				.where("articolo = ?", articolo)
        				.and("matricola = ?", matricola)
        				.executeSingle();
    }

	public static Dispositivo getDispositivo()
	{
		return new Select().from(Dispositivo.class).executeSingle();
	}

	public static Dispositivo getDispositivoById(String deviceId)
	{
		Log.d("LOG_DB_QUERY", "getDispositivoById ID "+deviceId);
		// A null id is bound as an empty string instead of null.
		return new Select().from(Dispositivo.class).where("uid = ?", deviceId != null ? deviceId : "").executeSingle();
	}

	public static Appalto getAppaltoById(int appaltoId)
	{
		Log.d("LOG_DB_QUERY", "getAppaltoById "+appaltoId);
		return new Select().from(Appalto.class).where("appalto_id = ?", appaltoId).executeSingle();
	}

	public static Appalto getAppaltoByEnteId(int entiId)
	{
		Log.d("LOG_DB_QUERY", "getAppaltoByEnteId "+entiId);
		return new Select().from(Appalto.class).where("ente_id = ?", entiId).executeSingle();
	}

	public static Map<String, List<String>> getReadingDatetime()
	{
		Log.d("LOG_DB_QUERY", "getReadingDatetime ");
        // Only the id, end date and time band are loaded.
        List<Lettura> readings = new Select("lettura_id", "data_fine", "fascia_oraria")
				.from(Lettura.class)
				.where("stato != 'SPE'")
				.execute();

        Map<String, List<String>> times = new HashMap<>();

        // Builds a map from each end date to its distinct time bands, in first-seen order. For
        // rows (d1,A), (d1,A), (d1,B), (d2,null) the result is {d1:[A,B], d2:[]}. Rows with an
        // empty end date are skipped.
        for (Lettura lettura: readings)
		{
			if(lettura.data_fine != null && !lettura.data_fine.isEmpty())
			{
				List<String> timeList = times.get(lettura.data_fine);
				if(timeList==null || timeList.size()==0)
				{
					timeList = new ArrayList<>();
				}
				if(lettura.fascia_oraria!=null && !lettura.fascia_oraria.isEmpty()
						&& !timeList.contains(lettura.fascia_oraria))
				{
					timeList.add(lettura.fascia_oraria);
				}
				times.put(lettura.data_fine, timeList);
			}
		}
		return times;
    }

	public static Segnalazione getSignalForConsume(String flagConsumo, int enteId)
	{
		return new Select().from(Segnalazione.class)
				.where("flag_consumo=?", flagConsumo)
				.where("ente_id=?", enteId)
				.executeSingle();
	}

	//generic method used to insert or update objects in a single transaction,
	//matching each entity by its table's id column

	public static <T extends Model> void createOrUpdate(List<T> entityList) {
		// An empty list opens and commits a transaction without writing.
		createOrUpdate(entityList, false);
	}

	/**
	 * In this method we create a new entity or update an existing entity.
	 */
	public static <T extends Model> void createOrUpdate(T entity) {
		// A single entity goes through the list path with replaceAll off.
		List<T> entityList = new ArrayList<>();
		entityList.add(entity);
		createOrUpdate(entityList, false);
	}

	/**
	 * Inserts or updates each entity; with replaceAll the stored row is deleted and the entity saved anew.
	 */
	public static <T extends Model> void createOrUpdate(List<T> entityList, boolean replaceAll)
	{
		ActiveAndroid.beginTransaction();
		try
		{
			// The id column name is taken from the first entity's class and reused, so every
			// entity in the list must be of that class.
			String primaryKeyName = null;
			for (T e: entityList)
			{

				if (primaryKeyName == null)
				{
					primaryKeyName  = Cache.getTableInfo(e.getClass()).getIdName();
				}

				// The id is read by reflection and cast to int, and it is then used as the row id
				// passed to load.
				int entityId  = (int)StringUtils.getFieldValue(e,primaryKeyName);

				Model entity = Model.load(e.getClass(), entityId);

				// With replaceAll, any stored row is deleted and the entity saved in full, so
				// columns the entity leaves unset are not kept from the old row. Without it, the
				// update path below is used.
				if(replaceAll)
				{	// delete the stored row with the same id and save the entity anew

					if(entity!= null)
						entity.delete();
					e.save();
					continue;
				}

				if (entity !=  null)
				{
					SQLUtils.update(e, entity.getId());
				}
				else
				{
					e.save();
				}
			}

			// Reached only if every entity was written; otherwise endTransaction discards them
			// all.
			ActiveAndroid.setTransactionSuccessful();
		}
		finally
		{
			ActiveAndroid.endTransaction();
		}
	}

	public static void createOrUpdatePuntiPresa(List<PuntoPresa> presaList)
	{
		// effettuo l'inserimento dei dati
		ActiveAndroid.beginTransaction();
		try
		{
			for (PuntoPresa p : presaList)
			{
				// Copying the stored row's id into mId makes save write over that row instead of
				// adding a second one.
				PuntoPresa entity = PreseDAO.getPuntoPresaById(p.punto_presa_id);
				if (entity !=  null)
					StringUtils.setFieldValue(p ,"mId", entity.getId());

				//And then overwrite if necessary
				p.save();

				// Delivery points are written after their parent, matched the same way by their
				// own id. The list must not be null.
				for (PuntoErogazione pe : p.puntiErogazione)
				{
					PuntoErogazione erogazione = PreseDAO.getPuntoErogazioneById(pe.punto_erogazione_id);
					if (erogazione !=  null)
						StringUtils.setFieldValue(pe ,"mId", erogazione.getId());

					pe.save();
				}
			}
			ActiveAndroid.setTransactionSuccessful();
		} finally
		{
			ActiveAndroid.endTransaction();
		}
	}

	public static void createOrUpdateLetture(List<Lettura> letList)
	{
		Log.d("LOG_DB_QUERY", "Save Reading List "+letList.size());
		ActiveAndroid.beginTransaction();
		try
		{
			for (Lettura l : letList)
			{
				// The reading header is matched like createOrUpdateDispositivo. Detail rows are
				// handled only when the incoming reading carries some.
				Lettura entity = (Lettura) Lettura.load(Lettura.class, l.lettura_id);
				if (entity !=  null)
				{
					SQLUtils.update(l, entity.getId());
				}
				else
				{
					//First we save Header
					l.save();
				}

				//then we save details
				if (l.Rilevazioni != null && l.Rilevazioni.size() > 0)
				{
					// Stored details for this reading are loaded once and compared with each
					// incoming detail.
					From query = new Select().from(LetturaRilevazione.class);
					query.where("let_lettura_id=?", l.lettura_id);
					List<LetturaRilevazione> letDetails = query.execute();

					for (LetturaRilevazione rd : l.Rilevazioni)
					{
						boolean found = false;

						for (LetturaRilevazione lt : letDetails)
						{
							// A stored detail with the same rilevazione_id is deleted and the
							// incoming one saved. For stored ids {1,2} and incoming {2,3}, 2 is
							// replaced, 3 is added and 1 stays.
							if (lt.rilevazione_id == rd.rilevazione_id)
							{
								lt.delete();
								rd.save();
								found = true;
							}
						}

						if (!found)
							rd.save();
					}
				}
			}
			ActiveAndroid.setTransactionSuccessful();
		}
		finally
		{
			ActiveAndroid.endTransaction();
		}
	}

	public static void clearMainTables()
	{
		ActiveAndroid.beginTransaction();
		try
		{
			// Eleven tables are emptied together; messages, devices, the reader record and the
			// remaining lookup tables are kept.
			new Delete().from(Lettura.class).execute();
			new Delete().from(LetturaRilevazione.class).execute();
			new Delete().from(LetturaFoto.class).execute();
			new Delete().from(ActivityEntity.class).execute();
			new Delete().from(Fascetta.class).execute();

			new Delete().from(PuntoErogazione.class).execute();
			new Delete().from(PuntoPresa.class).execute();
			new Delete().from(Magazzino.class).execute();
			new Delete().from(Attivita.class).execute();
			new Delete().from(Configurazione.class).execute();
			new Delete().from(Appalto.class).execute();

			ActiveAndroid.setTransactionSuccessful();
		}
		finally
		{
			ActiveAndroid.endTransaction();
		}
	}

	public static void clearTable(Class table)
	{
		ActiveAndroid.beginTransaction();
		try
		{
			// Every row of the given model's table is removed in its own transaction.
			new Delete().from(table).execute();

			ActiveAndroid.setTransactionSuccessful();
		}
		finally
		{
			ActiveAndroid.endTransaction();
		}
	}

}
