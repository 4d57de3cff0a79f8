/*
 * Static ActiveAndroid query helpers for PuntoPresa and PuntoErogazione rows, their
 * ConfigurazioneCensimentoPrese settings and Fascetta codes. Listing and linking queries take a
 * configuration whose ente_id, fornitura and campo_collegamento shape the SQL. Most queries skip
 * rows whose data_ora_cancellazione is set. getPreseToUpload also reads photo folders through
 * AppState.StorageEngine and attaches Base64 photo data and changed erogazioni to the PuntoPresa
 * objects it returns.
 */
package it.fenletec.gea5.db;

import android.content.Context;
import android.util.Base64;

import app.core.AppState;
import app.core.StringUtils;

import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.db.entities.Fascetta;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.db.entities.PuntoPresa;

import java.io.File;
import java.util.List;

public class PreseDAO {

    public static boolean hasActiveConfigurazione() {
        return new Select().from(ConfigurazioneCensimentoPrese.class)
                .where("attiva = ?", true)
                .exists();
    }

    /**
     * Ente, fornitura and the active flag must all match. executeSingle returns null when no row
     * does, and if several rows match only one comes back, with no ORDER BY deciding which.
     */
    public static ConfigurazioneCensimentoPrese getConfgurazioneByEnteAndFornitura(int entId, String fornitura) {
        return new Select().
                from(ConfigurazioneCensimentoPrese.class)
                .where("ente_id = ?", entId)
                .and("fornitura = ?", fornitura)
                .and("attiva = ?", true)
                .executeSingle();
    }

    /**
     * Tests whether a different erogazione under the same presa already holds this riga and
     * colonna. Its own id is excluded, so saving an unchanged position does not collide with
     * itself.
     */
    public static boolean existsErogazioneWithSameRigaAndColonna(PuntoErogazione erogazione, int riga, int colonna) {
        return new Select()
                .from(PuntoErogazione.class)
                .where("punto_erogazione_id != ?", erogazione.punto_erogazione_id)
                    .and("punto_presa_id = ?", erogazione.punto_presa_id)
                    .and("riga = ?", riga)
                    .and("colonna = ?", colonna)
                .exists();
    }

    /**
     * The inner join with an OR on modificato finds each presa that is itself changed or has a
     * changed erogazione, and groupBy keeps one row per presa. A presa with no erogazione has no
     * join row and is not returned.
     */
    public static List<PuntoPresa> getPreseToUpload(Context context) {
        List<PuntoPresa> prese = new Select()
                .from(PuntoPresa.class)
                .as("p")
                .join(PuntoErogazione.class)
                    .as("e")
                .on("p.punto_presa_id = e.punto_presa_id")
                .where("p.modificato = ?", true)
                .or("e.modificato = ?", true)
                .groupBy("p.punto_presa_id")
                .execute();

        for (PuntoPresa presa : prese) {

            // Creates the folder if it is missing, then Base64-encodes each plain file in it with
            // Base64.DEFAULT, which wraps lines, and adds the result to presa.photos. Subfolders
            // are skipped.
            File photosFolder = AppState.StorageEngine.createDirectoryIfNotExist(context, presa.getPhotosFolderName());

            for (File f : photosFolder.listFiles()) {

                if (!f.isDirectory()) {

                    presa.photos.add(Base64.encodeToString(ReadingsDAO.fromFileToByteArray(f), Base64.DEFAULT));
                }
            }

            // includeDeleted is true, so modified erogazioni are uploaded even when
            // data_ora_cancellazione is set. Unmodified ones are not attached, and their photos
            // are not read.
            for (PuntoErogazione erogazione : getPuntiErogazioneByPresaId(presa.punto_presa_id, null, true)) {

                if (!erogazione.modificato) {
                    continue;
                }

                presa.puntiErogazione.add(erogazione);

                photosFolder = AppState.StorageEngine.createDirectoryIfNotExist(context, erogazione.getPhotosFolderName());

                for (File f : photosFolder.listFiles()) {

                    if (!f.isDirectory()) {

                        erogazione.photos.add(Base64.encodeToString(ReadingsDAO.fromFileToByteArray(f), Base64.DEFAULT));
                    }
                }
            }
        }

        return prese;
    }

    public static List<PuntoErogazione> getPuntiErogazione(ConfigurazioneCensimentoPrese configuration, String filter, int sort) {
        From select = new Select()
                .from(PuntoErogazione.class)
                .as("e")
                .join(PuntoPresa.class)
                    .as("p")
                .on("p.punto_presa_id = e.punto_presa_id")
                .where("p.ente_id = ?", configuration.ente_id)
                .and("p.fornitura = ?", configuration.fornitura)
                .and("p.data_ora_cancellazione IS NULL")
                .and("e.data_ora_cancellazione IS NULL");

        // A non-blank filter gets % on both sides and is tested against three columns inside one
        // parenthesised OR, so it joins the other conditions as a single term. For example, filter
        // 12 matches an id such as A123. A % or _ typed into the filter also acts as a LIKE
        // wildcard.
        if (!StringUtils.isBlank(filter)) {
            select = select.where(
                    "(p.punto_presa_id LIKE ? OR e.punto_erogazione_id LIKE ? OR e.campo_collegato LIKE ?)",
                    "%" + filter + "%", "%" + filter + "%","%" + filter + "%"
            );
        }

        // Sort 0 orders by presa id and then by erogazione id, and sort 1 puts the latest data_ora
        // first. Any other value throws IllegalArgumentException before the query runs.
        switch (sort) {
            case 0:
                select.orderBy("p.punto_presa_id, e.punto_erogazione_id");
                break;
            case 1:
                select.orderBy("e.data_ora DESC");
                break;
            default:
                throw new IllegalArgumentException("Unrecognized sortType");
        }

        return select.execute();
    }

    public static List<PuntoPresa> getPuntiPresa(ConfigurazioneCensimentoPrese configuration, String filter, int sort) {
        From select = new Select()
                .from(PuntoPresa.class)
                .where("ente_id = ?", configuration.ente_id)
                .and("fornitura = ?", configuration.fornitura)
                .and("data_ora_cancellazione IS NULL");

        // Only punto_presa_id is searched here, unlike the erogazione list, which also searches
        // erogazione ids and campo_collegato.
        if (!StringUtils.isBlank(filter)) {
            select = select.and("punto_presa_id LIKE ?", "%" + filter + "%");
        }

        switch (sort) {
            case 0:
                select.orderBy("punto_presa_id");
                break;
            case 1:
                select.orderBy("data_ora DESC");
                break;
            default:
                throw new IllegalArgumentException("Unrecognized sortType");
        }

        return select.execute();
    }

    public static List<PuntoErogazione> getPuntiErogazioneByPresaId(String presa, String filter, boolean includeDeleted) {
        From select = new Select()
                .from(PuntoErogazione.class)
                .where("punto_presa_id = ?", presa);
        // When includeDeleted is false, rows with data_ora_cancellazione set are dropped. No ORDER
        // BY is applied, so row order is whatever SQLite returns.
        if (!includeDeleted) {
            select = select.where("data_ora_cancellazione IS NULL");
        }

        if (!StringUtils.isBlank(filter)) {
            select = select.where(
                    "(punto_presa_id LIKE ? OR punto_erogazione_id LIKE ? OR campo_collegato LIKE ?)",
                    "%" + filter + "%", "%" + filter + "%","%" + filter + "%"
            );
        }

        return select.execute();
    }

    public static PuntoPresa getPuntoPresaById(String id) {
        return new Select()
                .from(PuntoPresa.class)
                .where("punto_presa_id = ?", id)
                .executeSingle();
    }

    public static PuntoErogazione getPuntoErogazioneById(String id) {
        return new Select()
                .from(PuntoErogazione.class)
                .where("punto_erogazione_id = ?", id)
                .executeSingle();
    }

    /**
     * A code counts as available when a Fascetta row with this codice and tipo exists and no presa
     * (for tipo P) or erogazione (for tipo E) already uses that code as its id. Each left join
     * attaches only a match of the fascetta's own type, and the IS NULL tests keep only unmatched
     * rows. Values bind to ? in the order they are added, join values first, which matches their
     * place in the SQL. For example, codice X1 with tipo P gives false if presa X1 exists or if
     * there is no fascetta X1 of tipo P.
     */
    public static boolean isFascettaAvailable(String codice, String tipo) {
        return new Select()
                .from(Fascetta.class)
                .as("f")
                .leftJoin(PuntoPresa.class).as("p")
                .on("f.codice = p.punto_presa_id AND f.tipo = ?", "P")
                .leftJoin(PuntoErogazione.class).as("e")
                .on("f.codice = e.punto_erogazione_id AND f.tipo = ?", "E")
                .where("p.punto_presa_id IS NULL")
                .and("e.punto_erogazione_id IS NULL")
                .and("f.codice = ?", codice)
                .and("f.tipo = ?", tipo)
                .exists();
    }

    /**
     * The lettura column named by configuration.campo_collegamento is concatenated into the join,
     * because a column name cannot be a bound parameter; with pdr the join reads e.campo_collegato
     * = l.pdr. Returns the undeleted erogazione with this id, under an undeleted presa, only when
     * it is linked to the given lettura, and null otherwise.
     */
    public static PuntoErogazione getPuntoErogazioneForCampoCollegatoCheck(
            int letturaId,
            ConfigurazioneCensimentoPrese configuration,
            String idPuntoErogazione) {
        return new Select()
                .from(PuntoErogazione.class)
                .as("e")
                .join(PuntoPresa.class).as("p")
                .on("e.punto_presa_id = p.punto_presa_id")
                .join(Lettura.class).as("l")
                .on("e.campo_collegato = l." + configuration.campo_collegamento)
                .where("e.data_ora_cancellazione IS NULL")
                .and("p.data_ora_cancellazione IS NULL")
                .and("e.punto_erogazione_id = ?", idPuntoErogazione)
                .and("l.lettura_id = ?", letturaId)
                .executeSingle();
    }

    /**
     * Returns null when no active configuration matches the lettura's ente_id and fornitura.
     * Otherwise it compares campo_collegato with the value StringUtils.getFieldValue returns for
     * the lettura and the configured field name. Only the erogazione's own deletion is tested, not
     * that of its presa.
     */
    public static PuntoErogazione getPuntoErogazioneByCampoCollegato(Lettura lettura) {
        ConfigurazioneCensimentoPrese configuration = getConfgurazioneByEnteAndFornitura(lettura.ente_id, lettura.fornitura);
        if (configuration == null) {
            return null;
        }

        return new Select()
                .from(PuntoErogazione.class)
                .where("campo_collegato = ?", StringUtils.getFieldValue(lettura, configuration.campo_collegamento))
                .and("data_ora_cancellazione IS NULL")
                .executeSingle();
    }

    public static PuntoErogazione getPuntoErogazioneByCampoCollegato(String campoCollegato) {
        return new Select()
                .from(PuntoErogazione.class)
                .where("campo_collegato = ?", campoCollegato)
                .and("data_ora_cancellazione IS NULL")
                .executeSingle();
    }

    /**
     * A null filter becomes an empty one, so the pattern %% matches every non-null
     * punto_erogazione_id. The result holds unlinked, undeleted erogazioni, oldest data_ora first.
     */
    public static List<PuntoErogazione> searchPuntiErogazioneWithoutCampoCollegato(String filter) {
        return new Select()
                .from(PuntoErogazione.class)
                .where("punto_erogazione_id LIKE ?", "%" + (filter != null ? filter : "") + "%")
                .and("campo_collegato IS NULL")
                .and("data_ora_cancellazione IS NULL")
                .orderBy("data_ora")
                .execute();
    }
}
