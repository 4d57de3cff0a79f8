/*
 * Reads and writes meter readings (letture) and their related rows in the local SQLite database,
 * using ActiveAndroid queries and raw SQL strings. Reading lists use the static query field: a
 * caller assigns a new Select to it, createFromLetture adds the AppState filter conditions, an
 * ordering helper and createLimitLetture add ORDER BY and paging, and the rows are then executed
 * and given their ente description, rilevazioni, photos and activities. Grouped summaries by ente,
 * comune, zona, indirizzo, civico and lavorazione are built as SQL text with per-group counts of
 * done and impossible readings, then mapped from a Cursor into ItemListRaggruppamenti. Upload
 * paths pick readings by stato, attach rilevazioni, and load photo and signature files as Base64
 * with a CRC. Save methods write a reading and its child rows inside one transaction.
 */
package it.fenletec.gea5.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.core.AppState;
import app.core.AppUtils;
import app.core.AttributeNames;
import app.core.StringUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import it.fenletec.gea5.common.reading.ReadingFilters;

import it.fenletec.gea5.db.entities.ActivityEntity;
import it.fenletec.gea5.db.entities.ActivityOperation;
import it.fenletec.gea5.db.entities.Catalogo;
import it.fenletec.gea5.db.entities.Configurazione;
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.db.entities.Contatore;
import it.fenletec.gea5.db.entities.Diagnostica;
import it.fenletec.gea5.db.entities.Ente;
import it.fenletec.gea5.db.entities.ItemListRaggruppamenti;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaExtra;
import it.fenletec.gea5.db.entities.LetturaFirma;
import it.fenletec.gea5.db.entities.LetturaFoto;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.ListboxItemWrapper;
import it.fenletec.gea5.db.entities.Locazione;
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.db.entities.PuntoPresa;
import it.fenletec.gea5.db.entities.RadioDato;
import it.fenletec.gea5.db.entities.Segnalazione;
import it.fenletec.gea5.db.entities.SottoSegnalazione;
import it.fenletec.gea5.smat.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import it.fenletec.gea5.model.CounterReading;

import app.rest.RestClient;

public class ReadingsDAO {

	/**
	 * Query under construction, shared by the list, search, ordering and paging helpers, which all
	 * append to whatever it currently holds. Each public reader assigns a new Select to it before
	 * calling them. Because it is static, starting a second query before the first has executed
	 * replaces the first one.
	 */
	private static From from;

	/**
	 * Adds the ORDER BY to the shared from. Done readings are always grouped by ente, then
	 * lavorazione, then sequenza. Pending readings follow Filters.sortType. A sort type
	 * outside 0 to 9 adds no ordering, unlike createOrderLinearReadings, which falls back to
	 * sequenza.
	 */
	static void CreateOrderLetture(boolean eseguiti) {

		if (eseguiti)
			from = from.orderBy("ente_id,lavorazione_id,sequenza");
		else
			switch (AppState.Filters.sortType) {
			case 0:
				// SORT FOR SEQUENZA FIELD
				from = from.orderBy("sequenza");
				break;
			case 1:
				// SORT FOR COMUNE + LOCALITA + INDIRIZZO
				from = from.orderBy("comune,localita,indirizzo,cast(civico as unsigned),barrato,scala,piano,interno");
				break;
			case 2:
				// SORT FOR VIA CIVICO
				from = from.orderBy("ordine_vie asc, ordine_civici asc");
				break;
			case 3:
				// SORT FOR ORDINE UTENTI
				from = from.orderBy("ordine_utenti");
				break;
			case 4:
				// SORT FOR ZONA LIBRO PAGINA
				from = from.orderBy("zona,libro,pagina");
				break;
			case 5:
				// SORT FOR PROGRESSIVO UTENTI
				from = from.orderBy("progressivo ,ordine_utenti asc");
				break;
			case 6:
				// SORT FOR APPUNTAMENTO
				from = from.orderBy("data_ora_appuntamento");
				break;
			case 7:
				// SORT FOR ZONA_LIBRO_VIA_CIVICI_UTENTI
				from = from.orderBy("zona, libro, ordine_vie, ordine_civici, progressivo_istruzione");
				break;
			case 8:
				// SORT FOR ZONA, LIBRO, PAGINA, PROGRESSIVO ISTRUZIONE
				from = from.orderBy("zona, libro, pagina, progressivo_istruzione");
				break;
			case 9:
				// SORT FOR PROGRESSIVO, CARICO, ZONA, LIBRO, PAGINA
				from = from.orderBy("progressivo, carico, zona, libro, pagina, progressivo_istruzione");
				break;
			}

	}

	/**
	 * Builds the raw SQL for one grouping level named by tipoGettoneQuery: "comuni", "zona",
	 * "indirizzi", "civici" or "enti". Any other value returns an empty string. Every branch joins
	 * ente, excludes SPE readings, and counts lettura_eseguita 'E' as letture and 'N' as
	 * impossibili. Numeric filters are written into the text. The localita, comune and indirizzo
	 * filters of indirizzi and civici become ? placeholders, so the caller must supply bind values
	 * in exactly that order, leaving out the absent ones, as getIndirizzi and getCivici do.
	 */
	static String CreateQueryLists(ReadingFilters readingFilter, String tipoGettoneQuery) {
		String QueryResult = "";

		Log.d("LOG_DB_QUERY", "CreateQueryLists " + tipoGettoneQuery + " = " + readingFilter.toString());

		switch (tipoGettoneQuery) {
		case "comuni":
			QueryResult = "Select ";
			QueryResult += "e.ente_descrizione, l.comune, l.localita, ";
			QueryResult += "count(l.localita) as totali_localita, ";
			QueryResult += "count(l.comune) as totali_comune, ";
			QueryResult += "sum(CASE WHEN l.lettura_eseguita='E' THEN 1 ELSE 0 END) as letture, ";
			QueryResult += "sum(CASE WHEN l.lettura_eseguita='N' THEN 1 ELSE 0 END) as impossibili ";
			// where 1=1 lets every optional condition below start with "and", whichever of them
			// are actually added.
			QueryResult += "from letture l inner join ente e on l.ente_id=e.ente_id where 1=1 and l.stato!='SPE' ";
			if (readingFilter.enteId > 0) {
				QueryResult += "and e.ente_id=" + readingFilter.enteId + " ";
			}

			// A positive progressivo on the passed filter takes precedence. The global
			// AppState.Filters value is used only when the passed one is 0 or less, and no
			// condition is added when both are.
			if (readingFilter.progressivo > 0) {
				QueryResult += "and l.progressivo=" + readingFilter.progressivo + " ";
			} else if (AppState.Filters.progressivo > 0) {
				QueryResult += "and l.progressivo=" + AppState.Filters.progressivo + " ";
			}


			// carico follows the same precedence: the filter's caricoTerminale first, then the
			// global one, otherwise no carico condition.
			if (readingFilter.caricoTerminale != null) {
				QueryResult += "and l.carico=" + readingFilter.caricoTerminale.id + " ";
			} else if (AppState.Filters.caricoTerminale != null) {
				QueryResult += "and l.carico=" + AppState.Filters.caricoTerminale.id + " ";
			}

			// One row per (comune, localita) pair, so a comune with three localita yields three
			// rows. totali_localita and totali_comune count only non-NULL values of their column
			// within the group.
			QueryResult += "group by l.comune, l.localita ";
			QueryResult += "order by l.comune, l.localita ";
			break;
		case "zona":
			QueryResult = "Select ";
			QueryResult += "e.ente_descrizione, l.zona, ";
			QueryResult += "count(l.zona) as totale_zona, ";
			QueryResult += "sum(CASE WHEN l.lettura_eseguita='E' THEN 1 ELSE 0 END) as letture, ";
			QueryResult += "sum(CASE WHEN l.lettura_eseguita='N' THEN 1 ELSE 0 END) as impossibili ";
			QueryResult += "from letture l inner join ente e on l.ente_id=e.ente_id where 1=1 and l.stato!='SPE' ";
			if (readingFilter.enteId > 0) {
				QueryResult += "and e.ente_id=" + readingFilter.enteId + " ";
			}

			if (readingFilter.progressivo > 0) {
				QueryResult += "and l.progressivo=" + readingFilter.progressivo + " ";
			} else if (AppState.Filters.progressivo > 0) {
				QueryResult += "and l.progressivo=" + AppState.Filters.progressivo + " ";
			}

			if (readingFilter.caricoTerminale != null) {
				QueryResult += "and l.carico=" + readingFilter.caricoTerminale.id + " ";
			} else if (AppState.Filters.caricoTerminale != null) {
				QueryResult += "and l.carico=" + AppState.Filters.caricoTerminale.id + " ";
			}
			QueryResult += "group by l.zona ";
			QueryResult += "order by l.zona ";
			break;
		case "indirizzi":

			// Sort types 2, 3 and 4 select the real ordine_vie, ordine_utenti or zona/libro/pagina
			// columns and 0 literals for the rest. Every variant therefore returns the same column
			// names, which getIndirizzi reads without checking the sort type.
			switch (readingFilter.sortType) {
			case 2:
				QueryResult = "Select ";
				QueryResult += "l.ordine_vie, 0 as ordine_utenti, 0 as zona, 0 as libro, 0 as pagina, ";
				break;
			case 3:
				QueryResult = "Select ";
				QueryResult += "l.ordine_utenti, 0 as ordine_vie, 0 as zona, 0 as libro, 0 as pagina, ";
				break;
			case 4:
				QueryResult = "Select ";
				QueryResult += "0 as ordine_vie, 0 as ordine_utenti, l.zona, l.libro, l.pagina, ";
				break;
			default:
				QueryResult = "Select ";
				QueryResult += "0 as ordine_vie, 0 as ordine_utenti, 0 as zona, 0 as libro, 0 as pagina, ";
				break;
			}

			QueryResult += "e.ente_descrizione, ";
			// The column named comune prefers localita and falls back to comune only when localita
			// is NULL. An empty-string localita is kept as it is.
			QueryResult += "(CASE WHEN l.localita is null THEN UPPER(l.comune)  ELSE UPPER(l.localita) END) as comune , ";
			QueryResult += "l.indirizzo, ";

			QueryResult += "count(l.indirizzo) as totali, ";

			QueryResult += "sum(CASE WHEN l.lettura_eseguita='E' THEN 1 ELSE 0 END) as letture,";
			QueryResult += "sum(CASE WHEN l.lettura_eseguita='N' THEN 1 ELSE 0 END) as impossibili,";

			// Each row adds 1 to the counter matching its acc code A, N or P. Rows with any other
			// code add to none of them, so the three counters can sum to less than totali.
			QueryResult += "sum(CASE WHEN l.acc='A' THEN 1 ELSE 0 END) as letture_acc_a,";
			QueryResult += "sum(CASE WHEN l.acc='N' THEN 1 ELSE 0 END) as letture_acc_n,";
			QueryResult += "sum(CASE WHEN l.acc='P' THEN 1 ELSE 0 END) as letture_acc_p";

			QueryResult += " from letture l inner join ente e on l.ente_id=e.ente_id where 1=1  and l.stato!='SPE' ";
			if (readingFilter.enteId > 0) {
				QueryResult += "and e.ente_id=" + readingFilter.enteId + " ";
			}


			// Placeholder order here is localita, then comune. The comune test treats both NULL
			// and '' as missing, while the localita test only checks for NULL, matching the column
			// expression above.
			if (readingFilter.localita != null && readingFilter.localita.length() > 0 && !readingFilter.localita.isEmpty()) QueryResult += "and CASE WHEN l.localita is null THEN UPPER(l.comune) ELSE UPPER(l.localita) END = ? ";
			if (readingFilter.comune != null && readingFilter.comune.length() > 0 && !readingFilter.comune.isEmpty()) QueryResult += "and CASE WHEN (l.comune is null or l.comune='') THEN UPPER(l.localita) ELSE UPPER(l.comune) END = ? ";

			if (readingFilter.progressivo > 0) {
				QueryResult += "and l.progressivo=" + readingFilter.progressivo + " ";
			} else if (AppState.Filters.progressivo > 0) {
				QueryResult += "and l.progressivo=" + AppState.Filters.progressivo + " ";
			}

			if (readingFilter.caricoTerminale != null) {
				QueryResult += "and l.carico=" + readingFilter.caricoTerminale.id + " ";
			} else if (AppState.Filters.caricoTerminale != null) {
				QueryResult += "and l.carico=" + AppState.Filters.caricoTerminale.id + " ";
			}

			// GROUP BY and ORDER BY use the same sort-dependent keys, so each group row comes out
			// in the order the list shows. For example, sortType 2 yields one row per (ordine_vie,
			// indirizzo), sorted by ordine_vie.
			switch (readingFilter.sortType) {
			case 2:
				QueryResult += "group by l.ordine_vie, l.indirizzo ";
				break;
			case 3:
				QueryResult += "group by l.ordine_utenti, l.indirizzo ";
				break;
			case 4:
				QueryResult += "group by l.zona, l.libro, l.pagina, l.indirizzo ";
				break;
			default:
				QueryResult += "group by l.indirizzo ";
				break;
			}

			switch (readingFilter.sortType) {
			case 2:
				QueryResult += "order by l.ordine_vie, l.indirizzo ";
				break;
			case 3:
				QueryResult += "order by l.ordine_utenti, l.indirizzo ";
				break;
			case 4:
				QueryResult += "order by l.zona, l.libro, l.pagina, l.indirizzo ";
				break;
			default:
				QueryResult += "order by l.indirizzo ";
				break;
			}
			break;
		case "civici":
			// Same column scheme as the indirizzi branch, with civico added. getCivici reads all
			// of these columns regardless of sortType.
			switch (readingFilter.sortType) {
			case 2:
				QueryResult = "Select ";
				QueryResult += "l.ordine_vie, 0 as ordine_utenti, 0 as zona, 0 as libro, 0 as pagina, ";
				break;
			case 3:
				QueryResult = "Select ";
				QueryResult += "l.ordine_utenti, 0 as ordine_vie, 0 as zona, 0 as libro, 0 as pagina, ";
				break;
			case 4:
				QueryResult = "Select ";
				QueryResult += "0 as ordine_vie, 0 as ordine_utenti, l.zona, l.libro, l.pagina, ";
				break;
			default:
				QueryResult = "Select ";
				QueryResult += "0 as ordine_vie, 0 as ordine_utenti, 0 as zona, 0 as libro, 0 as pagina, ";
				break;
			}

			QueryResult += "e.ente_descrizione, ";
			QueryResult += "(CASE WHEN l.localita is null THEN UPPER(l.comune)  ELSE UPPER(l.localita) END) as comune , ";
			QueryResult += "l.indirizzo, ";
			QueryResult += "l.civico, ";

			QueryResult += "count(l.civico) as totali, ";

			QueryResult += "sum(CASE WHEN l.lettura_eseguita='E' THEN 1 ELSE 0 END) as letture,";
			QueryResult += "sum(CASE WHEN l.lettura_eseguita='N' THEN 1 ELSE 0 END) as impossibili,";

			QueryResult += "sum(CASE WHEN l.acc='A' THEN 1 ELSE 0 END) as letture_acc_a,";
			QueryResult += "sum(CASE WHEN l.acc='N' THEN 1 ELSE 0 END) as letture_acc_n,";
			QueryResult += "sum(CASE WHEN l.acc='P' THEN 1 ELSE 0 END) as letture_acc_p";

			QueryResult += " from letture l inner join ente e on l.ente_id=e.ente_id where 1=1 and l.stato!='SPE' ";
			if (readingFilter.enteId > 0) {
				QueryResult += "and e.ente_id=" + readingFilter.enteId + " ";
			}

			// Up to three placeholders, in the order localita, comune, indirizzo. getCivici adds
			// bind values with the same null and length tests, so changing the conditions on only
			// one side shifts the values onto the wrong placeholders. indirizzo is compared
			// upper-cased, so its bind value must be upper-cased too.
			if (readingFilter.localita != null && readingFilter.localita.length() > 0) QueryResult += "and CASE WHEN l.localita is null THEN UPPER(l.comune) ELSE UPPER(l.localita) END = ? ";
			if (readingFilter.comune != null && readingFilter.comune.length() > 0) QueryResult += "and CASE WHEN (l.comune is null or l.comune='') THEN UPPER(l.localita) ELSE UPPER(l.comune) END = ? ";
			if (readingFilter.indirizzo != null && readingFilter.indirizzo.length() > 0) QueryResult += "and UPPER(l.indirizzo)  =? ";

			if (readingFilter.progressivo > 0) {
				QueryResult += "and l.progressivo=" + readingFilter.progressivo + " ";
			} else if (AppState.Filters.progressivo > 0) {
				QueryResult += "and l.progressivo=" + AppState.Filters.progressivo + " ";
			}

			if (readingFilter.caricoTerminale != null) {
				QueryResult += "and l.carico=" + readingFilter.caricoTerminale.id + " ";
			} else if (AppState.Filters.caricoTerminale != null) {
				QueryResult += "and l.carico=" + AppState.Filters.caricoTerminale.id + " ";
			}


			// With the default sort, rows are grouped by civico alone, so equal house numbers on
			// different streets merge into one row unless an indirizzo filter narrows the rows
			// first.
			switch (readingFilter.sortType) {
			case 2:
				QueryResult += "group by l.ordine_vie, l.civico ";
				break;
			case 3:
				QueryResult += "group by l.ordine_utenti, l.civico ";
				break;
			case 4:
				QueryResult += "group by l.zona, l.libro, l.pagina, l.civico ";
				break;
			default:
				QueryResult += "group by l.civico ";
				break;
			}

			switch (readingFilter.sortType) {
			case 2:
				QueryResult += "order by l.ordine_vie, l.civico ";
				break;
			case 3:
				QueryResult += "order by l.ordine_utenti, l.civico ";
				break;
			case 4:
				QueryResult += "order by l.zona, l.libro, l.pagina, l.civico ";
				break;
			default:
				QueryResult += "order by l.civico ";
			}

			break;
		case "enti":
			// The ente filter arrives as a description and is turned into an id by scanning
			// FiltersDAO.getEnte(). The match is written into readingFilter.enteId, which the
			// caller still sees afterwards. With duplicate descriptions the last match wins, and
			// with no match enteId keeps its previous value. Integer.parseInt throws
			// NumberFormatException for a non-numeric id.
			List<ListboxItemWrapper> enti = FiltersDAO.getEnte();

			if (readingFilter.ente != null && readingFilter.ente.length() > 0) {
				for (ListboxItemWrapper e : enti) {
					if (e.getDescription().equals(readingFilter.ente)) {
						readingFilter.enteId = Integer.parseInt(e.getId());
					}
				}
			}


			QueryResult = "Select ";
			QueryResult += "e.ente_id, ";
			QueryResult += "e.ente_descrizione, ";

			QueryResult += "count(l.comune) as totali, ";
			QueryResult += "sum(CASE WHEN l.lettura_eseguita='E' THEN 1 ELSE 0 END) as letture, ";
			QueryResult += "sum(CASE WHEN l.lettura_eseguita='N' THEN 1 ELSE 0 END) as impossibili ";
			QueryResult += "from letture l inner join ente e on l.ente_id=e.ente_id  where 1=1 and l.stato!='SPE' ";
			if (readingFilter.ente != null && readingFilter.ente.length() > 0) {
				QueryResult += "and e.ente_id=" + readingFilter.enteId + " ";
			}


			// This branch uses only the passed progressivo, with no fallback to AppState.Filters
			// as in the other branches.
			if (readingFilter.progressivo > 0) {
				QueryResult += "and l.progressivo=" + readingFilter.progressivo + " ";
			}


			if (readingFilter.caricoTerminale != null) {
				QueryResult += "and l.carico=" + readingFilter.caricoTerminale.id + " ";
			} else if (AppState.Filters.caricoTerminale != null) {
				QueryResult += "and l.carico=" + AppState.Filters.caricoTerminale.id + " ";
			}

			QueryResult += "group by e.ente_id ";
			QueryResult += "order by e.ente_descrizione ";
			break;
		}
		String sNewQuery = "" + QueryResult;


		Log.d("LOG_DB_QUERY", "QUERY DB FOR " + tipoGettoneQuery + " = " + sNewQuery);
		DatabaseUtils.sqlEscapeString(sNewQuery);
		return sNewQuery;
	}

	/**
	 * Variant of CreateQueryLists whose SQL takes no bind arguments. It covers only enti, comuni
	 * and indirizzi; any other type gives an empty string. The enti branch has no WHERE clause, so
	 * it counts SPE readings too and ignores every filter. The indirizzi branch writes localita in
	 * as a literal and returns no acc columns.
	 */
	static String CreateSingleQueryList(ReadingFilters readingFilter, String tipoGettoneQuery) {
		String QueryResult = "";
		switch (tipoGettoneQuery) {
		case "enti":

			QueryResult = "SELECT ";
			QueryResult += "e.ente_id, ";
			QueryResult += "e.ente_descrizione, ";

			QueryResult += "count(l.comune) as totali, ";
			QueryResult += "sum(CASE WHEN l.lettura_eseguita='E' THEN 1 ELSE 0 END) as letture, ";
			QueryResult += "sum(CASE WHEN l.lettura_eseguita='N' THEN 1 ELSE 0 END) as impossibili ";
			QueryResult += "from letture l inner join ente e on l.ente_id=e.ente_id ";

			QueryResult += "group by e.ente_id ";
			QueryResult += "order by e.ente_descrizione ";
			break;
		case "comuni":
			QueryResult = "SELECT ";
			QueryResult += "e.ente_descrizione, l.comune, l.localita, ";
			QueryResult += "count(l.localita) as totali_localita, ";
			QueryResult += "count(l.comune) as totali_comune, ";
			QueryResult += "sum(CASE WHEN l.lettura_eseguita='E' THEN 1 ELSE 0 END) as letture, ";
			QueryResult += "sum(CASE WHEN l.lettura_eseguita='N' THEN 1 ELSE 0 END) as impossibili ";
			QueryResult += "from letture l inner join ente e on l.ente_id=e.ente_id where 1=1 and l.stato!='SPE' ";
			if (readingFilter.enteId > 0) {
				QueryResult += "and e.ente_id=" + readingFilter.enteId + " ";
			}


			if (readingFilter.progressivo > 0) {
				QueryResult += "and l.progressivo=" + readingFilter.progressivo + " ";
			} else if (AppState.Filters.progressivo > 0) {
				QueryResult += "and l.progressivo=" + AppState.Filters.progressivo + " ";
			}

			if (readingFilter.caricoTerminale != null) {
				QueryResult += "and l.carico=" + readingFilter.caricoTerminale.id + " ";
			} else if (AppState.Filters.caricoTerminale != null) {
				QueryResult += "and l.carico=" + AppState.Filters.caricoTerminale.id + " ";
			}

			// Grouping on UPPER values puts "Abc" and "ABC" into the same row. CreateQueryLists
			// groups on the raw values and would split them.
			QueryResult += "group by UPPER(l.comune), UPPER(l.localita) ";
			QueryResult += "order by UPPER(l.comune), UPPER(l.localita) ";
			break;
		case "indirizzi":

			switch (readingFilter.sortType) {
			case 2:
				QueryResult = "SELECT ";
				QueryResult += "l.ordine_vie, 0 as ordine_utenti, 0 as zona, 0 as libro, 0 as pagina, ";
				break;
			case 3:
				QueryResult = "SELECT ";
				QueryResult += "l.ordine_utenti, 0 as ordine_vie, 0 as zona, 0 as libro, 0 as pagina, ";
				break;
			case 4:
				QueryResult = "SELECT ";
				QueryResult += "0 as ordine_vie, 0 as ordine_utenti, l.zona, l.libro, l.pagina, ";
				break;
			default:
				QueryResult = "SELECT ";
				QueryResult += "0 as ordine_vie, 0 as ordine_utenti, 0 as zona, 0 as libro, 0 as pagina, ";
				break;
			}

			QueryResult += "e.ente_descrizione, ";
			QueryResult += "(CASE WHEN l.localita is null THEN UPPER(l.comune)  ELSE UPPER(l.localita) END) as comune , ";
			QueryResult += "l.indirizzo, ";

			QueryResult += "count(l.indirizzo) as totali, ";
			QueryResult += "sum(CASE WHEN l.lettura_eseguita='E' THEN 1 ELSE 0 END) as letture, ";
			QueryResult += "sum(CASE WHEN l.lettura_eseguita='N' THEN 1 ELSE 0 END) as impossibili ";
			QueryResult += "from letture l inner join ente e on l.ente_id=e.ente_id where 1=1 and l.stato!='SPE' ";
			if (readingFilter.enteId > 0) {
				QueryResult += "and e.ente_id=" + readingFilter.enteId + " ";
			}

			// localita is upper-cased and each single quote is doubled, so O'X becomes 'O''X'
			// inside the literal and the SQL string stays well formed.
			if (readingFilter.localita != null && readingFilter.localita.length() > 0) {
				QueryResult += "and CASE WHEN l.localita is null THEN UPPER(l.comune) ELSE UPPER(l.localita) END = '"
						+ readingFilter.localita.toUpperCase().replace("'", "''") + "' ";
			}


			if (readingFilter.progressivo > 0) {
				QueryResult += "and l.progressivo=" + readingFilter.progressivo + " ";
			} else if (AppState.Filters.progressivo > 0) {
				QueryResult += "and l.progressivo=" + AppState.Filters.progressivo + " ";
			}

			if (readingFilter.caricoTerminale != null) {
				QueryResult += "and l.carico=" + readingFilter.caricoTerminale.id + " ";
			} else if (AppState.Filters.caricoTerminale != null) {
				QueryResult += "and l.carico=" + AppState.Filters.caricoTerminale.id + " ";
			}

			switch (readingFilter.sortType) {
			case 2:
				QueryResult += "group by l.ordine_vie, l.indirizzo ";
				break;
			case 3:
				QueryResult += "group by l.ordine_utenti, l.indirizzo ";
				break;
			case 4:
				QueryResult += "group by l.zona, l.libro, l.pagina, l.indirizzo ";
				break;
			default:
				QueryResult += "group by l.indirizzo ";
				break;
			}

			switch (readingFilter.sortType) {
			case 2:
				QueryResult += "order by l.ordine_vie, l.indirizzo ";
				break;
			case 3:
				QueryResult += "order by l.ordine_utenti, l.indirizzo ";
				break;
			case 4:
				QueryResult += "order by l.zona, l.libro, l.pagina, l.indirizzo ";
				break;
			default:
				QueryResult += "order by l.indirizzo ";
				break;
			}

			break;
		}
		String sNewQuery = QueryResult;

		Log.d("LOG_DB_QUERY", "QUERY DB FOR " + tipoGettoneQuery + " = " + sNewQuery);
		return QueryResult;
	}

	/**
	 * Reloads rilevazioni, photos and activities for the reading from their tables, matched on
	 * lettura_id. Rilevazioni and Fotos are cleared and refilled in place, and mActivities is
	 * cleared before being replaced, so all three must be non-null on entry. Signature data and
	 * Base64 photo content are not loaded here; loadReadingSerializedData does that.
	 */
	public static void addLetturaExtraData(Lettura lettura) {
		// longFrom is built only so its SQL can be logged. The rows come from the separate query
		// below.
		From longFrom = new Select().from(LetturaRilevazione.class).where("let_lettura_id=?", lettura.lettura_id);

		List<LetturaRilevazione> RilevazioniForLettura = new Select().from(LetturaRilevazione.class)
				.where("let_lettura_id=?", lettura.lettura_id).execute();

		Log.d("LOG_DB_QUERY", "query rilevazioni= " + longFrom.toSql() + " lettura id=" + lettura.lettura_id);

		// Replace the rilevazioni with the ones stored for this lettura
		lettura.Rilevazioni.clear();
		lettura.Rilevazioni.addAll(RilevazioniForLettura);

		List<LetturaFoto> lettureFotos = new Select().from(LetturaFoto.class).where("lettura_id=?", lettura.lettura_id)
				.execute();

		lettura.Fotos.clear();
		lettura.Fotos.addAll(lettureFotos);

		lettura.mActivities.clear();
		// A new list replaces the one just cleared, so any other reference to the old mActivities
		// list is left holding an empty list.
		lettura.mActivities = new Select().from(ActivityEntity.class).where("reading_id=?", lettura.lettura_id).execute();


	}


	/**
	 * Adds WHERE conditions to the given From and returns it; it does not touch the static field.
	 * The AppState.Filters and AppState.OldFilters conditions apply only to pending lists, that is
	 * when doneFlag is false and Filters is set. SPE readings are excluded in every case. doneFlag
	 * keeps only LET readings, and isExpired further limits them to a recent stato_time. All
	 * conditions are combined with AND.
	 */
	static From createFromLetture(boolean doneFlag, boolean isExpired, From from) {

		// Set filters
		if (AppState.Filters != null && !doneFlag) {

			// Each id list becomes an IN clause through SQLUtils.IN. A null or empty list adds
			// nothing, so that field does not restrict the rows.
			if (AppState.Filters.enteIds != null && AppState.Filters.enteIds.size() > 0) {
				from = SQLUtils.IN(from, "ente_id",
						AppState.Filters.enteIds);
			}

			if (AppState.Filters.fornituraIds != null && AppState.Filters.fornituraIds.size() > 0) {
				from = SQLUtils.IN(from, "fornitura",
						AppState.Filters.fornituraIds);
			}
			if (AppState.Filters.periodicitaIds != null && AppState.Filters.periodicitaIds.size() > 0) {
				from = SQLUtils.IN(from, "periodicita",
						AppState.Filters.periodicitaIds);
			}
			if (AppState.Filters.accessibilitaIds != null && AppState.Filters.accessibilitaIds.size() > 0) {
				from = SQLUtils.IN(from, "acc",
						AppState.Filters.accessibilitaIds);
			}

			if (AppState.Filters.progressivo > 0) {
				from = from.where("progressivo = ?", AppState.Filters.progressivo);
			}

			// The token "endDateWithoutExpiration" selects readings with no data_fine. Any other
			// value must equal data_fine, and includiAccessibili widens the match to also keep
			// readings with a blank or NULL data_fine.
			if (!StringUtils.isBlank(AppState.Filters.mDateEnd)) {
				if (AppState.Filters.mDateEnd.equals("endDateWithoutExpiration")) {
					from = from.where("(data_fine IS NULL OR data_fine = '')");
				} else if (AppState.Filters.includiAccessibili) {
					from = from.where("(data_fine = ? OR data_fine = '' OR data_fine IS NULL)", AppState.Filters.mDateEnd);
				} else {
					from = from.where("data_fine = ?", AppState.Filters.mDateEnd);
				}
			}

			// fascia_oraria is filtered only when a time band is set, it differs from the "all
			// day" resource string, and includiAccessibili is off. AppState.mainActivity must be
			// non-null whenever mTimeEnd is not blank, because its resource string is read here.
			if (!StringUtils.isBlank(AppState.Filters.mTimeEnd)
					&& !AppState.Filters.mTimeEnd.equals(AppState.mainActivity.getString(R.string.filter_all_day)) && !AppState.Filters.includiAccessibili) {
				from = from.where("fascia_oraria = ?", AppState.Filters.mTimeEnd);
			}


			if (AppState.Filters.caricoTerminale != null) {
				from = from.where("carico = ?", AppState.Filters.caricoTerminale.id);
			}


			if (AppState.Filters.localitaIds != null && AppState.Filters.localitaIds.size() > 0) {
				from = SQLUtils.IN(from, "localita",
						AppState.Filters.localitaIds);
			}


			if (AppState.Filters.indirizzoIds != null && AppState.Filters.indirizzoIds.size() > 0) {
				from = SQLUtils.IN(from, "indirizzo",
						AppState.Filters.indirizzoIds);
			}


			// With both progressivo and sequenza set, this selects a single position within the
			// lavorazione. The progressivo condition added earlier is repeated here, which does
			// not change the result.
			if (AppState.Filters.progressivo > 0 && AppState.Filters.sequenza > 0) {
				from = from.where("progressivo=" + AppState.Filters.progressivo + " and sequenza=" + AppState.Filters.sequenza);
			}

			// OldFilters holds the group chosen in the grouping lists. Its comune and localita
			// tests use the same NULL and blank fallbacks as the grouping SQL, so picking a group
			// row returns the same readings that row counted.
			if (AppState.OldFilters.indirizzo != null && AppState.OldFilters.indirizzo.length() > 0) {
				from = from.where("indirizzo=?", AppState.OldFilters.indirizzo);
			}

			if (AppState.OldFilters.comune != null && AppState.OldFilters.comune.length() > 0) {
				from = from.where("CASE WHEN (comune is null OR comune='') THEN UPPER(localita) ELSE UPPER(comune) END = ?", AppState.OldFilters.comune);
			}

			if (AppState.OldFilters.zona != null && AppState.OldFilters.zona.length() > 0) {
				from = from.where("zona=?", AppState.OldFilters.zona);
			}

			if (AppState.OldFilters.localita != null && AppState.OldFilters.localita.length() > 0) {
				from = from.where("CASE WHEN localita is null THEN UPPER(comune) ELSE UPPER(localita) END= ?", AppState.OldFilters.localita);
			}

			if (AppState.OldFilters.civico != null && AppState.OldFilters.civico.length() > 0) {
				from = from.where("civico=?", AppState.OldFilters.civico);
			}

			if (AppState.OldFilters.enteId > 0) {
				from = from.where("ente_id=" + AppState.OldFilters.enteId);
			}

			// Look for flags in filter and add incrementally to query
			if (AppState.Filters.mostraNonTrattati) {
				// mostraNonTrattati hides done readings (LET) in addition to SPE ones.
				from = from.where("stato not in (?,?)", "LET", "SPE");
			}

			if (AppState.Filters.showSostituzioni) {
				from = from.where("periodicita = 'Y'");
			}

			if (AppState.Filters.showFirstReadingDone) {
				from = from.where("data_primo_passaggio!= ?", "");
			}

			if (AppState.Filters.showOutOfPLan) {
				from = from.where("flag_fuori_giro!= ?", "0");
			}

			boolean hasFilterUnassigned = AppState.Filters.showAppointments;

			if (AppState.Filters.showRadioCode) {
				from = from.where("matricola_radio IS NOT NULL AND matricola_radio!=''");
			}
			if (AppState.Filters.showNoRadioCode) {
				from = from.where("(matricola_radio IS " + "" + " NULL OR matricola_radio='')");
			}
			if(AppState.Filters.showOnlyRead) {
				from = from.where("stato in (?)", "LET");

			}

			// civico%2 relies on SQLite converting civico to a number, so "12" counts as even and
			// "7" as odd.
			if (AppState.Filters.civiciPari) {
				from = from.where("civico%2==0");
			}

			if (AppState.Filters.civiciDispari) {
				from = from.where("civico%2!=0");
			}


			// Notices already released are modalita_preavviso 4 with an esito_contatto set. The
			// next filter selects the same modalita with an empty esito_contatto.
			if (AppState.Filters.avvisiRilasciati) {
				from = from.where("esito_contatto!=''").where("modalita_preavviso=4");
			}

			if (AppState.Filters.avvisiDaRilasciare) {
				from = from.where("esito_contatto=''").where("modalita_preavviso=4");
			}


			// FILTRO DATA LETTURA: previous reading older than one year
			if (AppState.Filters.oldestReading) {
				// The cutoff is today's date one year back, with the month taken from zero-based
				// Calendar.MONTH plus 1 and formatted as yyyy-MM-dd. The stored date is rebuilt
				// from characters 7-10 (year), 4-5 (month) and 1-2 (day) of
				// data_lettura_precedente_ente. Only a day-first value with two-digit fields and
				// single separators turns into yyyy-MM-dd and compares correctly as a string.
				// Readings strictly older than the cutoff remain.
				Calendar calendar = Calendar.getInstance();
				int lastYear = calendar.get(Calendar.YEAR) - 1;
				int month = calendar.get(Calendar.MONTH) + 1;
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				from = from.where("strftime('%Y-%m-%d', substr(data_lettura_precedente_ente, 7, 4) || '-' || substr(data_lettura_precedente_ente, 4, 2) || '-' || substr(data_lettura_precedente_ente, 1, 2)) < '" + String.format("%04d-%02d-%02d", lastYear, month, day) + "'");

			}

			// Dates are compared as millisecond values from getTime(). avvisiWithoutDate also
			// keeps readings with no data_limite_avviso.
			if (AppState.Filters.avvisoDate != null) {
				if (AppState.Filters.avvisiWithoutDate) {
					from = from.where("(data_limite_avviso IS NULL OR data_limite_avviso <= ?)", AppState.Filters.avvisoDate.getTime());
				} else {
					from = from.where("data_limite_avviso <= ?", AppState.Filters.avvisoDate.getTime());
				}
			}
		}

		from = from.where("stato != ?", "SPE");

		if (doneFlag) {
			from = from.where("stato = ?", "LET");

			// Only readings done in the last 10 minutes
			if (isExpired) {
				// 600000 ms is ten minutes. A reading whose stato_time is 9 minutes old passes,
				// and one 11 minutes old is dropped. The Date wrapper yields the same long it was
				// built from.
				from = from.and("stato_time > " + new Date(StringUtils.getNow().getTime() - 600000L).getTime());
			}
		}

		return from;

	}

	/**
	 * Orders search results starting from the searched ordine_utenti. The expression ordine_utenti
	 * < 'X' is 0 for rows at or after X and 1 for earlier rows, and ascending order lists the 0
	 * rows first. For example, a search for 050 lists 050 and 051 before 010, each part ordered by
	 * ordine_utenti. orderBy takes no bind arguments, so the value is quoted with
	 * DatabaseUtils.sqlEscapeString.
	 */
	static void createFromSearchOrderReading() {
		if (!StringUtils.isBlank(AppState.Filters.searchParams.progressiveOrder)) {
			from = from.orderBy("ordine_utenti <" + DatabaseUtils.sqlEscapeString(AppState.Filters.searchParams.progressiveOrder) + ", ordine_utenti");
		}
	}

	/**
	 * Adds one LIKE condition for each search field that is not blank, and the conditions combine
	 * with AND. Values are wrapped in % so they match anywhere in the column; for example,
	 * nominativo "abc" matches any utente containing abc.
	 */
	static void createFromSearchReading() {

		if (!StringUtils.isBlank(AppState.Filters.searchParams.nominativo)) {
			from = from.where("utente LIKE ?", "%" + AppState.Filters.searchParams.nominativo + "%");
		}

		if (!StringUtils.isBlank(AppState.Filters.searchParams.codiceUtente)) {
			from = from.where("codice_utente LIKE ?", "%" + AppState.Filters.searchParams.codiceUtente + "%");
		}

		if (!StringUtils.isBlank(AppState.Filters.searchParams.pdr)) {
			from = from.where("pdr LIKE ?", "%" + AppState.Filters.searchParams.pdr + "%");
		}

		if (!StringUtils.isBlank(AppState.Filters.searchParams.matricola)) {
			// 0: matricola contains the text, 1: matricola ends with the text
			switch (AppState.UserSettings.matricolaSearchMode) {
			case 0:
				from = from.where("matricola LIKE ?", "%" + AppState.Filters.searchParams.matricola + "%");
				break;
			case 1:
				from = from.where("matricola LIKE ?", "%" + AppState.Filters.searchParams.matricola);
				break;
			}
		}

		// progressiveOrder both filters here, as a substring match, and orders the rows through
		// createFromSearchOrderReading.
		if (!StringUtils.isBlank(AppState.Filters.searchParams.progressiveOrder)) {
			from = from.where("ordine_utenti LIKE ?", "%" + AppState.Filters.searchParams.progressiveOrder + "%");
		}

	}

	/**
	 * Paging applies only with a positive limitCount and a non-negative limitOffset. For example,
	 * count 50 and offset 100 returns rows 101 to 150. A count of 0 leaves the query unbounded.
	 */
	static void createLimitLetture() {
		if (AppState.Filters != null && AppState.Filters.limitCount > 0 && AppState.Filters.limitOffset >= 0) {
			from = from.limit(AppState.Filters.limitCount);
			from = from.offset(AppState.Filters.limitOffset);
		}

	}

	/**
	 * Used for linear navigation. When Filters is set and sortType is not negative, it uses the
	 * same mapping as the pending branch of CreateOrderLetture, and there is no separate handling
	 * for done readings.
	 */
	static void createOrderLinearReadings() {
		// Sort by the filter's sort type, by sequenza when there is no filter
		if (AppState.Filters != null && AppState.Filters.sortType >= 0) {
			switch (AppState.Filters.sortType) {
			case 0:
				// SORT FOR SEQUENZA FIELD
				from = from.orderBy("sequenza");
				break;
			case 1:
				// SORT FOR COMUNE + LOCALITA + INDIRIZZO
				from = from.orderBy("comune,localita,indirizzo,cast(civico as unsigned),barrato,scala,piano,interno");
				break;
			case 2:
				// SORT FOR VIA CIVICO
				from = from.orderBy("ordine_vie asc, ordine_civici asc");
				break;
			case 3:
				// SORT FOR ORDINE UTENTI
				from = from.orderBy("ordine_utenti");
				break;
			case 4:
				// SORT FOR ZONA LIBRO PAGINA
				from = from.orderBy("zona,libro,pagina");
				break;
			case 5:
				// SORT FOR PROGRESSIVO UTENTI
				from = from.orderBy("progressivo, ordine_utenti asc");
				break;
			case 6:
				// SORT FOR APPUNTAMENTO
				from = from.orderBy("data_ora_appuntamento");
				break;
			case 7:
				// SORT FOR ZONA_LIBRO_VIA_CIVICI_UTENTI
				from = from.orderBy("zona, libro, ordine_vie, ordine_civici, progressivo_istruzione");
				break;
			case 8:
				// SORT FOR ZONA, LIBRO, PAGINA, PROGRESSIVO ISTRUZIONE
				from = from.orderBy("zona, libro, pagina, progressivo_istruzione");
				break;
			case 9:
				// SORT FOR PROGRESSIVO, CARICO, ZONA, LIBRO, PAGINA
				from = from.orderBy("progressivo, carico, zona, libro, pagina, progressivo_istruzione");
				break;
			}
		} else {
			// INITIALIZING IT TO sequenza
			from = from.orderBy("sequenza");
		}
	}

	// CONTATORI
	public static int getCountMapReadings() {
		// Counts pending readings that have usable coordinates, meaning both are present and
		// neither is '-1'. The pending filters apply, and LET readings are excluded on top of
		// them.
		From lettureFrom = new Select().from(Lettura.class).where("latitudine IS NOT NULL").and("longitudine IS NOT NULL").and("latitudine != '-1'").and("longitudine != '-1'");
		lettureFrom = createFromLetture(false, false, lettureFrom);
		lettureFrom = lettureFrom.where("stato != ?", "LET");
		lettureFrom = lettureFrom.orderBy("latitudine, longitudine");

		return lettureFrom.count();
	}

	/**
	 * Counts done (LET) readings with coordinates. With doneFlag set, createFromLetture skips the
	 * user filters.
	 */
	public static int getCountMapReadingsDone() {
		From lettureFrom = new Select().from(Lettura.class).where("latitudine IS NOT NULL").and("longitudine IS NOT NULL").and("latitudine != '-1'").and("longitudine != '-1'");
		lettureFrom = createFromLetture(true, false, lettureFrom);
		lettureFrom = lettureFrom.orderBy("latitudine, longitudine");

		return lettureFrom.count();
	}

	/**
	 * A NULL valore fails TRIM(valore) != '' in SQL and so counts as no alarm, the same outcome
	 * isBlank gives in isReadingAlarmed.
	 */
	public static int getCountMapReadingsWithAlarm() {
		// The done map readings whose radio ERROR_FLAGS is set, as in isReadingAlarmed.
		From lettureFrom = new Select().from(Lettura.class).where("latitudine IS NOT NULL").and("longitudine IS NOT NULL").and("latitudine != '-1'").and("longitudine != '-1'");
		lettureFrom = createFromLetture(true, false, lettureFrom);
		lettureFrom = lettureFrom.and("matricola_radio IN (SELECT matricola_radio FROM radio_dati WHERE chiave = ? AND TRIM(valore) != '' AND valore != ?)", "ERROR_FLAGS", "0");
		lettureFrom = lettureFrom.orderBy("latitudine, longitudine");

		return lettureFrom.count();
	}

	/**
	 * Loads the reading and attaches its child rows, then calls delete on the reading itself only.
	 * An unknown id does nothing.
	 */
	public static void deleteReadingAnn(int lettura_id) {
		Lettura toUpdate = Model.load(Lettura.class, lettura_id);
		if (toUpdate != null) {
			addLetturaExtraData(toUpdate);
			toUpdate.delete();
		}
	}

	/**
	 * Reads the whole file in 8 KB chunks into memory. A read error is printed and the bytes read
	 * so far are returned. The stream is closed in finally whether or not reading succeeded.
	 */
	public static byte[] fromFileToByteArray(File file) {

		try {
			InputStream is = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int count = 0;
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			try {
				while ((count = is.read(buffer)) != -1) {
					output.write(buffer, 0, count);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return output.toByteArray();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		return new byte[1];
	}

	/**
	 * Returns a reading with that matricola in stato ASS, CAR or LET, with its child rows
	 * attached, or null. When several rows match, only one is returned.
	 */
	public static Lettura getActiveLetturaByMatricola(String matricola) {
		Lettura lettura = new Select().from(Lettura.class)
				.where("matricola = ?", matricola)
				.and("stato IN ('ASS', 'CAR', 'LET')")
				.executeSingle();
		if (lettura != null) {
			addLetturaExtraData(lettura);
		}
		return lettura;
	}

	/**
	 * Operations for the entity, sorted by ordine and then by code.
	 */
	public static List<ActivityOperation> getActivityOperations(int entityId) {
		return new Select().from(ActivityOperation.class).where("entity_id = ? ", entityId).orderBy("ordine, code").execute();
	}

	/**
	 * Returns a two-slot array: [0] is the Base64 content, encoded with Android's DEFAULT flags so
	 * it contains line breaks, and [1] is the CRC from AppUtils.getFileCrc. Four locations are
	 * tried in order and the first existing file is used. If none exists, both slots stay null,
	 * and an IOException leaves any unfilled slot null. path must not be null, since new
	 * File(null) throws NullPointerException.
	 */
	public static String[] getBase64FromPhoto(Context context, String fileName, String path) {

		String[] encodedImages = new String[2];

		try {

			String encodedImage = "";

			// Look in the images folder, then at the given path, then in internal and external storage
			File fileImmagine = AppState.StorageEngine.getFile(context, AttributeNames.folder, fileName);
			File file = null;

			// Order of lookup: the images folder, the given full path, internal storage, then
			// external storage.
			if (fileImmagine.exists()) {
				byte[] byteArray1 = fromFileToByteArray(fileImmagine);
				encodedImage = Base64.encodeToString(byteArray1, Base64.DEFAULT);

				Log.d("GEA_TOP_LOG_PHOTO", context.getString(R.string.log_photo_from_disk_generic) + ((encodedImage != null && !encodedImage.isEmpty())));

				encodedImages[0] = encodedImage;
				encodedImages[1] = AppUtils.getFileCrc(fileImmagine);

			} else {

				if (new File(path).exists()) {
					file = new File(path);

					byte[] byteArray2 = fromFileToByteArray(file);
					encodedImage = Base64.encodeToString(byteArray2, Base64.DEFAULT);

					Log.d("GEA_TOP_LOG_PHOTO", context.getString(R.string.log_photo_from_path) + ((encodedImage != null && !encodedImage.isEmpty())) + path);

					encodedImages[0] = encodedImage;
					encodedImages[1] = AppUtils.getFileCrc(file);

				} else {

					File nomeImmagineInterno = AppState.StorageEngine.getInternalFile(context, AttributeNames.folder, fileName);

					if (nomeImmagineInterno.exists()) {
						file = nomeImmagineInterno;

						byte[] byteArray3 = fromFileToByteArray(file);
						encodedImage = Base64.encodeToString(byteArray3, Base64.DEFAULT);

						encodedImages[0] = encodedImage;
						encodedImages[1] = AppUtils.getFileCrc(file);

						Log.d("GEA_TOP_LOG_PHOTO", context.getString(R.string.log_photo_from_disk_internal) + ((encodedImage != null && !encodedImage.isEmpty())));

					} else {

						File nomeImmagine = AppState.StorageEngine.getExternalFile(context, AttributeNames.folder, fileName);

						if (nomeImmagine.exists()) {
							file = nomeImmagine;

							byte[] byteArray4 = fromFileToByteArray(file);
							encodedImage = Base64.encodeToString(byteArray4, Base64.DEFAULT);

							Log.d("GEA_TOP_LOG_PHOTO", context.getString(R.string.log_photo_from_disk_external) + ((encodedImage != null && !encodedImage.isEmpty())));

							encodedImages[0] = encodedImage;
							encodedImages[1] = AppUtils.getFileCrc(file);

						}

					}

				}

			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return encodedImages;
	}

	/**
	 * Catalog entries for one ente and field name, sorted by codice and then descrizione.
	 */
	public static List<Catalogo> getCataloghiForSpinner(int enteID, String nomeCampo) {
		return new Select().from(Catalogo.class).where("ente_id = ? and nome_campo = ?", enteID, nomeCampo).orderBy("codice, descrizione").execute();
	}

	/**
	 * Runs the civici query and maps each row into an item, with the localita-preferring comune
	 * column as the first constructor argument. Bind values are upper-cased to match the
	 * UPPER(...) comparisons in the SQL, which makes the filters case-insensitive.
	 */
	public static List<ItemListRaggruppamenti> getCivici(ReadingFilters readingFilter) {
		Log.d("LOG_DB_QUERY", "getCivici = " + readingFilter.toString());

		SQLUtils.clearCache();
		List<ItemListRaggruppamenti> c = new ArrayList<>();

		String queryResultValue = CreateQueryLists(readingFilter, "civici");

		ArrayList<String> vars = new ArrayList<>();
		// Values are added in the order localita, comune, indirizzo, with the same tests
		// CreateQueryLists uses to emit each placeholder.
		if (readingFilter.localita != null && readingFilter.localita.length() > 0) {
			vars.add(readingFilter.localita.toUpperCase());

			Log.d("LOG_DB_QUERY", "CIVICI localita = " + readingFilter.localita);
		}

		if (readingFilter.comune != null && readingFilter.comune.length() > 0) {
			vars.add(readingFilter.comune.toUpperCase());
			Log.d("LOG_DB_QUERY", "CIVICI comune = " + readingFilter.comune);

		}

		if (readingFilter.indirizzo != null && readingFilter.indirizzo.length() > 0) {
			vars.add(readingFilter.indirizzo.toUpperCase());
			Log.d("LOG_DB_QUERY", "CIVICI indirizzo = " + readingFilter.indirizzo);

		}

		Log.d("LOG_DB_QUERY", "getCivici QUERY " + queryResultValue);
		SQLiteDatabase SQLdb = ActiveAndroid.getDatabase();
		// Passes null rather than an empty array when there are no bind values.
		Cursor Cursor = SQLdb.rawQuery(queryResultValue, (vars.size() > 0 ? vars.toArray(new String[0]) : null));

		if (Cursor != null && Cursor.getCount() > 0) {
			Cursor.moveToFirst();

			for (int i = 0; i < Cursor.getCount(); i++) {
				String debug = Cursor.getColumnName(Cursor.getColumnIndex("ente_descrizione"));
				Log.d("LOG_DB_QUERY", debug);

				String ordine_tipografico = Cursor.getString(Cursor.getColumnIndex("comune"));
				String indirizzo = Cursor.getString(Cursor.getColumnIndex("indirizzo"));
				String civico = Cursor.getString(Cursor.getColumnIndex("civico"));
				int totali = Cursor.getInt(Cursor.getColumnIndex("totali"));
				int letture = Cursor.getInt(Cursor.getColumnIndex("letture"));
				int impossibili = Cursor.getInt(Cursor.getColumnIndex("impossibili"));

				int acca = Cursor.getInt(Cursor.getColumnIndex("letture_acc_a"));
				int accn = Cursor.getInt(Cursor.getColumnIndex("letture_acc_n"));
				int accp = Cursor.getInt(Cursor.getColumnIndex("letture_acc_p"));

				int ordine_vie = Cursor.getInt(Cursor.getColumnIndex("ordine_vie"));
				int ordine_utenti = Cursor.getInt(Cursor.getColumnIndex("ordine_utenti"));

				ItemListRaggruppamenti itemC = new ItemListRaggruppamenti(
						ordine_tipografico,
						indirizzo,
						civico,
						totali,
						letture,
						impossibili,
						ordine_vie,
						ordine_utenti,
						acca,
						accn,
						accp);
				c.add(itemC);
				Cursor.moveToNext();
			}
			Cursor.close();
		}

		return c;
	}

	/**
	 * Riempie la lista dei comuni da visualizzare
	 *
	 * @return comuni
	 */

	public static List<ItemListRaggruppamenti> getComuni(ReadingFilters readingFilter) {
		// Uses CreateSingleQueryList, whose SQL has no placeholders, so null arguments are passed.
		// localita and comune are trimmed and upper-cased before they are used.
		Log.d("LOG_DB_QUERY", "getComuni = " + readingFilter.toString());

		SQLUtils.clearCache();
		List<ItemListRaggruppamenti> c = new ArrayList<>();

		String queryResultValue = CreateSingleQueryList(readingFilter, "comuni");
		SQLiteDatabase SQLdb = ActiveAndroid.getDatabase();
		Cursor Cursor = SQLdb.rawQuery(queryResultValue, null);

		if (Cursor != null && Cursor.getCount() > 0) {
			Cursor.moveToFirst();

			String[] logColumns = Cursor.getColumnNames();
			for (String col : logColumns) {
				Log.d("LOG_DB_QUERY", "COMUNI " + col);
			}

			for (int i = 0; i < Cursor.getCount(); i++) {
				String ente_descrizione = Cursor.getString(Cursor.getColumnIndex("ente_descrizione"));
				String localita = Cursor.getString(Cursor.getColumnIndex("localita"));
				if (!TextUtils.isEmpty(localita)) {
					localita = localita.trim().toUpperCase();
				}

				String comune = Cursor.getString(Cursor.getColumnIndex("comune"));
				if (!TextUtils.isEmpty(comune)) {
					comune = comune.trim().toUpperCase();
				}

				int totali_localita = Cursor.getInt(Cursor.getColumnIndex("totali_localita"));
				int totali_comune = Cursor.getInt(Cursor.getColumnIndex("totali_comune"));
				// A row with a blank comune takes its localita and localita count instead. For
				// example, comune '' and localita "x" with totali_localita 4 gives comune "X" with
				// a total of 4.
				if (comune == null || comune.length() == 0) {
					comune = localita;
					totali_comune = totali_localita;
				}
				int letture = Cursor.getInt(Cursor.getColumnIndex("letture"));
				int impossibili = Cursor.getInt(Cursor.getColumnIndex("impossibili"));
				ItemListRaggruppamenti itemC = new ItemListRaggruppamenti(
						"",
						ente_descrizione,
						localita,
						totali_comune,
						letture,
						impossibili,
						0,
						0);
				itemC.comune = comune;
				c.add(itemC);
				Cursor.moveToNext();
			}
			Cursor.close();
		}

		return c;
	}

	/**
	 * Configuration rows for one ente and appalto pair.
	 */
	public static List<Configurazione> getConfigurationForEntity(int enteID, int appalto_id) {

		return new Select().from(Configurazione.class).where("ente_id= ? and appalto_id= ?", enteID, appalto_id).execute();

	}

	public static List<Configurazione> getConfigurazioni() {
		return new Select().from(Configurazione.class).execute();
	}

	/**
	 * Looks up a counter by codice_identificativo.
	 */
	public static Contatore getCounterMachineByCode(String matricola) {
		return new Select().from(Contatore.class).where("codice_identificativo = ?", matricola).executeSingle();
	}

	/**
	 * Counts LET readings and all readings (lettura_id > 0) that match the filter's ente,
	 * localita, comune, zona and an indirizzo substring, plus the global progressivo; SPE rows are
	 * included. Text values are written in with single quotes doubled. The aggregate has no GROUP
	 * BY, so the query returns one row, and rt keeps its defaults if the cursor is empty.
	 */
	public static CounterReading getCounterTotalDoneForAddress(ReadingFilters readingFilter) {
		CounterReading rt = new CounterReading();

		SQLUtils.clearCache();
		StatisticsDAO.getLettureCount("LET", null, null, null, null, null, null);

		String queryResultValue = "";
		queryResultValue = "Select ";
		queryResultValue += "sum(CASE WHEN l.stato='LET' THEN 1 ELSE 0 END) as letture,";
		queryResultValue += "sum(CASE WHEN l.lettura_id>0 THEN 1 ELSE 0 END) as totali";

		queryResultValue += " from letture l inner join ente e on l.ente_id=e.ente_id where 1=1 ";
		if (AppState.Filters.progressivo > 0) {
			queryResultValue += "and l.progressivo=" + AppState.Filters.progressivo + " ";
		}

		if (readingFilter.enteId > 0) {
			queryResultValue += "and e.ente_id=" + readingFilter.enteId + " ";
		}

		if (readingFilter.localita != null && readingFilter.localita.length() > 0) {
			queryResultValue += "and CASE WHEN l.localita is null THEN UPPER(l.comune) ELSE UPPER(l.localita) END =   '"
					+ readingFilter.localita.replace("'", "''") + "'";
		}

		if (readingFilter.comune != null && readingFilter.comune.length() > 0) {
			queryResultValue += "and UPPER(l.comune) =  '" + readingFilter.comune.replace("'", "''") + "'";
		}

		if (readingFilter.indirizzo != null && readingFilter.indirizzo.length() > 0) {
			queryResultValue += "and UPPER(l.indirizzo) like '%" + readingFilter.indirizzo.toUpperCase().replace("'", "''") + "%' ";
		}

		if (readingFilter.zona != null && readingFilter.zona.length() > 0) {
			queryResultValue += "and zona='" + readingFilter.zona.replace("'", "''") + "' ";
		}

		SQLiteDatabase SQLdb = ActiveAndroid.getDatabase();
		Cursor Cursor = SQLdb.rawQuery(queryResultValue, null);

		if (Cursor != null && Cursor.getCount() > 0) {
			Cursor.moveToFirst();
			for (int i = 0; i < Cursor.getCount(); i++) {
				int eseguite = Cursor.getInt(Cursor.getColumnIndex("letture"));
				int totali = Cursor.getInt(Cursor.getColumnIndex("totali"));

				rt.getmCounterDone = eseguite;
				rt.mCounterTotal = totali;
			}
		}
		if (Cursor != null) Cursor.close();
		return rt;
	}

	/**
	 * Readings whose matricola_contatore_padre equals the given value, in linear-navigation order,
	 * each with its ente description and child rows. It resets the static query, and no pending
	 * filters or SPE exclusion apply.
	 */
	public static List<Lettura> getDefalchi(String matricola_contatore_padre) {
		from = new Select().from(Lettura.class);
		createOrderLinearReadings();
		from = from.where("matricola_contatore_padre = ?", matricola_contatore_padre);

		List<Lettura> rows = from.execute();

		if (rows.size() > 0) {

			Log.d("GEA_LOG_DEBUG", "*getDefalchi " + " letture utente " + rows.size());
			// Enti are loaded once and matched to each reading by scanning the list. A reading
			// whose ente_id has no matching Ente keeps its current ente_descrizione.
			List<Ente> enti = new Select().from(Ente.class).execute();
			for (Lettura lettura : rows) {

				for (Ente ente : enti) {
					if (lettura.ente_id == ente.ente_id) {
						lettura.ente_descrizione = ente.ente_descrizione;
						break;
					}
				}

				// Attach rilevazioni, foto and activities
				ReadingsDAO.addLetturaExtraData(lettura);

			}
		}

		return rows;
	}

	/**
	 * Rows whose voce is "-1" are returned for every diagnosticNumber, together with the exact
	 * match.
	 */
	public static List<Diagnostica> getDiagnosticsByCounterAndNumber(int counterId, int diagnosticNumber) {
		return new Select().from(Diagnostica.class).where("contatore_id = ? and  voce in (?,?) ", counterId, diagnosticNumber, "-1").execute();
	}

	/**
	 * Riempie la lista degli enti da visualizzare
	 *
	 * @return enti
	 */
	public static List<ItemListRaggruppamenti> getEnti(ReadingFilters readingFilter) {

		// Maps each ente row into an item with its id and description. CreateQueryLists may set
		// readingFilter.enteId from readingFilter.ente as a side effect.
		Log.d("LOG_DB_QUERY", "getEnti = " + readingFilter.toString());

		SQLUtils.clearCache();
		List<ItemListRaggruppamenti> enti = new ArrayList<>();

		String queryResultValue = CreateQueryLists(readingFilter, "enti");

		SQLiteDatabase SQLdb = ActiveAndroid.getDatabase();
		Cursor Cursor = SQLdb.rawQuery(queryResultValue, null);

		if (Cursor != null && Cursor.getCount() > 0) {
			Cursor.moveToFirst();

			for (int i = 0; i < Cursor.getCount(); i++) {
				String ente_id = Cursor.getString(Cursor.getColumnIndex("ente_id"));
				String ente_descrizione = Cursor.getString(Cursor.getColumnIndex("ente_descrizione"));
				int totali = Cursor.getInt(Cursor.getColumnIndex("totali"));
				int letture = Cursor.getInt(Cursor.getColumnIndex("letture"));
				int impossibili = Cursor.getInt(Cursor.getColumnIndex("impossibili"));
				ItemListRaggruppamenti itemE = new ItemListRaggruppamenti(
						"",
						ente_id,
						ente_descrizione,
						totali,
						letture,
						impossibili,
						0,
						0);
				enti.add(itemE);
				Cursor.moveToNext();
			}
			Cursor.close();
		}
		// The "all" entry, with id "0" and zero totals, goes last and is added only when at least
		// one ente row exists.
		if (enti.size() > 0) {

			ItemListRaggruppamenti item_all = new ItemListRaggruppamenti(
					"",
					"0",
					"Tutti gli enti",
					0,
					0,
					0,
					0,
					0);
			enti.add(item_all);

		}
		return enti;
	}

	/**
	 * Runs the indirizzi query and maps each row, including its accessibility counts and sort
	 * keys.
	 */
	public static List<ItemListRaggruppamenti> getIndirizzi(ReadingFilters readingFilter) {
		Log.d("LOG_DB_QUERY", "getIndirizzi = " + readingFilter.toString());

		SQLUtils.clearCache();
		List<ItemListRaggruppamenti> c = new ArrayList<>();

		String queryResultValue = CreateQueryLists(readingFilter, "indirizzi");

		// Bind values are added in the order localita, comune, matching the placeholders
		// CreateQueryLists emits for indirizzi.
		ArrayList<String> vars = new ArrayList<>();
		if (readingFilter.localita != null && readingFilter.localita.length() > 0) {
			vars.add(readingFilter.localita.toUpperCase());

			Log.d("LOG_DB_QUERY", "INDIRIZZI localita = " + readingFilter.localita);
		}

		if (readingFilter.comune != null && readingFilter.comune.length() > 0) {
			vars.add(readingFilter.comune.toUpperCase());

			Log.d("LOG_DB_QUERY", "INDIRIZZI comune = " + readingFilter.comune);
		}

		Log.d("LOG_DB_QUERY", "getIndirizzi QUERY " + queryResultValue);
		SQLiteDatabase SQLdb = ActiveAndroid.getDatabase();
		Cursor Cursor = SQLdb.rawQuery(queryResultValue, (vars.size() > 0 ? vars.toArray(new String[0]) : null));

		if (Cursor != null && Cursor.getCount() > 0) {
			Cursor.moveToFirst();

			for (int i = 0; i < Cursor.getCount(); i++) {
				String debug = Cursor.getColumnName(Cursor.getColumnIndex("ente_descrizione"));
				Log.d("LOG_DB_QUERY", debug);

				String ente_descrizione = Cursor.getString(Cursor.getColumnIndex("ente_descrizione"));
				String ordine_tipografico = Cursor.getString(Cursor.getColumnIndex("comune"));
				String indirizzo = Cursor.getString(Cursor.getColumnIndex("indirizzo"));
				int totali = Cursor.getInt(Cursor.getColumnIndex("totali"));
				int letture = Cursor.getInt(Cursor.getColumnIndex("letture"));
				int impossibili = Cursor.getInt(Cursor.getColumnIndex("impossibili"));

				int acca = Cursor.getInt(Cursor.getColumnIndex("letture_acc_a"));
				int accn = Cursor.getInt(Cursor.getColumnIndex("letture_acc_n"));
				int accp = Cursor.getInt(Cursor.getColumnIndex("letture_acc_p"));

				int ordine_vie = Cursor.getInt(Cursor.getColumnIndex("ordine_vie"));
				int ordine_utenti = Cursor.getInt(Cursor.getColumnIndex("ordine_utenti"));

				ItemListRaggruppamenti itemC = new ItemListRaggruppamenti(
						ente_descrizione,
						ordine_tipografico,
						indirizzo,
						totali,
						letture,
						impossibili,
						ordine_vie,
						ordine_utenti,
						acca,
						accn,
						accp);
				c.add(itemC);
				Cursor.moveToNext();
			}
			Cursor.close();
		}

		return c;
	}

	/**
	 * Totals per lavorazione. The LEFT JOIN keeps readings with no matching lavorazione, whose
	 * name and progressivo come back NULL, so the label reads "Lav. null". Groups come from GROUP
	 * BY progressivo. An "all" entry with id "0" is appended when the list is not empty.
	 */
	public static List<ItemListRaggruppamenti> getLavorazioni(ReadingFilters readingFilter) {
		Log.d("LOG_DB_QUERY", "getLavorazioni = " + readingFilter.toString());
		SQLUtils.clearCache();
		SQLiteDatabase SQLdb;
		Cursor Cursor;

		List<ItemListRaggruppamenti> l = new ArrayList<>();
		String queryResultValue = "SELECT lav.lavorazione_progressivo " +
				"                       , lav.lavorazione_nome " +
				"                       , SUM(CASE WHEN le.lettura_eseguita='E' THEN 1 ELSE 0 END) as letture " +
				"                       , SUM(CASE WHEN le.lettura_eseguita='N' THEN 1 ELSE 0 END) as impossibili  " +
				"                       , count(*) AS totale " +
				"                    FROM Letture AS le " +
				"              LEFT JOIN lavorazione AS lav ON le.lavorazione_id=lav.lavorazione_id AND le.ente_id=lav.lavorazione_ente " +
				"                  WHERE le.stato!='SPE'";

		// A carico filter, from readingFilter first and otherwise from the global filters,
		// replaces the base query with one that adds le.carico.
		if (readingFilter.caricoTerminale != null) {
			queryResultValue = "SELECT lav.lavorazione_progressivo " +
					"                       , lav.lavorazione_nome " +
					"                       , SUM(CASE WHEN le.lettura_eseguita='E' THEN 1 ELSE 0 END) as letture " +
					"                       , SUM(CASE WHEN le.lettura_eseguita='N' THEN 1 ELSE 0 END) as impossibili  " +
					"                       , count(*) AS totale " +
					"                    FROM Letture AS le " +
					"              LEFT JOIN lavorazione AS lav ON le.lavorazione_id=lav.lavorazione_id AND le.ente_id=lav.lavorazione_ente " +
					"                  WHERE le.stato!='SPE' and le.carico=" + readingFilter.caricoTerminale.id + " ";
		} else if (AppState.Filters.caricoTerminale != null) {
			queryResultValue = "SELECT lav.lavorazione_progressivo " +
					"                       , lav.lavorazione_nome " +
					"                       , SUM(CASE WHEN le.lettura_eseguita='E' THEN 1 ELSE 0 END) as letture " +
					"                       , SUM(CASE WHEN le.lettura_eseguita='N' THEN 1 ELSE 0 END) as impossibili  " +
					"                       , count(*) AS totale " +
					"                    FROM Letture AS le " +
					"              LEFT JOIN lavorazione AS lav ON le.lavorazione_id=lav.lavorazione_id AND le.ente_id=lav.lavorazione_ente " +
					"                  WHERE le.stato!='SPE' and le.carico=" + AppState.Filters.caricoTerminale.id + " ";
		}

		queryResultValue += "                GROUP BY progressivo;";

		Log.d("LALLA", queryResultValue);

		SQLdb = ActiveAndroid.getDatabase();
		Cursor = SQLdb.rawQuery(queryResultValue, null);

		if (Cursor != null && Cursor.getCount() > 0) {
			Cursor.moveToFirst();

			for (int i = 0; i < Cursor.getCount(); i++) {

				String lavorazione_nome = Cursor.getString(Cursor.getColumnIndex("lavorazione_nome"));
				String lavorazione_progressivo = Cursor.getString(Cursor.getColumnIndex("lavorazione_progressivo"));

				int totali = Cursor.getInt(Cursor.getColumnIndex("totale"));
				int letture = Cursor.getInt(Cursor.getColumnIndex("letture"));
				int impossibili = Cursor.getInt(Cursor.getColumnIndex("impossibili"));

				// readingFilter.ente becomes the first constructor argument of every row, and the
				// label is "Lav. " followed by the name.
				ItemListRaggruppamenti itemL = new ItemListRaggruppamenti(
						readingFilter.ente,
						lavorazione_progressivo,
						"Lav. " + lavorazione_nome,
						totali,
						letture,
						impossibili,
						0,
						0);
				l.add(itemL);
				Cursor.moveToNext();
			}
			Cursor.close();
		}
		// The label comes from the string resource when mainActivity is set, and otherwise from
		// the fixed text.
		if (l.size() > 0) {

			ItemListRaggruppamenti itemTutte = new ItemListRaggruppamenti(
					"",
					"0",
					AppState.mainActivity != null ? AppState.mainActivity.getString(R.string.all_lav) : "Tutte le lavorazioni",
					0,
					0,
					0,
					0,
					0);
			l.add(itemTutte);
		}
		Log.d("LALLA", "" + l.size());
		return l;
	}

	/**
	 * Model.load by primary key. Returns null when there is no such row; otherwise the reading
	 * comes back with its child rows attached.
	 */
	public static Lettura getLetturaById(int letturaId) {
		Lettura lettura = Model.load(Lettura.class, letturaId);
		if (lettura != null) {
			ReadingsDAO.addLetturaExtraData(lettura);
			return lettura;
		}
		return null;
	}

	/**
	 * One reading with that matricola, in any stato, with its child rows attached, or null.
	 */
	public static Lettura getLetturaByMatricola(String matricola) {

		Lettura lettura = new Select().from(Lettura.class)
				.where("matricola = ?", matricola)
				.executeSingle();
		if (lettura != null) {
			ReadingsDAO.addLetturaExtraData(lettura);
		}
		return lettura;
	}

	/**
	 * Same lookup, but only readings that are neither SPE nor LET.
	 */
	public static Lettura getLetturaByMatricolaNotLetAndNotSpe(String matricola) {

		Lettura lettura = new Select().from(Lettura.class)
				.where("matricola = ?", matricola)
				.and("stato != ?", "SPE")
				.and("stato != ?", "LET")
				.executeSingle();
		if (lettura != null) {
			ReadingsDAO.addLetturaExtraData(lettura);
		}
		return lettura;
	}

	/**
	 * One reading matched on matricola_radio, with child rows attached, or null.
	 */
	public static Lettura getLetturaByMatricolaRadio(String matricolaRadio) {
		Lettura lettura = new Select().from(Lettura.class)
				.where("matricola_radio = ?", matricolaRadio)
				.executeSingle();
		if (lettura != null) {
			ReadingsDAO.addLetturaExtraData(lettura);
		}
		return lettura;
	}

	/**
	 * Resolves a delivery-point code to a reading. The point gives its punto presa, whose ente and
	 * fornitura select the census configuration. That configuration's campo_collegamento names the
	 * Lettura column that is compared with the point's campo_collegato, written into the SQL as a
	 * column name. Returns null when the point or the configuration is missing, and only ASS, CAR
	 * or LET readings qualify.
	 */
	public static Lettura getLetturaByPuntoErogazione(String pointCode) {
		PuntoErogazione pointOfDelivery = PreseDAO.getPuntoErogazioneById(pointCode);
		if (pointOfDelivery == null) {
			return null;
		}
		PuntoPresa pointOfCapture = PreseDAO.getPuntoPresaById(pointOfDelivery.punto_presa_id);
		ConfigurazioneCensimentoPrese configuration = PreseDAO.getConfgurazioneByEnteAndFornitura(pointOfCapture.ente_id, pointOfCapture.fornitura);
		if (configuration == null) {
			return null;
		}
		Lettura lettura = new Select().from(Lettura.class)
				.where(configuration.campo_collegamento + " = ?", pointOfDelivery.campo_collegato)
				.and("stato IN ('ASS', 'CAR', 'LET')")
				.executeSingle();
		if (lettura != null) {
			ReadingsDAO.addLetturaExtraData(lettura);
		}
		return lettura;
	}

	/**
	 * groupBy returns one representative reading per distinct data_limite_avviso, in ascending
	 * order, and only its date is kept.
	 */
	public static List<Date> getLimitiAvviso() {
		// SELECT DISTINCT data_limite_avviso FROM letture WHERE stato IN ('ASS', 'CAR') AND data_limite_avviso IS NOT NULL ORDER BY data_limite_avviso
		List<Date> dates = new ArrayList<>();
		List<Lettura> letture = new Select().from(Lettura.class)
				.where("stato IN ('ASS', 'CAR')")
				.and("data_limite_avviso IS NOT NULL")
				.groupBy("data_limite_avviso")
				.orderBy("data_limite_avviso")
				.execute();

		for (Lettura l : letture) {
			dates.add(l.data_limite_avviso);
		}

		return dates;
	}

	/**
	 * Pending readings for linear navigation. The static query is assigned, filtered, ordered and
	 * then limited, each reading gets its ente description and child rows, and the helpers must
	 * keep this call order.
	 */
	public static List<Lettura> getLinearListReading() {

		SQLUtils.clearCache();

		from = new Select().from(Lettura.class);

		from = createFromLetture(false, false, from);
		createOrderLinearReadings();
		createLimitLetture();

		Log.d("GEA_LOG_DEBUG", "LINEAR NAVIGATION query lettura " + from.toSql());
		List<Lettura> rows = from.execute();

		if (rows.size() > 0) {
			Log.d("GEA_LOG_DEBUG", "*getListaLetture " + " letture utente " + rows.size());
			List<Ente> enti = new Select().from(Ente.class).execute();
			for (Lettura lettura : rows) {

				for (Ente ente : enti) {
					if (lettura.ente_id == ente.ente_id) {
						lettura.ente_descrizione = ente.ente_descrizione;
						break;
					}
				}
				addLetturaExtraData(lettura);
			}
		}
		return rows;
	}

	/**
	 * One page of LetturaExtra rows. Each row starts with a fresh Fotos list, and its photos are
	 * looked up by lettura_extra_id against LetturaFoto.lettura_id.
	 */
	public static List<LetturaExtra> getListExtraReadingsToUpload(boolean allRilevazioni, int maxReadingLimit, int offsetValueTemp) {
		SQLUtils.clearCache();
		from = new Select().from(LetturaExtra.class);

		from = from.limit(maxReadingLimit);
		from = from.offset(offsetValueTemp);

		List<LetturaExtra> rows = from.execute();

		if (rows.size() > 0) {

			for (LetturaExtra row : rows) {
				row.Fotos = new ArrayList<>();
			}

			for (LetturaExtra lettura : rows) {

				// Attach foto
				List<LetturaFoto> foto = new Select().from(LetturaFoto.class).where("lettura_id=?", lettura.lettura_extra_id).execute();

				for (LetturaFoto fotoRow : foto) {
					lettura.Fotos.add(fotoRow);

					// BASE 64 encoding
					String[] serializedFoto = getBase64FromPhoto(AppState.mainActivity, fotoRow.nome_file, fotoRow.percorso_file);
					// Only indice_foto 1 to 3 are encoded here. Photos with other indices are
					// added to Fotos without content.
					switch (fotoRow.indice_foto) {
					case 1:
						lettura.foto_1 = serializedFoto[0];
						lettura.foto_1_name = fotoRow.nome_file;
						lettura.foto_1_crc = serializedFoto[1];
						break;
					case 2:
						lettura.foto_2 = serializedFoto[0];
						lettura.foto_2_name = fotoRow.nome_file;
						lettura.foto_2_crc = serializedFoto[1];
						break;
					case 3:
						lettura.foto_3 = serializedFoto[0];
						lettura.foto_3_name = fotoRow.nome_file;
						lettura.foto_3_crc = serializedFoto[1];
						break;
					}
				}
			}

			System.gc();
		}

		return rows;
	}

	/**
	 * One page of readings to upload. Without justSpe it selects LET readings, plus ASS or CAR
	 * readings that already have a non-empty data_primo_passaggio or esito_contatto. justSpe
	 * selects only SPE readings, and justEseguitas further requires lettura_eseguita 'E'. Each
	 * reading gets its ente description, its rilevazioni, and its Base64 photos, signature and
	 * activities.
	 */
	public static List<Lettura> getListReadingsToUpload(boolean allRilevazioni, int maxReadingLimit, int offsetValueTemp, boolean justSpe, boolean justEseguitas) {

		SQLUtils.clearCache();

		from = new Select().from(Lettura.class);

		// Readings done, or still assigned but with a first passage or a contact outcome
		if (!justSpe) {
			// NULL and '' both count as empty for the two date and outcome fields.
			from = from.where("(stato = ? OR (stato IN ('ASS', 'CAR') AND ((data_primo_passaggio IS NOT NULL AND data_primo_passaggio != '') OR (esito_contatto IS NOT NULL AND esito_contatto != ''))))", "LET");
		} else {
			from = from.where("stato = ?", "SPE");
		}


		// Only readings with lettura_eseguita = 'E'
		if (justEseguitas) {
			from = from.where("lettura_eseguita = ?", "E");
		}

		from = from.limit(maxReadingLimit);
		from = from.offset(offsetValueTemp);

		List<Lettura> rows = from.execute();

		if (rows.size() > 0) {

			for (Lettura row : rows) {
				row.Rilevazioni = new ArrayList<>();
				row.Fotos = new ArrayList<>();
			}

			List<Ente> enti = new Select().from(Ente.class).execute();
			for (Lettura lettura : rows) {
				for (Ente ente : enti) {
					if (lettura.ente_id == ente.ente_id) {
						lettura.ente_descrizione = ente.ente_descrizione;
						break;
					}
				}

			}

			// With allRilevazioni the whole table is loaded and only rows belonging to this page
			// are kept. Otherwise only the rilevazioni of AppState.Filters.lettura_id are loaded,
			// so the other readings in the page get none.
			List<LetturaRilevazione> allRilevazioniList;
			if (allRilevazioni) {
				allRilevazioniList = new Select().from(LetturaRilevazione.class).execute();
			} else {
				String formatter = "let_lettura_id=" + AppState.Filters.lettura_id;
				allRilevazioniList = new Select().from(LetturaRilevazione.class).where(formatter).execute();
			}

			// Each rilevazione goes to the first reading in the page with the same lettura_id.
			// Rilevazioni of readings outside the page are dropped.
			for (LetturaRilevazione rilevazioni_row : allRilevazioniList) {
				for (Lettura lettura : rows) {
					if (lettura.lettura_id == rilevazioni_row.let_lettura_id) {
						lettura.Rilevazioni.add(rilevazioni_row);
						break;
					}
				}
			}

			// Then for every lettura we load all the serialized attachments (foto and firma) in memory
			for (Lettura lettura : rows) {
				loadReadingSerializedData(lettura);
			}

			System.gc();
		}
		return rows;
	}

	/**
	 * Pending list, not restricted by time.
	 */
	public static List<Lettura> getListaLetture() {
		return getListaLetture(false, false);
	}

	/**
	 * isFinished selects only LET readings, without the user filters, ordered by ente, lavorazione
	 * and sequenza. isExpired keeps only the last ten minutes of those. Otherwise it returns the
	 * filtered pending list in the chosen sort type. Paging applies in both cases.
	 */
	public static List<Lettura> getListaLetture(boolean isFinished, boolean isExpired) {

		SQLUtils.clearCache();

		from = new Select().from(Lettura.class);
		from = createFromLetture(isFinished, isExpired, from);

		CreateOrderLetture(isFinished);

		createLimitLetture();

		Log.d("GEA_LOG_DEBUG", "getListaLetture query lettura LISTA fragment " + from.toSql());
		List<Lettura> rows = from.execute();

		if (rows.size() > 0) {
			Log.d("GEA_LOG_DEBUG", "*getListaLetture " + " letture utente " + rows.size());
			List<Ente> enti = new Select().from(Ente.class).execute();
			for (Lettura lettura : rows) {
				Log.d("GEA_LOG_DEBUG", "* lettura utente " + lettura.utente + "lettura matricola " + lettura.matricola + "* lettura stato " + lettura.stato);

				for (Ente ente : enti) {
					if (lettura.ente_id == ente.ente_id) {
						lettura.ente_descrizione = ente.ente_descrizione;
						break;
					}
				}
				addLetturaExtraData(lettura);
			}
		}
		return rows;
	}

	/**
	 * Locations for one ente, sorted by description.
	 */
	public static List<Locazione> getLocazioniForSpinner(int enteId) {
		return new Select().from(Locazione.class).where("ente_id = ? ", enteId).orderBy("descrizione").execute();
	}

	/**
	 * Rows whose posizione is the given value or "*" both match.
	 */
	public static List<Locazione> getLocazioniForSpinner(int enteId, String posizione) {
		return new Select().from(Locazione.class).where("ente_id = ? and posizione in (?,?)", enteId, posizione, "*").orderBy("descrizione").execute();
	}

	/**
	 * Pending readings with coordinates, sorted by position. Unlike getCountMapReadings, no stato
	 * != LET condition is added, and the rows carry no child data.
	 */
	public static List<Lettura> getMapReadings() {
		From lettureFrom = new Select().from(Lettura.class).where("latitudine IS NOT NULL").and("longitudine IS NOT NULL").and("latitudine != '-1'").and("longitudine != '-1'");
		lettureFrom = createFromLetture(false, false, lettureFrom);
		lettureFrom = lettureFrom.orderBy("latitudine, longitudine");

		return lettureFrom.execute();
	}

	/**
	 * Counts CAR readings of a lavorazione whose data_fine equals today formatted as yyyy-MM-dd.
	 * Only values stored in that exact format match.
	 */
	public static int getNumberOfLettureExpiringTodayByLavorazione(int progressivo) {
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

		return new Select().from(Lettura.class).where("progressivo = ?", progressivo).and("data_fine = ?", today).and("stato = 'CAR'").count();
	}

	/**
	 * Questo metodo serve per recuperare le letture da poter cancellare perche' scadute
	 */
	public static List<Lettura> getOldReadingsToDelete(Date limiteSpe) {
		// SPE readings whose data_lettura equals the given day formatted as dd-MM-yyyy. It is an
		// exact-day match, so readings from earlier days are not included.
		String fineLetture = new SimpleDateFormat("dd-MM-yyyy").format(limiteSpe);
		List<Lettura> rows = new Select().from(Lettura.class).where("data_lettura = ?", fineLetture).and("stato = ?", "SPE").execute();
		return rows;
	}

	/**
	 * Radio data rows whose inviato equals 0.
	 */
	public static List<RadioDato> getRadioDatiToUpload() {
		return new Select().from(RadioDato.class).where("inviato = ?", 0).execute();
	}

	public static RadioDato getRadioDatoWithMatricolaAndChiave(String matricola_radio, String chiave) {
		return new Select().from(RadioDato.class).where("matricola_radio = ?", matricola_radio).and("chiave = ?", chiave).executeSingle();
	}

	/**
	 * A negative activityNumber returns every activity of the reading. This method resets the
	 * static query, and both numbers are written directly into the SQL text.
	 */
	public static List<ActivityEntity> getReadingActivityByNumber(int readingId, int activityNumber) {
		SQLUtils.clearCache();
		from = new Select().from(ActivityEntity.class);

		from = from.where("reading_id=" + String.valueOf(readingId));

		if (activityNumber > -1) {
			from = from.where("activity_number=" + String.valueOf(activityNumber));
		}

		return from.execute();
	}

	public static List<LetturaRilevazione> getRilevazioniForReading(int lettura_id) {
		return new Select().from(LetturaRilevazione.class).where("let_lettura_id=?", lettura_id).execute();
	}

	/**
	 * One item per zona, with the zona value used as both the code and the label.
	 */
	public static List<ItemListRaggruppamenti> getRoutes(ReadingFilters readingFilter) {
		Log.d("LOG_DB_QUERY", "getRoutes = " + readingFilter.toString());

		SQLUtils.clearCache();
		List<ItemListRaggruppamenti> p = new ArrayList<>();

		String queryResultValue = CreateQueryLists(readingFilter, "zona");

		SQLiteDatabase SQLdb = ActiveAndroid.getDatabase();
		Cursor Cursor = SQLdb.rawQuery(queryResultValue, null);

		if (Cursor != null && Cursor.getCount() > 0) {
			Cursor.moveToFirst();

			for (int i = 0; i < Cursor.getCount(); i++) {
				String zona = Cursor.getString(Cursor.getColumnIndex("zona"));
				String ente_descrizione = Cursor.getString(Cursor.getColumnIndex("ente_descrizione"));
				int totale_zona = Cursor.getInt(Cursor.getColumnIndex("totale_zona"));
				int letture = Cursor.getInt(Cursor.getColumnIndex("letture"));
				int impossibili = Cursor.getInt(Cursor.getColumnIndex("impossibili"));

				// zona is passed twice, as the item's code and as its displayed text.
				ItemListRaggruppamenti itemP = new ItemListRaggruppamenti(
						ente_descrizione,
						zona,
						zona,
						totale_zona,
						letture,
						impossibili,
						0,
						0);
				p.add(itemP);
				Cursor.moveToNext();
			}
			Cursor.close();
		}

		return p;
	}

	/**
	 * Search list built from the search fields and their ordering only; the pending filters do not
	 * apply. Each row gets its ente description and child rows.
	 */
	public static List<Lettura> getSearchListReading() {

		SQLUtils.clearCache();

		from = new Select().from(Lettura.class);

		createFromSearchReading();
		createFromSearchOrderReading();

		from.limit(20);

		Log.d("GEA_LOG_DEBUG", "query lettura SEARCH fragment " + from.toSql());
		// The SPE exclusion is added after the logging, so the logged SQL does not show it.
		from = from.where("stato != ?", "SPE");

		List<Lettura> rows = from.execute();

		if (rows.size() > 0) {
			Log.d("GEA_LOG_DEBUG", "* letture utente " + rows.size());
			List<Ente> enti = new Select().from(Ente.class).execute();
			for (Lettura lettura : rows) {
				Log.d("GEA_LOG_DEBUG", "* lettura utente " + lettura.utente);
				Log.d("GEA_LOG_DEBUG", "* lettura matricola " + lettura.matricola);
				Log.d("GEA_LOG_DEBUG", "* lettura stato " + lettura.stato);
				for (Ente ente : enti) {
					if (lettura.ente_id == ente.ente_id) {
						lettura.ente_descrizione = ente.ente_descrizione;
						break;
					}
				}
				addLetturaExtraData(lettura);
			}
		}
		return rows;
	}

	/**
	 * A null code returns null. An empty code adds no codice condition and returns one
	 * segnalazione of that ente and sede.
	 */
	public static Segnalazione getSegnalazioneByCode(int enteId, int sedeId, String code) {
		if (code == null) {
			return null;
		}
		From query = new Select().from(Segnalazione.class).where("ente_id = ?", enteId).where("sede_id = ?", sedeId);
		// Only a non-empty code narrows the query to that codice.
		if (code.length() > 0) {
			query = query.where("codice = ?", code);
		}
		return query.executeSingle();
	}

	public static Segnalazione getSegnalazioneCodeForPostcard() {
		return new Select().from(Segnalazione.class).where("flag_cartolina > 0").executeSingle();
	}

	public static Segnalazione getSegnalazioneCodeForPostcardAndAgency(int enteId) {
		return new Select().from(Segnalazione.class).where("flag_cartolina > 0").where("ente_id =?", enteId).executeSingle();
	}

	public static List<Segnalazione> getSegnalazioneFacoltativa() {
		return new Select().from(Segnalazione.class).where("flag_lettura_facoltativa_609 = ?", 1).execute();
	}

	/**
	 * Sub-signals for one ente, sede and segnalazione code. postFlag is written into the SQL as a
	 * column name that must equal 1.
	 */
	public static List<SottoSegnalazione> getSegnalazioniAnlForSpinner(int enteId, int sedeId, String segnalazione, String postFlag) {
		From from = new Select().from(SottoSegnalazione.class).where("ente_id = ?", enteId).where("sede_id = ?", sedeId).where("codice_segnalazione = ?", segnalazione);
		if (postFlag != null && postFlag.length() > 0) {
			from = from.where(postFlag + " = ?", 1);
		}
		Log.d("LOG_DB_QUERY", from.toSql());
		from = from.orderBy("codice");
		return from.execute();
	}

	public static Segnalazione getSegnalazioniByCode(String code, String ente_id) {
		return new Select().from(Segnalazione.class).where("codice = ?", code).where("ente_id = ?", ente_id).executeSingle();
	}

	/**
	 * lettura, nonLettura, A, N and P add a condition only when they are 1, so 0 means "any value"
	 * rather than "must be 0". postFlag names a column that must equal 1. Results are sorted by
	 * ordine and then codice.
	 */
	public static List<Segnalazione> getSegnalazioniForSpinner(int enteId, int sedeId, String postFlag, int lettura, int nonLettura, int statoENI, int A, int N, int P) {
		From from = new Select().from(Segnalazione.class).where("ente_id = ?", enteId).where("sede_id = ?", sedeId);

		// contains comparisons
		if (postFlag != null && postFlag.length() > 0) {
			from = from.where(postFlag + " = ?", 1);
		}

		// Equal comparisons
		if (lettura == 1) {
			from = from.where("flag_lettura = ?", lettura);
		}

		if (nonLettura == 1) {
			from = from.where("flag_non_lettura = ?", nonLettura);
		}

		// The flag_no_autolettura condition applies only when the argument is 0 or more, so -1
		// disables it.
		if (statoENI >= 0) {
			from = from.where("flag_no_autolettura = ?", statoENI);
		}

		if (A == 1) {
			from = from.where("flag_A = ?", A);
		}

		if (N == 1) {
			from = from.where("flag_N = ?", N);
		}

		if (P == 1) {
			from = from.where("flag_P = ?", P);
		}

		from = from.orderBy("ordine,codice");
		return from.execute();
	}

	/**
	 * Passes isFinished as isLinearNavigation, which picks the ordering rather than filtering done
	 * readings.
	 */
	public static List<Lettura> getSingolaLettura(boolean isFinished) {
		return getSingolaLettura(true, false, isFinished);
	}

	/**
	 * let restricts the rows to LET readings before the pending filters are added.
	 * isLinearNavigation picks createOrderLinearReadings over CreateOrderLetture, and paging
	 * applies. The first parameter does not affect the query.
	 */
	public static List<Lettura> getSingolaLettura(
			boolean first,
			boolean let,
			boolean isLinearNavigation) {

		SQLUtils.clearCache();

		Log.d("LOG_PERFORMANCE", " START " + System.currentTimeMillis());

		from = new Select().from(Lettura.class);

		if (let) {
			from = from.where("stato = ?", "LET");
		}
		from = createFromLetture(false, false, from);

		if (isLinearNavigation) {
			createOrderLinearReadings();
		} else {
			CreateOrderLetture(false);
		}

		createLimitLetture();

		Log.d("GEA_LOG_DEBUG", "Query per lettura " + from.toSql());
		List<Lettura> rows = from.execute();

		if (rows.size() > 0) {
			Log.d("GEA_LOG_DEBUG", "totale letture " + rows.size());

			List<Ente> enti = new Select().from(Ente.class).execute();

			for (Lettura lettura : rows) {
				Log.d("GEA_LOG_DEBUG", "* lettura utente " + lettura.utente);

				// Fresh lists here satisfy the non-null requirement of addLetturaExtraData, which
				// clears and refills them.
				lettura.Rilevazioni = new ArrayList<>();
				lettura.Fotos = new ArrayList<>();

				for (Ente ente : enti) {
					if (lettura.ente_id == ente.ente_id) {
						lettura.ente_descrizione = ente.ente_descrizione;
						break;
					}
				}
				addLetturaExtraData(lettura);

			}
		}

		Log.d("LOG_FENLETEC", "END " + System.currentTimeMillis());

		Log.d("LOG_PERFORMANCE", " end " + System.currentTimeMillis());

		return rows;
	}

	public static SottoSegnalazione getSottoSegnalazioneFor(int val_id) {
		From query = new Select().from(SottoSegnalazione.class).where("sotto_segnalazione_id = ?", val_id);
		Log.d("LOG_DB_QUERY", query.toSql());
		List<SottoSegnalazione> result = query.execute();
		if (result != null && result.size() > 0) {
			return result.get(0);
		}
		return null;
	}

	public static boolean hasLettureToUpload() {
		return new Select().from(Lettura.class).where("stato = ?", "LET").exists();
	}

	/**
	 * Same filters as getSegnalazioniForSpinner, restricted to flag_lettura_facoltativa_609 = 0,
	 * with no ordering.
	 */
	public static List<Segnalazione> hasNoSegnalazioneLetturaFacoltativa(int enteId, int sedeId, String postFlag, int lettura, int nonLettura, int statoENI, int A, int N, int P) {
		From from = new Select().from(Segnalazione.class).where("ente_id = ?", enteId).where("sede_id = ?", sedeId);

		// contains comparisons
		if (postFlag != null && postFlag.length() > 0) {
			from = from.where(postFlag + " = ?", 1);
		}

		// Equal comparisons
		if (lettura == 1) {
			from = from.where("flag_lettura = ?", lettura);
		}
		if (nonLettura == 1) {
			from = from.where("flag_non_lettura = ?", nonLettura);
		}

		if (statoENI >= 0) {
			from = from.where("flag_no_autolettura = ?", statoENI);
		}

		if (A == 1) {
			from = from.where("flag_A = ?", A);
		}

		if (N == 1) {
			from = from.where("flag_N = ?", N);
		}

		if (P == 1) {
			from = from.where("flag_P = ?", P);
		}

		from = from.where("flag_lettura_facoltativa_609 = ?", 0);

		return from.execute();
	}

	/**
	 * Same filters as getSegnalazioniForSpinner, restricted to flag_lettura_facoltativa_609 = 1,
	 * with no ordering.
	 */
	public static List<Segnalazione> hasSegnalazioneLetturaFacoltativa(int enteId, int sedeId, String postFlag, int lettura, int nonLettura, int statoENI, int A, int N, int P) {
		From from = new Select().from(Segnalazione.class).where("ente_id = ?", enteId).where("sede_id = ?", sedeId);

		// contains comparisons
		if (postFlag != null && postFlag.length() > 0) {
			from = from.where(postFlag + " = ?", 1);
		}

		// Equal comparisons
		if (lettura == 1) {
			from = from.where("flag_lettura = ?", lettura);
		}
		if (nonLettura == 1) {
			from = from.where("flag_non_lettura = ?", nonLettura);
		}

		if (statoENI >= 0) {
			from = from.where("flag_no_autolettura = ?", statoENI);
		}

		if (A == 1) {
			from = from.where("flag_A = ?", A);
		}

		if (N == 1) {
			from = from.where("flag_N = ?", N);
		}

		if (P == 1) {
			from = from.where("flag_P = ?", P);
		}

		from = from.where("flag_lettura_facoltativa_609 = ?", 1);

		return from.execute();
	}

	/**
	 * Position of the reading within the filtered pending list in the chosen order, or -1 from
	 * List.indexOf when it is absent. No paging is applied, so the index counts across the whole
	 * result. orderByType 0 uses linear order. 3 restricts the list to readings sharing the same
	 * matricola_contatore_padre. Any other value uses CreateOrderLetture.
	 */
	public static int indexForReading(int orderByType, Lettura lettura) {

		SQLUtils.clearCache();

		// Only lettura_id is selected, which is enough for indexOf to compare readings by
		// identity.
		from = new Select("lettura_id").from(Lettura.class);

		from = createFromLetture(false, false, from);

		switch (orderByType) {
		case 0:

			createOrderLinearReadings();

			break;
		case 3:
			from = from.where("matricola_contatore_padre = ?", lettura.matricola_contatore_padre);
			CreateOrderLetture(false);
			break;
		default:
			CreateOrderLetture(false);
			break;
		}

		List<Lettura> rows = from.execute();

		// indexOf relies on Lettura equality to locate the given object among the loaded rows.
		return rows.indexOf(lettura);
	}

	/**
	 * A reading is alarmed when its radio ERROR_FLAGS row exists and holds a non-blank value other
	 * than "0". A missing row means not alarmed.
	 */
	public static boolean isReadingAlarmed(Lettura lettura) {
		RadioDato radioFlags = ReadingsDAO.getRadioDatoWithMatricolaAndChiave(lettura.matricola_radio, "ERROR_FLAGS");
		return radioFlags != null && !StringUtils.isBlank(radioFlags.valore) && !radioFlags.valore.equalsIgnoreCase("0");

	}

	/**
	 * Appends each photo to Fotos, which must be non-null, and stores its Base64 content, file
	 * name and CRC in the field set chosen by indice_foto. Then it adds the signature, if one
	 * exists, and replaces the activities. AppState.mainActivity is used as the Context for file
	 * lookup.
	 */
	public static void loadReadingSerializedData(Lettura lettura) {
		// 	Attach foto
		List<LetturaFoto> fotos = new Select().from(LetturaFoto.class).where("lettura_id=?", lettura.lettura_id).execute();

		for (LetturaFoto fotoRow : fotos) {
			lettura.Fotos.add(fotoRow);

			// BASE 64 encoding
			String[] serializedFoto = getBase64FromPhoto(AppState.mainActivity, fotoRow.nome_file, fotoRow.percorso_file);
			// Indices 1 to 6 fill foto_1 to foto_6 and 999 fills the certificate fields. Photos
			// with any other index are added to Fotos, but none of their content is stored.
			switch (fotoRow.indice_foto) {
			case 1:
				lettura.foto_1 = serializedFoto[0];
				lettura.foto_1_name = fotoRow.nome_file;
				lettura.foto_1_crc = serializedFoto[1];
				break;
			case 2:
				lettura.foto_2 = serializedFoto[0];
				lettura.foto_2_name = fotoRow.nome_file;
				lettura.foto_2_crc = serializedFoto[1];
				break;
			case 3:
				lettura.foto_3 = serializedFoto[0];
				lettura.foto_3_name = fotoRow.nome_file;
				lettura.foto_3_crc = serializedFoto[1];
				break;
			case 4:
				lettura.foto_4 = serializedFoto[0];
				lettura.foto_4_name = fotoRow.nome_file;
				lettura.foto_4_crc = serializedFoto[1];
				break;
			case 5:
				lettura.foto_5 = serializedFoto[0];
				lettura.foto_5_name = fotoRow.nome_file;
				lettura.foto_5_crc = serializedFoto[1];
				break;
			case 6:
				lettura.foto_6 = serializedFoto[0];
				lettura.foto_6_name = fotoRow.nome_file;
				lettura.foto_6_crc = serializedFoto[1];
				break;
			case 999:
				// Certificate photo
				lettura.foto_cert = serializedFoto[0];
				lettura.foto_cert_name = fotoRow.nome_file;
				lettura.foto_cert_crc = serializedFoto[1];
				break;
			}
		}

		// 	Attach firma
		LetturaFirma firma = new Select().from(LetturaFirma.class).where("lettura_id=?", lettura.lettura_id).executeSingle();

		// Only one signature row is read. With no signature, the firma fields keep their current
		// values.
		if (firma != null) {
			// BASE 64 encoding
			String[] serializedFirma = getBase64FromPhoto(AppState.mainActivity, firma.nome_file, firma.percorso_file);
			lettura.firma = serializedFirma[0];
			lettura.firma_name = firma.nome_file;
			lettura.firma_crc = serializedFirma[1];
		}

		// 	Attach activities
		lettura.mActivities = new Select().from(ActivityEntity.class).where("reading_id=?", lettura.lettura_id).execute();


	}

	/**
	 * Saves the reading, then its rilevazioni and photos, in one transaction. If any save throws,
	 * the finally block ends the transaction without marking it successful, so nothing is
	 * committed and the exception propagates. Activities are not saved here.
	 */
	public static void saveLettura(Lettura lettura) {
		// 	Save basic reading data

		ActiveAndroid.beginTransaction();

		try {
			lettura.save();

			// 	Save other attachments
			if (lettura.Rilevazioni != null && lettura.Rilevazioni.size() > 0) {
				for (LetturaRilevazione rilevazione : lettura.Rilevazioni) {
					rilevazione.save();
				}
			}

			if (lettura.Fotos != null && lettura.Fotos.size() > 0) {
				for (LetturaFoto foto : lettura.Fotos) {
					foto.save();
				}
			}

			// Marking success here is what makes endTransaction commit all of the saves above.
			ActiveAndroid.setTransactionSuccessful();
		} finally {
			ActiveAndroid.endTransaction();
		}
	}

	/**
	 * Same transactional save for an extra reading and its photos, with no rilevazioni.
	 */
	public static void saveLetturaExtra(LetturaExtra lettura) {
		// 	Save basic reading data

		ActiveAndroid.beginTransaction();

		try {
			lettura.save();

			// 	Save other attachments

			if (lettura.Fotos != null && lettura.Fotos.size() > 0) {
				for (LetturaFoto foto : lettura.Fotos) {
					foto.save();
				}
			}

			ActiveAndroid.setTransactionSuccessful();
		} finally {
			ActiveAndroid.endTransaction();
		}
	}

	/**
	 * Loads photos, signature and activities as Base64 and serializes the whole reading with the
	 * shared RestClient Gson, so the JSON includes the encoded file contents.
	 */
	public static String serializeFullReadingContent(Lettura lettura) {
		loadReadingSerializedData(lettura);
		return RestClient.gson.toJson(lettura);
	}

}
