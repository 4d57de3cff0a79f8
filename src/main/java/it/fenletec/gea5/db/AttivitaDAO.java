package it.fenletec.gea5.db;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.query.Select;

import it.fenletec.gea5.db.entities.Attivita;

import java.util.Date;
import java.util.List;

/**
 * Queries on Attivita rows, which point at their entity by table name and entity id.
 */
public class AttivitaDAO
{
    /**
     * restituisce l'attivita cercando per l'id dell'entita e il nome dell'attivita'
     */
    public static Attivita getByEntityAndName(Class<? extends Model> entityClass, String entityId, String actName)
    {
        // entita_tipo holds the table name of the entity class, not the Java class name.
        return new Select().from(Attivita.class)
                .where("entita_tipo = ?", Cache.getTableInfo(entityClass).getTableName())
                .and("entita_id = ?", entityId)
                .and("act_name = ?", actName)
                .executeSingle();
    }

    /**
     * restituisce l'ultima attivita' eseguita per l'entita passata
     */
    public static Attivita getLastByEntity(Class<? extends Model> entityClass, String entityId)
    {
        // Newest first by data_ora, so executeSingle returns the most recent activity.
        return new Select().from(Attivita.class)
                .where("entita_tipo = ?", Cache.getTableInfo(entityClass).getTableName())
                .and("entita_id = ?", entityId)
                .orderBy("data_ora DESC")
                .executeSingle();
    }

    /**
     * Estrae tutte le attivita' gia' inviate precedenti alla data passata
     */
    public static List<Attivita> getOlderThan(Date date)
    {
        return new Select().from(Attivita.class)
                .where("inviato = ?", true)
                .and("data_ora <= ?", date.getTime())
                .execute();
    }

    /**
     * Restituisce tutte le attivita' da inviare
     */
    public static List<Attivita> getToSend()
    {
        return new Select().from(Attivita.class)
                .where("inviato = ?", false)
                .execute();
    }

}
